/*
 * Calls the profile getUserFanscup method for one user, adding user_id to the token parameters
 * built by TokenMethod. Unlike the other requests here, it rejects a null user id in the
 * constructor with IllegalArgumentException.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetUserFanscup extends TokenMethod {

	private String userId;
	
	public GetUserFanscup(Method.OnMethodResponseListener responseListener, final String token, final String userId) {
		
		super(responseListener, token, false);
		
		//check arguments
		if (userId == null) {
			
			throw new IllegalArgumentException();
		}
		
		this.userId = userId;
	}

	@Override
	public String getMethod() {

		return "profile";
	}

	@Override
	public String getSubMethod() {
	
		return "getUserFanscup";
	}
	
	@Override
	protected Map<String, String> getParams() {
		
		Map<String, String> params = super.getParams();
		
		params.put("user_id", this.userId);
		
		return params;
	}
}
