/*
 * Request for one page of comments. The area becomes the URL's method segment, so the URL is
 * api_url + area + "/getCommentsFanscup". The parameters are PageItemMethod's (the item id as
 * "id") plus "page". Example: area "photos" and page 2 posts page=2 to photos/getCommentsFanscup.
 */
package com.elvovel.api;

import java.util.Map;

/**
 * One page (1-based) of the comments on an item. The area names the kind of item and is the
 * request's method: AREA_NEWS, AREA_PHOTOS, AREA_VIDEOS, AREA_PROFILE (a wall message) or AREA_MATCH.
 */
public class GetCommentsFanscup extends PageItemMethod {

	public static final String AREA_NEWS = "news";
	public static final String AREA_PHOTOS = "photos";
	public static final String AREA_VIDEOS = "videos";
	public static final String AREA_PROFILE = "profile";
	public static final String AREA_MATCH = "match";

	private String area;
	private int page;

	public GetCommentsFanscup(String area, Method.OnMethodResponseListener listener, String token, String itemId, String pageFanscupId, int page) {
		super(listener, token, itemId, pageFanscupId);
		this.area = area;
		this.page = page;
	}

	/**
	 * Lets a listener read back which page this request asked for.
	 */
	public int getPage() {
		return page;
	}

	@Override
	public String getMethod() {
		return area;
	}

	@Override
	public String getSubMethod() {
		return "getCommentsFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("page", Integer.toString(this.page));
		return params;
	}
}
