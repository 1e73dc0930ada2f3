/*
 * Request for match/getTeamListFanscupFollow, not page-scoped. It adds "device_token" and "udid"
 * to the token from TokenMethod.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * The followed teams with this device's match and news notification settings.
 */
public class GetTeamListFanscupFollow extends TokenMethod {

	private String deviceToken;
	private String udid;

	/**
	 * Both device values are stored and sent as given. They are Strings in the order deviceToken,
	 * then udid, so a swap compiles unnoticed.
	 */
	public GetTeamListFanscupFollow(Method.OnMethodResponseListener listener, String token, String deviceToken, String udid) {
		super(listener, token, false);
		this.deviceToken = deviceToken;
		this.udid = udid;
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getTeamListFanscupFollow";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("device_token", this.deviceToken);
		params.put("udid", this.udid);
		return params;
	}
}
