/*
 * Shows a SearchAdapter list of SearchItems for one tab and one kind, both fixed by the arguments
 * set in newInstance. The following tab rebuilds its items from the session profile each time the
 * view is ready. The featured tab keeps the items of its first search and sends WizardSearchTeams
 * or WizardSearchPlayer only while it has none. A local broadcast, registered from onCreate to
 * onDestroy, reacts whenever follows change.
 */
package com.elvovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.Player;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One tab of TeamPlayerListsActivity: teams or players, either featured (tab 1, the wizard search
 * with an empty query) or followed by the user (tab 2, the session profile's lists). Rows are
 * SearchAdapter rows (follow/unfollow, open the profile); the lists are redrawn when the follows
 * change.
 */
public class TeamPlayerListFragment extends FanscupFragment {

	/**
	 * Tab values passed to newInstance; any value other than TAB_FOLLOWING behaves as featured.
	 */
	public static final int TAB_FEATURED = 1;
	public static final int TAB_FOLLOWING = 2;
	private static final String BUNDLE_TAB = "Bundle tab";
	private static final String BUNDLE_IS_TEAM = "Bundle is team";

	private int tab;
	private boolean isTeam;
	private ListView listView;
	private TextView emptyTextView;
	/**
	 * Null until loaded. For the featured tab it survives view recreation, so the search runs once
	 * per fragment instance unless it fails.
	 */
	private ArrayList<SearchItem> items;

	/**
	 * The following tab rebuilds its rows from the profile. The featured tab keeps its items and
	 * only redraws the rows so their follow state updates.
	 */
	private BroadcastReceiver followsChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (tab == TAB_FOLLOWING) {
				items = followingItems();
				// showItems does nothing while the view is gone; onActivityCreated rebuilds the
				// list later.
				showItems();
			} else if (listView != null && listView.getAdapter() != null) {
				((SearchAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		}
	};

	public static TeamPlayerListFragment newInstance(int tab, boolean isTeam) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_TAB, tab);
		bundle.putBoolean(BUNDLE_IS_TEAM, isTeam);
		TeamPlayerListFragment fragment = new TeamPlayerListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the arguments lack these keys, the tab defaults to featured and the kind to
		// players.
		tab = getArguments().getInt(BUNDLE_TAB, TAB_FEATURED);
		isTeam = getArguments().getBoolean(BUNDLE_IS_TEAM, false);
		// Registered for the fragment's whole life, not just its view's, so featured items are
		// kept up to date even while the view is destroyed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(followsChanged,
				new IntentFilter("Favourite teams or players changed"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_team_player_list, container, false);
		listView = (ListView) view.findViewById(R.id.team_player_list);
		emptyTextView = (TextView) view.findViewById(R.id.team_player_list_empty);
		// The empty view first shows the loading text, then a no-result text once an adapter is
		// set.
		listView.setEmptyView(emptyTextView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (tab == TAB_FOLLOWING) {
			items = followingItems();
		}
		if (items != null) {
			showItems();
		} else {
			emptyTextView.setText(R.string.loading_ellipsis_fragments);
			Method search;
			if (isTeam) {
				search = new WizardSearchTeams(new FeaturedListener(), "");
			} else {
				search = new WizardSearchPlayer(new FeaturedListener(), "");
			}
			AsyncTaskHelper.startMyTask(search);
		}
		performAction(31);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getActivity is still set in onDestroy, so the same manager instance unregisters the
		// receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(followsChanged);
	}

	private ArrayList<SearchItem> followingItems() {
		// A new list on each call, built from the profile's favourites; a missing profile or list
		// gives an empty list.
		ArrayList<SearchItem> list = new ArrayList<SearchItem>();
		UserProfile profile = Session.getInstance().getUserProfile();
		if (profile != null) {
			if (isTeam && profile.favoriteTeams != null) {
				for (Team team : profile.favoriteTeams) {
					list.add(new SearchItem(team.teamName, team.item_id, team.img));
				}
			} else if (!isTeam && profile.favoritePlayers != null) {
				for (Player player : profile.favoritePlayers) {
					list.add(new SearchItem(player.playerName, player.item_id, player.img));
				}
			}
		}
		return list;
	}

	private void showItems() {
		// The search answer can arrive after the view or activity is gone; the items are kept for
		// the next onActivityCreated.
		if (listView == null || getActivity() == null) {
			return;
		}
		// The empty text switches from loading to the tab's own no-result text as the adapter is
		// set.
		emptyTextView.setText(tab == TAB_FOLLOWING ? R.string.no_follows : R.string.no_results_fragments);
		// A new adapter each time, with TEAM or PLAYER passed as the kind of its rows.
		listView.setAdapter(new SearchAdapter(getActivity(), R.layout.search_item, items, isTeam ? "TEAM" : "PLAYER"));
	}

	private class FeaturedListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			Context context = getActivity();
			if (context == null) {
				return;
			}
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(context, response);
			if (data == null) {
				// On an error the loading text is cleared and items stay null, so the next
				// onActivityCreated searches again.
				emptyTextView.setText("");
				return;
			}
			items = SearchItem.searchItems(data.optJSONArray("records"), true);
			showItems();
		}
	}
}
