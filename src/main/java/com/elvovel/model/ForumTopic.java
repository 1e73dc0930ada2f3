/*
 * Parses forum topics from JSON, with a title, an author, a post total, a page length and a state
 * from ForumMainItem.ForumStates. It builds a list of topics from a JSON array in order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvovel.model.ForumMainItem.ForumStates;

public class ForumTopic extends ModelItem {
	public String topicTitle;
	public String topicUsername;
	public int totalPosts;
	public int pageLength;
	public ForumStates topicState;

	public ForumTopic(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("topic_id"));
			topicTitle = unnulifyString(json.optString("topic_title"));
			topicUsername = unnulifyString(json.optString("topic_username"));
			totalPosts = json.optInt("topic_posts");
			// Both counts come from optInt, so a missing or non-numeric value becomes 0.
			pageLength = json.optInt("page_length");
			// Uses the same case-sensitive mapping as ForumObject: exact "hot", "closed" or
			// "postit" select a state, and anything else gives DEFAULT. For example, "Hot" gives
			// DEFAULT.
			switch (unnulifyString(json.optString("topic_state"))) {
				case "hot":
					topicState = ForumStates.HOT;
					break;
				case "closed":
					topicState = ForumStates.CLOSED;
					break;
				case "postit":
					topicState = ForumStates.POSTIT;
					break;
				default:
					topicState = ForumStates.DEFAULT;
					break;
			}
		}
	}

	public static ArrayList<ForumTopic> getTopics(JSONArray jsonArray) {
		ArrayList<ForumTopic> topics = new ArrayList<ForumTopic>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				ForumTopic item = new ForumTopic(jsonArray.optJSONObject(i));
				topics.add(item);
			}
		}
		return topics;
	}
}
