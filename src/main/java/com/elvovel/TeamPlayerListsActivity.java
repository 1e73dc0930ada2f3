/*
 * Lists either teams or players in tabs, chosen by a boolean intent extra that defaults to players
 * when it is missing. The same flag sets the action bar title, is handed to the pager adapter that
 * builds the tabs, and is passed on to the search screen opened from the menu.
 */
package com.elvovel;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.elvovel.widget.TeamPlayerTabPagerAdapter;

public class TeamPlayerListsActivity extends FanscupActivity {

    boolean isTeam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithNavigationDrawer(R.layout.team_player_list_activity, false);
        // The intent must carry an extras bundle; the flag defaults to false, which means players.
        isTeam = getIntent().getExtras().
                getBoolean("Extra to check if it is team or player activity", false);

        if (isTeam) {
            getSupportActionBar().setTitle(R.string.teams);
        } else {
            getSupportActionBar().setTitle(R.string.players);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new TeamPlayerTabPagerAdapter(getSupportFragmentManager(), this, isTeam));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.sliding_tabs);
        // The tab strip takes the header colour stored in the session.
        tabs.setBackgroundColor(session.getHeadersColor());
        tabs.setViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initAdBanner("Profiles Banner Ad", R.id.adViewTeamPlayerList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.team_player_list_options, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.searchable_action_bar)
        {
                // The search screen gets the same team-or-player flag.
                startActivity(SearchTeamPlayersActivity.class, isTeam);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
