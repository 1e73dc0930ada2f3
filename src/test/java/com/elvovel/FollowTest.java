/*
 * Checks the teams and players lists, search, follow and unfollow, the notification switches and
 * the feed of followed teams. Helpers read a list row by its shown name, read the row's follow
 * button, and read the server's follow store for the session's user. That store maps each team to
 * two flags; unchecking "Match notifications" turns the first flag from 1 to 0, so the first is
 * the match flag and the second is the news flag. Tests compare the screen against that store
 * after each tap.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.elvovel.api.auth.RegisterUser;
import com.elvovel.api.match.GetTeamListFanscupFollow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** Teams and players lists, search, follow/unfollow, notification switches, the "what I follow" feed. */
public class FollowTest extends AppTest {

	/** The list row showing this name. */
	private View row(String name) {
		View view = device.find(name);
		// Climbs from the text view to the list's direct child, so the name must sit inside an
		// AdapterView.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The row's follow button text, or null when the row shows the favourite star instead. */
	private String button(String name) {
		View row = row(name);
		// isShown is false whenever the follow layout or any ancestor is hidden; the first text
		// inside it is the button's label.
		return row.findViewById(R.id.followLayout).isShown() ? Device.texts(row.findViewById(R.id.followLayout)).get(0) : null;
	}

	/** The server's followed teams of the session's user, by name: {partido, noticia}. */
	private JSONObject followedTeams() throws Exception {
		Answer answer = new Answer();
		String token = token();
		JSONArray data = call(new GetTeamListFanscupFollow(answer, token, "d", "u"), answer).optJSONArray("data");
		JSONObject teams = new JSONObject();
		// A missing data array gives an empty object.
		for (int i = 0; data != null && i < data.length(); i++) {
			JSONObject team = data.getJSONObject(i);
			// Keys keep the server's casing, for example "Blue Harbour", so a caller that compares
			// against capitals uppercases the whole string.
			teams.put(team.getString("nombre"), new JSONArray().put(team.getInt("partido")).put(team.getInt("noticia")));
		}
		return teams;
	}

	private String followingTab() {
		for (Fragment fragment : ((FragmentActivity) device.current()).getSupportFragmentManager().getFragments()) {
			// The fragments are told apart by the "Bundle tab" argument, not by their order.
			if (fragment.getArguments().getInt("Bundle tab") == TeamPlayerListFragment.TAB_FOLLOWING) {
				return Device.texts(fragment.getView()).toString();
			}
		}
		// Null when no fragment holds the following tab.
		return null;
	}

	@Test
	public void teamsScreenListsFeaturedAndFollowedTeamsAndRefreshesAfterAFollow() {
		storeLogin("marco", "secret3");
		device.launch();
		device.drawer("Teams");
		// Marco follows Blue Harbour but not Red Lions.
		assertFalse(followingTab().contains("RED LIONS"));
		assertTrue(followingTab().contains("BLUE HARBOUR"));
		assertEquals("Follow", button("RED LIONS"));
		device.item("searchable_action_bar");
		device.type("search_src_text", "valley");
		device.tap("Follow");
		device.back();
		assertTrue(device.current() instanceof TeamPlayerListsActivity);
		// Going back shows the refreshed following tab, where Green Valley now reads "Following".
		assertTrue(followingTab().contains("GREEN VALLEY, Following"));
	}

	@Test
	public void searchFindsByNameAndFollowUnfollowChangeTheServersStore() throws Exception {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Players");
		device.item("searchable_action_bar");
		device.type("search_src_text", "vidal");
		String found = Device.texts(device.current().getWindow().getDecorView()).toString();
		assertTrue(found, found.contains("BRUNO VIDAL, Follow") && !found.contains("ALEX STONE"));
		device.drawer("Teams");
		device.item("searchable_action_bar");
		device.type("search_src_text", "harbour");
		device.tap("Following");
		assertEquals("Follow", button("BLUE HARBOUR"));
		// After the unfollow only Red Lions is left, with both flags on; the string is uppercased
		// because the server's names are mixed case.
		assertEquals("{\"RED LIONS\":[1,1]}", followedTeams().toString().toUpperCase());
		device.tap("Follow");
		assertEquals("Following", button("BLUE HARBOUR"));
		// the unfollow switched its notifications off, the follow on again
		assertEquals("[1,1]", followedTeams().getJSONArray("Blue Harbour").toString());
		// the favourite team shows a star and no button
		device.type("search_src_text", "lions");
		// Null means the follow layout is hidden for the favourite team.
		assertEquals(null, button("RED LIONS"));
		assertTrue(row("RED LIONS").findViewById(R.id.favoritestar).isShown());
		// a row opens the team's profile
		device.tap("RED LIONS");
		assertTrue(device.current() instanceof TeamPlayerProfileActivity);
		assertEquals("7", device.current().getIntent().getStringExtra(TeamPlayerProfileActivity.EXTRA_SITE_ID));
	}

	@Test
	public void notificationSwitchesShowAndChangeTheServersSettings() throws Exception {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Notifications");
		device.tap("BLUE HARBOUR");
		CheckBox match = (CheckBox) device.find("Match notifications");
		assertTrue(match.isChecked());
		device.tap("Match notifications");
		assertFalse(match.isChecked());
		// Unchecking the match switch changes only Blue Harbour's first flag, and Red Lions keeps
		// both.
		assertEquals("[0,1]", followedTeams().getJSONArray("Blue Harbour").toString());
		assertEquals("[1,1]", followedTeams().getJSONArray("Red Lions").toString());
	}

	/** A new user who has not chosen a favourite team yet follows nothing. */
	private void storeNewUser() {
		Answer answer = new Answer();
		// The account is created on the server, and only then is its login stored.
		call(new RegisterUser(answer, "newfan", "newfan@example.com", "secret9", "1"), answer);
		storeLogin("newfan", "secret9");
	}

	@Test
	public void notificationsCloseWhenNoTeamIsFollowed() {
		storeNewUser();
		device.launch();
		assertTrue(device.current() instanceof WizardFavoriteTeam);
		// No tap gets there: past the wizard every user follows the favourite team.
		device.start(new Intent(device.current(), NotificationsTeamsActivity.class));
		// The notifications screen closes at once, leaving the wizard current, and tells the user
		// why.
		assertTrue(device.current() instanceof WizardFavoriteTeam);
		assertEquals("You do not follow any team yet", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedShowsWhatTheUserFollows() {
		storeLogin("marco", "secret3");
		device.launch();
		device.drawer("Feed");
		String shown = Device.texts(device.current().getWindow().getDecorView()).toString();
		// the match board of the followed team, then its news
		assertTrue(shown, shown.startsWith("[Golden Eagles, 1 - 3"));
		assertTrue(shown, shown.contains("REYES TOP SCORER"));
	}

	@Test
	public void feedWithNothingFollowedOffersToAddTeams() {
		storeNewUser();
		device.launch();
		device.tap("favoritestar");
		device.tap("Done");
		device.drawer("Feed");
		// With no followed team the feed hides its match board pager and offers a button to add
		// teams.
		assertFalse(device.find("viewPagerContainer").isShown());
		device.tap("follow_layout");
		assertTrue(device.current() instanceof WizardAddTeamsActivity);
		// The extra tells the wizard it was opened from the feed.
		assertTrue(device.current().getIntent().getBooleanExtra("Extra From Feed", false));
	}
}
