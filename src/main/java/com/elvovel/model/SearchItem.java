/*
 * Reads search results into items whose text fields start as empty strings. When asked, it drops
 * records without an id, so callers of these lists need no null checks on nombre or item_id.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One team or player found by the wizard search ("records" entries); item_id is its page id.
 * JSON keys: "id" -> item_id, "nombre" -> nombre, "img" -> img (the same shape as Team and Player).
 * nombre and item_id are never null.
 */
public class SearchItem extends ModelItem {

	public String nombre = "";
	public String img = "";
	public boolean isFavorite = false;

	public SearchItem(String nombre, String item_id, String img) {
		this.nombre = unnulifyString(nombre);
		this.item_id = unnulifyString(item_id);
		this.img = unnulifyString(img);
	}

	public SearchItem(JSONObject json) {
		// item_id is set to "" before the check, so an invalid object still gives an item whose id
		// length searchItems can test without a null pointer.
		item_id = "";
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("id"));
			nombre = unnulifyString(json.optString("nombre"));
			img = unnulifyString(json.optString("img"));
		}
	}

	/**
	 * A null array gives an empty list. With withIdOnly, records without an id are left out, since
	 * a row without an id can not be followed or opened.
	 */
	public static ArrayList<SearchItem> searchItems(JSONArray records, boolean withIdOnly) {
		ArrayList<SearchItem> list = new ArrayList<SearchItem>();
		if (records != null) {
			for (int i = 0; i < records.length(); i++) {
				JSONObject json = records.optJSONObject(i);
				if (json == null)
					continue;
				SearchItem item = new SearchItem(json);
				// With withIdOnly false, every object record is kept. With true, a record whose id
				// comes out empty, such as {"nombre": "X"}, is dropped.
				if (!withIdOnly || item.item_id.length() > 0)
					list.add(item);
			}
		}
		return list;
	}

}
