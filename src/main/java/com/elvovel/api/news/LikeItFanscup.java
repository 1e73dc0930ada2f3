/*
 * Request for news/likeItFanscup. PageItemMethod gets the listener, token, item id and page id
 * unchanged, so only the sub-method differs from DisLikeItFanscup.
 */
package com.elvovel.api.news;

import com.elvovel.api.Method;
import com.elvovel.api.PageItemMethod;

public class LikeItFanscup extends PageItemMethod {

	public LikeItFanscup(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId) {
		super(listener, token, itemId, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "news";
	}

	@Override
	public String getSubMethod() {
		return "likeItFanscup";
	}
}
