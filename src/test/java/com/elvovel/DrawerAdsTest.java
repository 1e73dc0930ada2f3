/*
 * Drives the app on a Robolectric device through the drawer's share and contact rows, the rate and
 * share prompts, and the ad timer. Each test gives the test server its phrase settings and stores
 * a login or guest session before launching. It then checks the intents the app hands outside and
 * the texts of the dialog on screen.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The drawer's share and contact rows, the rate/share prompts, ads and analytics. */
public class DrawerAdsTest extends AppTest {

	/**
	 * Gives the open dialog's texts as one string, used as both the assertion message and the text
	 * searched, so a failing check prints what the dialog did show.
	 */
	private String dialogTexts() {
		return dialog().toString();
	}

	@Test
	public void shareThisAppSendsTheLinkTheServerGives() {
		// The phrase is set before launch so it is on the server by the time the app starts.
		server.setPhrase("enabled", "1");
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Share this app");
		assertEquals(Intent.ACTION_SEND, device.outside().getAction());
		// The shared text is the link the local test server hands back on port 8089.
		assertEquals("http://127.0.0.1:8089/app", device.outside().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void contactUsWritesAMailFromTheUserAndIsOnlyForRealUsers() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Contact us");
		Intent mail = device.outside().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("contact@sports-community.example", mail.getData().getSchemeSpecificPart());
		assertEquals("[User jdoe]: ", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// The same test relaunches as a guest of team 7; the drawer call throwing
		// IllegalArgumentException is how a missing row shows, so the empty catch is the passing
		// path.
		storeGuest("7", "Red Lions");
		device.launch();
		try {
			device.drawer("Contact us");
			fail("a guest has no contact row");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void theRatePromptOpensTheStore() {
		server.setPhrase("show_phrase_to_rate", "1");
		storeLogin("jdoe", "secret1");
		device.launch();
		// The rate prompt shows straight after launch, with no screen opened first.
		assertTrue(dialogTexts(), dialogTexts().contains("Please rate it"));
		device.dialog("Rate");
		assertEquals("market://details?id=com.elvovel", device.outside().getDataString());
	}

	@Test
	public void theViralizationPhraseShowsAfterTheGivenNumberOfScreens() {
		// With times set to 1 the test opens the map, goes back and opens it again, and expects
		// the share phrase only after that second open.
		server.setPhrase("enabled", "1", "times", "1");
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Shouts map");
		device.back();
		device.drawer("Shouts map");
		assertTrue(dialogTexts(), dialogTexts().contains("Share the app with your friends"));
		device.dialog("Share");
		assertEquals("http://127.0.0.1:8089/app", device.outside().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void adsNeverFillAndNothingWaitsForThem() {
		storeLogin("jdoe", "secret1");
		device.launch();
		// The interstitial the 3-minute timer asks for fails to load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// Drains the main looper again so the failed load's callbacks have run before checking
		// that no dialog was left behind.
		device.waitIdle();
		assertNull(device.shownDialog());
		// A drawer row shown through an interstitial still opens.
		device.drawer("Feed");
		assertTrue(device.current() instanceof WhatIFollowActivity);
		assertNull(device.shownDialog());
		// The application's tracker lists the feed screen's name, so the screen was reported even
		// though no ad ever showed.
		assertTrue(((FanscupApplication) RuntimeEnvironment.getApplication()).getTracker(device.current())
				.getSentScreenNames().contains("com.elvovel/WhatIFollowActivity"));
	}
}
