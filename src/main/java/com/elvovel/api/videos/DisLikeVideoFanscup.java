/*
 * Builds the "videos/disLikeVideoFanscup" request. PageItemMethod takes the item id and page id,
 * and only the two names here differ from LikeVideoFanscup.
 */
package com.elvovel.api.videos;

import com.elvovel.api.Method;
import com.elvovel.api.PageItemMethod;

public class DisLikeVideoFanscup extends PageItemMethod {

	public DisLikeVideoFanscup(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId) {
		super(listener, token, itemId, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "disLikeVideoFanscup";
	}
}
