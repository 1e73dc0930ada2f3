/*
 * Builds the "shouts/insertShoutFanscup" request, which posts a shout's text with a latitude and
 * longitude on the page given by pageFanscupId.
 */
package com.elvovel.api.shouts;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Posts a shout on the user's favourite team page. The coordinates are those of the last known
 * location and are sent empty when there is none.
 */
public class InsertShoutFanscup extends TokenMethod {

	private String text;
	private String lat;
	private String lng;

	public InsertShoutFanscup(Method.OnMethodResponseListener listener, String token, String pageFanscupId, String text,
			String lat, String lng) {
		super(listener, token, true, pageFanscupId);
		this.text = text;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public String getMethod() {
		return "shouts";
	}

	@Override
	public String getSubMethod() {
		return "insertShoutFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("text", this.text);
		// Latitude and longitude arrive as text and are sent unchanged, with no parsing or range
		// check here, so their format is up to the caller.
		params.put("lat", this.lat);
		params.put("lng", this.lng);
		return params;
	}
}
