/*
 * Runs the account step of a setup wizard, where the user can sign in with Facebook, open a
 * registration screen, go back, or skip by creating a phantom account on the server. Facebook
 * sign-in is a chain of callbacks: the session callback raises the static fbLoggedIn flag, the
 * login button's user-info callback then sends FBLogin, LoginFBListener stores the returned token
 * and requests the profile, and GetDataProfileListener stores that profile and starts follow
 * requests for teams and players picked earlier. Completed paths end in setFavoriteTeamOrGoOn,
 * which may first send the favorite team to the server and then sets the activity result and
 * finishes. The result code 1 marks a login or new account, while going back keeps RESULT_OK.
 */
package com.elvovel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.CreatePhantom;
import com.elvovel.api.auth.FBChangeUsername;
import com.elvovel.api.auth.FBCheckUsername;
import com.elvovel.api.auth.FBLogin;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The follow listeners and the username dialog share isFinished and dialogChangeUsername to decide
 * when a Facebook login counts as done; the result codes passed on are RESULT_OK (-1) for back, 1
 * after a login or phantom account, and 0 or 1 as returned by RegisterActivity.
 */
public class WizardLoginActivity extends FanscupActivity {

	/**
	 * Static, so every instance shares it: raised when a Facebook session opens and cleared only
	 * after loginFacebook returns without throwing, so user info fetched while it is false is
	 * ignored.
	 */
	private static boolean fbLoggedIn = false;
	/**
	 * Holds the wizard controls; hidden while a fragment sits in R.id.fragment_container and shown
	 * again by the back stack listener.
	 */
	private ViewGroup controlsContainer;

	/**
	 * Forwards the activity lifecycle and activity results to the Facebook SDK; its status
	 * callback leads to onSessionStateChange.
	 */
	private UiLifecycleHelper uiHelper;

	private LoginButton loginFacebookButton;
	private Button registerButton;

	/**
	 * Kept so finishClass can tell whether the username dialog is still on screen; null until the
	 * dialog is first shown.
	 */
	private AlertDialog dialogChangeUsername;

	/**
	 * Result used by the back path; nothing in this class assigns it again, so back always
	 * finishes with RESULT_OK.
	 */
	private int result = RESULT_OK;
	/**
	 * Becomes true after the first successful follow response; the second success, team or player
	 * in either order, then calls finishClass.
	 */
	private boolean isFinished = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// callback is an instance field whose initialiser runs during construction, before
		// onCreate, so it is ready when passed here.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_account, false);

		setButtonBackground(findViewById(R.id.wizard_register), R.drawable.green_button_shadow);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fansicon.ttf");
		Typeface mFontBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

		TextView nextImage = (TextView) findViewById(R.id.next_image);
		nextImage.setTypeface(font);
		nextImage.setText("\uE827");

		TextView backImage = (TextView) findViewById(R.id.back_image);
		backImage.setTypeface(font);
		backImage.setText("\uE828");

		closeFacebookSession();

		loginFacebookButton = (LoginButton) findViewById(R.id.login_button);
		// Email and birthday are asked for because loginFacebook reads both from the fetched user.
		loginFacebookButton.setReadPermissions(Arrays.asList("email", "user_birthday"));
		loginFacebookButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser fbUser) {
				// Only acts after a session opened; clearing the flag after a normal return keeps
				// a later user-info fetch from sending FBLogin again, while an exception leaves it
				// set.
				if (fbLoggedIn) {
					try {
						loginFacebook(fbUser);
						fbLoggedIn = false;
					} catch (Exception c) {
						// Any exception from loginFacebook, such as a birthday that is missing or
						// not in three slash-separated parts, ends up here as a centred toast.
						Toast toastTemp = Toast.makeText(getBaseContext(), getString(R.string.facebook_login_problem), Toast.LENGTH_LONG);
						toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						toastTemp.show();
					}
				}
			}
		});

		registerButton = (Button) findViewById(R.id.wizard_register);
		registerButton.setTypeface(mFontBold);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WizardLoginActivity.this, RegisterActivity.class);
				// Tells RegisterActivity that the wizard continues after it; its result comes back
				// in onActivityResult under REQUEST_REGISTER.
				intent.putExtra("Extra continue", true);
				startActivityForResult(intent, LoginActivity.REQUEST_REGISTER);
			}
		});

		controlsContainer = (ViewGroup) findViewById(R.id.main_ui_container);

		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// A fragment that the fragment manager has already restored means the wizard controls stay
		// hidden until it is popped.
		if (fragment != null) {
			controlsContainer.setVisibility(View.GONE);
		}

		// Listen for changes in the back stack
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() { // Show the controls again once the back stack is empty
				if (fm.getBackStackEntryCount() == 0) controlsContainer.setVisibility(View.VISIBLE);
			}
		});

		Typeface mFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

		TextView next_text = (TextView) findViewById(R.id.next_text);
		next_text.setTypeface(mFont);
		next_text.setText(getString(R.string.next).toUpperCase());

		TextView back_text = (TextView) findViewById(R.id.back_text);
		back_text.setTypeface(mFont);
		back_text.setText(getString(R.string.previous).toUpperCase());

		RelativeLayout next = (RelativeLayout) findViewById(R.id.buttonSkipLogin);
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionProgresDialog(null);
				UserProfile up = session.getUserProfile();

				// Empty lists, never null, are sent when there is no profile or no picks from
				// earlier steps.
				ArrayList<Team> temp = new ArrayList<>();
				ArrayList<Player> tempPlayer = new ArrayList<>();
				if (up != null) {
					if (up.favoriteTeams != null) temp = up.favoriteTeams;
					if (up.favoritePlayers != null) tempPlayer = up.favoritePlayers;
				}
				// PhantomListener stores the new account and finishes with result 1 on success.
				CreatePhantom phantomRequest = new CreatePhantom(new PhantomListener(), tempPlayer, temp);
				AsyncTaskHelper.startMyTask(phantomRequest);
			}
		});

		RelativeLayout back = (RelativeLayout) findViewById(R.id.buttonBackToWizard);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the system back key: stores the favorite team if possible and finishes
				// with RESULT_OK.
				goToAddTeamsActivity();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
		// Logs an app activation event for Facebook analytics on each resume.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only register results are handled here; every other request code goes to the Facebook
		// SDK together with dialogCallback.
		if (requestCode == LoginActivity.REQUEST_REGISTER) {
			// Only 0 (RESULT_CANCELED) and 1 continue; RESULT_OK (-1) or any other code from
			// RegisterActivity leaves this activity open.
			if (resultCode == RESULT_CANCELED || resultCode == 1) {

				String token = null;
				if (data != null) {
					// getStringExtra returns null when signupToken is absent, and the follow
					// requests then go out with a null token.
					token = data.getStringExtra("signupToken");
				}

				UserProfile up = session.getUserProfile();
				if (up != null) {
					if (up.favoriteTeams != null && up.favoriteTeams.size() > 0) {

						// These follow requests have no listener, so their outcome is not checked
						// and the activity may already be finished when they answer.
						InsertFollow insert = new InsertFollow(null, token, "TEAM", up.favoriteTeams);
						AsyncTaskHelper.startMyTask(insert);
					}
					if (up.favoritePlayers != null && up.favoritePlayers.size() > 0) {
						InsertFollow insert = new InsertFollow(null, token, "PLAYER", up.favoritePlayers);
						AsyncTaskHelper.startMyTask(insert);
					}
				}
				// The register result code is passed through unchanged, so the caller sees 0 or 1.
				setFavoriteTeamOrGoOn(resultCode);
			}
		} else {
			uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		}
	}

	// Called when session changes state
	private void onSessionStateChange(com.facebook.Session session, SessionState state, Exception exception) {
		// Only an opened session matters; closed and other states leave fbLoggedIn as it is.
		if (state.isOpened()) {
			fbLoggedIn = true;
		} else if (state.isClosed()) {
		}
	}

	// Facebook callback
	private com.facebook.Session.StatusCallback callback = new com.facebook.Session.StatusCallback() {
		@Override
		public void call(com.facebook.Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		finish();
	}

	@Override
	public void onBackPressed() {
		goToAddTeamsActivity();
	}

	private void goToAddTeamsActivity() {

		setFavoriteTeamOrGoOn(result);
	}

	/**
	 * With ok false the Facebook session is closed; the callers in LoginFBListener clear the
	 * stored token before calling this.
	 */
	private void onLogin(boolean ok) {
		if (ok) {
			// Announce the login to whoever listens for it
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("event-user-logged-in"));

			// 1 tells the caller that a real login happened.
			setFavoriteTeamOrGoOn(1);
		} else {
			closeFacebookSession();
		}
	}

	protected void loginFacebook(GraphUser fbUser) {
		// Nothing happens while a progress dialog is already up, so a second user-info fetch
		// cannot start a parallel FBLogin.
		if (!isActionProgresDialog() && fbUser != null) {
			showActionProgresDialog(null);
			String idFB = fbUser.getId();
			String firstName = fbUser.getFirstName();
			String lastName = fbUser.getLastName();
			String mail = (String) fbUser.getProperty("email");
			String genderFB = (String) fbUser.getProperty("gender");
			// Gender is coded 2 only for "female" and 1 for everything else; a missing value
			// counts as male.
			int gender = 1;
			if (genderFB == null) {
				genderFB = "male";
			}

			if (genderFB.equals("female")) {
				gender = 2;
			}
			String bdstring = fbUser.getBirthday();
			// The birthday is read as month/day/year: part [0] becomes bdMonth, [1] bdDay and [2]
			// bdYear; a null birthday or fewer than three parts throws.
			String[] separated = bdstring.split("/");
			int bdDay = Integer.parseInt(separated[1]);
			int bdMonth = Integer.parseInt(separated[0]);
			int bdYear = Integer.parseInt(separated[2]);

			com.facebook.Session session = com.facebook.Session.getActiveSession();
			String fb_token = session.getAccessToken();

			// Favorite team id sent with the login: the configured site id when a default team
			// exists, else the chosen favorite team's item_id, else "0".
			String fk_team_fav = "0";
			if (FanscupActivity.session.hasDefaultTeam()) {
				fk_team_fav = FanscupApplication.getContext().getResources().getString(R.string.config_siteId);
			} else {
				if (FanscupActivity.session.hasFavoriteTeam()) fk_team_fav = FanscupActivity.session.getFavoriteTeam().item_id; //NOSONAR
			}
			FBLogin loginFB = new FBLogin(idFB, fb_token, firstName, lastName, mail, gender, bdDay, bdMonth, bdYear, fk_team_fav, new LoginFBListener());
			AsyncTaskHelper.startMyTask(loginFB);
		}
	}

	/**
	 * isTaken only picks the title: the plain title on first show, the taken message each time the
	 * dialog is reopened after a failed check, change or length test.
	 */
	private void showChangeUsernameDialog(String tmpUsername, boolean isTaken) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input;

		input = new EditText(this);
		input.setText(tmpUsername);

		int message = R.string.change_username_title;
		if (isTaken) message = R.string.change_username_message;
		builder.setTitle(message)
				.setView(input).setCancelable(false)
				.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showActionProgresDialog(null);
						final String newUsername = input.getText().toString();
						// Names of 3 to 14 characters inclusive go to the server check; a
						// 2-character name fails locally and the dialog reopens with the previous
						// text, not the rejected one.
						if (newUsername.length() >= 3 && newUsername.length() <= 14) {
							FBCheckUsername fbCheckUsername = new FBCheckUsername(newUsername, new Method.OnMethodResponseListener() {

								@Override
								public void onMethodResponse(Method method, JSONObject jo) {
									int statusCode = ResponseParser.getStatusCode(jo);
									if (statusCode == 200) {
										JSONObject data = ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this, jo);
										// A 200 status without a data object completes the login
										// without renaming, keeping the server-given name.
										if (data == null) onLogin(true);
										else {
											// username_ok 1 leads to the rename request, and the
											// progress dialog stays up until that answers; any
											// other value reopens the dialog with the rejected
											// name.
											int changed = data.optInt("username_ok");
											if (changed == 1) { // Username is available
												changeUserName(newUsername);
											} else { // Username is taken
												hideActionProgresDialog();
												Toast toastTemp = Toast.makeText(getBaseContext(), getString(R.string.change_username_message), Toast.LENGTH_LONG);
												toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
												toastTemp.show();

												showChangeUsernameDialog(newUsername, true);
											}
										}
									} else {
										// On a non-200 status only a toast is shown.
										hideActionProgresDialog();
										Toast toastTemp = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), statusCode), Toast.LENGTH_LONG);
										toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toastTemp.show();
									}
								}
							});
							AsyncTaskHelper.startMyTask(fbCheckUsername);
						} else {
							hideActionProgresDialog();
							String errorUsername = String.format(getResources().getString(R.string.nickname_length_should_be_between_int_and_int_characters), 3, 14);
							Toast toastTemp = Toast.makeText(getBaseContext(), errorUsername, Toast.LENGTH_LONG);
							toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toastTemp.show();
							showChangeUsernameDialog(tmpUsername, true);
						}
					}
				});

		// Skipping keeps the server-assigned username and completes the login at once.
		builder.setNegativeButton(R.string.skip_step, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onLogin(true);
			}
		});

		// show() returns the dialog, kept so finishClass can check isShowing.
		dialogChangeUsername = builder.show();
	}

	private void changeUserName(String newUsername) {
		// The current session token authorises the rename; on success the server returns a new
		// token that replaces it.
		FBChangeUsername fbChangeUsername = new FBChangeUsername(session.getToken(getBaseContext()), newUsername, new Method.OnMethodResponseListener() {

			@Override
			public void onMethodResponse(Method method, JSONObject jo) {
				hideActionProgresDialog();
				int statusCode = ResponseParser.getStatusCode(jo);
				if (statusCode == 200) {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this, jo);
					if (data == null) {
						onLogin(true);
					} else {
						// name_change 1 means the rename went through; the profile, username and
						// token in the session are all updated before onLogin.
						int changed = data.optInt("name_change");
						if (changed == 1) { // Changed correctly
							UserProfile up = session.getUserProfile();
							up.userName = newUsername;
							session.setUserProfile(up);
							session.setUsername(newUsername);
							String token = data.optString("token");
							session.setToken(token);
							onLogin(true);
						} else { //Error
							// Any other value reopens the dialog with the same name and the taken
							// message.
							showChangeUsernameDialog(newUsername, true);
						}
					}
				} else {
					// On a non-200 status only a toast is shown; the progress dialog was already
					// hidden above.
					Toast toastTemp = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), statusCode), Toast.LENGTH_LONG);
					toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toastTemp.show();
				}
			}
		});
		AsyncTaskHelper.startMyTask(fbChangeUsername);
	}

	/**
	 * Called when the profile is stored for an existing user or when both follow requests have
	 * succeeded; while the username dialog is showing, its buttons complete the login instead.
	 */
	private void finishClass() {
		// Only complete the login while the change username dialog is not showing
		if (dialogChangeUsername == null || !dialogChangeUsername.isShowing()) {
			onLogin(true);
		}
	}

	private void setFavoriteTeamOrGoOn(int result) {
		// Read before the request so the same team is written back to the session after either
		// branch.
		Team favoriteTeam = session.getFavoriteTeam();

		// With a token and a favorite team, the activity finishes only when the SetTeamFav response
		// arrives, carrying the same result code. Without either it finishes at once.
		if (session.getToken(getBaseContext()) != null && !session.getToken(getBaseContext()).isEmpty() && favoriteTeam != null) {
			// Needs a stored user profile, since its userId goes with the request.
			SetTeamFav setTeamFav = new SetTeamFav(new SetTeamFavListener(result), session.getToken(getBaseContext()), session.getUserProfile().userId, favoriteTeam.item_id);
			AsyncTaskHelper.startMyTask(setTeamFav);
		} else {
			setResult(result);
			finish();
		}
		// finish() does not end this method, so this write-back still runs after the activity
		// starts finishing.
		session.setFavoriteTeam(favoriteTeam);
	}

	/**
	 * Carries the result code across the asynchronous SetTeamFav call so the activity finishes
	 * with the code its caller chose.
	 */
	private class SetTeamFavListener implements Method.OnMethodResponseListener {
		int result;

		public SetTeamFavListener(int result) {
			this.result = result;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {
			int status = ResponseParser.getStatusCode(jo);
			if (status == 200) {
				// A stored favorite means the app need not ask again; any failure keeps asking,
				// and status 1003 also calls invalidTokenGoToLogin.
				FanscupActivity.askForFavoriteTeam = false;
			} else {
				FanscupActivity.askForFavoriteTeam = true;
				if (status == 1003) {
					invalidTokenGoToLogin();
				}
			}
			// The flag is saved in PreferencesForDialogs so it outlives the process; commit writes
			// synchronously.
			SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
			settings.edit().putBoolean("Ask for favorite team", FanscupActivity.askForFavoriteTeam).commit();

			// The activity finishes with the carried code whether the request succeeded or not.
			setResult(result);
			finish();
		}
	}

	/**
	 * Teams and players are followed in parallel; this listener and FollowPlayerListener use
	 * isFinished as a two-step counter, and a failed follow only shows a toast and does not count.
	 */
	private class FollowTeamListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {
			int statusCode = ResponseParser.getStatusCode(jo);
			if (statusCode != 200) {
				Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), statusCode), Toast.LENGTH_LONG).show();
			} else {

				// Tells local listeners the followed teams changed; only team follows send this.
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("event-teams-changed"));
				if (isFinished) {
					finishClass();

				} else {
					isFinished = true;
				}
			}
		}
	}

	private class FollowPlayerListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {
			int statusCode = ResponseParser.getStatusCode(jo);
			if (statusCode != 200) {
				Toast toastTemp = Toast.makeText(getBaseContext(), ResponseParser.getStatusCodeString(getBaseContext(), statusCode), Toast.LENGTH_LONG);
				toastTemp.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toastTemp.show();
			} else {
				if (isFinished) {
					finishClass();

				} else {
					isFinished = true;
				}
			}
		}
	}

	private class LoginFBListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {
			// The response can arrive after the activity started finishing; then nothing is
			// touched, not even the progress dialog.
			if (!WizardLoginActivity.this.isFinishing()) {
				hideActionProgresDialog();
				int statusCode = ResponseParser.getStatusCode(jo);

				// Any non-200 status clears token and username and ends the Facebook login with ok
				// false.
				if (statusCode != 200) {
					Toast toastTemp = Toast.makeText(WizardLoginActivity.this, ResponseParser.getStatusCodeString(WizardLoginActivity.this, statusCode), Toast.LENGTH_LONG);
					toastTemp.show();
					FanscupActivity.session.setToken(null);
					FanscupActivity.session.setUsername(null);
					onLogin(false);
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(WizardLoginActivity.this, jo);

					if (data == null) {
						FanscupActivity.session.setToken(null);
						onLogin(false);
					} else {
						String token = data.optString("token");
						// optString turns a JSON null into the text "null", so that text and an
						// empty string both count as no token.
						if (token.equals("null") || token.isEmpty()) {
							FanscupActivity.session.setToken(null);
							FanscupActivity.session.setUsername(null);
							onLogin(false);
						} else {
							String username = data.optString("username");

							// new_user 1 opens the username dialog and picks up the teams and
							// players from earlier wizard steps to follow; for an existing user
							// both stay null, which makes GetDataProfileListener finish the login
							// itself.
							int isNewUser = data.optInt("new_user");
							FanscupActivity.session.setToken(token);
							FanscupActivity.session.setUsername(username);
							// A real account replaces any phantom session.
							FanscupActivity.session.setPhantomSession(false);
							ArrayList<Team> team = null;
							ArrayList<Player> player = null;
							if (isNewUser == 1) {
								showChangeUsernameDialog(username, false);
								team = FanscupActivity.session.getUserProfile().favoriteTeams;
								player = FanscupActivity.session.getUserProfile().favoritePlayers;
							}
							getProfileData(new GetDataProfileListener(team, player));
						}
					}
				}
			}
		}
	}

	private class GetDataProfileListener implements Method.OnMethodResponseListener {

		/**
		 * These initial lists are replaced by the constructor arguments, which may be null.
		 */
		private ArrayList<Team> teams = new ArrayList<>();
		private ArrayList<Player> players = new ArrayList<>();

		public GetDataProfileListener(ArrayList<Team> teams, ArrayList<Player> players) {
			super();
			this.teams = teams;
			this.players = players;
		}

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {

			if (!WizardLoginActivity.this.isFinishing()) {
				UserProfile up = ResponseParser.getUserProfileOrToastError(WizardLoginActivity.this, jo);

				Team t = up.favoriteTeam;

				// Only for a real user whose profile has a favorite team entry: an entry without
				// item_id falls back to the default team, or to none with askForFavoriteTeam set;
				// otherwise the returned team becomes the favorite.
				if (FanscupActivity.session.isRealUserLoggedIn() && t != null) {
					if (t.item_id == null) {
						if (FanscupActivity.session.hasDefaultTeam()) {
							FanscupActivity.session.setFavoriteTeam(FanscupActivity.session.getDefaultTeam());
							FanscupActivity.askForFavoriteTeam = false;
						} else {
							FanscupActivity.session.setFavoriteTeam(null);
							FanscupActivity.askForFavoriteTeam = true;
						}
					} else {
						FanscupActivity.session.setFavoriteTeam(t);
						FanscupActivity.askForFavoriteTeam = false;
					}
					SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
					settings.edit().putBoolean("Ask for favorite team", FanscupActivity.askForFavoriteTeam).commit();
				}
				FanscupActivity.session.setUserAvatar(up.userPathPhoto);
				FanscupActivity.session.setUserProfile(up);

				// Follow the teams and players chosen before logging in
				if (teams != null && teams.size() > 0) {
					// The lists being followed are also stored in the session profile.
					FanscupActivity.session.getUserProfile().favoriteTeams = new ArrayList<>();
					FanscupActivity.session.getUserProfile().favoriteTeams = teams;
					InsertFollow insert = new InsertFollow(new FollowTeamListener(), FanscupActivity.session.getToken(getBaseContext()), "TEAM", teams);
					AsyncTaskHelper.startMyTask(insert);
				}
				if (players != null && players.size() > 0) {
					FanscupActivity.session.getUserProfile().favoritePlayers = new ArrayList<>();
					FanscupActivity.session.getUserProfile().favoritePlayers = players;
					InsertFollow insert = new InsertFollow(new FollowPlayerListener(), FanscupActivity.session.getToken(getBaseContext()), "PLAYER", players);
					AsyncTaskHelper.startMyTask(insert);
				}
				// An existing user (no name step, nothing to follow) is logged in once the profile is stored.
				if (teams == null) {
					finishClass();
				}
			}
		}
	}

	/**
	 * Handles the server answer to the skip button's CreatePhantom request.
	 */
	private class PhantomListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject jo) {
			// Progress is hidden before the isFinishing check, so it goes away even when the
			// activity is finishing.
			hideActionProgresDialog();
			if (!(WizardLoginActivity.this.isFinishing())) {
				int statusCode = ResponseParser.getStatusCode(jo);
				if (statusCode != 200) {
					Toast.makeText(WizardLoginActivity.this, ResponseParser.getStatusCodeString(WizardLoginActivity.this, statusCode), Toast.LENGTH_LONG).show();
				} else {
					JSONObject data = ResponseParser.getJSONObjectDataOrToastError(getBaseContext(), jo);
					// A 200 status without a data object leaves the activity open with nothing
					// further done.
					if (data != null) {
						String userId = data.optString("uid");
						String token = data.optString("token");
						String userName = data.optString("user_name");
						FanscupActivity.session.setToken(token);
						FanscupActivity.session.setUsername(userName);

						UserProfile up = FanscupActivity.session.getUserProfile();
						up.userId = userId;
						FanscupActivity.session.setUserProfile(up);
						FanscupActivity.session.setPhantomSession(true);

						// Counts phantom sessions and persists the count under "Number of
						// sessions".
						FanscupActivity.phantomSessionCounter++;
						SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
						settings.edit().putInt("Number of sessions", FanscupActivity.phantomSessionCounter).commit();

						// 1 marks the phantom account as created, the same code a login uses.
						setFavoriteTeamOrGoOn(1);

					}
				}
			}
		}
	}

	/**
	 * Only logs the outcome; it is passed to uiHelper for every non-register activity result.
	 */
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.d("Fanscup", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.d("Fanscup", "Success!");
		}
	};
}
