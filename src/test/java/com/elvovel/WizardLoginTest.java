/*
 * Walks the app through its sign-up and sign-in paths with Device steps and checks where each one
 * ends and what is stored. Most tests reach the account step through wizardToAccountStep, which
 * stars team 7 as favourite and follows team 8 and player 101. stored() then reads the server's
 * profile back with the session token, so those choices are checked on the server side, not in the
 * app's copy. Session is the app's own singleton, so its login flags and username are read
 * directly, while toasts and dialogs are read through Robolectric's shadows.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.RegisterUser;
import com.elvovel.api.profile.GetDataProfile;
import com.elvovel.model.ModelItem;
import com.elvovel.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wizard, Facebook sign-in, registration, login, the start routes and logout (issue 4). */
public class WizardLoginTest extends AppTest {

	/**
	 * This is the same instance the app uses, so each read reflects the app's current login state.
	 */
	private final Session session = Session.getInstance();

	/** Taps a view (star or follow button) of the search row showing this name. */
	private void tapInRow(String name, int viewId) {
		// Only the rows the ListView has laid out are its children, so a name that would need
		// scrolling is not found.
		ListView list = (ListView) device.find("wizard_list");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.search_name)).getText().toString().equalsIgnoreCase(name)) {
				row.findViewById(viewId).performClick();
				// performClick bypasses Device.tap, so the looper is run here to let the click's
				// work finish.
				device.waitIdle();
				return;
			}
		}
		throw new IllegalArgumentException("no row " + name + "\n" + device.describe());
	}

	/** The wizard up to its account step: favourite Red Lions, follows Blue Harbour and Alex Stone. */
	private void wizardToAccountStep() {
		device.launch();
		device.tap("wizard_start_button");
		tapInRow("Red Lions", R.id.favoritestar);
		device.tap("wizard_next");
		tapInRow("Blue Harbour", R.id.followLayout);
		device.tap("wizard_next");
		tapInRow("Alex Stone", R.id.followLayout);
		device.tap("wizard_next");
		assertTrue(device.current() instanceof WizardLoginActivity);
	}

	/** The profile the server holds for the session's user. */
	private UserProfile stored() {
		Answer answer = new Answer();
		// Asks the server rather than the session, so the check covers what the app actually sent;
		// any status other than 200 fails the test here.
		call(new GetDataProfile(answer, token(), null), answer);
		assertEquals(200, ResponseParser.getStatusCode(answer.json));
		return new UserProfile(answer.json.optJSONObject("data"));
	}

	private static List<String> ids(List<? extends ModelItem> items) {
		List<String> ids = new ArrayList<>();
		// Order is kept, so toString gives, for example, [101] for exactly one player.
		for (ModelItem item : items) ids.add(item.item_id);
		return ids;
	}

	private void facebookSignIn(String firstName, String email) {
		device.tap("login_button");
		device.type("first_name", firstName);
		device.type("email", email);
		device.type("birthday", "07/21/1990");
		device.dialog("OK");
	}

	private static boolean pleaseWaitShown() {
		// True while any progress dialog is still up; used to see that a refused nickname does not
		// leave one showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog && dialog.isShowing()) return true;
		}
		return false;
	}

	private void fillRegisterForm(String userName) {
		device.type("register_user_name", userName);
		// Email and password stay fixed, so only the user name changes between attempts.
		device.type("register_email", "newfan@example.com");
		device.type("register_password", "pw123");
		device.tap("register_submit");
	}

	/** A real user whose token the server no longer knows (it was reset), as a later start finds it. */
	private void storeLoginWithForgottenToken() {
		storeLogin("jdoe", "secret1");
		// commit() writes the flag at once, so it is stored before the next launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesForDialogs", 0).edit()
				.putBoolean("Ask for favorite team", false).commit();
		// The reset comes after storeLogin, so the stored token is one the server no longer knows.
		server.reset();
	}

	@Test
	public void aGuestGoesThroughTheWizardToHomeWithTheChosenTeamsAndPlayers() {
		device.launch();
		device.tap("wizard_start_button");
		device.tap("wizard_next");
		// Next with no favourite starred is refused with a toast, and the screen stays.
		assertEquals("Choose your favourite team first", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof WizardFavoriteTeam);
		tapInRow("Red Lions", R.id.favoritestar);
		device.tap("wizard_next");
		tapInRow("Blue Harbour", R.id.followLayout);
		device.tap("wizard_next");
		tapInRow("Alex Stone", R.id.followLayout);
		device.tap("wizard_next");
		// Back from the account step returns to the players step, and next brings the account step
		// again.
		device.tap("buttonBackToWizard");
		assertTrue(device.current() instanceof WizardAddPlayersActivity);
		device.tap("wizard_next");
		device.tap("buttonSkipLogin");

		assertTrue(device.current() instanceof HomeActivity);
		// Skipping login leaves a guest (phantom) session whose choices the server still holds.
		assertTrue(session.isPhantomSession());
		UserProfile guest = stored();
		assertEquals("7", guest.favoriteTeam.item_id);
		assertTrue(ids(guest.favoriteTeams).contains("8"));
		assertEquals("[101]", ids(guest.favoritePlayers).toString());
	}

	@Test
	public void aNewFacebookUserChoosesANicknameOfThreeToFourteenCharacters() {
		wizardToAccountStep();
		facebookSignIn("Lena", "lena@example.com");
		assertTrue(dialog().contains("Choose your nickname"));
		// The nickname field is found by the text it shows, the provisional username; "ab" has 2
		// characters, below the 3 allowed.
		device.type(session.getUsername(), "ab");
		device.dialog("Change");
		assertEquals("The nickname must be between 3 and 14 characters long", ShadowToast.getTextOfLatestToast());
		assertFalse(pleaseWaitShown());
		// After the length check the field shows the provisional name again, whereas after the
		// taken-name answer below it still shows ann.
		device.type(session.getUsername(), "ann");
		device.dialog("Change");
		// ann is an existing account, the one the login dialog test signs in as.
		assertEquals("That nickname is already taken. Please choose another.", ShadowToast.getTextOfLatestToast());
		assertFalse(pleaseWaitShown());
		device.type("ann", "fan_2024");
		device.dialog("Change");

		assertTrue(device.current() instanceof HomeActivity);
		assertTrue(session.isRealUserLoggedIn());
		UserProfile fan = stored();
		assertEquals("fan_2024", fan.userName);
		assertEquals("7", fan.favoriteTeam.item_id);
		assertTrue(ids(fan.favoriteTeams).contains("8"));
		assertEquals("[101]", ids(fan.favoritePlayers).toString());
	}

	@Test
	public void anExistingFacebookUserIsLoggedIn() {
		wizardToAccountStep();
		facebookSignIn("John", "jdoe@example.com");
		assertTrue(device.current() instanceof HomeActivity);
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("jdoe", stored().userName);
	}

	@Test
	public void registeringInTheWizardMakesARealUserWhoFollowsTheChoices() {
		wizardToAccountStep();
		device.tap("wizard_register");
		// A 2-character name is refused on the form, which stays open for the second attempt.
		fillRegisterForm("ab");
		assertEquals("The nickname must be between 3 and 14 characters long", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof RegisterActivity);
		fillRegisterForm("newfan");

		assertTrue(device.current() instanceof HomeActivity);
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("newfan", session.getUsername());
		UserProfile fan = stored();
		// The server's id for the profile matches the one the session holds.
		assertEquals(fan.userId, session.getUserProfile().userId);
		assertEquals("7", fan.favoriteTeam.item_id);
		assertTrue(ids(fan.favoriteTeams).contains("8"));
		assertEquals("[101]", ids(fan.favoritePlayers).toString());
	}

	@Test
	public void aGuestCompletingTheProfileFromTheDrawerKeepsTheTeam() {
		storeGuest("7", "Red Lions");
		Activity home = device.launch();
		// For a guest, the drawer header title opens registration, which returns to this same home
		// instance.
		device.tap("textViewSlidingMenuHeaderTitle");
		fillRegisterForm("newfan");
		assertSame(home, device.current());
		assertTrue(session.isRealUserLoggedIn());
		UserProfile fan = stored();
		assertEquals("newfan", fan.userName);
		assertEquals("7", fan.favoriteTeam.item_id);
	}

	@Test
	public void aUserLogsInWithNameAndPassword() {
		device.launch();
		device.tap("wizard_login_button");
		device.type("login_user_name", "jdoe");
		device.type("login_password", "wrong");
		device.tap("login_submit");
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof LoginActivity);
		// Heard from here on: the wizard screens announce a login while no profile is loaded.
		final int[] loggedIn = {0};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loggedIn[0]++;
			}
		}, new IntentFilter("event-user-logged-in"));
		device.type("login_password", "secret1");
		device.tap("login_submit");

		assertTrue(device.current() instanceof HomeActivity);
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("John", session.getUserProfile().userRealName);
		assertEquals("7", session.getFavoriteTeam().item_id);
		// More than zero: any number of announcements passes.
		assertTrue(loggedIn[0] > 0);
	}

	@Test
	public void theLoginDialogLogsInAndReturnsToTheScreen() {
		storeGuest("7", "Red Lions");
		Activity home = device.launch();
		// For a guest, the take_photo item brings up a login prompt with a Log in button.
		device.item("take_photo");
		device.dialog("Log in");
		device.type("login_user_name", "ann");
		device.type("login_password", "secret2");
		device.tap("login_submit");
		assertSame(home, device.current());
		assertTrue(session.isRealUserLoggedIn());
		assertEquals("ann", session.getUsername());
	}

	/** A newly registered user logs in, is asked for a favourite team first and stars this one. */
	private void newUserChooses(String team) {
		Answer answer = new Answer();
		// Registered straight through the API, so no wizard choices exist for this user.
		call(new RegisterUser(answer, "nofav", "nofav@example.com", "pw", "-1"), answer);
		storeLogin("nofav", "pw");
		// With no favourite team, the stored login starts at the favourite-team step.
		assertTrue(device.launch() instanceof WizardFavoriteTeam);
		tapInRow(team, R.id.favoritestar);
		device.tap("wizard_next");
	}

	@Test
	public void aLoggedInUserWithoutAFavouriteChoosesOneBeforeHome() {
		newUserChooses("Blue Harbour");
		assertTrue(device.current() instanceof HomeActivity);
		// Blue Harbour is team 8 on the server.
		assertEquals("8", stored().favoriteTeam.item_id);
	}

	@Test
	public void addingTeamsFromTheFeedEndsBackOnTheFeed() {
		newUserChooses("Red Lions"); // the feed of a user whose profile lists no followed team shows the "add teams" prompt
		device.drawer("Feed");
		Activity feed = device.current();
		// follow_layout on the feed opens the team search; after next, the same feed instance is
		// current again.
		device.tap("follow_layout");
		tapInRow("Blue Harbour", R.id.followLayout);
		device.tap("wizard_next");
		assertSame(feed, device.current());
		assertTrue(ids(stored().favoriteTeams).contains("8"));
	}

	@Test
	public void aRealUserStartsAtHomeAndLogsOutToTheWizard() {
		storeLogin("jdoe", "secret1");
		assertTrue(device.launch() instanceof HomeActivity);
		// Kept before logout so the old token can be tried afterwards.
		String token = token();
		device.drawer("Log out");
		assertTrue(device.current() instanceof WizardStartActivity);
		assertNull(token());
		Answer answer = new Answer();
		call(new GetDataProfile(answer, token, "jdoe"), answer);
		// The server answers 1003 instead of 200 for the old token.
		assertEquals(1003, ResponseParser.getStatusCode(answer.json));
	}

	@Test
	public void aGuestLogsOutToTheWizard() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.drawer("Log out");
		assertTrue(device.current() instanceof WizardStartActivity);
		assertNull(token());
	}

	@Test
	public void anInvalidTokenAsksForALoginThatStartsHomeAgain() {
		storeLoginWithForgottenToken();
		// With an unknown token, the start lands on the login screen rather than home.
		assertTrue(device.launch() instanceof LoginActivity);
		device.type("login_user_name", "jdoe");
		device.type("login_password", "secret1");
		device.tap("login_submit");
		assertTrue(device.current() instanceof HomeActivity);
		assertEquals("jdoe", stored().userName);
	}

	@Test
	public void backOnTheInvalidTokenLoginLogsOut() {
		storeLoginWithForgottenToken();
		device.launch();
		// Back on that login screen logs out to the wizard and clears the token.
		device.back();
		assertTrue(device.current() instanceof WizardStartActivity);
		assertNull(token());
		assertFalse(session.isRealUserLoggedIn());
	}
}
