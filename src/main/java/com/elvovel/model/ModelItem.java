package com.elvovel.model;

import org.json.JSONObject;

public class ModelItem {
	public static String AD = "ad";

	public String item_id;

	public ModelItem() {

	}

	// We need to do this for all values passed, because they can be null
	// sometimes
	protected String unnulifyString(String string) {
		// optString can return the text "null" for a JSON null, so that text, in any case, is
		// treated like a missing value.
		if (string == null || string.equalsIgnoreCase("null")) {
			return "";
		} else {
			return string;
		}
	}

	protected Boolean isValidJSON(JSONObject json) {
		if (json != null) {
			return true;
		}
		return false;
	}

	/**
	 * Any non-zero value is true, e.g. -1 or 2.
	 */
	protected boolean int2bool(int intValue) {
		return intValue != 0;
	}

}
