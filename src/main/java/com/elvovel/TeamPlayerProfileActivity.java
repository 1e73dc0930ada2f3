/*
 * Reads the site's kind, id, name and image URL from the intent extras, fills the header and
 * builds the tabs through ProfileTabsActivity. Each resume makes a team page the session's current
 * team, which the tab fragments read as their site. Each shown tab is tracked as a screen path
 * made of the site id and the tab title.
 */
package com.elvovel;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovel.model.Team;
import com.squareup.picasso.Picasso;

/**
 * A team's or a player's page: header with the name and the shield or photo, and the same tabs as
 * Home (eight for a team, three for a player).
 */
public class TeamPlayerProfileActivity extends ProfileTabsActivity {

	public static final String EXTRA_PROFILE_IS_TEAM = "Extra profile is team";
	public static final String EXTRA_SITE_ID = "Extra site id";
	public static final String EXTRA_SITE_NAME = "Extra site name";
	public static final String EXTRA_SITE_URL = "Extra site url";

	private boolean isTeam;
	private String siteId;
	private String siteName;
	private String siteUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.activity_team_player_profile, true);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		// Missing extras give a team page with a null id and name.
		isTeam = extras.getBoolean(EXTRA_PROFILE_IS_TEAM, true);
		siteId = extras.getString(EXTRA_SITE_ID);
		siteName = extras.getString(EXTRA_SITE_NAME);
		siteUrl = extras.getString(EXTRA_SITE_URL);

		// The action bar falls back to the plain Teams or Players title when no name came.
		getSupportActionBar().setTitle(siteName != null ? siteName : getString(isTeam ? R.string.teams : R.string.players));
		((TextView) findViewById(R.id.profile_header_name)).setText(siteName);
		ImageView image = (ImageView) findViewById(R.id.profile_header_image);
		int placeholder = isTeam ? R.drawable.shield : R.drawable.user;
		// An empty URL or the text "null" means no image. The placeholder also stands in while
		// loading and after a load error.
		if (siteUrl != null && siteUrl.length() > 0 && !siteUrl.equals("null")) {
			Picasso.with(this).load(siteUrl).placeholder(placeholder).error(placeholder).into(image);
		} else {
			image.setImageResource(placeholder);
		}

		initTabs(R.id.profile_pager, R.id.profile_tabs, isTeam, siteId);

		if (extras.getBoolean(SHOW_ADGAGE_INTERSTITIAL_EXTRA, false)) {
			showInterstitialAdGage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A team page is the current site for its news and comments; a player page keeps the
		// favourite team.
		session.setCurrentTeam(isTeam ? new Team(siteName, siteId, siteUrl) : session.getFavoriteTeam());
		initAdBanner("Profiles Banner Ad", R.id.adViewProfile);
	}

	@Override
	protected void trackTab(int position) {
		// For example, a team with id 42 on a tab titled News is tracked as the package name
		// followed by /TeamPlayerProfileActivity/team/42/News.
		trackActivityAsGoogleAnalyticsScreen(getPackageName() + "/" + getClass().getSimpleName() + "/"
				+ (isTeam ? "team/" : "player/") + siteId + "/" + adapter.getPageTitle(position));
	}
}
