// Stand-in for Play services' LocationServices: the fused location is the host's most recent last
// known location from android.location.LocationManager, over every provider (null when none).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}

	public static final class FusedLocationProviderApi {

		private FusedLocationProviderApi() {
		}

		public Location getLastLocation(GoogleApiClient client) {
			LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) {
				return null;
			}
			Location last = null;
			for (String provider : manager.getAllProviders()) {
				try {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && (last == null || location.getTime() > last.getTime())) {
						last = location;
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// Without the permission, or for a provider that went away, there is no location.
				}
			}
			return last;
		}
	}
}
