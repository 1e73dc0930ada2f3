/*
 * Page-scoped request for photos/getAlbumPhotosFanscup. TokenMethod adds the token and page id,
 * and getParams adds "album_id" and the page number as a decimal string.
 */
package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * One page (1-based) of an album's photos: data.records (total) and data.collection.
 */
public class GetAlbumPhotosFanscup extends TokenMethod {

	private String albumId;
	private int page;

	/**
	 * The page id comes before the album id, unlike GetMatchFanscup, where the item id comes
	 * first. All are Strings, so a swap compiles unnoticed.
	 */
	public GetAlbumPhotosFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId, String albumId, int page) {
		super(listener, token, true, pageFanscupId);
		this.albumId = albumId;
		this.page = page;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getAlbumPhotosFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("album_id", this.albumId);
		// No bounds check: 0 or a negative page is sent as it is, e.g. "0".
		params.put("page", Integer.toString(this.page));
		return params;
	}
}
