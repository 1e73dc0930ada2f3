/*
 * Subclasses set statusTextView in onCreateView, either directly or through inflateList, and
 * implement newRequest and show. onActivityCreated either redraws the kept data or sends one
 * request for pageFanscupId, which defaults to the session's current site. DataListener stores the
 * parsed answer and calls show. Subclasses may extend DataListener to reuse this handling for
 * other requests, as PollFragment does for its vote.
 */
package com.elvovel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.util.AsyncTaskHelper;

import org.json.JSONObject;

/**
 * A tab of the team's page (the current team of the session) that asks the server for its data
 * once and keeps it. The tab names the request and draws the data; this class shows the loading
 * text, sends the request and reads the answer: 1003 sends the user to the login, another error
 * blanks the loading text while there is nothing to show yet.
 */
abstract class TeamTabFragment extends FanscupFragment {

	/**
	 * Set from the session only while still null, then kept, so the tab stays on its site even if
	 * the current team changes.
	 */
	String pageFanscupId;
	/** The data of the last answer, null until one has come. */
	JSONObject data;
	/**
	 * Set only by inflateList; tabs that do not use it leave it null.
	 */
	ListView listView;
	/** Says "Loading..." until the data comes; the tab may then give it its own text. */
	TextView statusTextView;

	/** The request of the tab's data for pageFanscupId. */
	abstract Method newRequest(Method.OnMethodResponseListener listener, String token);

	/** Draws data, which is not null. */
	abstract void show();

	static String text(JSONObject object, String key) {
		// optString turns a JSON null into the text "null"; that text in any casing becomes empty,
		// and a missing key is already empty.
		String value = object.optString(key);
		return value.equalsIgnoreCase("null") ? "" : value;
	}

	/** Inflates a tab whose list shows the status text while it is empty. */
	View inflateList(LayoutInflater inflater, ViewGroup container, int layoutId, int listId, int emptyId) {
		View view = inflater.inflate(layoutId, container, false);
		listView = (ListView) view.findViewById(listId);
		statusTextView = (TextView) view.findViewById(emptyId);
		listView.setEmptyView(statusTextView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A kept answer is drawn again without a new request, for example when the view is
		// recreated.
		if (data != null) {
			show();
		} else {
			if (pageFanscupId == null) {
				pageFanscupId = Session.getInstance().getCurrentSiteId();
			}
			// statusTextView must already be set by onCreateView when this runs.
			statusTextView.setText(R.string.loading_ellipsis_fragments);
			String token = Session.getInstance().getToken(getActivity());
			AsyncTaskHelper.startMyTask(newRequest(new DataListener(), token));
			performAction(31);
		}
	}

	/** Keeps and draws the data of an answer. */
	class DataListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			// Checked before parsing, so an invalid token goes to the login instead of showing an
			// error.
			if (ResponseParser.getStatusCode(response) == 1003) {
				((FanscupActivity) context).invalidTokenGoToLogin();
				return;
			}
			JSONObject answer = ResponseParser.getJSONObjectDataOrToastError(context, response);
			if (answer != null) {
				data = answer;
				show();
			} else if (data == null) {
				statusTextView.setText("");
			}
		}
	}
}
