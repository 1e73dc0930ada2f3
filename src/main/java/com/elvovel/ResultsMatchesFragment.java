/*
 * Reuses CalendarFragment's list and its match taps, changing only the request, GetResultsFanscup
 * for pageFanscupId, and the title.
 */
package com.elvovel;

import com.elvovel.api.Method;
import com.elvovel.api.match.GetResultsFanscup;

/**
 * The team's played matches with their scores, newest first (the current team of the session); a
 * tap opens the match.
 */
public class ResultsMatchesFragment extends CalendarFragment {

	@Override
	Method newRequest(Method.OnMethodResponseListener listener, String token) {
		return new GetResultsFanscup(listener, token, pageFanscupId);
	}

	@Override
	String title() {
		return getString(R.string.played_matches);
	}
}
