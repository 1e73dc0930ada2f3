/*
 * Turns one JSON object of a points ranking into a row, and a JSON array into a list of such rows
 * in the same order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row of a users' points ranking; item_id is the user's id.
 * JSON keys: "user_id" -> item_id, "user_name", "user_path_photo", "points" (text or number).
 * user_path_photo is null when absent or empty, because Picasso refuses an empty path.
 */
public class BetClassificationRow extends ModelItem {

	public String points;
	public String user_name;
	public String user_path_photo;

	public BetClassificationRow(JSONObject json) {
		// When the object fails isValidJSON, every field stays null, so readers must handle null
		// points and user_name as well as a null photo.
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("user_id"));
			user_name = unnulifyString(json.optString("user_name"));
			// optString turns a number into text, so {"points": 12} gives "12", the same as
			// {"points": "12"}.
			points = unnulifyString(json.optString("points"));
			String photo = unnulifyString(json.optString("user_path_photo"));
			user_path_photo = photo.length() > 0 ? photo : null;
		}
	}

	/**
	 * A null array gives an empty list; the order is kept.
	 */
	public static ArrayList<BetClassificationRow> rows(JSONArray array) {
		ArrayList<BetClassificationRow> list = new ArrayList<BetClassificationRow>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				// Entries that are not JSON objects, such as a bare number, are skipped rather
				// than becoming empty rows.
				if (json != null)
					list.add(new BetClassificationRow(json));
			}
		}
		return list;
	}

}
