// Stand-in for the Facebook SDK 3 Session: the sign-in state that LoginButton opens with the
// identity typed into its sign-in dialog. There is no session before the first sign-in.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;
	// The callbacks of the UiLifecycleHelpers whose activities are resumed
	private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private final String accessToken;
	private SessionState state;

	private Session(String accessToken, SessionState state) {
		this.accessToken = accessToken;
		this.state = state;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		// Unlike the SDK's Session, no StatusCallback hears this close; only the state and the
		// active session change.
		state = SessionState.CLOSED;
		if (activeSession == this) {
			activeSession = null;
		}
	}

	// Called by LoginButton when its sign-in dialog is confirmed: the new session becomes the
	// active one, opened with the token derived from the identity.
	public static Session openWithToken(String accessToken) {
		activeSession = new Session(accessToken, SessionState.OPENED);
		notifyCallbacks(activeSession, null);
		return activeSession;
	}

	// Called by LoginButton when its sign-in dialog is cancelled: no session is opened.
	public static void loginFailed(Exception reason) {
		notifyCallbacks(new Session(null, SessionState.CLOSED_LOGIN_FAILED), reason);
	}

	private static void notifyCallbacks(Session session, Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(session, session.state, exception);
		}
	}

	static void addStatusCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	static void removeStatusCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}
}
