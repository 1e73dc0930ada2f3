/*
 * Pager with two fixed tabs, featured and following, where each page is a TeamPlayerListFragment
 * for teams or for players depending on isTeam.
 */
package com.elvovel.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvovel.R;
import com.elvovel.TeamPlayerListFragment;

public class TeamPlayerTabPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    private String tabTitles[];
    boolean isTeam;

    public TeamPlayerTabPagerAdapter(FragmentManager fm, Context context, boolean isTeam) {
        super(fm);
        this.isTeam = isTeam;
        // Create tab titles array
        tabTitles = new String[] { context.getString(R.string.featured_uppercase),  context.getString(R.string.following) };
    }
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 become list types 1 and 2; e.g. the following tab gets newInstance(2,
        // isTeam).
        return TeamPlayerListFragment.newInstance(position + 1, isTeam);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
