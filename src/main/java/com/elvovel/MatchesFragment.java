package com.elvovel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.model.Match;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One match as a card (teams, shields, score or status, date, competition); a tap opens
 * MatchActivity. The match travels in the arguments under the JSON keys Match reads, so a
 * re-created page rebuilds it. The static helpers are shared with the calendar and results lists.
 */
public class MatchesFragment extends FanscupFragment {

	private static final String[] MATCH_KEYS = { "match_id", "match_status_id", "match_date", "match_day",
			"team_home", "team_away", "team_alias_home", "team_alias_away", "shield_home", "shield_away",
			"result_home", "result_away", "result_final_home", "result_final_away", "result_penaltis_home",
			"result_penaltis_away", "competition", "minut", "stadium", "page_fanscup_id",
			"page_fanscup_id_local", "page_fanscup_id_visitante" };

	private Match match;

	public static MatchesFragment newInstance(Match match) {
		String[] values = { match.item_id, match.match_status_id, match.matchDate, match.matchDay,
				match.teamHome, match.teamAway, match.teamAliasHome, match.teamAliasAway, match.shieldHome,
				match.shieldAway, match.resultHome, match.resultAway, match.resultFinalHome, match.resultFinalAway,
				match.resultPenaltisHome, match.resultPenaltisAway, match.competition, match.minut, match.stadium,
				match.pageFanscupId, match.pageFanscupIdLocal, match.pageFanscupIdAway };
		Bundle bundle = new Bundle();
		for (int i = 0; i < MATCH_KEYS.length; i++) {
			bundle.putString(MATCH_KEYS[i], values[i]);
		}
		MatchesFragment fragment = new MatchesFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject json = new JSONObject();
		Bundle bundle = getArguments();
		if (bundle != null) {
			for (String key : MATCH_KEYS) {
				try {
					json.put(key, bundle.getString(key));
				} catch (JSONException e) {
				}
			}
		}
		match = new Match(json);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.match_row, container, false);
		showMatch(view, match);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMatch(getActivity(), match);
			}
		});
		return view;
	}

	/**
	 * Fills a match_row view.
	 */
	static void showMatch(View view, Match match) {
		Context context = view.getContext();
		((TextView) view.findViewById(R.id.match_team_home)).setText(match.teamHome);
		((TextView) view.findViewById(R.id.match_team_away)).setText(match.teamAway);
		loadShield(context, match.shieldHome, (ImageView) view.findViewById(R.id.match_shield_home));
		loadShield(context, match.shieldAway, (ImageView) view.findViewById(R.id.match_shield_away));

		String home = match.resultFinalHome.length() > 0 ? match.resultFinalHome : match.resultHome;
		String away = match.resultFinalAway.length() > 0 ? match.resultFinalAway : match.resultAway;
		String score;
		boolean played = home.length() > 0 && away.length() > 0;
		if (played) {
			score = home + " - " + away;
			if (match.resultPenaltisHome.length() > 0 && match.resultPenaltisAway.length() > 0) {
				score += " (" + match.resultPenaltisHome + " - " + match.resultPenaltisAway + ")";
			}
		} else {
			score = context.getString(R.string.match_versus);
		}
		((TextView) view.findViewById(R.id.match_score)).setText(score);
		// A minute while the match is on, "Full time" once it has a score without one.
		String status = match.minut.length() > 0 ? match.minut + "'" : played ? context.getString(R.string.match_full_time) : "";
		((TextView) view.findViewById(R.id.match_status)).setText(status);

		String info = match.matchDate;
		if (match.competition.length() > 0) {
			info = info.length() > 0 ? info + " · " + match.competition : match.competition;
		}
		((TextView) view.findViewById(R.id.match_info)).setText(info);
	}

	private static void loadShield(Context context, String url, ImageView imageView) {
		if (url.length() == 0) {
			imageView.setImageResource(R.drawable.shield);
		} else {
			Picasso.with(context).load(url).placeholder(R.drawable.shield).error(R.drawable.shield).into(imageView);
		}
	}

	/**
	 * Opens MatchActivity with the match id and the page the match belongs to.
	 */
	static void openMatch(Activity activity, Match match) {
		if (activity == null || activity.isFinishing() || match.item_id.length() == 0) {
			return;
		}
		String pageFanscupId = match.pageFanscupId;
		if (pageFanscupId.length() == 0) {
			pageFanscupId = match.pageFanscupIdLocal;
		}
		if (pageFanscupId.length() == 0) {
			pageFanscupId = Session.getInstance().getCurrentSiteId();
		}
		Intent intent = new Intent(activity, MatchActivity.class);
		intent.putExtra("match id", match.item_id);
		intent.putExtra("page fanscup id", pageFanscupId);
		activity.startActivityForResult(intent, FanscupActivity.REQUEST_LOGOUT);
	}

	/**
	 * Rows of matches for the calendar and results lists; a tap opens the match.
	 */
	static class MatchListAdapter extends ArrayAdapter<Match> {

		public MatchListAdapter(Context context, ArrayList<Match> matches) {
			super(context, R.layout.match_row, matches);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.match_row, parent, false);
			}
			showMatch(convertView, getItem(position));
			return convertView;
		}
	}
}
