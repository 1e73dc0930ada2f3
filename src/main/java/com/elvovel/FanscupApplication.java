/*
 * Application subclass that stores itself in a static field, so getContext can return it anywhere.
 * At startup it clears the "checks" preferences on the first launch only, starts comScore
 * analytics, reads the analytics id and selects the feed tab. getTracker builds the Google
 * Analytics tracker lazily, and only once checkPlayServices reports Play Services available.
 */
package com.elvovel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Application file containing the super Context required for different classes
 *
 */
public class FanscupApplication extends Application {

	// Sets the same Context to be used in Application files
	private static Context mContext;
	/**
	 * Set to the feed tab when the application starts and again on low memory.
	 */
	private int currentTabId = -1;
	private Tracker tracker = null;
	@Override
	public void onCreate() 
	{
		super.onCreate();
		mContext = this;//capturing the application context
		this.removePreferences();
		initializeComScore();
		// analyticsID must be read here, before any getTracker call, because the tracker is
		// created with it.
		analyticsID = mContext.getResources().getString(R.string.analytics_id);
		this.setCurrentTabId(R.id.tab_feed);
	}
	
	private void initializeComScore(){
		
		PublisherConfiguration myPublisherConfig = new PublisherConfiguration.Builder()
		.publisherId("YOUR_PUBLISHER_ID")
		.publisherSecret("YOUR_PUBLISHER_SECRET")
		.build();
		Analytics.getConfiguration().addClient(myPublisherConfig);
		
		Analytics.start(this.getApplicationContext());
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		this.setCurrentTabId(R.id.tab_feed);
	}
	
	public void setCurrentTabId(int currentTabId)
	{
		this.currentTabId = currentTabId;
	}
	
	/**
	 * Returns the application context for this context
	 * 
	 * @return Context
	 */
	public static Context getContext() {

		return mContext;
	}
	
	/**
	 * The flag defaults to false, so the first launch clears every "checks" entry and then stores
	 * the flag; later launches keep those entries.
	 */
	private void removePreferences()
	{
		// Clears the "checks" preferences once, until the first-time flag is stored
		SharedPreferences prefsFirst = getSharedPreferences("checks", MODE_PRIVATE);
		boolean isFirstTime = prefsFirst.getBoolean("checks.firstTimeNotifications", false);

		if(!isFirstTime)
		{
			SharedPreferences.Editor editor = prefsFirst.edit();
			editor.clear();
			editor.putBoolean("checks.firstTimeNotifications", true);
			editor.commit();
		}
	}
	
	/**
	 * Availability is checked for the application itself. context is used only to show the error
	 * dialog, so it must be an Activity when the error is user-recoverable. Any status other than
	 * SUCCESS returns false.
	 */
	public boolean checkPlayServices(Context context) {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean available = true;

		if (errorCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
				GooglePlayServicesUtil.getErrorDialog(errorCode, (Activity)context, 9000).show();
			}else {
				Log.i("FanscupApplication", "This device is not supported.");
			}
			available = false;
		}
		return available;
	}
	
	/**
	 * Synchronized so that concurrent callers build only one tracker. If Play Services is
	 * unavailable the tracker stays null, and the check repeats on each call. The session timeout
	 * is given in seconds.
	 */
	synchronized Tracker getTracker(Context context){
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if(tracker == null){
			if(checkPlayServices(context)){
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				this.tracker = analytics.newTracker(analyticsID);
				tracker.setSessionTimeout(60);
			}
		}
		return tracker;
	}
	protected static String analyticsID;
}
