/*
 * Parses user-list entries from JSON and maps a JSON array to a list of them. The photo path is
 * built from the photos_url string resource, so FanscupApplication.getContext() must return a
 * context before any item is parsed.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elvovel.FanscupApplication;
import com.elvovel.R;

public class UserListItem extends ModelItem {
	public String userName;
	public String photoPath;
	public String sex;
	public String yearsOld;
	public String dateView;
		
	public UserListItem(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("user_id"));
			userName = unnulifyString(json.optString("user_name"));
            
            // photoPath is the photos host setting plus the relative path from the JSON. A missing
            // path leaves just the prefix.
            photoPath = FanscupApplication.getContext().getString(R.string.photos_url);
            photoPath = photoPath + unnulifyString(json.optString("user_path_photo"));
			
			sex = unnulifyString(json.optString("user_sex"));
			yearsOld = unnulifyString(json.optString("user_edad"));
			dateView = unnulifyString(json.optString("date_view"));
		}
	}

	public static ArrayList<UserListItem> getUserListItemList(JSONArray jsonArray) {
		ArrayList<UserListItem> userListItems = new ArrayList<UserListItem>();

		// A null array gives an empty list. An element that is not an object gives an item with
		// every field null, including photoPath, because the prefix is only added for valid JSON.
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				UserListItem item = new UserListItem(jsonArray.optJSONObject(i));
				userListItems.add(item);
			}
		}
		return userListItems;
	}
}
