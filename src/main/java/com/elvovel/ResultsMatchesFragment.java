package com.elvovel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetResultsFanscup;
import com.elvovel.model.Match;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The team's played matches with their scores, newest first (the current team of the session); a
 * tap opens the match.
 */
public class ResultsMatchesFragment extends FanscupFragment {

	private ListView listView;
	private TextView titleTextView;
	private TextView emptyTextView;
	private String pageFanscupId;
	private ArrayList<Match> matches;

	public ResultsMatchesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_match_list, container, false);
		listView = (ListView) view.findViewById(R.id.match_list);
		titleTextView = (TextView) view.findViewById(R.id.match_list_title);
		emptyTextView = (TextView) view.findViewById(R.id.match_list_empty);
		listView.setEmptyView(emptyTextView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MatchesFragment.openMatch(getActivity(), matches.get(position));
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (matches != null) {
			showMatches();
		} else {
			if (pageFanscupId == null) {
				pageFanscupId = Session.getInstance().getCurrentSiteId();
			}
			emptyTextView.setText(R.string.loading_ellipsis_fragments);
			String token = Session.getInstance().getToken(getActivity());
			AsyncTaskHelper.startMyTask(new GetResultsFanscup(new ResultsListener(), token, pageFanscupId));
			performAction(31);
		}
	}

	private void showMatches() {
		if (listView == null) {
			return;
		}
		titleTextView.setText(R.string.played_matches);
		emptyTextView.setText(R.string.no_matches);
		listView.setAdapter(new MatchesFragment.MatchListAdapter(getActivity(), matches));
	}

	private class ResultsListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			int statusCode = ResponseParser.getStatusCode(response);
			if (statusCode == 1003) {
				((FanscupActivity) context).invalidTokenGoToLogin();
			} else if (statusCode != 200) {
				emptyTextView.setText("");
				Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
			} else {
				JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
				if (data != null) {
					matches = Match.matches(data.optJSONArray("partidos"));
					showMatches();
				}
			}
		}
	}
}
