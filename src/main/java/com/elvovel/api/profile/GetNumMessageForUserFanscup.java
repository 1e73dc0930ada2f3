/*
 * Calls the profile getNumMessageForUserFanscup method for one user, adding user_id to the token
 * parameters. The fanscup id and a true flag go to TokenMethod, and the user id is stored without
 * a null check.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetNumMessageForUserFanscup extends TokenMethod {

	private String userId;
	
	public GetNumMessageForUserFanscup(Method.OnMethodResponseListener responseListener, final String token, final String userId, final String fanscupId) {
		
		super(responseListener, token, true, fanscupId);
		
		this.userId = userId;
	}

	@Override
	public String getMethod() {

		return "profile";
	}

	@Override
	public String getSubMethod() {
	
		return "getNumMessageForUserFanscup";
	}
	
	@Override
	protected Map<String, String> getParams() {
		
		Map<String, String> params = super.getParams();
		
		params.put("user_id", this.userId);
		
		return params;
	}
	
}
