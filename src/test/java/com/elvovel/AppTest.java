/*
 * Gives every Robolectric test a freshly started and seeded server, a new Device, and app state
 * reset as a new process would find it. The resets cover the Session singleton's instance fields,
 * the local broadcast manager, the next billing purchase and the Facebook session, and the server
 * is stopped after each test. Helpers send API requests and wait for their answers, and they store
 * a logged-in or guest session before the app is launched. Tests then launch the app and read the
 * screen through texts or dialog.
 */
package com.elvovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.CreatePhantom;
import com.elvovel.api.auth.LoginUser;
import com.elvovel.api.Method;
import com.elvovel.model.Player;
import com.elvovel.model.Team;
import com.elvovel.util.AsyncTaskHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.BillingClientStandIn;
import device.Device;
import server.ApiServer;

/** Each test runs the app on the phone stand-in against a freshly seeded API server replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected ApiServer server;
	protected Device device;

	@Before
	public void startServerAndPhone() throws Exception {
		server = ApiServer.start();
		// The reset right after start means every test sees the seeded data, not what an earlier
		// test wrote.
		server.reset();
		device = new Device();
		// A new process starts with a new Session; the tests share one process.
		Session fresh = new Session();
		// Copying field by field keeps the same singleton object, so code already holding
		// Session.getInstance() sees the fresh values too. Static fields are skipped so the
		// singleton reference itself stays.
		for (Field field : Session.class.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(Session.getInstance(), field.get(fresh));
			}
		}
	}

	/** A new process also starts with no broadcast receivers: the screens earlier tests left open stop listening. */
	@Before
	public void forgetReceivers() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static instance makes the next getInstance build a new manager with no
		// receivers registered.
		instance.set(null, null);
	}

	/** Nor with a pending purchase or a Facebook session that an earlier test left. */
	@Before
	public void forgetPurchaseAndFacebookSession() throws Exception {
		BillingClientStandIn.setNextPurchase(null);
		Field active = com.facebook.Session.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		active.set(null, null);
		Field callbacks = com.facebook.Session.class.getDeclaredField("callbacks");
		// The static callback list is emptied in place rather than replaced, so anything holding a
		// reference to it sees it empty.
		callbacks.setAccessible(true);
		((List<?>) callbacks.get(null)).clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Keeps the server's answer to a request sent through the app's API layer. */
	protected static class Answer implements Method.OnMethodResponseListener {
		JSONObject json;

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			json = response;
		}
	}

	/** Sends the request (built with the given answer as its listener) and returns the answer. */
	protected static JSONObject call(Method method, Answer answer) {
		AsyncTaskHelper.startMyTask(method);
		// Idling the main looper runs what the task posted back to it. json is read afterwards and
		// is null if no response reached the listener by then.
		shadowOf(Looper.getMainLooper()).idle();
		return answer.json;
	}

	/** Leaves the session a real user's login stores, as a later start finds it. */
	protected void storeLogin(String userName, String password) {
		Answer answer = new Answer();
		// This assumes the login succeeds. Without a data object, data is null and the first
		// setter call below throws.
		JSONObject data = call(new LoginUser(answer, userName, password), answer).optJSONObject("data");
		Session session = Session.getInstance();
		session.setToken(data.optString("token"));
		session.setUsername(data.optString("user_name"));
		session.getUserProfile().userId = data.optString("uid");
		// false marks a real account, while storeGuest sets true for the phantom one.
		session.setPhantomSession(false);
		session.saveToSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Leaves the session a guest's start stores: a phantom token and the favourite team. */
	protected void storeGuest(String teamId, String teamName) {
		Team team = new Team(teamName, teamId, null);
		Answer answer = new Answer();
		// An empty player list and a one-team list, wrapped in ArrayLists as CreatePhantom's
		// constructor takes them.
		call(new CreatePhantom(answer, new ArrayList<Player>(), new ArrayList<>(Collections.singletonList(team))), answer);
		// Checking the status first turns a failed guest creation into a clear assertion failure
		// instead of a null data object later.
		assertEquals(200, ResponseParser.getStatusCode(answer.json));
		JSONObject data = answer.json.optJSONObject("data");
		Session session = Session.getInstance();
		session.setToken(data.optString("token"));
		session.setUsername(data.optString("user_name"));
		session.getUserProfile().userId = data.optString("uid");
		session.setPhantomSession(true);
		// The same Team instance sent to the server is stored as the favourite, with a null img.
		session.setFavoriteTeam(team);
		session.saveToSharedPreferences(RuntimeEnvironment.getApplication());
		// The wizard's favourite-team step leaves this answered.
		RuntimeEnvironment.getApplication().getSharedPreferences("PreferencesForDialogs", 0).edit()
				.putBoolean("Ask for favorite team", false).commit();
	}

	/** The texts the current screen shows. */
	protected List<String> texts() {
		return Device.texts(device.current().getWindow().getDecorView());
	}

	/** The texts of the dialog shown over the current screen. */
	protected List<String> dialog() {
		// This throws if no dialog is shown. CommentsTest checks for a null dialog itself where
		// that can happen.
		return Device.texts(device.shownDialog().getWindow().getDecorView());
	}

	/** The token the app's session holds. */
	protected static String token() {
		return Session.getInstance().getToken(RuntimeEnvironment.getApplication());
	}

	/** A new token of a seeded user, from a login through the app's API layer. */
	protected static String tokenOf(String userName, String password) {
		Answer answer = new Answer();
		// Each call logs in again and returns that login's token, leaving the app's Session
		// unchanged.
		return call(new LoginUser(answer, userName, password), answer).optJSONObject("data").optString("token");
	}
}
