/*
 * Parses a user's profile from JSON into text fields and a premium flag. It leaves item_id unset.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class UserData extends ModelItem {

	public String username;
	public String name;
	public String surname;
	public String birthdate;
	public String email;
	public String photoPath;
	public String backgroundPath;
	public String favoriteTeamId;
	public String teamShield;
	public boolean isPremium = false;

	public UserData(JSONObject json) {
		if (isValidJSON(json)) {
			username = unnulifyString(json.optString("user_name"));
			name = unnulifyString(json.optString("user_real_name"));
			surname = unnulifyString(json.optString("user_surname"));
			birthdate = unnulifyString(json.optString("user_born_date"));
			email = unnulifyString(json.optString("user_email"));
			photoPath = unnulifyString(json.optString("photo"));
			backgroundPath = unnulifyString(json
					.optString("user_path_background"));
			teamShield = unnulifyString(json.optString("escudo"));
			favoriteTeamId = unnulifyString(json.optString("fanscup_page_id"));
			
			// Premium becomes true only when "user_premium" reads "1", whether sent as a number or
			// as text. "true" leaves it false, unlike in FeedItem.
			if (unnulifyString(json.optString("user_premium"))
					.equalsIgnoreCase("1")) {
				isPremium = true;
			}
		}
	}
}
