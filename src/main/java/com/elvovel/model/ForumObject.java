/*
 * Parses single forum entries from JSON and maps their state text onto ForumMainItem.ForumStates.
 * It also builds lists of entries from a JSON array, the way ForumMainItem does for its nested
 * forums.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvovel.model.ForumMainItem.ForumStates;

public class ForumObject extends ModelItem {
	public String title;
	public String foroDescription;
	public int foroTopicsCount;
	public ForumStates forumState;

	public ForumObject(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("foro_id"));
			title = unnulifyString(json.optString("forum_title"));
			foroTopicsCount = json.optInt("foro_topics_count");
			foroDescription = unnulifyString(json.optString("foro_description"));
			// Matching is case-sensitive, so only the exact lower-case "hot", "closed" or "postit"
			// select a state. Text such as "HOT", or a blank or missing value, falls to DEFAULT.
			switch (unnulifyString(json.optString("forum_state"))) {
				case "hot":
					forumState = ForumStates.HOT;
					break;
				case "closed":
					forumState = ForumStates.CLOSED;
					break;
				case "postit":
					forumState = ForumStates.POSTIT;
					break;
				default:
					forumState = ForumStates.DEFAULT;
					break;
			}
		}
	}

	public static ArrayList<ForumObject> getForumObjects(JSONArray jsonArray) {
		ArrayList<ForumObject> forumObjects = new ArrayList<ForumObject>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ForumObject item = new ForumObject(jsonArray.optJSONObject(i));
				forumObjects.add(item);
			}
		}
		return forumObjects;
	}
}
