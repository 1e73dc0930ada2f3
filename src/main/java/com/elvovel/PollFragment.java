package com.elvovel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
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
public class PollFragment extends FanscupFragment {

	private TextView questionTextView;
	private LinearLayout optionsLayout;
	private String pageFanscupId;
	private JSONObject poll;
	private boolean voting = false;

	public PollFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_poll, container, false);
		questionTextView = (TextView) view.findViewById(R.id.poll_question);
		optionsLayout = (LinearLayout) view.findViewById(R.id.poll_options);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (poll != null) {
			showPoll();
		} else {
			if (pageFanscupId == null) {
				pageFanscupId = Session.getInstance().getCurrentSiteId();
			}
			questionTextView.setText(R.string.loading_ellipsis_fragments);
			String token = Session.getInstance().getToken(getActivity());
			AsyncTaskHelper.startMyTask(new GetPollFanscup(new PollListener(), token, pageFanscupId));
			performAction(31);
		}
	}

	private static String text(JSONObject object, String key) {
		String value = object.optString(key);
		return value.equalsIgnoreCase("null") ? "" : value;
	}

	private void showPoll() {
		if (questionTextView == null || getActivity() == null) {
			return;
		}
		optionsLayout.removeAllViews();
		if (text(poll, "poll_id").length() == 0) {
			questionTextView.setText(R.string.no_poll);
			return;
		}
		questionTextView.setText(text(poll, "question"));
		String voted = text(poll, "voted");
		boolean hasVoted = voted.equals("1") || voted.equalsIgnoreCase("true");
		JSONArray options = poll.optJSONArray("options");
		if (options == null) {
			options = new JSONArray();
		}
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
				int percent = total > 0 ? Math.round(votes * 100f / total) : 0;
				votesTextView.setText(getString(R.string.poll_votes, votes, percent));
				votesTextView.setVisibility(View.VISIBLE);
			} else {
				votesTextView.setVisibility(View.GONE);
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
		if (token == null || session.isPhantomSession()) {
			performAction(21);
			return;
		}
		if (voting) {
			return;
		}
		voting = true;
		performAction(10);
		AsyncTaskHelper.startMyTask(new VotePollFanscup(new PollListener(), token, pageFanscupId, text(poll, "poll_id"), optionId));
	}

	/**
	 * Reads the poll both from GetPollFanscup and from VotePollFanscup, which answers the poll after
	 * the vote.
	 */
	private class PollListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (method instanceof VotePollFanscup) {
				voting = false;
				performAction(11);
			}
			Context context = getActivity();
			if (context == null) {
				return;
			}
			int statusCode = ResponseParser.getStatusCode(response);
			if (statusCode == 1003) {
				((FanscupActivity) context).invalidTokenGoToLogin();
			} else if (statusCode != 200) {
				if (poll == null) {
					questionTextView.setText("");
				}
				Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
			} else {
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
				if (data != null) {
					poll = data;
					showPoll();
				}
			}
		}
	}
}
