/*
 * Unwraps server replies for the request classes' listeners. isOkOrToastError reads status.code
 * through getStatusCode, shows a long Toast with the text from getStatusCodeString for any code
 * but 200, and only then is "data" read as an object or an array. getUserProfileOrToastError and
 * getTeamListOrToastError build on those two data readers, so one reply shows at most one Toast:
 * either the status error or the internal error for missing data. The class holds no state; every
 * method is static.
 */
package com.elvovel.api;

import android.content.Context;
import android.widget.Toast;

import com.elvovel.R;
import com.elvovel.model.GoalNotificationConfig;
import com.elvovel.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the reply envelope {"status":{"code":...,"message":...},"data":...}. The *OrToastError
 * methods return the data on status 200 and otherwise show a Toast and return null (they run on the
 * UI thread, from the listeners).
 */
public final class ResponseParser {

	private static final int STATUS_OK = 200;
	/**
	 * Used only as the fallback code: it is not 200, so a reply without a readable code always
	 * counts as an error, and its text comes from api_status_code_666 if such a resource exists,
	 * else from the internal one.
	 */
	private static final int STATUS_CLIENT_ERROR = 666;

	private ResponseParser() {
	}

	/** The status code as an int; 666 when the reply has no readable code. */
	public static int getStatusCode(JSONObject response) {
		// A null reply and a reply without a "status" object both end in the fallback code.
		JSONObject status = response == null ? null : response.optJSONObject("status");
		if (status == null) {
			return STATUS_CLIENT_ERROR;
		}
		// optInt also gives the fallback when "code" is absent or not a number; a numeric string
		// such as "404" is converted to 404.
		return status.optInt("code", STATUS_CLIENT_ERROR);
	}

	/** The text of string resource api_status_code_<code>, or api_status_code_internal. */
	public static String getStatusCodeString(Context context, int code) {
		// The resource is looked up by name at run time, e.g. code 404 → "api_status_code_404";
		// getIdentifier returns 0 when no such string exists.
		int id = context.getResources().getIdentifier("api_status_code_" + code, "string", context.getPackageName());
		if (id == 0) {
			id = R.string.api_status_code_internal;
		}
		return context.getString(id);
	}

	public static JSONObject getJSONObjectDataOrToastError(Context context, JSONObject response) {
		if (!isOkOrToastError(context, response)) {
			return null;
		}
		JSONObject data = response.optJSONObject("data");
		// Status was 200 but "data" is missing or not an object: a Toast is shown and null
		// returned, so the caller sees the same null as for a status error.
		if (data == null) {
			toast(context, context.getString(R.string.api_status_code_internal));
		}
		return data;
	}

	public static JSONArray getJSONArrayDataOrToastError(Context context, JSONObject response) {
		if (!isOkOrToastError(context, response)) {
			return null;
		}
		JSONArray data = response.optJSONArray("data");
		// Same rule for an array: 200 with a non-array "data" shows the internal error and returns
		// null.
		if (data == null) {
			toast(context, context.getString(R.string.api_status_code_internal));
		}
		return data;
	}

	/** Never null: on an error the profile has every field at its default. */
	public static UserProfile getUserProfileOrToastError(Context context, JSONObject response) {
		return new UserProfile(getJSONObjectDataOrToastError(context, response));
	}

	public static ArrayList<GoalNotificationConfig> getTeamListOrToastError(Context context, JSONObject response) {
		JSONArray data = getJSONArrayDataOrToastError(context, response);
		if (data == null) {
			return null;
		}
		ArrayList<GoalNotificationConfig> teams = new ArrayList<GoalNotificationConfig>();
		// Entries that are not objects are skipped without a Toast, so the list can be shorter
		// than the array; an empty array gives an empty list, not null.
		for (int i = 0; i < data.length(); i++) {
			JSONObject team = data.optJSONObject(i);
			if (team != null) {
				teams.add(new GoalNotificationConfig(team));
			}
		}
		return teams;
	}

	private static boolean isOkOrToastError(Context context, JSONObject response) {
		int code = getStatusCode(response);
		// Every code other than 200, other 2xx codes included, is handled as a failure.
		if (code != STATUS_OK) {
			toast(context, getStatusCodeString(context, code));
			return false;
		}
		return true;
	}

	private static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
