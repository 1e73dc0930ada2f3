/*
 * Checks news lists with paging on team and profile pages, the news detail with its previous and
 * next buttons, likes, sharing and the comments screen. newsList finds the first NewsListFragment
 * that has a view, scrollToEnd keeps scrolling until paging stops adding rows, and detail reads a
 * news item back from the server so the tests can confirm what was stored. One test listens on the
 * local broadcast the detail sends when it tells the feed of a like.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.elvovel.api.news.GetDetailFanscup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import device.Device;

/** Issue 6: news lists with paging, the detail screen, like, share and the comments link. */
public class NewsTest extends AppTest {

	/** The shown list of the first NewsListFragment of the current screen. */
	private RecyclerView newsList() {
		// Fragments without a view are skipped, so one not yet created or already torn down is
		// never picked.
		for (Fragment f : ((FanscupActivity) device.current()).getSupportFragmentManager().getFragments()) {
			if (f instanceof NewsListFragment && f.getView() != null) {
				return (RecyclerView) f.getView().findViewById(R.id.list);
			}
		}
		throw new AssertionError("no news list\n" + device.describe());
	}

	/** Scrolls to the last row, as a user does, until no more rows come. */
	private void scrollToEnd(RecyclerView list) {
		// Starting at -1 forces one pass, and the loop stops once a scroll adds no rows: with 11
		// rows it scrolls to 10 and reaches 13, then scrolls to 12 and stops when the count stays
		// 13.
		for (int rows = -1; rows != list.getAdapter().getItemCount(); ) {
			rows = list.getAdapter().getItemCount();
			list.scrollToPosition(rows - 1);
			device.waitIdle();
		}
	}

	/** Taps the row of the news list with this title (the feed tab shows the same titles). */
	private void open(String title) {
		RecyclerView list = newsList();
		// Only rows currently laid out are searched, so the title must be on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Device.texts(list.getChildAt(i)).contains(title)) {
				list.getChildAt(i).performClick();
				device.waitIdle();
				return;
			}
		}
		throw new AssertionError("no news row " + title);
	}

	private JSONObject detail(String newsId) {
		Answer answer = new Answer();
		// Reads the news through the API with the stored session's token for site 7.
		return call(new GetDetailFanscup(answer, token(),
				newsId, "7"), answer).optJSONObject("data");
	}

	@Test
	public void theTeamNewsTabLoadsItsNextPageAtTheEnd() {
		server.addNews("10", "44", 12);
		storeGuest("10", "Golden Eagles");
		device.launch();
		RecyclerView list = newsList();
		assertEquals(11, list.getAdapter().getItemCount()); // the leading ad and the first 10 news
		scrollToEnd(list);
		// After paging, the list holds the ad and all 12 news, the last being More news 12.
		assertEquals(13, list.getAdapter().getItemCount());
		assertTrue(Device.texts(list).contains("More news 12"));
	}

	@Test
	public void aProfileNewsTabLoadsItsNextPageAtTheEnd() {
		server.addNews("8", "44", 9);
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Teams");
		device.tap("Blue Harbour");
		HomeTest.tapInRow(device, "marco", R.id.feed_user_name); // an author's name opens his profile
		device.tap("NEWS");
		RecyclerView list = newsList();
		assertEquals(9, list.getAdapter().getItemCount()); // 6 news and 3 ad rows
		scrollToEnd(list);
		// Paging grows the list from 9 to 15 rows, and the last added news must be among them.
		assertEquals(15, list.getAdapter().getItemCount());
		assertTrue(Device.texts(list).contains("More news 9"));
	}

	@Test
	public void aTappedNewsOpensItsDetailThatStepsThroughTheList() {
		storeGuest("7", "Red Lions");
		device.launch();
		open("Ticket sale opens");
		assertTrue(device.current() instanceof TeamNewsActivity);
		List<String> texts = texts();
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Ticket sale opens", "ann", "20-05-2016",
				"Tickets for the derby are on sale from Monday.", "Comments (0)")));
		device.tap("news_detail_next");
		assertTrue(texts().contains("Vidal back in training"));
		assertTrue(device.find("news_detail_photo").isShown());
		// Next is disabled on the last news and previous on the first; two previous steps lead
		// from the last to the first.
		assertFalse(device.find("news_detail_next").isEnabled());
		device.tap("news_detail_previous");
		device.tap("news_detail_previous");
		assertTrue(texts().contains("Stone signs a new contract"));
		assertFalse(device.find("news_detail_previous").isEnabled());
		// a guest is asked to log in instead of liking
		device.tap("news_detail_like");
		assertNotNull(device.shownDialog());
		// The guest's like changed nothing on the server.
		assertEquals("false", detail("100").optString("likeit"));
	}

	@Test
	public void likeAndUnlikeAreStoredAndOnlyTheFeedDetailTellsTheFeed() {
		final List<Intent> told = new ArrayList<>();
		// Registered before launch so every like broadcast from the app is captured in told.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(intent);
			}
		}, new IntentFilter("event-user-likes-or-dislikes-element"));
		storeLogin("jdoe", "secret1");
		device.launch();
		open("Ticket sale opens");
		device.tap("news_detail_like");
		assertTrue(texts().contains("♥ Liked (1)"));
		assertEquals("true", detail("101").optString("likeit"));
		device.tap("news_detail_like");
		assertEquals("false", detail("101").optString("likeit"));
		// Two taps in the detail opened from the list store a like and then an unlike, but neither
		// broadcasts.
		assertTrue(told.isEmpty());

		device.back();
		HomeTest.tapInRow(device, "TICKET SALE OPENS", R.id.card_view_news);
		device.tap("news_detail_like");
		// From the feed card one tap sends exactly one broadcast, with the like flag set.
		assertEquals(1, told.size());
		assertEquals(3, told.get(0).getIntExtra("Num like", -1)); // the card's place in the feed
		assertTrue(told.get(0).getBooleanExtra("Like It", false));
		assertEquals("true", detail("101").optString("likeit"));
	}

	@Test
	public void shareSendsTheShownNewsLink() {
		storeGuest("7", "Red Lions");
		device.launch();
		open("Stone signs a new contract");
		device.item("news_share");
		Intent send = device.outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text must equal the link the server gives for that news.
		assertEquals(detail("100").optString("news_url"), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aCommentPostedFromTheDetailRefreshesItsCount() {
		storeLogin("jdoe", "secret1");
		device.launch();
		open("Stone signs a new contract");
		device.tap("Comments (2)");
		assertTrue(device.current() instanceof NewsCommentsActivity);
		assertTrue(texts().containsAll(Arrays.asList("Great news!", "He is overrated")));
		device.type("comment", "Nice goal");
		device.tap("send");
		assertTrue(texts().contains("Nice goal"));
		device.back();
		assertTrue(device.current() instanceof TeamNewsActivity);
		// Back on the detail, the comment count has been reloaded from 2 to 3.
		assertTrue(texts().contains("Comments (3)"));
	}
}
