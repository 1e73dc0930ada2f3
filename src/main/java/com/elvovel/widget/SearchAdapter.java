/*
 * Shows search results for either players or teams in a list row: the name, a remote image and a
 * follow or following button. getView first works out from the session's favorite lists whether
 * the row is already followed, then setFollowButton draws one of three states from that flag. A
 * follow tap sends InsertFollow or RemoveFollow in the background and at once updates the
 * session's favorite list, refreshes the list and sends a local broadcast. For teams, a successful
 * server reply also sends two notification settings, one for goals and one for news. The shared
 * viewHolder field carries the row being bound from getView into setFollowButton.
 */
package com.elvovel.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.FanscupActivity;
import com.elvovel.R;
import com.elvovel.Session;
import com.elvovel.TeamPlayerProfileActivity;
import com.elvovel.WizardAddPlayersActivity;
import com.elvovel.WizardAddTeamsActivity;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.api.profile.RemoveFollow;
import com.elvovel.api.profile.SetTeamNotification;
import com.elvovel.model.ModelItem;
import com.elvovel.model.Player;
import com.elvovel.model.SearchItem;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.util.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class SearchAdapter extends ArrayAdapter< SearchItem > {

	/**
	 * Loaded from assets on the first getView and reused for every later row.
	 */
	Typeface fontRobotoCondensedRegular, fontRobotoCondensedBold, fansicon;
	/**
	 * Compared ignoring case with "PLAYER" and "TEAM"; any other value leaves the image visibility
	 * untouched, no row is marked followed and tapping the row does nothing.
	 */
	String type;

	private Context context;
	private int layoutResourceId;
	private ArrayList<SearchItem> searchItems;
	Session session = Session.getInstance();
	/**
	 * Holder of the row being bound; setFollowButton reads this field, so getView must assign it
	 * before calling it.
	 */
	ViewHolder viewHolder;

	public SearchAdapter(Context context, int layoutResourceId,ArrayList<SearchItem> data, String type ) {
		super(context, layoutResourceId, data);
		this.context = context;
		this.searchItems = data;
		this.layoutResourceId = layoutResourceId;
		this.type = type;
	}

	/**
	 * Caches a row's view lookups and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder {
		
		TextView name;
		RoundedImageView playerImageView;
		ImageView teamImageView;
		ImageView tickOrPlusIcon;
		TextView favoriteStar;
		/**
		 * Recomputed on every bind from the session's favorites.
		 */
		boolean isFollowing;
		TextView followText;
		LinearLayout followLayout;

		String thumbnailURL = null;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Checking each font for null loads it only once per adapter.
		if( fontRobotoCondensedRegular == null ) 
		{
			fontRobotoCondensedRegular = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		}
		if( fontRobotoCondensedBold == null )
		{
			fontRobotoCondensedBold = Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Bold.ttf" );
		}
		if( fansicon == null )
		{
			fansicon = Typeface.createFromAsset(context.getAssets(), "fonts/fansicon.ttf");
		}
		
		final SearchItem search = searchItems.get(position);

		// This fresh holder is kept only for a newly inflated row; for a recycled row it is
		// replaced by the holder in the tag.
		viewHolder = new ViewHolder();

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated without a parent, so the layout params in the row layout's root are not
			// applied.
			convertView = inflater.inflate(layoutResourceId, null);

			viewHolder.playerImageView = (RoundedImageView) convertView.findViewById(R.id.player_image);
			viewHolder.teamImageView = (ImageView) convertView.findViewById(R.id.team_image);
			viewHolder.name = (TextView) convertView.findViewById(R.id.search_name);
			viewHolder.name.setTypeface( fontRobotoCondensedRegular );
			viewHolder.followLayout = (LinearLayout) convertView.findViewById(R.id.followLayout);
			viewHolder.followText = (TextView) convertView.findViewById(R.id.follow);
			viewHolder.favoriteStar = (TextView) convertView.findViewById(R.id.favoritestar);
			viewHolder.favoriteStar.setTypeface( fansicon );
			viewHolder.favoriteStar.setText( "\ue82a" );
			viewHolder.favoriteStar.setTextColor( getContext().getResources().getColor( R.color.fab_material_yellow_500 ) );
			viewHolder.tickOrPlusIcon = (ImageView) convertView.findViewById(R.id.tickOrPlus);
			viewHolder.followText.setTypeface( fontRobotoCondensedBold );

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reset on every bind because a recycled row may have had the button hidden and the star
		// shown for the favorite team.
		viewHolder.followLayout.setVisibility( View.VISIBLE );
		viewHolder.favoriteStar.setVisibility( View.GONE );

		String name = search.nombre;
		// The literal text "null" clears the label; nombre itself must not be null, since equals
		// is called on it.
		if( name.equals( "null" ) )
		{
			viewHolder.name.setText(null);
		} else {
			viewHolder.name.setText(name.toUpperCase());
		}
		viewHolder.thumbnailURL = search.img;

		if( type.equalsIgnoreCase( "PLAYER" ) )
		{
			viewHolder.playerImageView.setVisibility( View.VISIBLE );
			viewHolder.teamImageView.setVisibility( View.GONE );
			
			// A URL counts only when it is non-null, not empty and not the text "null"; otherwise
			// the default image is used.
			if( viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase( "" ) && !viewHolder.thumbnailURL.equalsIgnoreCase( "null" ) )
			{
				// Load the remote image into the view.
				Picasso.with(context)
					.load(viewHolder.thumbnailURL)
					.error(R.drawable.user)
					.placeholder(R.drawable.user)
					.into(viewHolder.playerImageView);
			} else {
				// Cancelling stops an earlier pending load for this recycled view from overwriting
				// the default image.
				Picasso.with(context).cancelRequest(viewHolder.playerImageView);
				viewHolder.playerImageView.setImageResource(R.drawable.user);
			}
		} else if( type.equalsIgnoreCase( "TEAM" ) )
		{
			viewHolder.playerImageView.setVisibility( View.GONE );
			viewHolder.teamImageView.setVisibility( View.VISIBLE );
			
			if( viewHolder.thumbnailURL != null && !viewHolder.thumbnailURL.equalsIgnoreCase( "" ) && !viewHolder.thumbnailURL.equalsIgnoreCase( "null" ) )
			{
				// Load the remote image into the view.
				Picasso.with(context)
					.load(viewHolder.thumbnailURL)
					.error(R.drawable.shield)
					.placeholder(R.drawable.shield)
					.into(viewHolder.teamImageView);
			} else {
				Picasso.with(context).cancelRequest(viewHolder.teamImageView);
				viewHolder.teamImageView.setImageResource(R.drawable.shield);
			}
		}

		// Comprobación IS_FOLLOWING
		viewHolder.isFollowing = false;
		// --- EQUIPOS TEAM/TEAMS ---
		if( type.equalsIgnoreCase("TEAM" ) && session.getUserProfile().favoriteTeams != null ) {
			int countFollowingTeamsItems = session.getUserProfile().favoriteTeams.size();
			for( int i = 0; i < countFollowingTeamsItems; ++i )
			{
				Team currentFollowingTeam = session.getUserProfile().favoriteTeams.get(i);
				if( currentFollowingTeam.item_id.equalsIgnoreCase( search.item_id ) ) {
					viewHolder.isFollowing = true;
				}
			}
		} else if( type.equalsIgnoreCase("PLAYER" ) && session.getUserProfile().favoritePlayers != null ) {
			// --- JUGADORES/PLAYER/PLYERS ---
			int countFollowingPlayersItems = session.getUserProfile().favoritePlayers.size();
			for( int i = 0; i < countFollowingPlayersItems; ++i )
			{
				Player currentFollowingPlayer = session.getUserProfile().favoritePlayers.get(i);
				if( currentFollowingPlayer.item_id.equalsIgnoreCase( search.item_id ) ) {
					viewHolder.isFollowing = true;
				}
			}
		}

		// Must run after isFollowing is set, because the button state is chosen from it.
		setFollowButton( search );

		// Rows do not open a profile inside the two wizard screens; the exact class is compared,
		// so subclasses of those screens still get the listener.
		if( context.getClass() != WizardAddTeamsActivity.class && context.getClass() != WizardAddPlayersActivity.class )
		{
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					if( type.equalsIgnoreCase( "TEAM" ) )
					{
						Intent i = new Intent(context, TeamPlayerProfileActivity.class );
						i.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, true);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, search.nombre);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, search.item_id);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_URL, search.img);

						// If the context is not a FanscupActivity the cast fails, the exception is
						// swallowed and the tap does nothing.
						try {
							( ( FanscupActivity ) context ).showInterstitialAndStartActivity( i, false );
						} catch( ClassCastException e ) { }
					} else if( type.equalsIgnoreCase( "PLAYER" ) )
					{
						Intent i = new Intent(context, TeamPlayerProfileActivity.class );
						i.putExtra(TeamPlayerProfileActivity.EXTRA_PROFILE_IS_TEAM, false);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_NAME, search.nombre);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID, search.item_id);
						i.putExtra(TeamPlayerProfileActivity.EXTRA_SITE_URL, search.img);

						try {
							( ( FanscupActivity ) context ).showInterstitialAndStartActivity( i, false );
						} catch( ClassCastException e ) { }
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Chooses one of three states: the favorite team gets a star and no button, otherwise the row
	 * gets a follow button or a following button according to isFollowing.
	 */
	private void setFollowButton( final SearchItem search )
	{
		// Set visibility
		if( session.hasFavoriteTeam() )
		{
			Team favoriteTeam = session.getFavoriteTeam();
			// Mirar si el item_id de este equipo, coincide con el ID del equipo favorito.
			// Si es equipo favorito y deshabilitar el seguir equipo.
			if( search.item_id.equalsIgnoreCase( favoriteTeam.item_id ) )
			{
				viewHolder.followLayout.setVisibility( View.GONE );
				viewHolder.favoriteStar.setVisibility( View.VISIBLE );
				return;
			}
		} 

		if( !viewHolder.isFollowing )
		{
			// Set button follow
			viewHolder.followText.setText(context.getString(R.string.follow));
			viewHolder.tickOrPlusIcon.setImageResource(R.drawable.ic_buttons_following);
			viewHolder.followLayout.setBackgroundResource(R.drawable.follow_button);
			viewHolder.followText.setTextColor(Color.parseColor("#83ad37"));

			viewHolder.followLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The request goes out only when a token exists, but the local favorite list
					// below is updated either way.
					if( session.getToken(context ) != null )
					{
						ArrayList<ModelItem> paramsList = new ArrayList<ModelItem>();
						// InsertFollow takes a list of items; here it holds just this row.
						paramsList.add( search );

						Method.OnMethodResponseListener onMethodResponseListener = null;
						if( type.equalsIgnoreCase( "TEAM" ) )
							onMethodResponseListener = new FollowTeamListener( search.item_id, 1 );
						else
							onMethodResponseListener = new FollowPlayerListener();
						
						InsertFollow insertFollow = new InsertFollow( onMethodResponseListener, session.getToken( context ), type, paramsList );
						AsyncTaskHelper.startMyTask( insertFollow );
					}
					
					// The local state changes at once without waiting for the reply; a failed
					// request shows only a toast and does not undo this.
					viewHolder.isFollowing = true;

					if( type.equalsIgnoreCase( "PLAYER" ) )
					{
						Player currentFollowingItem = new Player( search.nombre, search.item_id, search.img );
						UserProfile currentUserProfile = session.getUserProfile();
						// The list is created when missing, so the first follow also works for a
						// profile with no favorites.
						if( currentUserProfile.favoritePlayers == null )
							currentUserProfile.favoritePlayers = new ArrayList<Player>();
						currentUserProfile.favoritePlayers.add( currentFollowingItem );
						session.setUserProfile( currentUserProfile );
					}
					if( type.equalsIgnoreCase( "TEAM" ) )
					{
						Team currentFollowingItem = new Team( search.nombre, search.item_id, search.img );
						UserProfile currentUserProfile = session.getUserProfile();
						if( currentUserProfile.favoriteTeams == null )
							currentUserProfile.favoriteTeams = new ArrayList<Team>();
						currentUserProfile.favoriteTeams.add( currentFollowingItem );
						session.setUserProfile( currentUserProfile );
					}
					// Rebinding recomputes isFollowing from the updated session lists, which swaps
					// the button state.
					notifyDataSetChanged();

					// Lets other screens listening for this action reload their favorites.
					LocalBroadcastManager.getInstance(context).sendBroadcast( new Intent( "Favourite teams or players changed" ) );
				}
			});
		} else {
			// Set button following
			viewHolder.followText.setText(context.getString(R.string.following));
			viewHolder.tickOrPlusIcon.setImageResource(R.drawable.ic_buttons_follow);
			viewHolder.followLayout.setBackgroundResource(R.drawable.following_button);
			viewHolder.followText.setTextColor(Color.parseColor("#80000000"));

			viewHolder.followLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// As with following, the server call needs a token, but the local removal
					// below always runs.
					if( session.getToken(context ) != null )
					{
						Method.OnMethodResponseListener onMethodResponseListener;
						if( type.equalsIgnoreCase( "TEAM" ) )
							onMethodResponseListener = new FollowTeamListener( search.item_id, 0 );
						else
							onMethodResponseListener = new FollowPlayerListener();

						RemoveFollow removeFollow = new RemoveFollow( onMethodResponseListener, session.getToken( context ), type, search.item_id );
						AsyncTaskHelper.startMyTask( removeFollow );
					}

					viewHolder.isFollowing = false;

					if( type.equalsIgnoreCase( "PLAYER" ) )
					{
						Player currentFollowingItem = new Player( search.nombre, search.item_id, search.img );
						UserProfile currentUserProfile = session.getUserProfile();
						// A new Player is passed, so removal relies on the model's equals to match
						// the stored entry.
						currentUserProfile.favoritePlayers.remove( currentFollowingItem );
						session.setUserProfile( currentUserProfile );
					}
					if( type.equalsIgnoreCase( "TEAM" ) )
					{
						Team currentFollowingItem = new Team( search.nombre, search.item_id, search.img );
						UserProfile currentUserProfile = session.getUserProfile();
						currentUserProfile.favoriteTeams.remove( currentFollowingItem );
						session.setUserProfile( currentUserProfile );
					}
					// Rebinding redraws the row as unfollowed from the updated session list.
					notifyDataSetChanged();

					LocalBroadcastManager.getInstance(context).sendBroadcast( new Intent( "Favourite teams or players changed" ) );
				}
			});
		}
	}

	/**
	 * Used for both the goal and the news notification requests; it only logs whether the status
	 * code was 200.
	 */
	private class SetGoalNotificationTeamListener implements Method.OnMethodResponseListener
	{

		@Override
		public void onMethodResponse( Method method, JSONObject response ) {
			int statusCode = ResponseParser.getStatusCode( response );
			
			if( statusCode != 200 )
			{
				Log.d("SearchAdapter", "Notification config send failed with ERROR code: " + statusCode );
			} else {
				Log.d("SearchAdapter", "Notification config send OK" );
			}
		}
		
	}


	/**
	 * Holds the team id and notification flag until the follow or unfollow reply arrives, then
	 * uses them to send the team's notification settings.
	 */
	private class FollowTeamListener implements Method.OnMethodResponseListener {

		private String pageFanscupId;
		private int sendNotification;
    	
    	public FollowTeamListener( String pageFanscupId, int sendNotification )
    	{
    		this.pageFanscupId = pageFanscupId;
    		this.sendNotification = sendNotification;
    	}
    	
		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			// The status code is read before the context check, but nothing happens when context
			// is null.
			int statusCode = ResponseParser.getStatusCode(response);
			
			if( context != null ) {
				if (statusCode != 200) {
					// Any status other than 200 shows the parsed error text and sends no
					// notification settings.
					Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG).show();
				} else {
					
					// On success, listeners are told that the followed teams changed before the
					// notification settings are sent.
					LocalBroadcastManager.getInstance(context).sendBroadcast( new Intent( "event-teams-changed" ) );
					
					sendGoalNotificationTeamConfig( pageFanscupId, sendNotification );
				}
			}
		}
	}
	

	/**
	 * Works out the device and unique identifiers, then sends the same team and flag twice,
	 * differing only in the final boolean.
	 */
	private void sendGoalNotificationTeamConfig( String pageFanscupId, int sendNotification )
	{
		String deviceToken = Session.getInstance().getDeviceToken();
		String udidToken = null;
		TelephonyManager tm = ( TelephonyManager ) context.getSystemService( Context.TELEPHONY_SERVICE );
		if( tm != null ) {
			// getDeviceId can return null, for example on devices without telephony, and the
			// ANDROID_ID lookup below covers that.
			udidToken = tm.getDeviceId();
		}
		
		// A fixed literal is sent whenever no device token is stored in the session.
		if( deviceToken == null )
		{
			deviceToken = "dummyToken";
		}

		// Falls back first to ANDROID_ID, then to the same fixed literal, so the request never
		// gets a null identifier.
		if( udidToken == null )
		{
			String android_id = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
			if( android_id == null ) {
				udidToken = "dummyToken";
			} else {
				udidToken = android_id;
			}
		}

		// Notificaciones de Goles.
		
		SetTeamNotification setGoalNotificationTeamConfig = new SetTeamNotification( new SetGoalNotificationTeamListener(), Session.getInstance().getToken( context ), deviceToken, udidToken, pageFanscupId, sendNotification, false );
		// The final false marks the goal setting; each request runs as its own background task, so
		// their replies can arrive in either order.
		AsyncTaskHelper.startMyTask( setGoalNotificationTeamConfig );
		
		// Notificaciones de Noticias
		
		SetTeamNotification setNewsNotificationTeamConfig = new SetTeamNotification( new SetGoalNotificationTeamListener(), Session.getInstance().getToken( context ), deviceToken, udidToken, pageFanscupId, sendNotification, true );
		// The same request with the final flag set to true, for the news setting.
		AsyncTaskHelper.startMyTask( setNewsNotificationTeamConfig );
	}

	/**
	 * Only failures are reported, as a vertically centered toast; a successful player follow or
	 * unfollow needs no follow-up call.
	 */
	private class FollowPlayerListener implements Method.OnMethodResponseListener {
		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			int statusCode = ResponseParser.getStatusCode(response);
			if( context != null && statusCode != 200) {
				Toast toast = Toast.makeText(context, ResponseParser.getStatusCodeString(context, statusCode), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
	}
	
}
