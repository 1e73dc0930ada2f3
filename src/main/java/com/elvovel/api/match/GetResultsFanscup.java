/*
 * Page-scoped request for match/getResultsFanscup. Its only parameters are the token and
 * page_fanscup_id added by TokenMethod.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * The page's team's played matches, newest first: data.partidos (matches with scores).
 */
public class GetResultsFanscup extends TokenMethod {

	public GetResultsFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId) {
		// true makes TokenMethod add page_fanscup_id even when the id is null.
		super(listener, token, true, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getResultsFanscup";
	}
}
