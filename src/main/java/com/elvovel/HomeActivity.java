package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;

/**
 * The favourite team's page, root of the app after login: the team tabs in a pager under a tab
 * strip, with the drawer.
 */
public class HomeActivity extends ProfileTabsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.activity_home, false);

		Team team = getHomeTeam();
		getSupportActionBar().setTitle(team != null && team.teamName != null ? team.teamName : getString(R.string.my_team));

		initTabs(R.id.home_pager, R.id.home_tabs, true, team == null ? null : team.item_id);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getBoolean(SHOW_ADGAGE_INTERSTITIAL_EXTRA, false)) {
				showInterstitialAdGage();
			}
			if (extras.getBoolean("Pending notifications", false) && team != null) {
				sendTeamNotificationConfig(team.item_id);
			}
		}
		if (savedInstanceState == null) {
			openSection(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openSection(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		session.setCurrentTeam(getHomeTeam());
		initAdBanner("Home Banner Ad", R.id.adViewHome);
	}

	private Team getHomeTeam() {
		Team team = session.getFavoriteTeam();
		return team != null ? team : session.getDefaultTeam();
	}

	@Override
	protected void trackTab(int position) {
		CharSequence title = adapter.getPageTitle(position);
		trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/" + title);
	}

	/**
	 * The section InitActivity forwards from a notification or link: a match ("partido") opens
	 * the match screen on the page of the favourite team when it plays, else the first page.
	 */
	private void openSection(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || !"partido".equalsIgnoreCase(extras.getString("Section extra"))) {
			return;
		}
		String matchId = extras.getString("ID extra");
		String pageId = extras.getString("Page Fanscup ID extra");
		String pageId2 = extras.getString("Page Fanscup ID extra 2");
		Team team = session.getFavoriteTeam();
		if (team != null && team.item_id != null && team.item_id.equals(pageId2)) {
			pageId = pageId2;
		}
		Intent match = new Intent(this, MatchActivity.class);
		match.putExtra("match id", matchId);
		match.putExtra("page fanscup id", pageId);
		startActivityForResult(match, REQUEST_LOGOUT);
	}

	/**
	 * After a new guest session: switch on the goal and news notifications of the team, as the
	 * search list does when a team is followed.
	 */
	private void sendTeamNotificationConfig(String pageFanscupId) {
		String deviceToken = session.getDeviceToken();
		if (deviceToken == null) {
			deviceToken = "dummyToken";
		}
		String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (udid == null) {
			udid = "dummyToken";
		}
		String token = session.getToken(getBaseContext());
		AsyncTaskHelper.startMyTask(new SetTeamNotification(null, token, deviceToken, udid, pageFanscupId, 1, false));
		AsyncTaskHelper.startMyTask(new SetTeamNotification(null, token, deviceToken, udid, pageFanscupId, 1, true));
	}
}
