/*
 * Request for auth/fbCheckUsername whose only parameter besides Method's own is "username". It
 * carries no token.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * Asks whether a user name is still free. The listener comes last.
 */
public class FBCheckUsername extends Method {

	private String username;

	public FBCheckUsername(String username, Method.OnMethodResponseListener listener) {
		super(listener);
		this.username = username;
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "fbCheckUsername";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The name is sent as given; it is not trimmed or checked here.
		params.put("username", this.username);
		return params;
	}
}
