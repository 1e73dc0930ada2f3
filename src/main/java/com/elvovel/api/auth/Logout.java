/*
 * Request for auth/logout whose parameters are Method's own plus the token added by TokenMethod;
 * false keeps page_fanscup_id out.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * Ends the session of the given token on the server.
 */
public class Logout extends TokenMethod {

	public Logout(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, false);
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "logout";
	}
}
