/*
 * Comment-posting request: area + "/insertCommentFanscup", with "body" added next to
 * PageItemMethod's "id". Method's form writer URL-encodes the body and sends a null body as an
 * empty value.
 */
package com.elvovel.api;

import java.util.Map;

/**
 * Posts a comment on an item; area as in GetCommentsFanscup.
 */
public class InsertCommentFanscup extends PageItemMethod {

	private String area;
	private String body;

	public InsertCommentFanscup(String area, Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, String body) {
		super(listener, token, itemId, pageFanscupId);
		this.area = area;
		this.body = body;
	}

	@Override
	public String getMethod() {
		return area;
	}

	@Override
	public String getSubMethod() {
		return "insertCommentFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("body", this.body);
		return params;
	}
}
