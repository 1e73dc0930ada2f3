// Stand-in for the Facebook SDK 3 AppEventsLogger: app activations are not reported anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	/**
	 * Reports nothing, unlike Facebook's.
	 */
	public static void activateApp(Context context) {
	}
}
