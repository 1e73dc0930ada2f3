/*
 * Request for photos/likePhotoFanscup. PageItemMethod gets the listener, token, item id and page
 * id unchanged, so only the sub-method differs from DisLikePhotoFanscup.
 */
package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.PageItemMethod;

public class LikePhotoFanscup extends PageItemMethod {

	public LikePhotoFanscup(Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId) {
		super(listener, token, itemId, pageFanscupId);
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "likePhotoFanscup";
	}
}
