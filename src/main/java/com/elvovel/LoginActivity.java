package com.elvovel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.FBLogin;
import com.elvovel.api.auth.LoginUser;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Logs in with a user name and password (auth/loginUser) or with Facebook (FBLogin, as the wizard
 * does), then loads the profile, announces "event-user-logged-in" and returns RESULT_OK. Opened
 * from the login dialog or the drawer ("Extra login from menu": back to the caller), after an
 * invalid token ("Extra from external Log out": a fresh Home, and back logs out), or from the
 * wizard's first step (a fresh Home).
 */
public class LoginActivity extends FanscupActivity {

	static final int REQUEST_REGISTER = 105;

	private boolean fromMenu;
	private boolean fromExternalLogout;
	private boolean fbLoggedIn = false;
	private UiLifecycleHelper uiHelper;
	private EditText userNameField;
	private EditText passwordField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, new com.facebook.Session.StatusCallback() {
			@Override
			public void call(com.facebook.Session fbSession, SessionState state, Exception exception) {
				fbLoggedIn = state.isOpened();
			}
		});
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login, true);
		fromMenu = getIntent().getBooleanExtra("Extra login from menu", false);
		fromExternalLogout = getIntent().getBooleanExtra("Extra from external Log out", false);

		userNameField = (EditText) findViewById(R.id.login_user_name);
		passwordField = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		closeFacebookSession();
		LoginButton loginFacebookButton = (LoginButton) findViewById(R.id.login_facebook_button);
		loginFacebookButton.setReadPermissions(Arrays.asList("email", "user_birthday"));
		loginFacebookButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser fbUser) {
				// One login per opened Facebook session.
				if (fbLoggedIn && fbUser != null) {
					fbLoggedIn = false;
					loginFacebook(fbUser);
				}
			}
		});

		findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGISTER) {
			// RegisterActivity has already stored the new user and loaded the profile.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				goOn();
			}
		} else {
			uiHelper.onActivityResult(requestCode, resultCode, data, null);
		}
	}

	@Override
	public void onBackPressed() {
		if (fromExternalLogout) {
			restartLoggedOut();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && fromExternalLogout) {
			restartLoggedOut();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void login() {
		String userName = userNameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (userName.length() == 0 || password.length() == 0) {
			Toast.makeText(this, R.string.login_fields_empty, Toast.LENGTH_LONG).show();
			return;
		}
		showActionProgresDialog(null);
		AsyncTaskHelper.startMyTask(new LoginUser(new LoginListener(), userName, password));
	}

	private void loginFacebook(GraphUser fbUser) {
		showActionProgresDialog(null);
		try {
			int gender = "female".equals(fbUser.getProperty("gender")) ? 2 : 1;
			// The birthday comes as month/day/year.
			String[] birthday = fbUser.getBirthday().split("/");
			String fkTeamFav = "0";
			if (session.hasDefaultTeam()) {
				fkTeamFav = CONFIG_PAGE_FANSCUP_ID;
			} else if (session.hasFavoriteTeam()) {
				fkTeamFav = session.getFavoriteTeam().item_id;
			}
			FBLogin loginFB = new FBLogin(fbUser.getId(), com.facebook.Session.getActiveSession().getAccessToken(),
					fbUser.getFirstName(), fbUser.getLastName(), (String) fbUser.getProperty("email"), gender,
					Integer.parseInt(birthday[1]), Integer.parseInt(birthday[0]), Integer.parseInt(birthday[2]),
					fkTeamFav, new LoginFBListener());
			AsyncTaskHelper.startMyTask(loginFB);
		} catch (Exception e) {
			hideActionProgresDialog();
			closeFacebookSession();
			Toast.makeText(this, R.string.facebook_login_problem, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The data of a login or sign-up answer, or null (the error toasted, the progress dialog
	 * hidden) when it brings no valid token.
	 */
	static JSONObject tokenData(FanscupActivity activity, JSONObject response) {
		JSONObject data = ResponseParser.getJSONObjectDataOrToastError(activity, response);
		String token = data == null ? "" : data.optString("token");
		if (token.length() == 0 || token.equals("null")) {
			activity.hideActionProgresDialog();
			return null;
		}
		return data;
	}

	/**
	 * Makes the session a real user's with the token of a login or sign-up. The profile keeps the
	 * teams and players chosen before.
	 */
	static void storeToken(String token, String userName, String userId) {
		session.setToken(token);
		session.setUsername(userName);
		session.setPhantomSession(false);
		UserProfile up = session.getUserProfile();
		up.userId = userId;
		session.setUserProfile(up);
	}

	/**
	 * Stores the profile of a getProfileData answer and the favourite team (the rules of
	 * WizardLoginActivity); false, after a toast of the error, when the answer brings no profile.
	 */
	static boolean storeProfile(Context context, JSONObject response) {
		UserProfile up = ResponseParser.getUserProfileOrToastError(context, response);
		if (ResponseParser.getStatusCode(response) != 200) {
			return false;
		}
		Team t = up.favoriteTeam;
		if (t != null && t.item_id != null) {
			session.setFavoriteTeam(t);
			askForFavoriteTeam = false;
		} else if (session.hasDefaultTeam()) {
			session.setFavoriteTeam(session.getDefaultTeam());
			askForFavoriteTeam = false;
			AsyncTaskHelper.startMyTask(new SetTeamFav(null, session.getToken(context), up.userId, session.getDefaultTeam().item_id));
		} else {
			session.setFavoriteTeam(null);
			askForFavoriteTeam = true;
		}
		SharedPreferences settings = context.getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
		settings.edit().putBoolean("Ask for favorite team", askForFavoriteTeam).commit();

		session.setUserAvatar(up.userPathPhoto);
		session.setUserProfile(up);
		stopGoingToReLogin = false;
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("event-user-logged-in"));
		return true;
	}

	private void goOn() {
		if (askForFavoriteTeam) {
			Intent intent = new Intent(this, WizardFavoriteTeam.class);
			intent.putExtra("Favorite extra", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else if (!fromMenu) {
			// After an invalid token, or from the wizard: start again on this user's team page.
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		finish();
	}

	private void restartLoggedOut() {
		session.logout(getBaseContext());
		closeFacebookSession();
		stopGoingToReLogin = false;
		Intent intent = new Intent(this, session.hasDefaultTeam() ? InitActivity.class : WizardStartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/** Stores the token and user name of a successful login and loads the profile. */
	private void onTokenReceived(String token, String userName, String userId) {
		storeToken(token, userName, userId);
		getProfileData(new GetDataProfileListener());
	}

	private class LoginListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (isFinishing()) {
				return;
			}
			JSONObject data = tokenData(LoginActivity.this, response);
			if (data == null) {
				return;
			}
			onTokenReceived(data.optString("token"), data.optString("user_name"), data.optString("uid"));
		}
	}

	private class LoginFBListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			if (isFinishing()) {
				return;
			}
			JSONObject data = tokenData(LoginActivity.this, response);
			if (data == null) {
				closeFacebookSession();
				return;
			}
			// The user id comes with the profile.
			onTokenReceived(data.optString("token"), data.optString("username"), null);
		}
	}

	private class GetDataProfileListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			hideActionProgresDialog();
			if (isFinishing() || !storeProfile(LoginActivity.this, response)) {
				return;
			}
			setResult(RESULT_OK);
			goOn();
		}
	}
}
