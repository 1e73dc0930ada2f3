// Stand-in for Google Analytics' Tracker: keeps in memory the screen name of every hit sent, in
// order, for tests to read with getSentScreenNames(); nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Tracker {

	private String screenName;
	private final List<String> sentScreenNames = new ArrayList<String>();

	Tracker() {
	}

	public void setSessionTimeout(long sessionTimeout) {
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		sentScreenNames.add(screenName);
	}

	public synchronized List<String> getSentScreenNames() {
		return new ArrayList<String>(sentScreenNames);
	}
}
