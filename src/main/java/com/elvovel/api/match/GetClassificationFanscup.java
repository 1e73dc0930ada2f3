/*
 * Page-scoped request for match/getClassificationFanscup. Its only parameters are the token and
 * page_fanscup_id added by TokenMethod.
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * Users' ranking by points on a team page: data.collection (rows), data.me, data.my_position, data.my_points.
 */
public class GetClassificationFanscup extends TokenMethod {

	public GetClassificationFanscup(Method.OnMethodResponseListener listener, String token,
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
		return "getClassificationFanscup";
	}
}
