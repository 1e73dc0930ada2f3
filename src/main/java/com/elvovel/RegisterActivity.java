/*
 * Checks the form locally, then sends RegisterUser. RegisterListener stores the returned token and
 * either ends the wizard step or queues follow-up requests in pendingSteps. nextStep sends the
 * queued requests one at a time, each StepListener answer starting the next. Once the queue is
 * empty it loads the profile, whose listener stores it and finishes. The progress dialog shown
 * before registering stays up through all these steps.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.auth.RegisterUser;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.profile.InsertFollow;
import com.elvovel.model.UserProfile;
import com.elvovel.util.AsyncTaskHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sign-up form (user name of 3 to 14 characters, e-mail, password) sent with auth/registerUser.
 * The new user becomes the session's real user. With "Extra continue" (the wizard's account step)
 * it returns 1 with the "signupToken" and the wizard follows the chosen teams itself. Otherwise (a
 * guest completing the profile from the drawer) the guest's teams, players and favourite team are
 * sent for the new user, the profile is loaded and it returns RESULT_OK.
 */
public class RegisterActivity extends FanscupActivity {

	private boolean continueWizard;
	private EditText userNameField;
	private EditText emailField;
	private EditText passwordField;
	/**
	 * Requests still to send after sign-up, in queue order: team follows, player follows, then the
	 * favourite team.
	 */
	private ArrayList<Method> pendingSteps = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register, true);
		// True when opened as the wizard's account step; it decides which branch RegisterListener
		// takes.
		continueWizard = getIntent().getBooleanExtra("Extra continue", false);

		userNameField = (EditText) findViewById(R.id.register_user_name);
		emailField = (EditText) findViewById(R.id.register_email);
		passwordField = (EditText) findViewById(R.id.register_password);
		findViewById(R.id.register_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The base class may set RESULT_OK while no profile is loaded; leaving before signing up
		// is a cancel.
		setResult(RESULT_CANCELED);
	}

	private void register() {
		// The user name and e-mail are trimmed, but the password is used exactly as typed, spaces
		// included.
		String userName = userNameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		String password = passwordField.getText().toString();
		// Length is counted after trimming: "ab " fails, "abc" passes, and 15 characters fail.
		if (userName.length() < 3 || userName.length() > 14) {
			String error = String.format(getString(R.string.nickname_length_should_be_between_int_and_int_characters), 3, 14);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			return;
		}
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Toast.makeText(this, R.string.register_invalid_email, Toast.LENGTH_LONG).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(this, R.string.register_password_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// Shown before the request; it is hidden either in the wizard branch or when the profile
		// answer arrives.
		showActionProgresDialog(null);
		AsyncTaskHelper.startMyTask(new RegisterUser(new RegisterListener(), userName, email, password, CONFIG_SITE_ID));
	}

	/** Sends the guest's follows and favourite for the new user one after another, then loads the profile. */
	private void nextStep() {
		// Each call sends at most one request, so the follows and the favourite go out in
		// sequence, never in parallel.
		if (pendingSteps.isEmpty()) {
			getProfileData(new GetDataProfileListener());
		} else {
			// remove(0) takes the oldest step, which keeps the order in which the steps were
			// queued.
			AsyncTaskHelper.startMyTask(pendingSteps.remove(0));
		}
	}

	private class RegisterListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// The activity may have closed while the request ran; nothing is stored then.
			if (isFinishing()) {
				return;
			}
			// On a null result nothing is stored and the form stays open.
			JSONObject data = LoginActivity.tokenData(RegisterActivity.this, response);
			if (data == null) {
				return;
			}
			String token = data.optString("token");
			String userId = data.optString("uid");
			LoginActivity.storeToken(token, data.optString("user_name"), userId);
			stopGoingToReLogin = false;

			if (continueWizard) {
				hideActionProgresDialog();
				// Tells other screens that a user has logged in before the wizard receives the
				// token.
				LocalBroadcastManager.getInstance(RegisterActivity.this).sendBroadcast(new Intent("event-user-logged-in"));
				Intent result = new Intent();
				result.putExtra("signupToken", token);
				// Result code 1, not RESULT_OK, marks the wizard path, and the caller reads
				// signupToken from the result data.
				setResult(1, result);
				finish();
				return;
			}

			// The profile keeps the teams and players chosen before signing up.
			UserProfile up = session.getUserProfile();
			StepListener stepListener = new StepListener();
			// Null or empty lists queue nothing; with nothing queued, nextStep goes straight to
			// the profile.
			if (up.favoriteTeams != null && up.favoriteTeams.size() > 0) {
				pendingSteps.add(new InsertFollow(stepListener, token, "TEAM", up.favoriteTeams));
			}
			if (up.favoritePlayers != null && up.favoritePlayers.size() > 0) {
				pendingSteps.add(new InsertFollow(stepListener, token, "PLAYER", up.favoritePlayers));
			}
			if (session.hasFavoriteTeam()) {
				// The favourite is set with the new user's id, after the follows.
				pendingSteps.add(new SetTeamFav(stepListener, token, userId, session.getFavoriteTeam().item_id));
			}
			nextStep();
		}
	}

	private class StepListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// A failed follow does not undo the sign-up; the next step runs anyway.
			if (!isFinishing()) {
				// Skipped when the activity is finishing, which also stops the remaining steps and
				// the profile load.
				nextStep();
			}
		}
	}

	private class GetDataProfileListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			// Hidden first, even when finishing, so the dialog never outlives the flow.
			hideActionProgresDialog();
			if (isFinishing()) {
				return;
			}
			LoginActivity.storeProfile(RegisterActivity.this, response);
			// Replaces the RESULT_CANCELED set in onResume.
			setResult(RESULT_OK);
			finish();
		}
	}
}
