/*
 * Parses forum categories from JSON. Each category holds a title and its nested forums, which
 * ForumObject.getForumObjects builds. ForumStates is shared by forums and topics.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumMainItem extends ModelItem {
	public String title;
	public ArrayList<ForumObject> objects;

	public enum ForumStates {
		HOT, CLOSED, POSTIT, DEFAULT
	}

	public ForumMainItem(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("categoria_id"));
			title = unnulifyString(json.optString("forums_title"));
			// A missing "forums_object" array gives an empty list, not null. A null json leaves
			// objects null.
			objects = ForumObject.getForumObjects(json
					.optJSONArray("forums_object"));
		}
	}

	public static ArrayList<ForumMainItem> getForums(JSONArray jsonArray) {
		ArrayList<ForumMainItem> forums = new ArrayList<ForumMainItem>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ForumMainItem item = new ForumMainItem(jsonArray.optJSONObject(i));
				forums.add(item);
			}
		}
		return forums;
	}
}
