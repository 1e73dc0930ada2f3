/*
 * Covers the conversations list, sending messages, the user search with its filters and paged
 * results, logging out from deep in the screen stack, and profile visits. Besides driving screens,
 * tests call the API request classes directly through call with an Answer, both to set up data
 * such as registered fans or a recorded visit and to read back what the server stored. Guest
 * sessions check that messaging and the visitors list stop at the login dialog.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import com.elvovel.api.auth.RegisterUser;
import com.elvovel.api.auth.SetProfileView;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.auth.WhoSawProfile;
import com.elvovel.api.messages.GetUsersConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import device.Device;

public class MessagesUsersTest extends AppTest {

	/** The messages between jdoe and ann as the server holds them. */
	private static JSONArray conversationOnServer() {
		Answer answer = new Answer();
		// Reads the thread through the API with the logged-in user's token for site 7 and user 43,
		// independent of what the screen shows.
		return call(new GetUsersConversation(answer, tokenOf("jdoe", "secret1"), "7", "43"), answer)
				.optJSONObject("data").optJSONArray("messages");
	}

	/** The unread count shown on the conversations list's row that shows this text ("" if none). */
	private String unreadOn(String text) {
		RecyclerView list = (RecyclerView) device.find("chats_list");
		// Only rows currently laid out are searched; a row scrolled away makes the helper throw.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Joins the badge's texts into one string, so a badge with no text gives an empty
			// string.
			if (Device.texts(row).contains(text)) return String.join("", Device.texts(row.findViewById(R.id.chat_count_menu_number)));
		}
		throw new AssertionError("no conversation shows " + text);
	}

	private void openConversationWithAnn() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Messages");
		device.tap("ann");
	}

	@Test
	public void theConversationsListShowsUnreadCounts() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Messages");
		assertTrue(device.current() instanceof MessagesMainListActivity);
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.contains("Hi John, going to the match?"));
		assertEquals("1", unreadOn("Hi John, going to the match?"));
		assertTrue(texts.contains("Good luck on Sunday"));
	}

	@Test
	public void openingAConversationMarksItRead() {
		openConversationWithAnn();
		assertTrue(device.current() instanceof MessagesActivity);
		assertTrue(texts().contains("Hi John, going to the match?"));
		device.back();
		assertTrue(texts().contains("ann"));
		// No text 1 anywhere on the screen shows that opening the conversation cleared the badge.
		assertFalse("no unread badge", texts().contains("1"));
	}

	@Test
	public void aMessageIsSentAndAnEmptyOneIsNot() {
		openConversationWithAnn();
		device.type("send_message_edit_text", "hola");
		device.tap("send_message_button");
		assertTrue(texts().contains("hola"));
		// The message reached the server: the thread there now counts two.
		assertEquals(2, conversationOnServer().length());
		device.tap("send_message_button");
		assertTrue(dialog().contains("Please write a message first"));
		// The empty send is refused in the app; the write endpoint stays at the single call made
		// for the first message.
		assertEquals(1, server.calls("messages/writeMessageToUser"));
	}

	@Test
	public void theFiltersNarrowTheSearch() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Users");
		device.type("user_name_edit_text", "a");
		device.tap("Male");
		device.tap("search");
		assertTrue(texts().contains("No users found"));
		// Back returns from the empty results to the filter screen for the second search.
		device.back();
		device.tap("Female");
		device.tap("search");
		assertTrue(texts().contains("ANN"));
		assertFalse(texts().contains("No users found"));
	}

	/** Set-up: users "fan0".."fan(n-1)", Red Lions fans. */
	private void registerFans(int count) {
		for (int i = 0; i < count; i++) {
			Answer answer = new Answer();
			// Each fan registers and then picks site 7 as favourite with the returned token and
			// uid; the answer of SetTeamFav is not checked.
			JSONObject data = call(new RegisterUser(answer, "fan" + i, "fan" + i + "@example.com", "pw", "3"), answer).optJSONObject("data");
			call(new SetTeamFav(new Answer(), data.optString("token"), data.optString("uid"), "7"), new Answer());
		}
	}

	@Test
	public void resultsPageOnScrollingUntilTheLastPage() {
		registerFans(55);
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Users");
		device.tap("search");
		RecyclerView list = (RecyclerView) device.find("users_list");
		assertEquals(50, list.getAdapter().getItemCount());
		for (int scroll = 0; scroll < 3; scroll++) {
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			device.waitIdle();
		}
		// 56 rows with only three search requests in all: the first request plus three scrolls
		// would have made four had every scroll asked, so scrolling past the last page sends
		// nothing more.
		assertEquals(56, list.getAdapter().getItemCount());
		assertEquals(3, server.calls("profile/getUserSearch"));
		assertFalse(texts().contains("No users found"));
	}

	/** The search field of the results screen's action bar. */
	private SearchView searchField() {
		// Walks the view tree breadth first: the list grows as children are appended, so the loop
		// visits every view under the decor view until it meets a SearchView.
		List<View> views = new ArrayList<>(Collections.singletonList(device.current().getWindow().getDecorView()));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof SearchView) return (SearchView) views.get(i);
			if (views.get(i) instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) views.get(i)).getChildCount(); c++) views.add(((ViewGroup) views.get(i)).getChildAt(c));
			}
		}
		throw new AssertionError("no search field");
	}

	@Test
	public void aNewQueryShowsOnlyItsOwnResults() {
		registerFans(1);
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Users");
		device.tap("search");
		searchField().setQuery("nobody", true);
		device.waitIdle();
		assertTrue(texts().contains("No users found"));
		assertFalse(texts().contains("ANN"));
		searchField().setQuery("ann", true);
		// Submitting fan before the ann answer arrives: only the latest query's results may show,
		// so a late ann answer must neither replace nor join them.
		searchField().setQuery("fan", true); // before the answer for ann
		device.waitIdle();
		// FAN0 is the fan registered in set-up; result names show in capitals.
		assertTrue(texts().contains("FAN0"));
		assertFalse(texts().contains("ANN"));
	}

	@Test
	public void aLogoutFromTheResultsUnwindsEveryScreen() {
		storeLogin("jdoe", "secret1");
		Activity home = device.launch();
		device.drawer("Users");
		Activity filter = device.current();
		device.tap("search");
		Activity results = device.current();
		device.tap("ANN");
		Activity profile = device.current();
		HomeTest.tapInRow(device, "TICKET SALE OPENS", R.id.card_view_news); // ann's news, a screen with the drawer
		device.drawer("Log out");
		// Logging out leads to WizardStartActivity, and every earlier screen must be destroyed,
		// not merely covered.
		assertTrue(device.current() instanceof WizardStartActivity);
		for (Activity below : new Activity[] {home, filter, results, profile}) {
			assertTrue(below.getClass().getSimpleName(), below.isDestroyed());
		}
	}

	@Test
	public void openingAnotherUsersProfileRecordsTheVisit() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Users");
		device.tap("search");
		device.tap("ANN");
		assertTrue(device.current() instanceof ProfileActivity);
		server.setPremium("43", 120); // only a premium user reads her visitors
		Answer answer = new Answer();
		JSONArray visitors = call(new WhoSawProfile(answer, tokenOf("ann", "secret2")), answer)
				.optJSONObject("data").optJSONArray("gossip_users");
		// Exactly one visitor, the logged-in user, was recorded by opening the profile.
		assertEquals(1, visitors.length());
		assertEquals("jdoe", visitors.optJSONObject(0).optString("user_name"));
	}

	@Test
	public void aPremiumUserSeesWhoViewedTheirProfile() {
		// Records a visit to user 43 through the API with another user's token before the app
		// starts, so the list has an entry to show.
		call(new SetProfileView(new Answer(), tokenOf("marco", "secret3"), "43"), new Answer());
		server.setPremium("43", 120);
		storeLogin("ann", "secret2");
		device.launch();
		device.drawer("Who viewed my profile");
		assertTrue(device.current() instanceof WhoHasSeenMyProfileActivity);
		assertTrue(texts().toString(), texts().contains("MARCO"));
	}

	@Test
	public void aGuestGetsTheLoginDialogForMessagesAndVisitors() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.drawer("Messages");
		assertTrue(dialog().contains("Login required"));
		device.back();
		device.drawer("Who viewed my profile");
		assertTrue(dialog().contains("Login required"));
		assertTrue(device.current() instanceof HomeActivity);
	}
}
