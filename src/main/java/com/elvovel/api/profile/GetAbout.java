/*
 * Request for profile/getAbout. The token comes from TokenMethod without page scope, and getParams
 * adds the "user_id" of the user asked for.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * A user's about data: birth date and why they like their teams.
 */
public class GetAbout extends TokenMethod {

	private String userId;

	public GetAbout(Method.OnMethodResponseListener listener, String token, String userId) {
		super(listener, token, false);
		this.userId = userId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getAbout";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The id is sent as given, null included.
		params.put("user_id", this.userId);
		return params;
	}
}
