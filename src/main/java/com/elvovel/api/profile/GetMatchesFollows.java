/*
 * Request for profile/getMatchesFollows in two forms. Without a page id it sends only the token;
 * with one it is page-scoped and adds page_fanscup_id.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

/**
 * The matches of what the user follows; with a team id, that team's matches (page-scoped).
 */
public class GetMatchesFollows extends TokenMethod {

	public GetMatchesFollows(Method.OnMethodResponseListener listener, String token) {
		super(listener, token, false);
	}

	/**
	 * A null id here still adds the page_fanscup_id key, unlike the two-argument constructor.
	 */
	public GetMatchesFollows(Method.OnMethodResponseListener listener, String token, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getMatchesFollows";
	}
}
