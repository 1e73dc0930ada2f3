/*
 * Parses forum posts from JSON into author, author post count, date and content fields, and maps a
 * JSON array to a list of posts in order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumPost extends ModelItem {
	public String postUserPhoto;
	public String postUserName;
	public String userId;
	public int postUserPosts;
	public String postDate;
	public String postContent;

	/**
	 * item_id is never assigned here, so posts keep it null.
	 */
	public ForumPost(JSONObject json) {
		if (isValidJSON(json)) {
			postUserPhoto = unnulifyString(json.optString("post_user_photo"));
			postUserName = unnulifyString(json.optString("post_user_name"));
			userId = unnulifyString(json.optString("user_id"));
			// optInt gives 0 when the post count is missing or not numeric.
			postUserPosts = json.optInt("post_user_posts");
			postDate = unnulifyString(json.optString("post_date"));
			postContent = unnulifyString(json.optString("post_content"));
		}
	}

	public static ArrayList<ForumPost> getPosts(JSONArray jsonArray) {
		ArrayList<ForumPost> posts = new ArrayList<ForumPost>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ForumPost item = new ForumPost(jsonArray.optJSONObject(i));
				posts.add(item);
			}
		}
		return posts;
	}
}
