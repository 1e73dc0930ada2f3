// Stand-in for comScore's Analytics: measurement start and foreground changes are accepted and
// dropped; nothing is sent.
package com.comscore;

import android.content.Context;

public final class Analytics {

	private static final Configuration configuration = new Configuration();

	private Analytics() {
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Empty here, where comScore's start begins measurement.
	 */
	public static void start(Context context) {
	}

	public static void notifyEnterForeground() {
	}

	public static void notifyExitForeground() {
	}
}
