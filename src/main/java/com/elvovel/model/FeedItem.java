/*
 * Parses activity-feed entries from JSON. The constructor reads the counts from string fields and
 * chooses the title and share-link keys by the entry's type. The static feedItems keeps only
 * entries whose type matches one of the listed constants or the inherited ad marker, and drops the
 * rest.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItem extends ModelItem {
	/**
	 * These type strings are compared against the "type" field ignoring case, both in the
	 * constructor and in feedItems.
	 */
	public static String PHOTO = "photo";
	public static String VIDEO = "video";
	public static String NEW = "new";
	public static String MESSAGE = "message";
	public static String EDIT_TEXT_ITEM = "EditText item";
	public static String MATCH_BOARD_ITEM = "Match board item";
	public static String UPLOAD = "UPLOAD";
	public static String COMMENT = "COMMENT";
	public static String NOTICIA = "NOTICIA";
	public String pageFanscupId;
	public String action;
	public String userId;
	public String userName;
	public String userPic;
	public String userUrl;
	public String type;
	public String date;
	public String title;
	public String description;
	public String body;
	public String image;
	public String imageBig;
	public String thumb;
	public String photoURL;
	public String videoURL;
	public String shareURL;
	public String isFoto;
	public int numlikes;
	public int totalComments;
	public boolean likeit;
	public boolean isPremium = false;
	public int adPosition;

	public FeedItem(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("o_id"));
			pageFanscupId = unnulifyString(json.optString("page_id"));
			action = unnulifyString(json.optString("action"));
			userId = unnulifyString(json.optString("user_id"));
			userName = unnulifyString(json.optString("user_name"));
			userPic = unnulifyString(json.optString("user_pic"));
			userUrl = unnulifyString(json.optString("user_url"));
			type = unnulifyString(json.optString("type"));
			date = unnulifyString(json.optString("date"));

			// A blank "likeit" gives false. Otherwise Boolean.parseBoolean gives true only for
			// "true" in any case, so "1" gives false.
			String like = unnulifyString(json.optString("likeit"));
			if (like.equalsIgnoreCase("")) {
				likeit = false;
			} else {
				likeit = Boolean.parseBoolean(like);
			}

			// The counts arrive as text and blank means 0. Any other non-numeric text makes
			// Integer.parseInt throw NumberFormatException out of the constructor.
			String numlikesString = unnulifyString(json.optString("numlikes"));
			if (numlikesString.equalsIgnoreCase("")) {
				numlikes = 0;
			} else {
				numlikes = Integer.parseInt(numlikesString);
			}

			String totalCommentsString = unnulifyString(json
					.optString("totalComments"));
			if (totalCommentsString.equalsIgnoreCase("")) {
				totalComments = 0;
			} else {
				totalComments = Integer.parseInt(totalCommentsString);
			}

			// Photo and video entries take their title from "title_activity" and every other type
			// uses "title". For example, type "Video" matches VIDEO because case is ignored.
			if (type.equalsIgnoreCase(PHOTO) || type.equalsIgnoreCase(VIDEO)) {
				title = unnulifyString(json.optString("title_activity"));
			} else {
				title = unnulifyString(json.optString("title"));
			}

			description = unnulifyString(json.optString("description"));
			body = unnulifyString(json.optString("body"));
			image = unnulifyString(json.optString("image"));
			imageBig = unnulifyString(json.optString("image_big"));
			thumb = unnulifyString(json.optString("thumb"));
			photoURL = unnulifyString(json.optString("photo_url"));
			videoURL = unnulifyString(json.optString("urlVideo"));
			// The share-link key depends on the type. "new" reads "url_noticia", "video" reads
			// "url_video_view", and every other type, including photo and message, reads
			// "url_photo".
			if (type.equalsIgnoreCase(NEW)) {
				shareURL = unnulifyString(json.optString("url_noticia"));
			} else if (type.equalsIgnoreCase(VIDEO)) {
				shareURL = unnulifyString(json.optString("url_video_view"));
			} else {
				shareURL = unnulifyString(json.optString("url_photo"));
			}

			isFoto = unnulifyString(json.optString("is_foto"));

			String pos = unnulifyString(json
					.optString("internal_ad_position"));

			if (pos.equalsIgnoreCase("")) {
				adPosition = 0;
			} else {
				adPosition = Integer.parseInt(pos);
			}
			// Here premium needs the text "true", so "1" leaves it false, which is the reverse of
			// Comment.
			if (unnulifyString(json.optString("is_premium"))
					.equalsIgnoreCase("true")) {
				isPremium = true;
			}

		}
	}

	/**
	 * Needs a non-null array whose elements are all objects. Otherwise length() is called on null,
	 * or a null element leaves item.type null and the type check dereferences it.
	 */
	public static ArrayList<FeedItem> feedItems(JSONArray jsonArray) {
		ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();

		for (int i = 0; i < jsonArray.length(); i++) {
			FeedItem item = new FeedItem(jsonArray.optJSONObject(i));
			// Just add the items that we support at the moment
			if (item.type.equalsIgnoreCase(FeedItem.PHOTO) || item.type.equalsIgnoreCase(FeedItem.NEW) || item.type.equalsIgnoreCase(FeedItem.VIDEO) || item.type.equalsIgnoreCase(FeedItem.MESSAGE) || item.type.equalsIgnoreCase(AD) || item.type.equalsIgnoreCase(FeedItem.EDIT_TEXT_ITEM) || item.type.equalsIgnoreCase(MATCH_BOARD_ITEM)) {
				feedItems.add(item);
			}
		}

		return feedItems;
	}
}
