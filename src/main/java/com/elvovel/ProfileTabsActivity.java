/*
 * Sets up a ViewPager of TeamPlayerProfileAdapter tabs under a PagerSlidingTabStrip and reports
 * the shown tab to the subclass's trackTab, both on page changes and on every onStart. The photos
 * and videos album fragments register themselves through the two init delegate methods.
 * onBackPressed offers the press to the fragment on the current tab before the activity handles
 * it. initTabs must run before onStart, because onStart reads pager.
 */
package com.elvovel;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.widget.TeamPlayerProfileAdapter;

/**
 * A screen with the tabs of a team or a player (TeamPlayerProfileAdapter) in a pager under a tab
 * strip, and the drawer. Every tab shown is tracked; back on the photos or videos tab first steps
 * back from an album to the album list.
 */
abstract class ProfileTabsActivity extends FanscupActivity {

	/**
	 * Subclasses read it for page titles when tracking tabs.
	 */
	protected TeamPlayerProfileAdapter adapter;
	private ViewPager pager;
	/**
	 * Index of the photos tab; the videos tab is always the one right after it.
	 */
	private int photosTab;
	private MultimediaAlbumFragment photosFragment;
	private MultimediaAlbumFragment videosFragment;

	protected abstract void trackTab(int position);

	protected void initTabs(int pagerResId, int tabsResId, boolean isTeam, String siteId) {
		pager = (ViewPager) findViewById(pagerResId);
		adapter = new TeamPlayerProfileAdapter(getSupportFragmentManager(), this, isTeam, siteId);
		pager.setAdapter(adapter);
		// Photos and videos are tabs 2 and 3 of a team, 1 and 2 of a player.
		photosTab = isTeam ? 2 : 1;

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(tabsResId);
		tabs.setBackgroundColor(session.getHeadersColor());
		tabs.setViewPager(pager);
		// Only selections are tracked here; the page shown at first fires no selection, so onStart
		// tracks it.
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				trackTab(position);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Tracks whichever tab is visible on every start, including a return from another screen.
		trackTab(pager.getCurrentItem());
	}

	@Override
	public void onBackPressed() {
		// The FABs and the drawer close first; then the photo or video tab may step back from an
		// album to the album list.
		if (backgroundLayout.getVisibility() != View.VISIBLE && !isDrawerOpen()) {
			MultimediaAlbumFragment album = null;
			if (pager.getCurrentItem() == photosTab) {
				album = photosFragment;
			} else if (pager.getCurrentItem() == photosTab + 1) {
				album = videosFragment;
			}
			// album.onBackPressed returns true when it used the press. A null delegate, for a tab
			// whose fragment never registered, falls through to the default back.
			if (album != null && album.onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * The photos fragment calls this so back can reach it; the last call wins.
	 */
	public void initOnPhotosBackPressedDelegate(MultimediaAlbumFragment fragment) {
		photosFragment = fragment;
	}

	public void initOnVideosBackPressedDelegate(MultimediaAlbumFragment fragment) {
		videosFragment = fragment;
	}
}
