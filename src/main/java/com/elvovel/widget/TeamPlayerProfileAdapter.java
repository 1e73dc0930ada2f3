/*
 * Supplies the tab pages of a team or player profile pager: eight tabs for a team and three for a
 * player. Titles are built in the constructor and the page count is taken from them. getItem
 * creates a new fragment for each position. It configures album fragments with a photo or video
 * mode and, for players, the page id. It then registers them with the host activity's back-press
 * delegates. The context passed in must be a FanscupActivity, or the constructor's cast throws
 * ClassCastException.
 */
package com.elvovel.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvovel.CalendarFragment;
import com.elvovel.ClassificationFragment;
import com.elvovel.FanscupActivity;
import com.elvovel.FeedFragment;
import com.elvovel.HomeActivity;
import com.elvovel.MultimediaAlbumFragment;
import com.elvovel.MultimediaDetailActivity;
import com.elvovel.NewsListFragment;
import com.elvovel.PollFragment;
import com.elvovel.R;
import com.elvovel.ResultsMatchesFragment;
import com.elvovel.TeamPlayerProfileActivity;

public class TeamPlayerProfileAdapter extends FragmentPagerAdapter {

    private Context context;
    private boolean isTeam;

    /**
     * Always equals tabTitles.length, so titles and page count agree: 8 for a team, 3 for a
     * player.
     */
    private int PAGE_COUNT;
    private String tabTitles[];

    /**
     * Id handed to the feed fragment and, on player profiles, to the album fragments.
     */
    private String pageFanscupId;

    /**
     * The same object as context, cast to FanscupActivity; it is used only for instanceof checks
     * on the host.
     */
    private FanscupActivity activity;

    public TeamPlayerProfileAdapter(FragmentManager fm, Context context, boolean isTeam, String pageFanscupId) {
        super(fm);
        this.context = context;
        activity = (FanscupActivity)context;
        this.isTeam = isTeam;
        this.pageFanscupId = pageFanscupId;
        // Title order must match the case numbers in getItem. A team has feed 0, news 1, photos 2,
        // videos 3, la_jornada 4, classification 5, results 6 and poll 7. A player has feed 0,
        // photos 1 and videos 2.
        if (isTeam){
            tabTitles = new String[] { context.getString(R.string.feed).toUpperCase(), context.getString(R.string.news).toUpperCase(), context.getString(R.string.photos).toUpperCase(), context.getString(R.string.videos).toUpperCase(), context.getString(R.string.la_jornada).toUpperCase(), context.getString(R.string.classification).toUpperCase(), context.getString(R.string.results).toUpperCase(), context.getString(R.string.poll).toUpperCase()};
        } else {
            tabTitles = new String[] { context.getString(R.string.feed).toUpperCase(), context.getString(R.string.photos).toUpperCase(), context.getString(R.string.videos).toUpperCase()};
        }

        PAGE_COUNT = tabTitles.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position without a matching case returns this plain, empty Fragment.
        Fragment fragment = new Fragment();
        if (isTeam) {
            switch (position) {
                case 0:
                    fragment = FeedFragment.newInstance(isTeam, pageFanscupId);
                    fragment.setRetainInstance(true); // It keeps the fragment as it is
                    break;
                case 1:
                    Bundle bundle = new Bundle();
                    // The news tab learns through its argument bundle that it is not in user mode.
                    bundle.putBoolean(NewsListFragment.BUNDLE_KEY_IS_USER, false);
                    fragment = new NewsListFragment();
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new MultimediaAlbumFragment();
                    MultimediaAlbumFragment.Mode modePhoto = MultimediaAlbumFragment.Mode.PHOTOS_TEAM;
                    // This static field on MultimediaDetailActivity is shared, so the album tab
                    // created most recently sets its mode.
                    MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
                    ((MultimediaAlbumFragment) fragment).setMode(modePhoto);
                    // A team profile can be hosted by TeamPlayerProfileActivity or HomeActivity,
                    // and each exposes its own delegate hook; any other host gets no delegate.
                    if (activity instanceof TeamPlayerProfileActivity) {
                        ((TeamPlayerProfileActivity) context).initOnPhotosBackPressedDelegate(((MultimediaAlbumFragment) fragment));
                    } else {
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) context).initOnPhotosBackPressedDelegate(((MultimediaAlbumFragment) fragment));
                        }
                    }
                    break;
                case 3:
                    fragment = new MultimediaAlbumFragment();
                    MultimediaAlbumFragment.Mode modeVideo = MultimediaAlbumFragment.Mode.VIDEOS_TEAM;
                    MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
                    ((MultimediaAlbumFragment) fragment).setMode(modeVideo);
                    if (activity instanceof TeamPlayerProfileActivity) {
                        ((TeamPlayerProfileActivity) context).initOnVideosBackPressedDelegate(((MultimediaAlbumFragment) fragment));
                    } else {
                        if (activity instanceof HomeActivity) {
                            ((HomeActivity) context).initOnVideosBackPressedDelegate(((MultimediaAlbumFragment) fragment));
                        }
                    }
                    break;
                case 4:
                    fragment = new CalendarFragment();
                    break;
                case 5:
                    fragment = new ClassificationFragment();
                    break;
                case 6:
                    fragment = new ResultsMatchesFragment();
                    break;
                case 7:
                    fragment = new PollFragment();
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    fragment = FeedFragment.newInstance(isTeam, pageFanscupId);
                    fragment.setRetainInstance(true); // It keeps the fragment as it is
                    break;
                case 1:
                    // Player album tabs also carry the player id. The host is cast to
                    // TeamPlayerProfileActivity without a check, so player profiles must be shown
                    // inside that activity.
                    fragment = new MultimediaAlbumFragment();
                    MultimediaAlbumFragment.Mode modePhoto = MultimediaAlbumFragment.Mode.PHOTOS_PLAYER;
                    MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.PHOTO;
                    ((MultimediaAlbumFragment) fragment).setMode(modePhoto);
                    ((MultimediaAlbumFragment) fragment).setPlayerId(pageFanscupId);
                    ((TeamPlayerProfileActivity) context).initOnPhotosBackPressedDelegate(((MultimediaAlbumFragment)fragment));
                    break;
                case 2:
                    fragment = new MultimediaAlbumFragment();
                    MultimediaAlbumFragment.Mode modeVideo = MultimediaAlbumFragment.Mode.VIDEOS_PLAYER;
                    MultimediaDetailActivity.modeParameter = MultimediaDetailActivity.Mode.VIDEO;
                    ((MultimediaAlbumFragment) fragment).setMode(modeVideo);
                    ((MultimediaAlbumFragment) fragment).setPlayerId(pageFanscupId);
                    ((TeamPlayerProfileActivity) context).initOnVideosBackPressedDelegate(((MultimediaAlbumFragment)fragment));
                    break;
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public int getItemPosition(Object object){
        // Reporting POSITION_NONE for every object makes the ViewPager treat each current page as
        // changed whenever notifyDataSetChanged is called.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be below the title count, 8 or 3, or the array access throws.
        return tabTitles[position];
    }
}
