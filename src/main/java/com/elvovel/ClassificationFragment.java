package com.elvovel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvovel.api.Method;
import com.elvovel.api.match.GetClassificationFanscup;
import com.elvovel.model.BetClassificationRow;
import com.elvovel.widget.BetClassificationAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The users' ranking by points on the team's page (the current team of the session). When the
 * server sends the current user's own row ("me"), it is pinned as the highlighted first row with
 * the user's position and points, as BetClassificationAdapter draws it.
 */
public class ClassificationFragment extends TeamTabFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateList(inflater, container, R.layout.fragment_classification, R.id.classification_list, R.id.classification_empty);
	}

	@Override
	Method newRequest(Method.OnMethodResponseListener listener, String token) {
		return new GetClassificationFanscup(listener, token, pageFanscupId);
	}

	@Override
	void show() {
		ArrayList<BetClassificationRow> rows = new ArrayList<BetClassificationRow>();
		JSONObject me = data.optJSONObject("me");
		if (me != null) {
			rows.add(new BetClassificationRow(me));
		}
		rows.addAll(BetClassificationRow.rows(data.optJSONArray("collection")));
		BetClassificationAdapter adapter = new BetClassificationAdapter(getActivity(), rows);
		if (me != null) {
			adapter.highlightFirstRow = true;
			adapter.myPosition = data.optInt("my_position", -1);
			String myPoints = text(data, "my_points");
			adapter.myPoints = myPoints.length() == 0 ? null : myPoints;
		}
		statusTextView.setText(R.string.no_classification);
		listView.setAdapter(adapter);
	}
}
