/*
 * Holds a followed, favourite or default team, built from plain values or from a follows entry.
 * The list helper and id-based equality let collections find or remove a team by its id alone.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A followed, favourite or default team; item_id is the team's page id.
 * JSON keys (follows.TEAM entries): "id" -> item_id, "nombre" -> teamName, "img" -> img.
 * Two teams are equal when their item_ids are equal (ignoring case), so a list can drop a team
 * through a new instance that has the same id.
 */
public class Team extends ModelItem {

	public String teamName;
	public String img;

	/**
	 * Any argument may be null; the values are kept as given.
	 */
	public Team(String teamName, String item_id, String img) {
		this.teamName = teamName;
		this.item_id = item_id;
		this.img = img;
	}

	/**
	 * When isValidJSON rejects the object, teamName, img and item_id all stay null. equals then
	 * matches only teams whose id is null as well.
	 */
	public Team(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("id"));
			teamName = unnulifyString(json.optString("nombre"));
			img = unnulifyString(json.optString("img"));
		}
	}

	/**
	 * A null array gives an empty list; entries that are not objects are skipped.
	 */
	public static ArrayList<Team> teams(JSONArray array) {
		ArrayList<Team> list = new ArrayList<Team>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null)
					list.add(new Team(json));
			}
		}
		return list;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Team))
			return false;
		String other = ((Team) o).item_id;
		return item_id == null ? other == null : item_id.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// Lower-casing before hashing keeps hashCode consistent with the case-blind equals, so
		// "T7" and "t7" are equal and give the same hash.
		return item_id == null ? 0 : item_id.toLowerCase().hashCode();
	}

}
