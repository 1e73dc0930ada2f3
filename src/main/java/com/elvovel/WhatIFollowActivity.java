/*
 * Feed home screen. It shows a ViewPager with a single FeedFragment page or, when the user follows
 * no team, a prompt that opens the team wizard. onCreate inflates the layout, shows an
 * interstitial ad if the starting intent asks for one, and sets the title. onResume rebuilds the
 * pager adapter each time the screen returns and chooses between the pager and the prompt.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;

import java.util.ArrayList;

public class WhatIFollowActivity extends FanscupActivity implements View.OnTouchListener {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNavigationDrawer(R.layout.home, false);

        viewPager = (ViewPager) findViewById(R.id.viewPagerContainer);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The extra defaults to false, so an intent without it shows no ad.
            boolean showInterstitial = bundle.getBoolean(FanscupActivity.SHOW_ADGAGE_INTERSTITIAL_EXTRA, false);
            if (showInterstitial) {
                showInterstitialAdGage();
            }

        }
        getSupportActionBar().setTitle(getString(R.string.feed));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is reset to pager shown and prompt hidden before the checks. An early return
        // for a missing session or profile therefore leaves the pager visible without a new
        // adapter.
        LinearLayout layout = (LinearLayout) findViewById(R.id.follow_layout);
        viewPager.setVisibility(View.VISIBLE);
        layout.setVisibility(View.GONE);
        if (session == null) {
            return;
        }
        UserProfile user = session.getUserProfile();
        if (user == null) {
            return;
        }
        FeedUserAdapter feedUserAdapter = new FeedUserAdapter(getSupportFragmentManager());
        viewPager.setAdapter(feedUserAdapter);

        ArrayList<Team> followedTeams = user.favoriteTeams;
        // The prompt appears only when the session has no default team and the favorite list is
        // null or empty; either one alone keeps the feed.
        if(!session.hasDefaultTeam() && (followedTeams == null || followedTeams.size() == 0)) {
            viewPager.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), WizardAddTeamsActivity.class);
                    // Tells the wizard it was opened from the feed.
                    intent.putExtra("Extra From Feed", true);
                    startActivityForResult(intent, REQUEST_LOGOUT);
                }
            });

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every action is consumed by returning true. Only move, up and cancel change whether
        // parent views may intercept.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Allow parent views to intercept touch events.
                viewPager.requestDisallowInterceptTouchEvent(false);
                return true;

            case MotionEvent.ACTION_MOVE:
                // Disallow parent views to intercept touch events.
                viewPager.requestDisallowInterceptTouchEvent(true);
                return true;

            default:
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reload_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private class FeedUserAdapter extends FragmentPagerAdapter {

        public FeedUserAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new FeedFragment();
        }

        @Override
        public int getCount() {
            // With a single page, getItem is only asked for position 0.
            return 1;
        }
    }
}
