/*
 * Request for main/getConstants that sends only "site_id" besides Method's parameters; it needs no
 * token.
 */
package com.elvovel.api.main;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * The app settings (ad servers, banner position, ...) for a site.
 */
public class GetConstants extends Method {

	private String siteId;

	public GetConstants(Method.OnMethodResponseListener listener, String siteId) {
		super(listener);
		this.siteId = siteId;
	}

	@Override
	public String getMethod() {
		return "main";
	}

	@Override
	public String getSubMethod() {
		return "getConstants";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// The site id is sent as given, null included.
		params.put("site_id", this.siteId);
		return params;
	}
}
