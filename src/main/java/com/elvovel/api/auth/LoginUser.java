/*
 * Request for auth/loginUser. The constructor keeps the name and the password, and getParams adds
 * them as "user_name" and "password" to Method's parameters without a token.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * Logs in with a user name and a password. The answer carries the user's token, uid and
 * user_name, like RegisterUser's.
 */
public class LoginUser extends Method {

	private String userName;
	private String password;

	/**
	 * The listener comes first here, unlike FBLogin and FBCheckUsername, where it is the last
	 * argument.
	 */
	public LoginUser(Method.OnMethodResponseListener listener, String userName, String password) {
		super(listener);
		this.userName = userName;
		this.password = password;
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "loginUser";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_name", this.userName);
		params.put("password", this.password);
		return params;
	}
}
