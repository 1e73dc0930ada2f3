/*
 * Base for requests that act for a user. The constructors store the token, the page flag and the
 * page id, and getParams adds them to the map from Method's getParams, so a subclass that
 * overrides getParams must call super first to keep them.
 */
package com.elvovel.api;

import java.util.Map;

/**
 * A request made on behalf of a user: adds "token" and, for page-scoped calls, "page_fanscup_id".
 * Either value may be null; it is then sent empty.
 */
public abstract class TokenMethod extends Method {

	private String token;
	private boolean pageScoped;
	private String pageFanscupId;

	protected TokenMethod(Method.OnMethodResponseListener listener, String token, boolean pageScoped) {
		// This form leaves the page id null, so a page-scoped request built this way still gets
		// the key.
		this(listener, token, pageScoped, null);
	}

	protected TokenMethod(Method.OnMethodResponseListener listener, String token, boolean pageScoped, String pageFanscupId) {
		super(listener);
		this.token = token;
		this.pageScoped = pageScoped;
		this.pageFanscupId = pageFanscupId;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("token", this.token);
		// Only the flag decides whether the key is added; the id itself can be null.
		if (this.pageScoped) {
			params.put("page_fanscup_id", this.pageFanscupId);
		}
		return params;
	}
}
