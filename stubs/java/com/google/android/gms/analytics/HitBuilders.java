// Stand-in for Google Analytics' HitBuilders: a screen view hit carries no parameters, since the
// stand-in Tracker records only the screen name.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

	private HitBuilders() {
	}

	public static class AppViewBuilder {

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
