/*
 * Reply-posting request that sends the item as "id" (from PageItemMethod), the comment being
 * answered as "comment_id" and the text as "body" to area + "/insertSubCommentFanscup". The
 * constructor takes replyCommentId before pageFanscupId, the reverse of GetSubCommentsFanscup's
 * order.
 */
package com.elvovel.api;

import java.util.Map;

/**
 * Posts a reply to a comment on an item; area as in GetCommentsFanscup.
 */
public class InsertSubCommentFanscup extends PageItemMethod {

	private String area;
	private String commentId;
	private String body;

	public InsertSubCommentFanscup(String area, Method.OnMethodResponseListener listener, String token, String itemId, String replyCommentId, String pageFanscupId, String body) {
		super(listener, token, itemId, pageFanscupId);
		this.area = area;
		this.commentId = replyCommentId;
		this.body = body;
	}

	@Override
	public String getMethod() {
		return area;
	}

	@Override
	public String getSubMethod() {
		return "insertSubCommentFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("comment_id", this.commentId);
		params.put("body", this.body);
		return params;
	}
}
