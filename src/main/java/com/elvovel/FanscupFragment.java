/*
 * Base fragment that hands its lifecycle events to the host activity and manages a pool of ad
 * views for subclasses. onAttach requires the activity to implement OnFragmentActionDelegate, and
 * onStart, onResume, onPause and onStop then pass action codes 1 to 4 to it through performAction.
 * initBanners and initRobas go through initAds, which picks an ad network from static
 * FanscupActivity settings and fills adViews with MAX_ROBA_LOADED views. onResume, onPause and
 * onDestroy later resume, pause or destroy those views. addAdsToJSONArray inserts AD placeholder
 * items into list data, using stepsForAds as a counter that carries across pages.
 */
package com.elvovel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.elvovel.model.ModelItem;
import com.elvovel.model.UserProfile;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FanscupFragment extends Fragment {

	private OnFragmentActionDelegate onFragmentActionDelegate;

	/**
	 * Shared by every init path and the lifecycle methods; each init destroys and clears it first,
	 * so it holds views from one network at a time.
	 */
	protected ArrayList<View> adViews = new ArrayList<View>();
	/**
	 * Number of ad views created by each init call.
	 */
	public static int MAX_ROBA_LOADED = 4;
	/**
	 * Once true, initAds does nothing until setRobasToNotLoaded clears it, for banners and robas
	 * alike.
	 */
	private boolean robaAdsLoaded = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			onFragmentActionDelegate = (OnFragmentActionDelegate) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentActionDelegate");
		}
	}
	
	protected void setRobasToNotLoaded(){
		robaAdsLoaded = false;
	}
	
	protected void resetStepAds(){
		stepsForAds = 1;
	}
	
	/**
	 * Running 1-based count of items passed through addAdsToJSONArray; it is not reset between
	 * calls, so ad spacing continues across pages until resetStepAds.
	 */
	protected int stepsForAds = 1;
	
	/**
	 * Returns a new array with the same jsonBanner object inserted as an ad marker. With stepAds
	 * 3, seven items and a fresh counter, the result is AD,i0,i1,i2,AD,i3,i4,i5,AD,i6, and the
	 * counter ends at 8. Any JSONException returns null and discards the partial result.
	 */
	protected JSONArray addAdsToJSONArray(JSONArray jsonArray,int stepAds){
		JSONArray jsonArrayWithAds = new JSONArray();
		
		JSONObject jsonBanner;
		try {
			jsonBanner = new JSONObject();
			jsonBanner.put("type", ModelItem.AD);
		} catch (JSONException e) {
			Log.d("ListFragment", "Problems adding ads to JSONArray");
			return null;
		}
		// The leading ad appears only on the first page, while the counter is still 1.
		if(!FanscupActivity.thisAppIsBannerAndRobaFree() && stepsForAds == 1){
			jsonArrayWithAds.put(jsonBanner);
		}
		if(jsonArray != null){
			int sizeOfJSONArray = jsonArray.length();
			for (int i = 0; i < sizeOfJSONArray; i++) {
				JSONObject jsonObject;
				try {
					jsonObject = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					Log.d("ListFragment", "Problems adding ads to JSONArray");
					return null;
				}
				jsonArrayWithAds.put(jsonObject);
				// An ad follows every item whose count is a multiple of stepAds; stepAds 0 or less
				// turns spacing off.
				if(!FanscupActivity.thisAppIsBannerAndRobaFree() && stepAds > 0  && stepsForAds > 1 && stepsForAds % (stepAds) == 0){
					jsonArrayWithAds.put(jsonBanner);
				}
				stepsForAds++;
			}
		}
		return jsonArrayWithAds;
	}
	
	protected void initBanners(){
		initAds(false);
	}

	protected void initRobas(){
		initAds(true);
	}
	
	/**
	 * Chooses robaServer or bannerServer by isRoba. Any value other than ADGAGE or DFP falls back
	 * to the AdMob path.
	 */
	protected void initAds(boolean isRoba){
		FanscupActivity fanscupActivity = (FanscupActivity) getActivity();
		//If for the moment the app was moved to the background it needs to check if there's a valid activity
		if (fanscupActivity != null && !fanscupActivity.isFinishing()) {
			if (!FanscupActivity.thisAppIsBannerAndRobaFree() && !robaAdsLoaded) {
				
					FanscupActivity.AdServer adServer;
					if(isRoba){
						adServer = FanscupActivity.robaServer;
					}else{
						adServer = FanscupActivity.bannerServer;
					}
					if (adServer == FanscupActivity.AdServer.ADMOB) {
						initAdMobRoba(fanscupActivity,isRoba);
					} else if (adServer == FanscupActivity.AdServer.ADGAGE) {
						initAdGageRoba(fanscupActivity, isRoba);
					} else if (adServer == FanscupActivity.AdServer.DFP) {
						initDFPRoba(fanscupActivity,isRoba);
					} else {
						initAdMobRoba(fanscupActivity,isRoba);
					} 
					robaAdsLoaded = true;
			}
		}	
	}
	
	/**
	 * Uses the mediation ID for both banners and robas; only the ad size differs inside
	 * initAdViewRobas.
	 */
	private void initAdMobRoba(Activity fanscupActivity, boolean isRoba) {
		initAdViewRobas(fanscupActivity,FanscupActivity.ROBA_MEDIATION_ID,isRoba);
	}

	/**
	 * Destroys existing SAS views, then builds new ones sized in dp: 320x50 for banners, 300x250
	 * for robas. At density 2.0 a roba becomes 600x500 px. Each view gets the location listener
	 * and loads with the matching site, page and format IDs, and its callbacks only log.
	 */
	private void initAdGageRoba(FanscupActivity fanscupActivity,boolean isRoba) {
		int sizeBannerAdGage = adViews.size();
		int j = 0;
		for (; j < sizeBannerAdGage; j++) {
			try {
				// A view of another type throws ClassCastException, which is caught so that view
				// is skipped.
				if (adViews.size() > j && adViews.get(j) != null && adViews.size() > 0) {
					((SASBannerView) adViews.get(j)).onDestroy();
				}
			} catch (ClassCastException ex) {
			}
		}
		
		adViews.clear();
		int width = 320;
		int height = 50;
		if(isRoba){
			width = 300;
			height = 250;
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  width, getResources().getDisplayMetrics());
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  height, getResources().getDisplayMetrics());
		}else{
			width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  width, getResources().getDisplayMetrics());
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  height, getResources().getDisplayMetrics());
		}
		String pageId;
		int formatId = 0;
		int siteId  = 0;
		if(isRoba){
			pageId = FanscupActivity.ADGAGE_ROBA_PAGE_ID;
			formatId = FanscupActivity.ADGAGE_ROBA_FORMAT_ID;
			siteId = FanscupActivity.ADGAGE_ROBA_SITE_ID;
		}else{
			pageId = FanscupActivity.ADGAGE_BANNER_PAGE_ID;
			formatId = FanscupActivity.ADGAGE_BANNER_FORMAT_ID;
			siteId = FanscupActivity.ADGAGE_BANNER_SITE_ID;
		}
		for(int i=0; i<MAX_ROBA_LOADED;i++){
			SASBannerView bannerAdGage = new SASBannerView (fanscupActivity.getBaseContext());
			bannerAdGage.setLayoutParams(new ViewGroup.LayoutParams(width,height));
			fanscupActivity.setLocationListener(bannerAdGage);
			bannerAdGage.loadAd(siteId,pageId, formatId, true, "", new SASAdView.AdResponseHandler() {
			    @Override
				public void adLoadingCompleted(SASAdElement adElement) {
			    	Log.i("[AdGageRoba]", "adLoadingCompleted");
			    }
			    @Override
				public void adLoadingFailed(Exception e) {
			    	Log.i("[AdGageRoba]", "adLoadingFailed");
			    }
			});
			
			adViews.add(bannerAdGage);
		}
	}

	/**
	 * Robas use the DFP unit ID, and banners use the banner mediation ID.
	 */
	private void initDFPRoba(Activity fanscupActivity,boolean isRoba) {
		if(isRoba){
			initAdViewRobas(fanscupActivity,FanscupActivity.ROBA_DFP_ID,true);
		}else{
			initAdViewRobas(fanscupActivity,FanscupActivity.BANNER_MEDIATION_ID,false);
		}
		
	}


	/**
	 * Destroys the old Google views, then creates MAX_ROBA_LOADED NativeExpressAdViews on the
	 * given unit ID. Each is MEDIUM_RECTANGLE for robas or BANNER otherwise, and each starts
	 * loading at once with a fresh request.
	 */
	private void initAdViewRobas(Activity fanscupActivity, String adDFPMediationId, boolean isRoba) {
		int sizeAdView = adViews.size();
		int i = 0;
		for (; i < sizeAdView; i++) {
			try {
				if (adViews.size() > i && adViews.get(i) != null && adViews.size() > 0) {
					((NativeExpressAdView) adViews.get(i)).destroy();
				}
			} catch (ClassCastException ex) {
			}
		}
		adViews.clear();
		
		for(i=0; i<MAX_ROBA_LOADED;i++){
			NativeExpressAdView googleRoba = new NativeExpressAdView(fanscupActivity);
			googleRoba.setAdUnitId(adDFPMediationId);
			if(isRoba){
				googleRoba.setAdSize(AdSize.MEDIUM_RECTANGLE);
			}else{
				googleRoba.setAdSize(AdSize.BANNER);
			}
			
			googleRoba.setAdListener(new RobaAdsDelegate(i));
			googleRoba.loadAd(getAdRequest());
			adViews.add(googleRoba);
		}
	}
	
	/**
	 * Logs ad events only, with the view index in the tag.
	 */
	private class RobaAdsDelegate extends AdListener {
		private String LOG_TAG;

		public RobaAdsDelegate(int position) {
			LOG_TAG = "GoogleRoba: " + Integer.toString(position);
		}

		/**
		 * Called when the ad is loaded.
		 */
		@Override
		public void onAdLoaded() {
			Log.d(LOG_TAG, "onAdLoaded");
		}

		/**
		 * Called when the ad failed to load.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.d(LOG_TAG, "onAdFailedToLoad with error code: " + errorCode);
		}

		/**
		 * Called when the ad is clicked.
		 */
		@Override
		public void onAdOpened() {
			Log.d(LOG_TAG, "onAdOpened");
		}

		/**
		 * Called when the ad is closed.
		 */
		@Override
		public void onAdClosed() {
			Log.d(LOG_TAG, "onAdClosed");
		}

		/**
		 * Called when the ad leaves the application.
		 */
		@Override
		public void onAdLeftApplication() {
			Log.d(LOG_TAG, "onAdLeftApplication");
		}
	}
	
	/**
	 * Builds a request with team targeting extras, the last known location, gender and an
	 * estimated birthday of February 1 of (current year minus age). With age 30 and current year
	 * Y, that is Y-30; with no profile or no age it is the current year. Gender "1" maps to male,
	 * "2" to female, anything else to unknown. age must be a decimal string for Integer.valueOf.
	 */
	private AdRequest getAdRequest() {
		Bundle bundle = new Bundle();
		bundle.putString(
				FanscupActivity.CUSTOM_TARGETING_TEAM_KEY,
				FanscupActivity.CUSTOM_TARGETING_TEAM_VALUE);
		
		AdMobExtras extras = new AdMobExtras(bundle);

		Calendar dateOfBirth = Calendar.getInstance();
		int competenceYear = dateOfBirth.get(Calendar.YEAR);
		int age = 0;
		int gender = AdRequest.GENDER_UNKNOWN;
		UserProfile user = Session.getInstance().getUserProfile();
		if (user != null) {
			if (user.userGender != null) {
				if (user.userGender.equalsIgnoreCase("1")) {
					gender = AdRequest.GENDER_MALE;
				} else if (user.userGender.equalsIgnoreCase("2")) {
					gender = AdRequest.GENDER_FEMALE;
				}
			}
			if (user.age != null && !user.age.isEmpty()) {
				age = Integer.valueOf(user.age);
			}
			return new AdRequest.Builder()
					.setBirthday(
							new GregorianCalendar(competenceYear - age, Calendar.FEBRUARY, 1)
									.getTime()).setGender(gender)
					.setLocation(FanscupActivity.mLastLocation)
					.addNetworkExtras(extras).build();
		} else {
			return new AdRequest.Builder()
					.setBirthday(
							new GregorianCalendar(competenceYear - age, Calendar.FEBRUARY, 1)
									.getTime()).setGender(gender)
					.setLocation(FanscupActivity.mLastLocation)
					.addNetworkExtras(extras).build();
		}
	}
	
	public interface OnFragmentActionDelegate {
		/**
		 * @returns true if action was consumed
		 */
		public boolean onFragmentAction(FanscupFragment fragment, int action);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Action codes: 1 start, 2 resume, 3 pause, 4 stop.
		performAction(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		performAction(2);
		// Only Google views are resumed; SAS views have no resume step here.
		if(adViews != null){
			int size = adViews.size();
			if (!FanscupActivity.thisAppIsBannerAndRobaFree() && size > 0) {
				for (int i=0;i<size;i++) {
					View view = adViews.get(i);
					if(view instanceof NativeExpressAdView){
						try{
							((NativeExpressAdView) adViews.get(i)).resume();
						}catch(Exception ex){
						}
					}
				}
			}
		}
	}

	/**
	 * Called when the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		performAction(3);
		
		
		if(adViews != null){
			int size = adViews.size();
			if (!FanscupActivity.thisAppIsBannerAndRobaFree() && size > 0) {
				for (int i=0;i<size;i++) {
					View view = adViews.get(i);
					if(view instanceof NativeExpressAdView){
						try{
							((NativeExpressAdView) adViews.get(i)).pause();
						}catch(Exception ex){
						}
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		performAction(4);
	}
	
	/**
	 * Called when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adViews != null){
			int size = adViews.size();
			// Destroys both view types; the list is cleared only when ads are enabled and it is
			// non-empty.
			if (!FanscupActivity.thisAppIsBannerAndRobaFree() && size > 0) {
				for (int i=0;i<size;i++) {
					View view = adViews.get(i);
					if(view instanceof NativeExpressAdView){
						try{
							((NativeExpressAdView) adViews.get(i)).destroy();
						}catch(Exception ex){
						}
					}
					if(view instanceof SASBannerView){
						try{
							((SASBannerView) adViews.get(i)).onDestroy();
						}catch(Exception ex){
						}
					}
				}
				adViews.clear();
			}
		}
	}
	
	/**
	 * Returns false when there is no delegate; otherwise returns whether the delegate consumed the
	 * action.
	 */
	protected boolean performAction(int action) {
		if (onFragmentActionDelegate == null) {
			return false;
		}
		return onFragmentActionDelegate.onFragmentAction(this, action);
	}
}
