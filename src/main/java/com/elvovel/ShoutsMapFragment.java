/*
 * Lists shouts in an ArrayAdapter of JSON objects and reloads them from GetShoutsFanscup on every
 * onResume. sendShout opens a text dialog for real users. The dialog's send button passes the
 * trimmed text to postShout, which adds the last known location and the favourite team and sends
 * InsertShoutFanscup. A successful insert reloads the list. Status 1003 in either answer sends the
 * user to the login.
 */
package com.elvovel;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.shouts.GetShoutsFanscup;
import com.elvovel.api.shouts.InsertShoutFanscup;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shouts as the server lists them, newest first (text, then author, place and date), and the
 * dialog that publishes a new one from the last known location.
 */
public class ShoutsMapFragment extends FanscupFragment {

	private ShoutsAdapter adapter;
	private TextView emptyTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shouts_map, container, false);
		// A new adapter is made with each view; GetShoutsListener later fills it.
		adapter = new ShoutsAdapter();
		((ListView) view.findViewById(R.id.shouts_list)).setAdapter(adapter);
		emptyTextView = (TextView) view.findViewById(R.id.shouts_empty);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every return to the screen, so the list picks up shouts published meanwhile.
		loadShouts();
	}

	private void loadShouts() {
		String token = Session.getInstance().getToken(getActivity());
		AsyncTaskHelper.startMyTask(new GetShoutsFanscup(new GetShoutsListener(), token));
	}

	/**
	 * A guest is asked to log in; a user writes the text of the shout.
	 */
	public void sendShout() {
		// The activity may call this while the fragment is detached; nothing is shown then.
		if (getActivity() == null) {
			return;
		}
		if (!Session.getInstance().isRealUserLoggedIn()) {
			performAction(21);
			return;
		}
		final EditText input = new EditText(getActivity());
		input.setId(R.id.shout_text);
		input.setHint(R.string.shout_hint);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.shout_title).setView(input)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so text made only of spaces counts as empty in postShout.
						postShout(input.getText().toString().trim());
					}
				}).show();
	}

	private void postShout(String text) {
		// The dialog can outlive the fragment's attachment; without an activity neither a toast
		// nor the request can be made.
		if (getActivity() == null) {
			return;
		}
		if (text.length() == 0) {
			Toast.makeText(getActivity(), R.string.code_is_empty, Toast.LENGTH_LONG).show();
			return;
		}
		Session session = Session.getInstance();
		Team team = session.getFavoriteTeam();
		// With no known location both coordinates are sent as empty strings; with no favourite
		// team the team id is sent as null.
		Location location = FanscupActivity.mLastLocation;
		String lat = location == null ? "" : Double.toString(location.getLatitude());
		String lng = location == null ? "" : Double.toString(location.getLongitude());
		// Paired with performAction(11) in InsertShoutListener, which calls it first, even when
		// the fragment is detached.
		performAction(10);
		AsyncTaskHelper.startMyTask(new InsertShoutFanscup(new InsertShoutListener(), session.getToken(getActivity()),
				team == null ? null : team.item_id, text, lat, lng));
	}

	private class GetShoutsListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			FanscupActivity activity = (FanscupActivity) getActivity();
			if (activity == null) {
				return;
			}
			// Checked before parsing, so 1003 leads to the login rather than an error message.
			if (ResponseParser.getStatusCode(response) == 1003) {
				activity.invalidTokenGoToLogin();
				return;
			}
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(activity, response);
			if (data == null) {
				return;
			}
			JSONArray shouts = data.optJSONArray("shouts");
			// The list is replaced, not added to; entries that are not objects are skipped.
			adapter.clear();
			for (int i = 0; shouts != null && i < shouts.length(); i++) {
				if (shouts.optJSONObject(i) != null) {
					adapter.add(shouts.optJSONObject(i));
				}
			}
			// The empty text is switched by hand, because this list has no empty view.
			emptyTextView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	private class InsertShoutListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			performAction(11);
			FanscupActivity activity = (FanscupActivity) getActivity();
			if (activity == null) {
				return;
			}
			int status = ResponseParser.getStatusCode(response);
			// Only 200 counts as sent; any other status is shown as the text ResponseParser gives
			// for it.
			if (status == 200) {
				Toast.makeText(activity, R.string.shout_sent, Toast.LENGTH_SHORT).show();
				loadShouts();
			} else if (status == 1003) {
				activity.invalidTokenGoToLogin();
			} else {
				Toast.makeText(activity, ResponseParser.getStatusCodeString(activity, status), Toast.LENGTH_LONG).show();
			}
		}
	}

	private class ShoutsAdapter extends ArrayAdapter<JSONObject> {

		ShoutsAdapter() {
			// Rows use the platform's two-line item. The base getView puts the item's toString in
			// text1, and the override below replaces it.
			super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<JSONObject>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			JSONObject shout = getItem(position);
			((TextView) view.findViewById(android.R.id.text1)).setText(shout.optString("text"));
			// The second line is the author, then the place and date when present. For example,
			// author fan1 and place Stadium with no date gives "fan1 · Stadium"; missing keys give
			// empty strings, and "null" is skipped.
			StringBuilder info = new StringBuilder(shout.optString("user_name"));
			for (String key : new String[] { "place", "date" }) {
				String value = shout.optString(key);
				if (value.length() > 0 && !value.equals("null")) {
					info.append(" · ").append(value);
				}
			}
			((TextView) view.findViewById(android.R.id.text2)).setText(info);
			return view;
		}
	}
}
