/*
 * Builds the "profile/insertFollow" request, which follows several items of one type at once. It
 * sends the type and one ids string taken from the given items.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;
import com.elvovel.model.ModelItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * Follows the given teams or players (type "TEAM" or "PLAYER"); "ids" is their comma-separated item ids.
 */
public class InsertFollow extends TokenMethod {

	private String type;
	private String ids;

	public InsertFollow(Method.OnMethodResponseListener listener, String token, String type, ArrayList<? extends ModelItem> items) {
		super(listener, token, false);
		this.type = type;
		// The ids are joined into one string here, at construction. Items added to or removed from
		// the list afterwards are therefore not sent.
		this.ids = itemIds(items);
	}

	@Override
	public String getMethod() {
		return "profile";
	}

	@Override
	public String getSubMethod() {
		return "insertFollow";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("type", this.type);
		params.put("ids", this.ids);
		return params;
	}
}
