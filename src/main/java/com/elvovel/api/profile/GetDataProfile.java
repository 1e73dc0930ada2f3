/*
 * Request for profile/getDataProfile. It sends "user_name" with the token, without page scope.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * The signed-in user's profile, asked for by user name.
 */
public class GetDataProfile extends TokenMethod {

	private String userName;

	public GetDataProfile(Method.OnMethodResponseListener listener, String token, String userName) {
		super(listener, token, false);
		this.userName = userName;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getDataProfile";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The user is named here, unlike GetAbout, which takes an id; the name is sent as given.
		params.put("user_name", this.userName);
		return params;
	}
}
