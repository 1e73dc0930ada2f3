package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.CreatePhantom;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.main.GetCountryCode;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity that initializes the session state and opens the next screen
*/

public class InitActivity extends FanscupActivity {

	//Intent extras with the section to open
	private String section;
	private String sectionId;
	private String pageFanscupIdExtra;
	private String pageFanscupIdExtra2;
	
	//Flag to get the country id or not
	private boolean getCountryId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_layout);

		long now;
		SharedPreferences sharedPreferences;
		Bundle extras;
		Intent intent;
		

		section = null;
		sectionId = null;
		pageFanscupIdExtra = null;
		
		//***Initialize the static variables for the session***
		interstitialCount = 0;
		actionsForShowInterstitial = 0;
		countInterstitial = true;
		isFirstScreen = true;
		viralization = null;
		viralizationCount = -1;
		stopGoingToReLogin = false; 
		showMenuCommentsNumber = true;
		dontShowAgainRascaYGanaInThisSession = false;
		hasRascado = false;
		askForFavoriteTeam = false;
		newAppVersionAvailable = false;

		//***Initialize the static variables for banner/interstitial ads***
		POSITION_BANNER = -1;
		INTERSTITIAL_API_LOADED = false;
		
		//Initialize premium variables
		pendingSetPremium = false;
		
		//Reset the time (ms) of the last interstitial
		lastInterstitial = 0;
		
		//Initialize handler status
		handlerIsStarted = false;

		//Get current time
		now = System.currentTimeMillis();

		//Get SharedPreferences
		sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);

		//If more than 15 days, show the viralization
		//Get the last time that the viralization was shown (from SharedPreferences)
		long lastTime = sharedPreferences.getLong("Last viralizator time",0);

		// The L makes the product a long. 15 days is 1000*60*60*24*15 = 1,296,000,000 ms. Since
		// lastTime defaults to 0, the first launch always counts as more than 15 days.
		if ((now - lastTime) > (1000L*60*60*24*15)){ //More than 15 days
			showViralization = true;
		} else{
			showViralization = false;
		}

		//Get the countryId from shared preferences
		countryCode = sharedPreferences.getString("Country code extra", DEFAULT_COUNTRY_CODE);

		//Get the last call for the country id (from SharedPreferences)
		lastTime = sharedPreferences.getLong("Last day country id",0);

		// The L is needed here. 30 days is 2,592,000,000 ms, which is above Integer.MAX_VALUE, so
		// int arithmetic would wrap to a negative value and this check would always pass. With no
		// saved time the country code is fetched.
		if ((now - lastTime) > (1000L*60*60*24*30)){ //More than a month (30 days)
			getCountryId = true;
		} else{
			getCountryId = false;
		}
		
		//Set the server to use for roba ads
		String server = sharedPreferences.getString("Server roba key", null);
		robaServer = AdServer.toAdServer(server);
		
		//Get if we have to show the pop up for Rasca y Gana or not
		showRascaYGanaPopUp = sharedPreferences.getBoolean("Show pop up rasca y gana", true);
		
		//Get the pendingSetPremium flag and the pending premium transaction data
		pendingSetPremium = sharedPreferences.getBoolean(PENDING_SET_PREMIUM, false);
		// Empty strings mean no pending premium purchase data was stored.
		pendingPremiumTransaction = sharedPreferences.getString(PENDING_PREMIUM_TRANSACTION, "");
		pendingPremiumProductId = sharedPreferences.getString(PENDING_PREMIUM_PRODUCT_ID, ""); 
		pendingPremiumPrice = sharedPreferences.getString(PENDING_PREMIUM_PRICE, ""); 
		pendingJSONInfo = sharedPreferences.getString(PENDING_JSON_INFO, "");

		//Get phantomSessionCounter from SharedPreferences
		phantomSessionCounter = sharedPreferences.getInt("Number of sessions", 0);

		//Initialize the dialogtType from shared Preferences
		dialogType = getViralizationDialogTypeFromSharedPreferences();
		
		//Check if we have to ask for favorite team or not
		if (!session.hasDefaultTeam()){
			askForFavoriteTeam = sharedPreferences.getBoolean("Ask for favorite team", true);
		}
		
		extras = null;
		intent = getIntent();

		//Get parameters from the launching intent
		if (intent != null){
			extras = intent.getExtras();
		}


		//Get parameters from the launching intent
		if (extras != null){

			//Get the name of the section to open in HomeActivity
			section = extras.getString("Section extra");

			//Get the id of the section to open in HomeActivity
			sectionId = extras.getString("ID extra");
			
			//Get the id of main section to open in HomeActivity
			pageFanscupIdExtra = extras.getString("Page Fanscup ID extra");
			
			// The second page id is read only for "partido" sections, compared ignoring case.
			if (section != null && section.equalsIgnoreCase("partido")){
				
				//Get the second Fanscup page id for matches
				pageFanscupIdExtra2 = extras.getString("Page Fanscup ID extra 2");
			}
		}

		// Order of checks: a real user reloads the profile; otherwise a default team creates a
		// phantom session; otherwise a stored token reloads the profile; with none of these the
		// wizard opens.
		if (session.isRealUserLoggedIn()){
			GetDataProfileListener getDataProfileListener = new GetDataProfileListener();
			getProfileData(getDataProfileListener);

		} else if (session.hasDefaultTeam()){

			launchPhantomOrLogin();

		} else{

			String token = session.getToken(getBaseContext());

			if (token != null){
				GetDataProfileListener getDataProfileListener = new GetDataProfileListener();
				getProfileData(getDataProfileListener);

			} else{

				showWizard();
			}
		}
	}

	@Override
	protected void onPause(){
		super.onPause();

		overridePendingTransition(0, 0); //No transition animation
	}

	@Override
	protected void onStart() {
		super.onStart();

		// getCountryId is only set in onCreate, so while it is true every onStart repeats the
		// request.
		if (getCountryId){

			//Call getUserCountry so we have a country if we do not make the call
			countryCode = getUserCountry(this);

			//Make the api call for getting the country code of the user
			GetCountryCode getCountryCode = new GetCountryCode(new GetCountryCodeListener());
			AsyncTaskHelper.startMyTask(getCountryCode);
		}
	}

	/**
	 * Only reached after hasDefaultTeam() is true. The phantom user gets the default team as its
	 * only favorite and no players.
	 */
	private void launchPhantomOrLogin(){

		ArrayList<Player> favoritePlayers;
		ArrayList<Team> favoriteTeams;

		favoritePlayers = new ArrayList<Player>();
		favoriteTeams = new ArrayList<Team>();

		//Add default team
		favoriteTeams.add(session.getDefaultTeam());

		//Make the api call for creating a new phantom session
		CreatePhantom createPhantom = new CreatePhantom(new PhantomListener(), favoritePlayers, favoriteTeams);
		AsyncTaskHelper.startMyTask(createPhantom);


	}  

	/**
	 * Get the user's country using the SIM, or NETWORK as a fallback
	 */
	public static String getUserCountry(Context ctx) {

		String CountryCode;
		String networkCountry;
		TelephonyManager telephoneManager;

		CountryCode = DEFAULT_COUNTRY_CODE;

		try {

			telephoneManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			final String simCountry = telephoneManager.getSimCountryIso();
			// The length check also rejects the empty string returned when no SIM country is
			// known.
			if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
				CountryCode = simCountry;
			}
			else if (telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
				networkCountry = telephoneManager.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
					CountryCode = networkCountry;
				}
			}

		} catch (Exception e) {
			//Fall back to the default country code
		}

		return CountryCode;
	}

	@Override
	protected void onResume(){

		super.onResume();

	}

	/**
	 * ok broadcasts the login event and opens the feed without pending notifications. Otherwise
	 * the favorite team wizard opens.
	 */
	private void onLogin(boolean ok){

		supportInvalidateOptionsMenu();

		if (ok){
			//Notify listeners that the user logged in
			LocalBroadcastManager broadCaster;
			broadCaster = LocalBroadcastManager.getInstance(this);
			broadCaster.sendBroadcast(new Intent("event-user-logged-in"));

			showFeed(false);

		} else {
			showFavoriteWizard();
		}
	}

	private void showWizard(){
		Intent intent = new Intent(this, WizardStartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		// finish() removes this screen from the back stack, so back does not return here.
		finish();
	}

	private void showFavoriteWizard(){
		
		Intent intent = new Intent(this, WizardFavoriteTeam.class);
		intent.putExtra("Favorite extra", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result for request code 12345 completes the login; any other result is
		// ignored.
		if (requestCode == 12345 && resultCode == RESULT_OK){
			onLogin(true);
		}
	}

	private void showFeed(boolean pendingNotifications){

		Intent feedIntent = new Intent(this, HomeActivity.class);

		feedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		feedIntent.putExtra("Pending notifications", pendingNotifications);

		//Extras with the section to open
		if (section != null && sectionId != null){

			feedIntent.putExtra("Section extra", section);
			feedIntent.putExtra("ID extra", sectionId);
			feedIntent.putExtra("Page Fanscup ID extra", pageFanscupIdExtra);
			
			if (section.equalsIgnoreCase("partido")){
				feedIntent.putExtra("Page Fanscup ID extra 2", pageFanscupIdExtra2);
			}
			
		}

		showInterstitialAndStartActivity(feedIntent, true);

	}

	//
	//API METHOD ANSWER CLASSES
	//

	/**
	 * Class that implement the OnMethodResponseListener interface for getting the user phantom credentials
	 */
	private class PhantomListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			//Skip if the activity is finishing
			if (!isFinishing()){

				boolean error;
				
				error = false;
				
				// When online, a non-200 answer shows the internal error and closes the activity.
				// When offline, only the toast is shown and the activity stays open.
				if (ResponseParser.getStatusCode(response) != 200){
					
					error = true;
					
					//Check the internet connection
					if (isOnline()){
						//The status code is not correct, internal error.
						Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
						finish(); //If failed create phantom, finish the activity
					} else{
						Toast.makeText(getBaseContext(), getString(R.string.checkInternetConnection), Toast.LENGTH_LONG).show();
					}
				}
				
				if (!error){

					JSONObject data;
					String userId;
					String token;
					String userName;
					UserProfile userProfile;
					SharedPreferences sharedPreferences;

					// On a null data object the helper has already shown the error, and no screen
					// is opened.
					data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), response);
					
					if (data != null){
						
						userId = data.optString("uid");
						token = data.optString("token");
						userName = data.optString("user_name");

						session.setToken(token);
						session.setUsername(userName);
						userProfile = session.getUserProfile();
						userProfile.userId = userId;
						session.setUserProfile(userProfile);
						session.setPhantomSession(true);
						session.setFavoriteTeam(session.getDefaultTeam()); //Set the default team as favorite
	
						//Increase the number of sessions
						phantomSessionCounter++;
	
						sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
						sharedPreferences.edit().putInt("Number of sessions", phantomSessionCounter).commit();
	
						// Only the phantom path opens the feed with pending notifications set to
						// true.
						showFeed(true);
					}
				} 
			}
		}
	}

	/**
	 * Class that implement the OnMethodResponseListener interface for getting the country code
	 */
	private class GetCountryCodeListener implements Method.OnMethodResponseListener{

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			boolean error;
			JSONObject data;
			String type; //ISO code for the country
			long now;
			SharedPreferences sharedPreferences;

			error = false;

			// This listener does not check isFinishing(). It only updates countryCode and
			// preferences, so a late answer is still stored.
			if (ResponseParser.getStatusCode(response) != 200){
				error = true;
			}

			if (!error){

				data = null;

				try{
					data = response.getJSONObject("data");
				}catch (Exception e) {
					error = true;
				}

				if (data == null){
					error = true;
				}

				type = null;

				if (!error){
					try{
						type = data.getString("type");
					}catch (Exception e) {
						//type stays null
					}
				}

				// Rejects a missing type, an empty one, and the literal text "null" in any letter
				// case.
				if (type == null || type.equalsIgnoreCase("null") || type.isEmpty()){
					error = true;
				}

				//Set the countryCode and save it to shared preferences
				if (!error){

					countryCode = type;

					now = System.currentTimeMillis();


					//Get SharedPreferences
					sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
					//Save the countryCode into shared preferences
					sharedPreferences.edit().putString("Country code extra", countryCode).commit();
					//Save the timeStamp so the country code is refreshed once a month
					sharedPreferences.edit().putLong("Last day country id", now).commit();

				} else{

					countryCode = DEFAULT_COUNTRY_CODE;
				}

			} else{

				countryCode = DEFAULT_COUNTRY_CODE;
			}

		}
	}

	/**
	 * Class that implement the OnMethodResponseListener interface for getting the user profile
	 */
	private class GetDataProfileListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			SetTeamFav setTeamFav;
			int statusCode;
			Team favoriteTeam;
			SharedPreferences sharedPreferences;
			boolean allowPlay;
			UserProfile userProfile;
			
			//Skip if the activity is finishing
			if (!isFinishing()){

				statusCode = ResponseParser.getStatusCode(response);

				// Status 1003 goes down the success path. It only differs in skipping the
				// no-favorite-team branch below.
				if (statusCode != 200 && statusCode != 1003){

					if (isOnline()){
						//The status code is not correct, internal error.
						Toast.makeText(getBaseContext(), getString(R.string.api_status_code_internal), Toast.LENGTH_LONG).show();
					} else{
						Toast.makeText(getBaseContext(), getString(R.string.checkInternetConnection), Toast.LENGTH_LONG).show();
					}
					
					// With a default team there is no navigation on error, and the activity stays
					// on the init layout.
					if (!session.hasDefaultTeam()){
						showWizard();
					}

				} else {

					userProfile = ResponseParser.getUserProfileOrToastError(InitActivity.this, response);
					session.setUserAvatar(userProfile.userPathPhoto);
					session.setUserProfile(userProfile);

					favoriteTeam = userProfile.favoriteTeam; //favorite team

					//If session is real and has no favorite id set the default team as favorite
					if (session.isRealUserLoggedIn() && favoriteTeam != null){

						// A favorite team with a null item_id is handled as no favorite chosen.
						if (favoriteTeam.item_id == null){
							if (session.hasDefaultTeam()){
								session.setFavoriteTeam(session.getDefaultTeam());
								askForFavoriteTeam = false;
							} else {
								session.setFavoriteTeam(null);
								askForFavoriteTeam = true;
							}

						} else {
							session.setFavoriteTeam(favoriteTeam);
							askForFavoriteTeam = false;
						}

						//Save the variable for asking for a favorite team inside shared preferences
						sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
						sharedPreferences.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();

					} else if (favoriteTeam == null && statusCode != 1003){
						if (!session.hasDefaultTeam()){
							askForFavoriteTeam = true;

							//Save the variable for asking for a favorite team inside shared preferences
							sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
							sharedPreferences.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
						} else {

							//If the user has no favorite team, set the default team as favorite
							setTeamFav = new SetTeamFav(new SetTeamFavListener(), session.getToken(getBaseContext()), userProfile.userId, session.getDefaultTeam().item_id);
							// SetTeamFav runs asynchronously. onLogin below is called before it
							// answers, so its result does not change this navigation.
							AsyncTaskHelper.startMyTask(setTeamFav);
						}

					}

					//If in phantom session add up to the number of sessions
					if (session.isPhantomSession()){

						//Increase the number of sessions
						phantomSessionCounter++;

						sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
						sharedPreferences.edit().putInt("Number of sessions", phantomSessionCounter).commit();
					}

					// If askForFavoriteTeam is true, onLogin opens the favorite team wizard
					// instead of the feed.
					allowPlay = !askForFavoriteTeam;

					onLogin(allowPlay);

				}
			}
		}
	}

	/**
	 * Class that implement the OnMethodResponseListener interface for setting the favorite team
	 */
	private class SetTeamFavListener implements Method.OnMethodResponseListener{

		@Override
		public void onMethodResponse(Method method, JSONObject response) {

			boolean error;
			SharedPreferences sharedPreferences;

			error = false;

			if (ResponseParser.getStatusCode(response) != 200){
				error = true;
			}

			if (!error){
				askForFavoriteTeam = false;
			} else{
				askForFavoriteTeam = true;
			}

			//Save the variable for asking for a favorite team inside shared preferences
			sharedPreferences = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
			sharedPreferences.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();
		}
	}
}
