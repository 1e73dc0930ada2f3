/*
 * Page-scoped request for poll/getPollFanscup. Its only parameters are the token and
 * page_fanscup_id added by TokenMethod.
 */
package com.elvovel.api.poll;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * The page's current poll: data.poll_id, data.question, data.voted and data.options.
 */
public class GetPollFanscup extends TokenMethod {

	public GetPollFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId) {
		// true makes TokenMethod add page_fanscup_id even when the id is null.
		super(listener, token, true, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "poll";
	}

	@Override
	public String getSubMethod() {
		return "getPollFanscup";
	}
}
