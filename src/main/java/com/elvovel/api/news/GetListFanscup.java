/*
 * Page-scoped request for news/getListFanscup. getParams adds the page number as a decimal string,
 * e.g. 2 → "2", and getPage returns the stored number.
 */
package com.elvovel.api.news;

import com.elvovel.Session;
import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * One page (1-based) of the current team's news; the team is the session's current site.
 */
public class GetListFanscup extends TokenMethod {

	private int page;

	public GetListFanscup(Method.OnMethodResponseListener listener, String token, int page) {
		// The site id is read from Session when the request is built, not when it is sent, so a
		// request created before the current site changes keeps the old id.
		super(listener, token, true, Session.getInstance().getCurrentSiteId());
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	@Override
	public String getMethod() {
		return "news";
	}

	@Override
	public String getSubMethod() {
		return "getListFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("page", Integer.toString(this.page));
		return params;
	}
}
