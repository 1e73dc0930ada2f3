// Stand-in for comScore's Analytics: records that measurement started and how many screens are in
// the foreground; nothing is sent.
package com.comscore;

import android.content.Context;

public final class Analytics {

	private static final Configuration configuration = new Configuration();
	private static boolean started;
	private static int foregroundCount;

	private Analytics() {
	}

	public static Configuration getConfiguration() {
		return configuration;
	}

	public static synchronized void start(Context context) {
		started = true;
	}

	public static synchronized void notifyEnterForeground() {
		foregroundCount++;
	}

	public static synchronized void notifyExitForeground() {
		if (foregroundCount > 0) {
			foregroundCount--;
		}
	}
}
