/*
 * Request for profile/getUserFeed, not page-scoped. getParams adds "user_id", "own", the cursor
 * "last" and the device language to the token.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * One page of a user's feed ("own" = "1" for the user's own wall); a null cursor is sent as "0".
 */
public class GetUserFeed extends TokenMethod {

	private String userId;
	private boolean own;
	private String lastDate;

	public GetUserFeed(Method.OnMethodResponseListener listener, String token, String userId, boolean own, String lastDate) {
		super(listener, token, false);
		this.userId = userId;
		this.own = own;
		// Defaulted once in the constructor, so "last" is never null: null → "0", and any other
		// string is sent as given.
		this.lastDate = lastDate == null ? "0" : lastDate;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "getUserFeed";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("user_id", this.userId);
		// The flag goes out as a digit, e.g. true → "1" and false → "0".
		params.put("own", this.own ? "1" : "0");
		params.put("last", this.lastDate);
		// Read each time getParams runs, as the lowercase language code, e.g. "en".
		params.put("lang", Locale.getDefault().getLanguage());
		return params;
	}
}
