package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.elvovel.api.auth.RegisterUser;
import com.elvovel.api.auth.SetProfileView;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.auth.WhoSawProfile;
import com.elvovel.api.messages.GetUsersConversation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MessagesUsersTest extends AppTest {

	/** The messages between jdoe and ann as the server holds them. */
	private static JSONArray conversationOnServer() {
		Answer answer = new Answer();
		return call(new GetUsersConversation(answer, tokenOf("jdoe", "secret1"), "7", "43"), answer)
				.optJSONObject("data").optJSONArray("messages");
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
		assertTrue(texts.contains("1"));
		assertTrue(texts.contains("Good luck on Sunday"));
	}

	@Test
	public void openingAConversationMarksItRead() {
		openConversationWithAnn();
		assertTrue(device.current() instanceof MessagesActivity);
		assertTrue(texts().contains("Hi John, going to the match?"));
		device.back();
		assertTrue(texts().contains("ann"));
		assertFalse("no unread badge", texts().contains("1"));
	}

	@Test
	public void aMessageIsSentAndAnEmptyOneIsNot() {
		openConversationWithAnn();
		device.type("send_message_edit_text", "hola");
		device.tap("send_message_button");
		assertTrue(texts().contains("hola"));
		assertEquals(2, conversationOnServer().length());
		device.tap("send_message_button");
		assertTrue(dialog().contains("Please write a message first"));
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
		device.back();
		device.tap("Female");
		device.tap("search");
		assertTrue(texts().contains("ANN"));
		assertFalse(texts().contains("No users found"));
	}

	@Test
	public void resultsPageOnScrollingUntilTheLastPage() {
		for (int i = 0; i < 55; i++) {
			Answer answer = new Answer();
			JSONObject data = call(new RegisterUser(answer, "fan" + i, "fan" + i + "@example.com", "pw", "3"), answer).optJSONObject("data");
			call(new SetTeamFav(new Answer(), data.optString("token"), data.optString("uid"), "7"), new Answer());
		}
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
		assertEquals(56, list.getAdapter().getItemCount());
		assertEquals(3, server.calls("profile/getUserSearch"));
		assertFalse(texts().contains("No users found"));
	}

	@Test
	public void aLogoutFromTheResultsUnwindsEveryScreen() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Users");
		device.tap("search");
		((FanscupActivity) device.current()).logoutShowWizard();
		device.waitIdle();
		assertNull(device.current());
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
		assertEquals(1, visitors.length());
		assertEquals("jdoe", visitors.optJSONObject(0).optString("user_name"));
	}

	@Test
	public void aPremiumUserSeesWhoViewedTheirProfile() {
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
