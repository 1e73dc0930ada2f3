/*
 * Adds the item's id as "id" to TokenMethod's parameters and always passes true as TokenMethod's
 * flag. Subclasses put their own keys on top by calling super.getParams().
 */
package com.elvovel.api;

import java.util.Map;

/**
 * A page-scoped request about one item (news, photo, video, comment thread...): sends its id as "id".
 */
public abstract class PageItemMethod extends TokenMethod {

	private String itemId;

	protected PageItemMethod(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId) {
		super(listener, token, true, pageFanscupId);
		this.itemId = itemId;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("id", this.itemId);
		return params;
	}
}
