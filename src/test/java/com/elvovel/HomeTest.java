/*
 * Checks the home screen, the team and player pages opened from the drawer, and a match link
 * started through InitActivity. Each test drives the app with the Device helper and asserts on the
 * shown texts, the current activity and the site id held by the Session singleton. The static row
 * and tapInRow helpers find a feed row by scrolling it into view position by position, and other
 * test classes reuse them to tap into feed cards.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import device.Device;

/** Home, the team and player pages that host the same tabs, and the links into them. */
public class HomeTest extends AppTest {

	/** The row of the shown feed that shows this text, scrolled into view; null if no row does. */
	static View row(Device device, String text) {
		// Only the feed_list of the current activity is searched, so the caller must already be on
		// a screen that shows a feed.
		RecyclerView list = (RecyclerView) device.current().findViewById(R.id.feed_list);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Scrolling and waiting for idle lays the row out; without that,
			// findViewHolderForAdapterPosition gives null for rows off screen and they would be
			// skipped.
			list.scrollToPosition(i);
			device.waitIdle();
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			// The text must equal one whole text of the row, not a part of it; the first matching
			// position wins and the list stays scrolled there.
			if (holder != null && Device.texts(holder.itemView).contains(text)) {
				return holder.itemView;
			}
		}
		return null;
	}

	/** Taps the view with this id in the shown feed's row that shows this text (a card, an author's name, a comments link). */
	static void tapInRow(Device device, String text, int id) {
		View row = row(device, text);
		// Fails with the missing text rather than a null pointer when no row matches.
		assertNotNull("no feed row shows " + text, row);
		row.findViewById(id).performClick();
		device.waitIdle();
	}

	@Test
	public void homeShowsTheFavouriteTeamsTabsAndFeed() {
		storeLogin("jdoe", "secret1");
		Activity home = device.launch();
		assertTrue(home instanceof HomeActivity);
		assertEquals("Red Lions", ((AppCompatActivity) home).getSupportActionBar().getTitle());
		assertTrue(texts().containsAll(Arrays.asList("FEED", "NEWS", "PHOTOS", "VIDEOS", "MATCHDAY", "STANDINGS", "RESULTS", "POLL")));
		assertTrue(texts().contains("STONE SIGNS A NEW CONTRACT"));
		// Logging in sets the current site id to the favourite team's, here 7.
		assertEquals("7", Session.getInstance().getCurrentSiteId());
		device.tap("NEWS");
		List<String> screens = ((FanscupApplication) home.getApplication()).getTracker(home).getSentScreenNames();
		assertTrue(screens.contains("com.elvovel/HomeActivity/NEWS")); // each tab shown is tracked
	}

	@Test
	public void myTeamFromTheDrawerGoesBackToTheSameHome() {
		storeLogin("jdoe", "secret1");
		Activity home = device.launch();
		device.drawer("Teams");
		device.tap("Blue Harbour");
		assertTrue(device.current() instanceof TeamPlayerProfileActivity);
		assertEquals("8", Session.getInstance().getCurrentSiteId());
		device.drawer("My team");
		// assertSame proves the existing home instance is brought back rather than a new one
		// started, and the next check shows the site id going from 8 back to 7.
		assertSame(home, device.current());
		assertEquals("7", Session.getInstance().getCurrentSiteId());
		device.drawer("My team");
		assertSame(home, device.current());
	}

	@Test
	public void aMatchLinkOpensTheMatchOverHome() {
		storeLogin("jdoe", "secret1");
		Intent link = new Intent(RuntimeEnvironment.getApplication(), InitActivity.class).putExtra("Section extra", "partido")
				.putExtra("ID extra", "4").putExtra("Page Fanscup ID extra", "7").putExtra("Page Fanscup ID extra 2", "10");
		device.start(link);
		assertTrue(device.current() instanceof MatchActivity);
		assertTrue(texts().containsAll(Arrays.asList("Red Lions", "Golden Eagles")));
		device.back();
		// Back from the match lands on HomeActivity, so opening the link places home beneath the
		// match.
		assertTrue(device.current() instanceof HomeActivity);
	}

	@Test
	public void aTeamFromTheTeamsListOpensItsPage() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Teams");
		device.tap("Blue Harbour");
		assertEquals("Blue Harbour", ((android.widget.TextView) device.find("profile_header_name")).getText().toString());
		assertTrue(texts().containsAll(Arrays.asList("FEED", "NEWS", "PHOTOS", "VIDEOS", "MATCHDAY", "STANDINGS", "RESULTS", "POLL")));
		assertTrue(texts().contains("REYES TOP SCORER"));
		assertFalse(texts().contains("STONE SIGNS A NEW CONTRACT"));
	}

	@Test
	public void aPlayerFromThePlayersListOpensHisPageAndFeed() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Players");
		device.tap("Alex Stone");
		assertTrue(device.current() instanceof TeamPlayerProfileActivity);
		assertTrue(texts().containsAll(Arrays.asList("Alex Stone", "FEED", "PHOTOS", "VIDEOS")));
		// A player page has no NEWS tab; row() scrolls through the whole feed because the player's
		// rows need not be laid out, and a row of another author's news must be absent.
		assertFalse(texts().contains("NEWS"));
		assertNotNull(row(device, "STONE SIGNS A NEW CONTRACT"));
		assertNotNull(row(device, "Stone celebrates"));
		assertNull(row(device, "TICKET SALE OPENS"));
		// Opening a player page leaves the site id at 7, unlike a team page, which sets it to 8.
		assertEquals("7", Session.getInstance().getCurrentSiteId());
	}
}
