/*
 * Reads the team-and-reason answers of a user's profile from JSON, one object per answer, and can
 * convert a whole array at once.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One "why I like this team" answer on a user's About tab.
 * JSON keys: "team" (team name), "reason" (HTML). Both are never null.
 */
public class Why extends ModelItem {

	/**
	 * The empty defaults matter when isValidJSON rejects the object, because team and reason then
	 * stay "" instead of null.
	 */
	public String team = "";
	public String reason = "";

	public Why(JSONObject json) {
		if (isValidJSON(json)) {
			team = unnulifyString(json.optString("team"));
			reason = unnulifyString(json.optString("reason"));
		}
	}

	/**
	 * A null array gives an empty list.
	 */
	public static ArrayList<Why> whys(JSONArray array) {
		ArrayList<Why> list = new ArrayList<Why>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				// Non-object entries are skipped, so the list can be shorter than the array.
				if (json != null)
					list.add(new Why(json));
			}
		}
		return list;
	}

}
