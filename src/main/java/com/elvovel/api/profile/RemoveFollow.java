/*
 * Builds the "profile/removeFollow" request for a single item, the one-item counterpart of
 * InsertFollow, using the three-argument base constructor with no page id.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Stops following one team or player (type "TEAM" or "PLAYER").
 */
public class RemoveFollow extends TokenMethod {

	private String type;
	private String itemId;

	public RemoveFollow(Method.OnMethodResponseListener listener, String token, String type, String itemId) {
		super(listener, token, false);
		this.type = type;
		this.itemId = itemId;
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "removeFollow";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("type", this.type);
		// The single id goes under the key "id", while InsertFollow sends its list under "ids".
		params.put("id", this.itemId);
		return params;
	}
}
