package com.elvovel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetClassificationFanscup;
import com.elvovel.model.BetClassificationRow;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.BetClassificationAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The users' ranking by points on the team's page (the current team of the session). When the
 * server sends the current user's own row ("me"), it is pinned as the highlighted first row with
 * the user's position and points, as BetClassificationAdapter draws it.
 */
public class ClassificationFragment extends FanscupFragment {

	private ListView listView;
	private TextView emptyTextView;
	private String pageFanscupId;
	private JSONObject classification;

	public ClassificationFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_classification, container, false);
		listView = (ListView) view.findViewById(R.id.classification_list);
		emptyTextView = (TextView) view.findViewById(R.id.classification_empty);
		listView.setEmptyView(emptyTextView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (classification != null) {
			showClassification();
		} else {
			if (pageFanscupId == null) {
				pageFanscupId = Session.getInstance().getCurrentSiteId();
			}
			emptyTextView.setText(R.string.loading_ellipsis_fragments);
			String token = Session.getInstance().getToken(getActivity());
			AsyncTaskHelper.startMyTask(new GetClassificationFanscup(new ClassificationListener(), token, pageFanscupId));
			performAction(31);
		}
	}

	private void showClassification() {
		if (listView == null) {
			return;
		}
		ArrayList<BetClassificationRow> rows = new ArrayList<BetClassificationRow>();
		JSONObject me = classification.optJSONObject("me");
		if (me != null) {
			rows.add(new BetClassificationRow(me));
		}
		rows.addAll(BetClassificationRow.rows(classification.optJSONArray("collection")));
		BetClassificationAdapter adapter = new BetClassificationAdapter(getActivity(), rows);
		if (me != null) {
			adapter.highlightFirstRow = true;
			adapter.myPosition = classification.optInt("my_position", -1);
			String myPoints = classification.optString("my_points");
			adapter.myPoints = (myPoints.length() == 0 || myPoints.equalsIgnoreCase("null")) ? null : myPoints;
		}
		emptyTextView.setText(R.string.no_classification);
		listView.setAdapter(adapter);
	}

	private class ClassificationListener implements Method.OnMethodResponseListener {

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
					classification = data;
					showClassification();
				}
			}
		}
	}
}
