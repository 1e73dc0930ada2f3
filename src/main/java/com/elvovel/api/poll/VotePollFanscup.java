/*
 * Page-scoped request for poll/votePollFanscup. It adds "poll_id" and "option_id" to the token and
 * page id from TokenMethod.
 */
package com.elvovel.api.poll;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Votes one option of a poll; data is the poll as GetPollFanscup returns it, after the vote.
 */
public class VotePollFanscup extends TokenMethod {

	private String pollId;
	private String optionId;

	/**
	 * Argument order is page id, poll id, option id. All are Strings, so the compiler cannot catch
	 * a swap.
	 */
	public VotePollFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId, String pollId, String optionId) {
		super(listener, token, true, pageFanscupId);
		this.pollId = pollId;
		this.optionId = optionId;
	}

	@Override
	public String getMethod() {
		return "poll";
	}

	@Override
	public String getSubMethod() {
		return "votePollFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("poll_id", this.pollId);
		params.put("option_id", this.optionId);
		return params;
	}
}
