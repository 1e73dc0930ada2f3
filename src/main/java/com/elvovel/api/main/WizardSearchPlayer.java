/*
 * Request for main/wizardSearchPlayer that sends "query" with no token. WizardSearchTeams builds
 * the same request under another sub-method.
 */
package com.elvovel.api.main;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * Searches by name; an empty query asks for the featured list.
 */
public class WizardSearchPlayer extends Method {

	private String query;

	public WizardSearchPlayer(Method.OnMethodResponseListener listener, String query) {
		super(listener);
		this.query = query;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "wizardSearchPlayer";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The query is not trimmed, so a blank but non-empty search is forwarded as it is.
		params.put("query", this.query);
		return params;
	}
}
