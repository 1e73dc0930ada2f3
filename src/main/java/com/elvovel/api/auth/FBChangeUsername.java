/*
 * Request for auth/fbChangeUsername that adds "username" to the token parameters from TokenMethod.
 * It is not page-scoped, so no page id is sent.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Renames the signed-in Facebook user; the reply carries a new token. Token first, listener last.
 */
public class FBChangeUsername extends TokenMethod {

	private String username;

	public FBChangeUsername(String token, String username, Method.OnMethodResponseListener listener) {
		super(listener, token, false);
		this.username = username;
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "fbChangeUsername";
	}

	@Override
	protected Map<String, String> getParams() {
		// super first, so "token" is already in the map when the name is added.
		Map<String, String> params = super.getParams();
		params.put("username", this.username);
		return params;
	}
}
