package com.elvovel;

import android.os.Bundle;
import android.widget.TextView;

import com.elvovel.api.GetCommentsFanscup;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.match.GetMatchFanscup;
import com.elvovel.model.Match;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;

import org.json.JSONObject;

/**
 * One match: a scoreboard header and the match's comment wall. Opened with the extras "match id"
 * and "page fanscup id" (the team page whose wall is shown). A tap on a comment shows its replies.
 */
public class MatchActivity extends CommentsHostActivity {

	private String matchId;
	private String pageFanscupId;
	private TextView totalCommentsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match, true);
		getSupportActionBar().setTitle(R.string.match_title);

		matchId = getIntent().getStringExtra("match id");
		pageFanscupId = getIntent().getStringExtra("page fanscup id");
		totalCommentsTextView = (TextView) findViewById(R.id.match_total_comments);
		setTotalComments(0);

		String token = session.getToken(getBaseContext());
		AsyncTaskHelper.startMyTask(new GetMatchFanscup(new GetMatchListener(), token, matchId, pageFanscupId));
	}

	@Override
	protected void onStart() {
		super.onStart();
		trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + matchId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Comments are posted on the current site, which is the wall shown here.
		session.setCurrentTeam(new Team(null, pageFanscupId, null));
	}

	public void setTotalComments(int totalComments) {
		totalCommentsTextView.setText(getString(R.string.match_total_comments, totalComments));
	}

	private class GetMatchListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (isFinishing()) {
				return;
			}
			if (ResponseParser.getStatusCode(response) == 1003) {
				invalidTokenGoToLogin();
				return;
			}
			JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
			if (data != null) {
				Match match = new Match(data);
				MatchesFragment.showMatch(findViewById(R.id.match_header), match);
				getSupportActionBar().setTitle(match.teamHome + " - " + match.teamAway);

				// When the user's favourite team plays, its side of the match is the wall shown.
				Team favorite = session.getFavoriteTeam();
				if (favorite != null && favorite.item_id != null
						&& (favorite.item_id.equals(match.pageFanscupIdLocal) || favorite.item_id.equals(match.pageFanscupIdAway))) {
					pageFanscupId = favorite.item_id;
				}
			}
			// The wall is added once the match (and so the side shown) is known.
			showComments(GetCommentsFanscup.AREA_MATCH, matchId, pageFanscupId);
		}
	}
}
