/*
 * Draws the poll answer that TeamTabFragment fetches with newRequest and hands to show, which
 * rebuilds every option row on each call. Before a vote each row is clickable and calls vote,
 * which sends VotePollFanscup. Its VoteListener reuses DataListener, so the answer to the vote
 * replaces data and show redraws the rows with counts and shares. The voting flag stops a second
 * tap from sending another vote while one is in flight.
 */
package com.elvovel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.poll.GetPollFanscup;
import com.elvovel.api.poll.VotePollFanscup;
import com.elvovel.util.AsyncTaskHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The current poll of the team's page (the current team of the session): the question and its
 * options. Until the user has voted, a tap on an option votes it (guests get the login dialog);
 * afterwards every option shows its votes and share.
 */
public class PollFragment extends TeamTabFragment {

	/**
	 * Filled by show with one poll_option_row per option and emptied at the start of every show.
	 */
	private LinearLayout optionsLayout;
	/**
	 * True from sending a vote until its answer comes; while it is set, further taps on options
	 * are ignored.
	 */
	private boolean voting = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_poll, container, false);
		// The question goes into the base class's status text view, so the loading text shows
		// there until the answer arrives.
		statusTextView = (TextView) view.findViewById(R.id.poll_question);
		optionsLayout = (LinearLayout) view.findViewById(R.id.poll_options);
		return view;
	}

	@Override
	Method newRequest(Method.OnMethodResponseListener listener, String token) {
		return new GetPollFanscup(listener, token, pageFanscupId);
	}

	/** The question in statusTextView, then the options. */
	@Override
	void show() {
		// Rows from an earlier answer are dropped, so redrawing after a vote does not duplicate
		// the options.
		optionsLayout.removeAllViews();
		// A poll_id that is absent or "null" means there is no poll, because text() maps both to
		// an empty string.
		if (text(data, "poll_id").length() == 0) {
			statusTextView.setText(R.string.no_poll);
			return;
		}
		statusTextView.setText(text(data, "question"));
		String voted = text(data, "voted");
		// The server may send voted as 1 or as true; any other value, including empty, counts as
		// not voted.
		boolean hasVoted = voted.equals("1") || voted.equalsIgnoreCase("true");
		JSONArray options = data.optJSONArray("options");
		if (options == null) {
			options = new JSONArray();
		}
		// All votes are summed first so each row's share can be computed; entries that are not
		// objects are skipped here and in the drawing loop.
		int total = 0;
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.optJSONObject(i);
			if (option != null) {
				total += option.optInt("votes");
			}
		}
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.optJSONObject(i);
			if (option == null) {
				continue;
			}
			View row = inflater.inflate(R.layout.poll_option_row, optionsLayout, false);
			((TextView) row.findViewById(R.id.poll_option_text)).setText(text(option, "text"));
			TextView votesTextView = (TextView) row.findViewById(R.id.poll_option_votes);
			if (hasVoted) {
				int votes = option.optInt("votes");
				// The share is rounded: 3 of 8 votes gives round(37.5) = 38. With no votes at all
				// every share is 0, so there is no division by zero.
				int percent = total > 0 ? Math.round(votes * 100f / total) : 0;
				votesTextView.setText(getString(R.string.poll_votes, votes, percent));
				votesTextView.setVisibility(View.VISIBLE);
			} else {
				votesTextView.setVisibility(View.GONE);
				// The id is captured per row, so each click listener votes for its own option.
				final String optionId = text(option, "option_id");
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						vote(optionId);
					}
				});
			}
			optionsLayout.addView(row);
		}
	}

	private void vote(String optionId) {
		Session session = Session.getInstance();
		String token = session.getToken(getActivity());
		// A missing token or a phantom session counts as a guest and takes performAction(21)
		// instead of voting.
		if (token == null || session.isPhantomSession()) {
			performAction(21);
			return;
		}
		if (voting) {
			return;
		}
		voting = true;
		// performAction(10) here is paired with performAction(11) in VoteListener, which runs when
		// the answer arrives.
		performAction(10);
		AsyncTaskHelper.startMyTask(new VotePollFanscup(new VoteListener(), token, pageFanscupId, text(data, "poll_id"), optionId));
	}

	/** VotePollFanscup answers the poll after the vote. */
	private class VoteListener extends DataListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The flag is cleared first, so a failed answer also allows another tap.
			voting = false;
			performAction(11);
			// The base listener stores the answer as data and calls show, or handles 1003 and
			// other errors.
			super.onMethodResponse(method, response);
		}
	}
}
