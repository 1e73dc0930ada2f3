/*
 * Reads one followed team and its two notification switches from a JSON object into public fields
 * that the caller then reads and changes.
 */
package com.elvovel.model;

import org.json.JSONObject;

/**
 * A followed team with its notification switches; item_id is the team's page id.
 * JSON keys: "id" -> item_id, "nombre", "img", "partido" (1 = match notifications on),
 * "noticia" (1 = news notifications on). The switches are changed in place by the screen.
 */
public class GoalNotificationConfig extends ModelItem {

	public String nombre;
	public String img;
	public int partido;
	public int noticia;

	public GoalNotificationConfig(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("id"));
			nombre = unnulifyString(json.optString("nombre"));
			img = unnulifyString(json.optString("img"));
			// optInt gives 0 when the key is missing or its value is not a number, so an absent
			// switch reads as 0.
			partido = json.optInt("partido");
			noticia = json.optInt("noticia");
		}
	}

}
