/*
 * Builds the "profile/setTeamNotification" request, which switches one kind of team notification
 * on the page given by pageFanscupId. The device is identified by deviceToken and udid, and the
 * switch value is sent with them.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Turns this device's match ("type" = "match") or news ("type" = "news") notifications for a team
 * on (value 1) or off (value 0).
 */
public class SetTeamNotification extends TokenMethod {

	private String deviceToken;
	private String udid;
	private int value;
	private boolean isNews;

	public SetTeamNotification(Method.OnMethodResponseListener listener, String token, String deviceToken, String udid,
			String pageFanscupId, int value, boolean isNews) {
		super(listener, token, true, pageFanscupId);
		this.deviceToken = deviceToken;
		this.udid = udid;
		this.value = value;
		this.isNews = isNews;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "setTeamNotification";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("device_token", this.deviceToken);
		params.put("udid", this.udid);
		// The value is sent as decimal text with no range check, so 1 becomes "1" and any other
		// int is sent as it is.
		params.put("value", Integer.toString(this.value));
		// The boolean alone picks the type: true sends "news" and false sends "match".
		params.put("type", this.isNews ? "news" : "match");
		return params;
	}
}
