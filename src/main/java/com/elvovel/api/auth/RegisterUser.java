/*
 * Request for auth/registerUser. The four strings given to the constructor are sent unchanged as
 * "user_name", "email", "password" and "site_id" on top of Method's parameters, without a token.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * Signs up a new user with a user name, an e-mail and a password. The answer carries the new
 * user's token, uid and user_name, like CreatePhantom's.
 */
public class RegisterUser extends Method {

	private String userName;
	private String email;
	private String password;
	private String siteId;

	/**
	 * Argument order is name, e-mail, password, site id. All are Strings, so the compiler cannot
	 * catch a swap.
	 */
	public RegisterUser(Method.OnMethodResponseListener listener, String userName, String email, String password, String siteId) {
		super(listener);
		this.userName = userName;
		this.email = email;
		this.password = password;
		this.siteId = siteId;
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "registerUser";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_name", this.userName);
		params.put("email", this.email);
		params.put("password", this.password);
		params.put("site_id", this.siteId);
		return params;
	}
}
