/*
 * Request for main/getInteractionPhrase. TokenMethod supplies the token without page scope, and
 * getParams appends "lang".
 */
package com.elvovel.api.main;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * The rate/share prompt settings and text, in the device language.
 */
public class GetInteractionPhrase extends TokenMethod {

	public GetInteractionPhrase(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, false);
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getInteractionPhrase";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Read each time getParams runs, not at construction. getLanguage gives the lowercase
		// language code without the country, e.g. "es".
		params.put("lang", Locale.getDefault().getLanguage());
		return params;
	}
}
