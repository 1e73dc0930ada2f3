/*
 * Request for main/getCountryCode with no parameters of its own, so only Method's defaults are
 * sent.
 */
package com.elvovel.api.main;

import com.elvovel.api.Method;

/**
 * The caller's country code, answered as data.type.
 */
public class GetCountryCode extends Method {

	public GetCountryCode(Method.OnMethodResponseListener listener) {
		super(listener);
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getCountryCode";
	}
}
