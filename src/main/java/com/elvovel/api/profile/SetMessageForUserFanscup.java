/*
 * Builds the "profile/setMessageForUserFanscup" request, which posts a message to a user's wall.
 * The target user_id and the message text are added to the base parameters.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Writes a message on a user's wall. The last argument is the page id (the caller passes null).
 */
public class SetMessageForUserFanscup extends TokenMethod {

	private String userId;
	private String message;

	public SetMessageForUserFanscup(Method.OnMethodResponseListener listener, String token, String userId, String message, String pageFanscupId) {
		// SetMessageReadFanscup passes false and no page id. This request instead uses the
		// four-argument base constructor with the flag true and a page id that may be null.
		super(listener, token, true, pageFanscupId);
		this.userId = userId;
		this.message = message;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "setMessageForUserFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", this.userId);
		params.put("message", this.message);
		return params;
	}
}
