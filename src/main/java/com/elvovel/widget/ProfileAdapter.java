/*
 * Supplies a ViewPager with five profile tabs: feed, photos, videos, news and information. The
 * constructor builds the upper-cased tab titles from string resources, and their count becomes the
 * page count, so the titles and the getItem switch must stay in the same order. Each getItem call
 * makes a new fragment and passes it the user id through an arguments Bundle; the media and news
 * tabs also get the favorite team id. getItemPosition reports POSITION_NONE, so the pager treats
 * every page as changed when notifyDataSetChanged runs.
 */
package com.elvovel.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvovel.AboutFragment;
import com.elvovel.FeedFragment;
import com.elvovel.MultimediaGridFragmentUser;
import com.elvovel.NewsListFragment;
import com.elvovel.ProfileActivity;
import com.elvovel.R;

public class ProfileAdapter extends FragmentPagerAdapter
{
	private String tabTitles[] = null;
	/**
	 * Set to the title array length in the constructor, so it is 5 and changes only if titles are
	 * added or removed.
	 */
	private int PAGE_COUNT = 0;
	private int profileType;
	private String userId;
	private String favoriteTeamId;

	public ProfileAdapter( FragmentManager fm, Context context, int profileType, String userId, String favoriteTeamId )
	{
		super( fm );
		this.profileType = profileType;
		this.userId = userId;
		this.favoriteTeamId = favoriteTeamId;

		// Index order here must match getItem: position 0 is the feed, 4 is information.
		tabTitles = new String[] { context.getString( R.string.feed ).toUpperCase(), context.getString( R.string.photos ).toUpperCase(), context.getString( R.string.videos ).toUpperCase(), context.getString( R.string.news ).toUpperCase(), context.getString( R.string.information ).toUpperCase() };
		PAGE_COUNT = tabTitles.length;

	}

	@Override
	public Fragment getItem( int position )
	{
		// A new fragment is built on every call; any position outside 0 to 4 gets a blank
		// Fragment.
		switch( position )
		{
			case 0: // Fragment # 0 - FEED TAB
				Bundle feedBundle = new Bundle();
				// True only when the profile type equals the OWN type's value; every other type
				// shows the feed as someone else's.
				feedBundle.putBoolean( "own", profileType == ProfileActivity.Type.OWN.getValue() );
				feedBundle.putString( "profileId", userId );
				FeedFragment feedFragment = new FeedFragment();
				feedFragment.setArguments( feedBundle );
				return feedFragment;
			case 1: // Fragment # 1 - PHOTOS TAB
				return createUserMultimediaGridFragment( true );
			case 2: // Fragment # 2 - VIDEOS TAB
				return createUserMultimediaGridFragment( false );
			case 3: // Fragment # 3 - NEWS TAB
				Bundle newsBundle = new Bundle();
				// Always true, because this adapter only shows user profiles.
				newsBundle.putBoolean( NewsListFragment.BUNDLE_KEY_IS_USER, true );
				newsBundle.putString( NewsListFragment.BUNDLE_KEY_PROFILE_ID, userId );
				newsBundle.putString( NewsListFragment.BUNDLE_FAVORITE_TEAM_ID, favoriteTeamId );
				NewsListFragment newsFragment = new NewsListFragment();
				newsFragment.setArguments( newsBundle );
				return newsFragment;
			case 4: // Fragment # 4 - INFORMATION TAB
				Bundle infoBundle = new Bundle();
				infoBundle.putString( "bundleKeyProfileId", userId ); // Pasar ese ID userId
				AboutFragment profileInfoFragment = new AboutFragment();
				profileInfoFragment.setArguments( infoBundle );
				return profileInfoFragment;
			default:
				return new Fragment();
		}
	}

	/**
	 * Photos and videos share one fragment class and the same arguments; only gridMode differs,
	 * chosen by forPhotos.
	 */
	public MultimediaGridFragmentUser createUserMultimediaGridFragment( boolean forPhotos )
	{
		// Preparar el fragmento de imagenes o videos
		Bundle photoGridBundleEnabled = new Bundle();
		photoGridBundleEnabled.putString( "bundleKeyProfileId", userId ); // Pasar ese ID userId
		if( forPhotos )
			photoGridBundleEnabled.putString( "gridMode", "modePhotos" ); // MODO IMAGENES
		else
			photoGridBundleEnabled.putString( "gridMode", "modeVideos" ); // MODO VIDEOS
		photoGridBundleEnabled.putString( MultimediaGridFragmentUser.BUNDLE_FAVORITE_TEAM_MULTIMEDIA_ID, favoriteTeamId ); // ID del Equipo favorito para subir sus fotos/videos
		final MultimediaGridFragmentUser multimediaGridFragmentUser = new MultimediaGridFragmentUser();
		multimediaGridFragmentUser.setArguments( photoGridBundleEnabled );

		return multimediaGridFragmentUser;
	}

	@Override
	public int getCount()
	{
		return PAGE_COUNT;
	}

	@Override
	public int getItemPosition( Object object )
	{
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle( int position )
	{
		// Indexes the array directly, so a position outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		return tabTitles[ position ];
	}
}
