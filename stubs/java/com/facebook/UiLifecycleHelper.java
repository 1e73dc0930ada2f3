// Stand-in for the Facebook SDK 3 UiLifecycleHelper: while its activity is resumed, the
// activity's StatusCallback hears the session changes made by a LoginButton.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/**
	 * Empty, where the SDK's helper creates or restores the active session.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		Session.addStatusCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	// The sign-in dialog answers in place, so no activity result belongs to it.
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}

	public void onPause() {
		Session.removeStatusCallback(callback);
	}

	public void onDestroy() {
		Session.removeStatusCallback(callback);
	}
}
