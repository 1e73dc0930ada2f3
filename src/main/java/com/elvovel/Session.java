/*
 * Holds the app-wide login and team state in one lazily created instance, reached through
 * getInstance. The constructor fills the default, current and favorite teams from config resources
 * and derives a paler secondary color from the configured header color. The modified timestamp,
 * advanced by touch in most setters, lets restoreFromBundle skip a bundle that is not newer than
 * the state in memory. saveToSharedPreferences and restoreFromSharedPreferences share one key set;
 * a single site id and team name are saved from the default team and restored into both default
 * and current team, so a changed current team is not persisted.
 */
package com.elvovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;

public class Session {
	/**
	 * Milliseconds since the epoch of the last recorded change, set by touch or copied from a
	 * restored bundle or preferences file.
	 */
	private long modified = 0;

	private String token = null;
	private String username = null;
    private String userAvatar = null;
	private String sitename = null;
    private String appname = null;
    private Integer headersColor = null;
	private String deviceToken = null;

    private Team currentTeam = null;
    private Team favoriteTeam = null;
    private Team defaultTeam = null;

	private UserProfile userProfile = new UserProfile();

	/**
	 * Starts true, so isRealUserLoggedIn stays false until a caller clears it and a token is
	 * present.
	 */
	private boolean phantomSession = true;

    /* Color generated from headersColor */
    private int secondaryColor = 0;

	Session() {
	    // When the configured site id is "-1" (any case), sitename stays null and all three teams
	    // get null fields, so hasDefaultTeam and hasFavoriteTeam return false; otherwise the
	    // config name and id fill them.
	    String defaultSiteId = FanscupApplication.getContext().getString(R.string.config_siteId);
	    if (!defaultSiteId.equalsIgnoreCase("-1")) {
            sitename = FanscupApplication.getContext().getString(R.string.config_sitename);
            appname = FanscupApplication.getContext().getString(R.string.config_appname);

            String teamName = FanscupApplication.getContext().getString(R.string.config_team);
    		defaultTeam = new Team(teamName, defaultSiteId, null);
            currentTeam = new Team(teamName, defaultSiteId, null);

            /* At the beginning the favorite is the default team (but the user can change it!) */
            favoriteTeam = defaultTeam;
        }
	    else {
            sitename = null;
            defaultTeam = new Team(null, null, null);
            currentTeam = new Team(null, null, null);
            favoriteTeam = new Team(null, null, null);
        }


        headersColor = FanscupApplication.getContext().getResources().getInteger(R.integer.config_headersColor);
        secondaryColor = headersColor;
        float[] hsv = new float[3];
        Color.colorToHSV(secondaryColor, hsv);
        hsv[1] *= 0.7; // reduce saturation
        hsv[2] *= 1.2; // increase v
        // Example: a header color with saturation 1.0 and value 0.5 becomes saturation 0.7 and
        // value 0.6; HSVToColor returns the result fully opaque.
        secondaryColor = Color.HSVToColor(hsv);
	}

    public static Session getInstance() {
        return SingletonHolder.INSTANCE;
    }

	/**
	 * The holder class loads only on the first getInstance call, so the Session and the config
	 * reads in its constructor happen then, and JVM class initialization makes them happen once.
	 */
	private static class SingletonHolder {
		public static final Session INSTANCE = new Session();
	}
	
	// **************************************************************************
	// LOGOUT
	
	public void logout(Context context) {
		token = null;
		username = null;
        userAvatar = null;
		userProfile = new UserProfile();

		phantomSession = true;

        /* Reset the user favorite team */
        favoriteTeam = null;

		// touch runs before the save, so the stored timestamp marks the logged-out state as the
		// newest one.
		touch();

		/* Delete the dialogs time and stuff */
		SharedPreferences preference = context.getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.clear();
		editor.apply();

		// Persists the cleared fields; with favoriteTeam null, both favorite keys are written as
		// null.
		saveToSharedPreferences(context);
	}

	// **************************************************************************
	// INIT
	
	public boolean restoreFromBundle(Bundle bundle) {
		boolean done = false;
		if (bundle != null) {
			long modifiedIn = bundle.getLong("fanscup.session.modified", 0);
			// Example: with modified at 1000, a bundle stamped 900 changes nothing; a bundle
			// without a stamp reads 0 and loses to any touched session.
			if ( modified < modifiedIn) {
				modified = modifiedIn;
				token = bundle.getString("fanscup.session.token");
				username = bundle.getString("fanscup.session.username");

                sitename = bundle.getString("fanscup.session.sitename");


                String siteId = bundle.getString("fanscup.session.siteId");
                String teamName = bundle.getString("fanscup.session.team");
                defaultTeam = new Team(teamName, siteId, null);
                currentTeam = new Team(teamName, siteId, null);


                String favoriteSiteId = bundle.getString("fanscup.session.favoriteSiteId");
                String favoriteName = bundle.getString("fanscup.session.favoriteTeam");
                favoriteTeam = new Team(favoriteName, favoriteSiteId, null);

				phantomSession = bundle.getBoolean("fanscup.session.phantom");
				// Only isPremium goes into the existing profile; the avatar, device token, appname
				// and other profile fields keep their current values.
				userProfile.isPremium = bundle.getBoolean("fanscup.session.isPremium");

				done = true;
			}
		}
		return done;
	}
	
	public boolean restoreFromSharedPreferences(Context context) {
		boolean done = false;
		if (context != null) {
			SharedPreferences preference = context.getSharedPreferences("PreferencesSessionFanscup", Context.MODE_PRIVATE);
			// An early -1 check to see if the preferences exist or not
			modified = preference.getLong("fanscup.session.modified", -1);

			// With no saved file, the fields keep their current values but modified drops to 0, so
			// any stamped bundle restored later will be applied.
			if (modified < 0){
				modified = 0;
			}
				
			else {
				token = preference.getString("fanscup.session.token", null);
				username = preference.getString("fanscup.session.username", null);

                sitename = preference.getString("fanscup.session.sitename", null);
                String siteId = preference.getString("fanscup.session.siteId", null);
                String teamName = preference.getString("fanscup.session.team", null);
                defaultTeam = new Team(teamName, siteId, null);
                currentTeam = new Team(teamName, siteId, null);

                String favoriteSiteId = preference.getString("fanscup.session.favoriteSiteId", null);
                String favoriteName = preference.getString("fanscup.session.favoriteTeam", null);
                favoriteTeam = new Team(favoriteName, favoriteSiteId, null);

				// Missing keys fall back to a phantom, non-premium session.
				phantomSession = preference.getBoolean("fanscup.session.phantom", true);
				userProfile.isPremium = preference.getBoolean("fanscup.session.isPremium", false);
				done = true;
			}
		}
		return done;
	}
	
	public boolean saveToSharedPreferences(Context context) {
		boolean done = false;
		if (context != null) {
			SharedPreferences preference = context.getSharedPreferences("PreferencesSessionFanscup", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			// Clearing first removes keys not rewritten below, so the file holds only this
			// snapshot.
			editor.clear();
			editor.putLong("fanscup.session.modified", modified);
			editor.putString("fanscup.session.token", token);
			editor.putString("fanscup.session.username", username);

            // defaultTeam is set non-null by the constructor and both restore methods and has no
            // setter, which this dereference relies on; the current team is not saved on its own
            // and comes back equal to the default team.
            editor.putString("fanscup.session.siteId", defaultTeam.item_id);
            editor.putString("fanscup.session.sitename", sitename);
            editor.putString("fanscup.session.team", defaultTeam.teamName);



			editor.putBoolean("fanscup.session.phantom", phantomSession);
			
			/* Save the user favorite team */
			if (favoriteTeam == null) {
                editor.putString("fanscup.session.favoriteTeam", null);
                editor.putString("fanscup.session.favoriteSiteId", null);
			}
			else {
                editor.putString("fanscup.session.favoriteTeam", favoriteTeam.teamName);
                editor.putString("fanscup.session.favoriteSiteId", favoriteTeam.item_id);
			}
			
			editor.putBoolean("fanscup.session.isPremium", userProfile.isPremium);
			// commit writes synchronously and reports whether the write succeeded, which becomes
			// the result.
			done = editor.commit();
		}
		
		return done;
	}

	public boolean isRealUserLoggedIn() {
		return (token!=null && !isPhantomSession());
	}
	
	// ****************************************************************************************
	// GETTERS AND SETTERS
	
	public void touch() {
		modified = System.currentTimeMillis();	
	}

	public long getModified() {
		return modified;
	}

	public String getToken(Context context) {
		// A null, empty or "dummyToken" value (any case) triggers a reload from preferences; the
		// result can still be null when nothing was saved.
		if (token == null || token.equalsIgnoreCase("dummyToken") || token.equalsIgnoreCase("")){
			restoreFromSharedPreferences(context);			
		}
		return token;
	}

	public void setToken(String param) {
		token = param;
		touch();
	}

    public void setUserAsPremium() {
	    // Unlike most setters this does not call touch, so modified is left unchanged.
	    if (userProfile == null) userProfile = new UserProfile();
        userProfile.isPremium = true;
    }

	public String getUsername() {
		return username;
	}

    public String getUserAvatar() {
        return userAvatar;
    }
    public void setUserAvatar(String param) {
        userAvatar = param;
    }

	public void setUsername(String param) {
		username = param;
		touch();
	}
	
	public void setUserProfile(UserProfile param) {
		userProfile = param;
		touch();
	}
	
	public UserProfile getUserProfile() {
		return userProfile;
	}

	public String getCurrentSiteId() {
		return currentTeam == null ? null : currentTeam.item_id;
	}
	
	public void setCurrentTeam(Team param) {
		currentTeam = param;
		touch();
	}

    public Team getCurrentTeam() {
        return currentTeam;
    }

    /* Default team caught from config */
    public Team getDefaultTeam() {
        return defaultTeam;
    }
	
	public Team getFavoriteTeam() {
		return favoriteTeam;
	}

	public void setFavoriteTeam(Team team) {
		// A non-null team is copied into a new Team from its name, id and image, so the session
		// does not keep the caller's instance; this setter does not call touch.
		if (team == null)
			favoriteTeam = team;
		else
			favoriteTeam = new Team(team.teamName, team.item_id, team.img);
	}

	public boolean hasFavoriteTeam(){
		// A team built with a null id, as after a "-1" site config, counts as no favorite, as does
		// a null team after logout.
		return this.favoriteTeam != null && this.favoriteTeam.item_id != null;
	}

    public boolean hasDefaultTeam(){
        return this.defaultTeam != null && this.defaultTeam.item_id != null;
    }

	public boolean isGold(){
		// A null profile, reachable through setUserProfile(null), reads as not gold.
		if(userProfile == null) return false;
		return userProfile.isGold;	
	}

    public String getAppname() {
        return appname;
    }

    public Integer getHeadersColor() {
        return headersColor;
    }

	public String getDeviceToken(){return deviceToken;}
	public void setDeviceToken(String param) {deviceToken = param; touch();}

	public void setPhantomSession(boolean param) {
		phantomSession = param;
		touch();
	}

	public boolean isPhantomSession() {
		return phantomSession;
	}
    
}
