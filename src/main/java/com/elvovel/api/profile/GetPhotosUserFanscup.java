/*
 * Request for profile/getPhotosUserFanscup, not page-scoped. It adds "user_id" and the cursor
 * "last" to the token.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * One page of a user's photos; the cursor "last" is null on the first page.
 */
public class GetPhotosUserFanscup extends TokenMethod {

	private String userId;
	private String last;

	public GetPhotosUserFanscup(Method.OnMethodResponseListener listener, String token, String userId, String last) {
		super(listener, token, false);
		this.userId = userId;
		this.last = last;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getPhotosUserFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", this.userId);
		// Unlike GetUserFeed and GetPlayerFeed, null is not replaced by "0" here, so on the first
		// page the value put under "last" is null.
		params.put("last", this.last);
		return params;
	}
}
