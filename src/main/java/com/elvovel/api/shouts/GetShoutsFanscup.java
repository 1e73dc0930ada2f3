/*
 * Builds the "shouts/getShoutsFanscup" request. It adds no parameters of its own, so only what the
 * base class puts in the map is sent, with no page id.
 */
package com.elvovel.api.shouts;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * The shouts (short fan messages with the place they were sent from), newest first:
 * data.shouts[] with user_name, text, place and date.
 */
public class GetShoutsFanscup extends TokenMethod {

	public GetShoutsFanscup(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, false);
	}

	@Override
	public String getMethod() {
		return "shouts";
	}

	@Override
	public String getSubMethod() {
		return "getShoutsFanscup";
	}
}
