/*
 * Drives the forum as jdoe of the Red Lions, or as a guest of that team: the index, topic lists
 * paged in the app, and topics whose posts are drawn as HTML in a WebView. The posts are checked
 * through the HTML last loaded into that WebView, read back via Robolectric's shadow. Set-up posts
 * and topics go straight to the server through the API calls before launch, and checks of what was
 * stored ask the server again with the same ids.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.webkit.WebView;

import com.elvovel.api.forum.GetPosts;
import com.elvovel.api.forum.InsertPost;
import com.elvovel.api.forum.InsertTopic;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import device.Device;

/**
 * Expects 20 posts to a page, so a topic of 23 posts shows 3 on its last page.
 */
public class ForumTest extends AppTest {

	/** jdoe (a Red Lions fan) on the index of his team's forum. */
	private void openForum() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Forum");
	}

	private String postsPage() {
		// Only the data of the last load counts, so after a page change it holds the new page's
		// HTML.
		return shadowOf((WebView) device.find("posts_container")).getLastLoadDataWithBaseURL().data;
	}

	/** The first page of "Derby predictions" as the server holds it. */
	private JSONArray postsOnServer() {
		Answer answer = new Answer();
		// Reads the same topic the set-up replies are written to, using the same ids.
		return call(new GetPosts(answer, token(), "42", "7", "3", "1000", "0"), answer).optJSONArray("data");
	}

	/** Set-up: the session's user posts "Reply number 1".."Reply number n" in "Derby predictions". */
	private void replyToDerbyPredictions(int count) {
		for (int i = 1; i <= count; i++) {
			// Each reply is sent with a token fetched again and its own fresh answer object.
			call(new InsertPost(new Answer(), token(), "42", "7", "3", "1000", "Reply number " + i, "10"), new Answer());
		}
	}

	@Test
	public void theIndexShowsTheTeamsCategoriesAndSubForums() {
		openForum();
		assertTrue(device.current() instanceof ForumMainActivity);
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.contains("RED LIONS"));
		assertTrue(texts.contains("General chat - 2 topics"));
		assertTrue(texts.contains("Archive - 1 topics"));
		// "Harbour talk" belongs to another team's forum.
		assertFalse("another team's forum", texts.contains("Harbour talk - 0 topics"));
	}

	@Test
	public void topicsArePagedByTheFirstPagesLength() {
		storeLogin("jdoe", "secret1");
		// 21 new topics on top of the 2 already there give the 23 in the category row.
		for (int i = 1; i <= 21; i++) {
			call(new InsertTopic(new Answer(), token(), "42", "7", "3", "10", "Extra " + i, "Body " + i), new Answer());
		}
		device.launch();
		device.drawer("Forum");
		device.tap("General chat - 23 topics");
		assertTrue(texts().contains("Extra 21"));
		assertFalse(texts().contains("Derby predictions"));
		RecyclerView list = (RecyclerView) device.find("forum_list");
		// Scrolling to the last row brings the page buttons into view.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		device.waitIdle();
		device.tap("2");
		// 23 topics with 3 on page two means the first page held 20.
		assertEquals(3, list.getAdapter().getItemCount());
		assertTrue(texts().contains("Derby predictions"));
		assertFalse(texts().contains("Extra 21"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNewTopicIsStoredAndListed() {
		openForum();
		device.tap("Transfers - 1 topics"); // "Old rumours", by an account now gone, shows no author
		device.item("new_topic_action");
		device.type("topic_title", "Who should we sign?");
		device.type("topic_description", "A striker");
		device.dialog("OK");
		assertTrue(texts().contains("Who should we sign?"));
		assertTrue(texts().contains("jdoe"));

		// the row of "Old rumours", with no author shown, bound again to the new topic shows its author
		RecyclerView list = (RecyclerView) device.find("forum_list");
		// After the new topic takes position 0, the row at position 1 is "Old rumours".
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
		assertFalse(Device.texts(row.itemView).contains("jdoe"));
		((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).onBindViewHolder(row, 0);
		assertTrue(Device.texts(row.itemView).containsAll(Arrays.asList("Who should we sign?", "jdoe")));
	}

	@Test
	public void aTopicOpensOnItsLastPageAndPagesBack() {
		storeLogin("jdoe", "secret1");
		// The 2 posts already there plus 21 replies make 23, so the topic opens on page 2 with 3
		// posts and without the first post, "2-1 for us.".
		replyToDerbyPredictions(21);
		device.launch();
		device.drawer("Forum");
		device.tap("General chat - 2 topics");
		device.tap("Derby predictions");
		String page = postsPage();
		assertTrue(page.contains("Reply number 21"));
		assertFalse(page.contains("2-1 for us."));
		assertTrue("pagination", page.contains("goToPage(1)"));
		WebView web = (WebView) device.find("posts_container");
		((ForumPostsActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android")).loadThisPage(1);
		device.waitIdle();
		assertTrue(postsPage().contains("2-1 for us."));
		assertFalse(postsPage().contains("Reply number 21"));
	}

	@Test
	public void aReplyIsStoredAndShownOnTheLastPage() {
		openForum();
		device.tap("General chat - 2 topics");
		device.tap("Derby predictions");
		device.item("new_post_action");
		device.type("post_title", "Reply test");
		device.dialog("Send");
		JSONArray posts = postsOnServer();
		// The 2 posts already there plus the reply make 3, the last one by jdoe.
		assertEquals(3, posts.length());
		assertEquals("jdoe", posts.optJSONObject(2).optString("post_user_name"));
		assertTrue(postsPage().contains("Reply test"));
		assertTrue("still one page", postsPage().contains("2-1 for us."));
	}

	@Test
	public void aReplyToAFullLastPageOpensTheNextPage() {
		storeLogin("jdoe", "secret1");
		replyToDerbyPredictions(18); // 20 posts, one full page
		device.launch();
		device.drawer("Forum");
		device.tap("General chat - 2 topics");
		device.tap("Derby predictions");
		device.item("new_post_action");
		device.type("post_title", "Reply test");
		device.dialog("Send");
		// The reply is post 21, so it opens page 2, which links back to page 1.
		assertTrue(postsPage().contains("Reply test"));
		assertTrue("pagination", postsPage().contains("goToPage(1)"));
	}

	@Test
	public void aGuestGetsTheLoginDialogAndWritesNothing() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.drawer("Forum");
		device.tap("General chat - 2 topics");
		device.item("new_topic_action");
		assertTrue(dialog().contains("Login required"));
		device.back();
		device.tap("Derby predictions");
		device.item("new_post_action");
		assertTrue(dialog().contains("Login required"));
		// Neither a topic nor a post reached the server.
		assertEquals(0, server.calls("forum/insertTopic") + server.calls("forum/insertPost"));
	}

	@Test
	public void aClosedForumOrTopicOffersOnlyReload() {
		openForum();
		device.tap("Archive - 1 topics");
		// The archive forum, and below the "Forum rules" topic, are closed, so their menus offer
		// only a reload.
		assertOnlyReload();
		device.back();
		device.tap("General chat - 2 topics");
		device.tap("Forum rules");
		assertOnlyReload();
		device.item("update");
		// The reload still loads the closed topic's posts.
		assertTrue(postsPage().contains("Be nice."));
	}

	private void assertOnlyReload() {
		// A fresh menu filled by the activity shows what it offers, whatever the toolbar draws.
		Menu menu = new RoboMenu(device.current());
		device.current().onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertNotNull(menu.findItem(R.id.update));
		assertNull(menu.findItem(R.id.new_topic_action));
	}
}
