/*
 * Drives the launched app with Device steps to check shouting and the premium offer. A sent shout
 * is listed first with its author and rounded position, while an empty shout or a guest is
 * stopped. A premium offer, an unpaid purchase and a server-refused purchase each end on the
 * expected screen and state. phoneIsAt must run before launch, since it sets up the location fix
 * and permission the app starts with.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import billing.BillingClientStandIn;
import device.Device;

/** Shouts, the premium offer and its purchase. */
public class ShoutsPremiumTest extends AppTest {

	/** The phone's last known location; a new process starts without the app's location client. */
	private static void phoneIsAt(double lat, double lng) throws Exception {
		// The field is static (it is set on a null owner), so it keeps whatever an earlier launch
		// in this JVM put there; clearing it makes the next launch begin as a new process would.
		Field client = FanscupActivity.class.getDeclaredField("mGoogleApiClient");
		client.setAccessible(true);
		client.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// Robolectric's LocationManager then reports this fix as the GPS provider's last known
		// location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Each shout gives two entries, its message and then its byline, as the first test's indexes
	 * show.
	 */
	private List<String> shouts() {
		return Device.texts(device.find("shouts_list"));
	}

	@Test
	public void theShoutButtonElsewhereOpensTheShoutDialogAndTheShoutComesFirstWithItsPlace() throws Exception {
		phoneIsAt(40.4168, -3.7038);
		storeLogin("jdoe", "secret1");
		device.launch();
		device.tap("action_button");
		device.tap("action_button_shouts");
		assertTrue(device.current() instanceof ShoutsMapActivity);
		device.type("shout_text", "Hello from the stand");
		device.dialog("Send");
		List<String> shown = shouts();
		assertEquals("Hello from the stand", shown.get(0));
		// The byline rounds the position to two decimals: 40.4168 shows as 40.42 and -3.7038 as
		// -3.70.
		assertTrue(shown.get(1), shown.get(1).startsWith("jdoe · 40.42, -3.70 · "));
		// Indexes 2 and 4 are the messages of the two shouts already listed.
		assertEquals("What a goal!", shown.get(2));
		assertEquals("Blue forever", shown.get(4));
	}

	@Test
	public void onTheShoutsScreenTheShoutButtonAsksForTextAndAnEmptyShoutIsNotSent() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Shouts map");
		device.tap("action_button");
		device.tap("action_button_shouts");
		device.dialog("Send");
		assertEquals("The message is empty", ShadowToast.getTextOfLatestToast());
		// Four entries are those two shouts at two entries each, so nothing was added.
		assertEquals(4, shouts().size());
	}

	@Test
	public void aGuestIsAskedToLogInInsteadOfShouting() {
		storeGuest("7", "Red Lions");
		device.launch();
		device.tap("action_button");
		device.tap("action_button_shouts");
		assertTrue(device.current() instanceof ShoutsMapActivity);
		assertTrue(device.describe(), dialog().contains("Login required"));
	}

	@Test
	public void aPremiumUserWithAWeekLeftIsOfferedToExtend() {
		server.setPremium("43", 7);
		storeLogin("ann", "secret2");
		device.launch();
		assertTrue(dialog().contains("Your premium membership ends in 7 days"));
		device.dialog("Extend premium");
		assertTrue(device.current() instanceof MoveToPremiumActivity);
	}

	@Test
	public void anUnpaidPurchaseLeavesTheUserWithoutPremium() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Who viewed my profile");
		assertTrue(device.current() instanceof MoveToPremiumActivity);
		// Reaching the offer sent no auth/whoSawProfile request.
		assertEquals(0, server.calls("auth/whoSawProfile"));
		assertTrue(device.find("premium_section_note").isShown());
		device.tap("premium_buy");
		// No purchase was queued with BillingClientStandIn here, unlike the next test, so the buy
		// fails and the server records no transaction.
		assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.transactions().isEmpty());
		device.back();
		assertFalse(Session.getInstance().getUserProfile().isPremium);
		device.drawer("Go premium");
		assertTrue(device.current() instanceof MoveToPremiumActivity);
	}

	@Test
	public void aPaidPurchaseGoesToTheServerWhichRefusesItSoPremiumStaysOff() {
		storeLogin("jdoe", "secret1");
		device.launch();
		device.drawer("Go premium");
		BillingClientStandIn.setNextPurchase(new BillingClientStandIn.Purchase("GPA.1", "premium_30_days", "{\"orderId\":\"GPA.1\"}", "1.99"));
		device.tap("premium_buy");
		assertEquals(1, server.transactions().size());
		// The transaction carries the order id given first to the Purchase.
		assertEquals("GPA.1", server.transactions().get(0).optString("transaction"));
		assertFalse(Session.getInstance().getUserProfile().isPremium);
		// After the refusal, the pending flag stays set in PreferencesForDialogs.
		assertTrue(device.current().getSharedPreferences("PreferencesForDialogs", 0).getBoolean(FanscupActivity.PENDING_SET_PREMIUM, false));
		assertTrue(device.current() instanceof MoveToPremiumActivity);
	}
}
