/*
 * Builds chat message records from JSON, copying each text field through the inherited
 * null-to-empty helper, and turns a JSON array into a list of them in array order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatItem extends ModelItem {
	public String userName;
	public String userId;
	public String photoPath;
	public String date;
	public String message;
	public boolean isMe;

	public ChatItem(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("object_id"));
			userName = unnulifyString(json.optString("user_name"));
			userId = unnulifyString(json.optString("alcachofo"));
			photoPath = unnulifyString(json.optString("user_photo"));
			date = unnulifyString(json.optString("date"));
			message = unnulifyString(json.optString("content"));
			isMe = json.optBoolean("me");
		}
	}

	/**
	 * A null array gives an empty list. An element that is not an object gives an item whose
	 * fields all stay null and whose isMe is false, because the constructor skips parsing.
	 */
	public static ArrayList<ChatItem> getChatList(JSONArray jsonArray) {
		ArrayList<ChatItem> chatListItems = new ArrayList<ChatItem>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ChatItem item = new ChatItem(jsonArray.optJSONObject(i));
				chatListItems.add(item);
			}
		}
		return chatListItems;
	}
}
