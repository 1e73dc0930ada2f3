package com.elvovel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.match.GetCalendarFanscup;
import com.elvovel.model.Match;

/**
 * The team's next matchday (the current team of the session): its matches, a tap opens the match.
 * ResultsMatchesFragment shows the played matches the same way.
 */
public class CalendarFragment extends TeamTabFragment {

	private TextView titleTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateList(inflater, container, R.layout.fragment_match_list, R.id.match_list, R.id.match_list_empty);
		titleTextView = (TextView) view.findViewById(R.id.match_list_title);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MatchesFragment.openMatch(getActivity(), (Match) parent.getItemAtPosition(position));
			}
		});
		return view;
	}

	@Override
	Method newRequest(Method.OnMethodResponseListener listener, String token) {
		return new GetCalendarFanscup(listener, token, pageFanscupId);
	}

	/** The list's title. */
	String title() {
		String matchDay = text(data, "match_day");
		return matchDay.length() > 0 ? getString(R.string.matchday_number, matchDay) : "";
	}

	@Override
	void show() {
		titleTextView.setText(title());
		statusTextView.setText(R.string.no_matches);
		listView.setAdapter(new MatchesFragment.MatchListAdapter(getActivity(), Match.matches(data.optJSONArray("partidos"))));
	}
}
