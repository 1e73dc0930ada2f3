/*
 * Builds the "profile/setMessageReadFanscup" request. Its only own parameter is the user_id of the
 * wall whose messages are marked read.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Marks the user's wall messages as read.
 */
public class SetMessageReadFanscup extends TokenMethod {

	private String userId;

	public SetMessageReadFanscup(Method.OnMethodResponseListener listener, String token, String userId) {
		// No page id is passed here, so the three-argument base constructor is used with the flag
		// false.
		super(listener, token, false);
		this.userId = userId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "setMessageReadFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", this.userId);
		return params;
	}
}
