/*
 * Request for the replies to a comment. It extends TokenMethod directly, not PageItemMethod, so it
 * sends no "id"; it sends only the parent comment as "comment_id" and "page". The area supplies
 * the URL's method segment before getSubCommentsFanscup.
 */
package com.elvovel.api;

import java.util.Map;

/**
 * One page (1-based, newest first) of the replies to a comment; area as in GetCommentsFanscup.
 */
public class GetSubCommentsFanscup extends TokenMethod {

	private String area;
	private String commentId;
	private int page;

	public GetSubCommentsFanscup(String area, Method.OnMethodResponseListener listener, String token, String commentId, String pageFanscupId, int page) {
		super(listener, token, true, pageFanscupId);
		this.area = area;
		this.commentId = commentId;
		this.page = page;
	}

	@Override
	public String getMethod() {
		return area;
	}

	@Override
	public String getSubMethod() {
		return "getSubCommentsFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("comment_id", this.commentId);
		params.put("page", Integer.toString(this.page));
		return params;
	}
}
