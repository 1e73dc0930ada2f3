/*
 * Holds a followed player, built either from plain values or from a follows entry, with a helper
 * that converts a whole array. Equality goes by id alone, so collections match players no matter
 * which instance they hold.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A followed player; item_id is the player's page id.
 * JSON keys (follows.PLAYER entries): "id" -> item_id, "nombre" -> playerName, "img" -> img.
 * Two players are equal when their item_ids are equal (ignoring case), so a list can drop a player
 * through a new instance that has the same id.
 */
public class Player extends ModelItem {

	public String playerName;
	public String img;

	/**
	 * Any argument may be null; the values are kept as given.
	 */
	public Player(String playerName, String item_id, String img) {
		this.playerName = playerName;
		this.item_id = item_id;
		this.img = img;
	}

	/**
	 * An object that fails isValidJSON leaves all three fields null. Such a player is equal only
	 * to others whose item_id is also null.
	 */
	public Player(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("id"));
			playerName = unnulifyString(json.optString("nombre"));
			img = unnulifyString(json.optString("img"));
		}
	}

	/**
	 * A null array gives an empty list; entries that are not objects are skipped.
	 */
	public static ArrayList<Player> players(JSONArray array) {
		ArrayList<Player> list = new ArrayList<Player>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				if (json != null)
					list.add(new Player(json));
			}
		}
		return list;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Player))
			return false;
		String other = ((Player) o).item_id;
		return item_id == null ? other == null : item_id.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		// The id is lower-cased before hashing, so ids that equals treats as the same land in the
		// same hash bucket. For example, "P10" and "p10" are equal and give the same hash.
		return item_id == null ? 0 : item_id.toLowerCase().hashCode();
	}

}
