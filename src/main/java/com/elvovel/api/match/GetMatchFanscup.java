/*
 * Page-scoped request for match/getMatchFanscup. TokenMethod adds the token and page_fanscup_id,
 * and getParams appends "match_id".
 */
package com.elvovel.api.match;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * One match by id: data is a match object in the keys model.Match reads.
 */
public class GetMatchFanscup extends TokenMethod {

	private String matchId;

	/**
	 * The match id comes before the page id. Both are Strings, so a swap compiles unnoticed.
	 */
	public GetMatchFanscup(Method.OnMethodResponseListener listener, String token,
			String matchId, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		this.matchId = matchId;
	}

	@Override
	public String getMethod() {
		return "match";
	}

	@Override
	public String getSubMethod() {
		return "getMatchFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("match_id", this.matchId);
		return params;
	}
}
