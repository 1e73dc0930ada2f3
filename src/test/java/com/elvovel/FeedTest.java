/*
 * Drives the feed through the rows it shows in Home, a profile and the match board: rows are found
 * by their text, views inside them are tapped, and the test checks what opens or what the server
 * now stores. Every tap waits for the main looper to go idle so the server's answer and the redraw
 * land before the next check. Like counts are read back from the server with the session's own
 * token, not from the screen. Each test stores its session before launching the device.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.elvovel.api.main.GetSiteFeed;
import com.elvovel.api.news.LikeItFanscup;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import device.Device;

/** The feed's jobs, driven through its rows in Home, a profile and the match board. */
public class FeedTest extends AppTest {

	private View row(String text) {
		// HomeTest.row gives null when no row shows the text; this wrapper turns that into a
		// failure naming the text.
		View row = HomeTest.row(device, text);
		assertNotNull("no feed row shows " + text, row);
		return row;
	}

	private void tapIn(View row, int id) {
		row.findViewById(id).performClick();
		// Waiting here lets the server call the tap starts finish before the caller checks
		// anything.
		device.waitIdle();
	}

	private int position(View row) {
		// An adapter position counts every row of the list, also those scrolled out of view, not
		// just the visible children.
		return ((RecyclerView) device.current().findViewById(R.id.feed_list)).getChildAdapterPosition(row);
	}

	/** The Red Lions feed's first page as the server now gives it to the session's user, by entry key. */
	private JSONObject teamFeed() {
		Answer answer = new Answer();
		String token = token();
		// Team "7" with a null last argument asks for the first page; the entries sit three levels
		// down, under data, feed and feed.
		return call(new GetSiteFeed(answer, token, "7", null), answer).optJSONObject("data").optJSONObject("feed").optJSONObject("feed");
	}

	private int likes(JSONObject feed, String key) {
		// Each entry key, such as "new100", holds an array whose first object carries the like
		// count.
		return feed.optJSONArray(key).optJSONObject(0).optInt("numlikes");
	}

	@Test
	public void theTeamFeedPagesByItsCursorAndStopsAtTheLastPage() {
		storeLogin("jdoe", "secret1");
		server.addNews("7", "42", 28); // 36 entries: pages of 8, 8, 8, 8 and 4
		device.launch();
		// Launching loads only some of the five pages.
		assertTrue(server.calls("main/getSiteFeed") < 5);
		assertNotNull(row("MORE NEWS 28")); // reading on to the end asks for each next page
		assertEquals(5, server.calls("main/getSiteFeed")); // the five pages, the last without a cursor
		assertNull(HomeTest.row(device, "no such row")); // reading it all again asks for nothing more
		assertEquals(5, server.calls("main/getSiteFeed"));
		// 36 entries plus two rows that are not entries give 38; those are the two rows that put
		// the first entry at position 2.
		assertEquals(38, ((RecyclerView) device.current().findViewById(R.id.feed_list)).getAdapter().getItemCount());
	}

	@Test
	public void aPageIsSortedNewestFirstThenByLikes() {
		Answer answer = new Answer();
		// Before jdoe launches, ann likes news 102 of team 7, so the page has a like count that
		// sorting by likes can use.
		call(new LikeItFanscup(answer, tokenOf("ann", "secret2"), "102", "7"), answer);
		storeLogin("jdoe", "secret1");
		device.launch();
		assertEquals(2, position(row("VIDAL BACK IN TRAINING")));
		assertEquals(3, position(row("STONE SIGNS A NEW CONTRACT")));
		assertEquals(4, position(row("TICKET SALE OPENS")));
	}

	@Test
	public void aLoadedPictureHidesItsProgressBar() throws InterruptedException {
		storeLogin("jdoe", "secret1");
		device.launch();
		View row = row("Warm up");
		ImageView picture = (ImageView) row.findViewById(R.id.feed_multimedia_content);
		// Up to 100 rounds of 100 ms, about ten seconds, each draining the main looper so the
		// loader's result can reach the view.
		for (int wait = 0; wait < 100 && picture.getDrawable() == null; wait++) { // loaded on the picture loader's thread
			Thread.sleep(100);
			device.waitIdle();
		}
		assertNotNull(picture.getDrawable());
		// The progress bar is hidden once the drawable is set.
		assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void aNewsRowWithoutAPhotoShowsNoEarlierRowsPicture() {
		storeLogin("jdoe", "secret1");
		server.addNews("7", "42", 12);
		device.launch();
		RecyclerView list = (RecyclerView) device.current().findViewById(R.id.feed_list);
		// Scrolls each position into view so its holder is bound; holders are reused, which is how
		// a photo from an earlier row could linger.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			device.waitIdle();
			View row = list.findViewHolderForAdapterPosition(i).itemView;
			if (Device.texts(row).toString().contains("Body of more news")) { // news without a photo
				assertEquals(View.GONE, row.findViewById(R.id.new_photo_content).getVisibility());
			}
		}
	}

	@Test
	public void aMatchBoardCardOpensTheMatch() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("Golden Eagles");
		assertTrue(device.current() instanceof MatchActivity);
		// The intent carries the match's server id as a string.
		assertEquals("4", device.current().getIntent().getStringExtra("match id"));
	}

	@Test
	public void newsPhotosAndVideosAreLikedAndUnliked() {
		storeLogin("jdoe", "secret1");
		device.launch();
		// Likes one news, one photo and one video; the keys new100, photo200 and video300 below
		// check each kind on the server.
		tapIn(row("STONE SIGNS A NEW CONTRACT"), R.id.feed_like_layout);
		tapIn(row("Warm up"), R.id.feed_like_layout);
		tapIn(row("Derby goals"), R.id.feed_like_layout);
		assertTrue(Device.texts(row("Warm up")).contains("1 likes"));
		JSONObject feed = teamFeed();
		assertEquals(1, likes(feed, "new100"));
		assertEquals(1, likes(feed, "photo200"));
		assertEquals(1, likes(feed, "video300"));
		// A second tap on the same news removes the like, on screen and on the server.
		tapIn(row("STONE SIGNS A NEW CONTRACT"), R.id.feed_like_layout);
		assertFalse(Device.texts(row("STONE SIGNS A NEW CONTRACT")).contains("1 likes"));
		assertEquals(0, likes(teamFeed(), "new100"));
	}

	@Test
	public void aGuestWhoLikesGetsTheLoginDialogAndNothingIsSent() {
		storeGuest("7", "Red Lions");
		device.launch();
		tapIn(row("Warm up"), R.id.feed_like_layout);
		assertTrue(dialog().contains("Login required"));
		// The dialog shows before any call, so the server counts no photo like.
		assertEquals(0, server.calls("photos/likePhotoFanscup"));
	}

	@Test
	public void aLikeWithATokenTheServerNoLongerKnowsLeadsToLogin() {
		storeLogin("jdoe", "secret1");
		device.launch();
		View news = row("STONE SIGNS A NEW CONTRACT");
		server.reset(); // the server forgets the tokens it issued
		tapIn(news, R.id.feed_like_layout);
		// The rejected token sends the user to the login screen rather than leaving them on the
		// feed.
		assertTrue(device.current() instanceof LoginActivity);
	}

	@Test
	public void aNewsCardOpensTheNews() {
		storeLogin("jdoe", "secret1");
		device.launch();
		tapIn(row("TICKET SALE OPENS"), R.id.card_view_news);
		assertTrue(device.current() instanceof NewFromFeedActivity);
		// The news screen shows the title in its own casing, not the row's capitals.
		assertTrue(texts().containsAll(Arrays.asList("Ticket sale opens", "Tickets for the derby are on sale from Monday.")));
	}

	@Test
	public void aPhotoCardOpensThePhotoAndAVideoCardThePlayer() {
		storeLogin("jdoe", "secret1");
		device.launch();
		tapIn(row("Warm up"), R.id.card_view_multimedia);
		assertTrue(device.current() instanceof MultimediaDetailActivity);
		assertTrue(texts().contains("Warm up"));
		device.back();
		tapIn(row("Derby goals"), R.id.card_view_multimedia);
		// A video card is not played in the app; its mp4 address is handed out as a view intent.
		assertEquals(Intent.ACTION_VIEW, device.outside().getAction());
		assertTrue(device.outside().getDataString().endsWith("/video/300.mp4"));
	}

	@Test
	public void shareSendsTheItemsLinkThroughTheChooser() {
		storeLogin("jdoe", "secret1");
		device.launch();
		tapIn(row("STONE SIGNS A NEW CONTRACT"), R.id.feed_share_layout);
		// The chooser wraps the send intent, whose text ends in the news item's share path.
		assertEquals(Intent.ACTION_CHOOSER, device.outside().getAction());
		Intent send = device.outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/news/100"));
	}

	@Test
	public void anAuthorsNameOpensTheirProfileAndItsFeed() {
		storeLogin("jdoe", "secret1");
		device.launch();
		tapIn(row("TICKET SALE OPENS"), R.id.feed_user_name);
		assertTrue(device.current() instanceof ProfileActivity);
		// The profile opened belongs to the author, user 43.
		assertEquals("43", device.current().getIntent().getStringExtra("userID"));
		assertNotNull(row("Set pieces"));
		// The profile's feed holds only that user's items, so the team news is gone.
		assertNull(HomeTest.row(device, "STONE SIGNS A NEW CONTRACT"));
		tapIn(row("Set pieces"), R.id.feed_user_name);
		// Tapping an author on their own profile shows a toast and stays on the same screen.
		assertEquals("You are already viewing this profile", ShadowToast.getTextOfLatestToast());
		assertTrue(device.current() instanceof ProfileActivity);
	}

	@Test
	public void aMessageIsWrittenOnAWallButNotAnEmptyOne() {
		storeLogin("jdoe", "secret1");
		device.launch();
		tapIn(row("TICKET SALE OPENS"), R.id.feed_user_name);
		device.tap("Write a comment");
		// Sending with nothing typed shows a toast and reaches no server call.
		device.dialog("Send");
		assertEquals("The message is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.calls("profile/setMessageForUserFanscup"));
		device.tap("Write a comment");
		device.type("code", "Great match!");
		device.dialog("Send");
		assertEquals(2, position(row("Great match!"))); // the wall reloads with it first, under the bar and an ad
	}
}
