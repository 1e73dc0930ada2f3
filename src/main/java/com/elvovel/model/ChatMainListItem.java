/*
 * Parses conversation-list entries from JSON. Each entry is keyed by the other user's id and holds
 * a preview text and an unread count. The static helper maps a JSON array to a list of entries in
 * order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMainListItem extends ModelItem {
    public String userName;
    public String photoPath;
    public String date;
    public String preview;
    public int unread;

    public ChatMainListItem(JSONObject json) {
        if (isValidJSON(json)) {
            item_id = unnulifyString(json.optString("user_id_other"));
            userName = unnulifyString(json.optString("user_name"));
            photoPath = unnulifyString(json.optString("photo"));
            date = unnulifyString(json.optString("date"));
            preview = unnulifyString(json.optString("content"));
            // optInt gives 0 when "unread" is missing or cannot be read as a number, so 0 also
            // stands for absent data.
            unread = json.optInt("unread");
        }
    }

    public static ArrayList<ChatMainListItem> getChatMainListItemList(JSONArray jsonArray) {
        ArrayList<ChatMainListItem> chatMainListItems = new ArrayList<ChatMainListItem>();

        // A null array gives an empty list rather than null.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ChatMainListItem item = new ChatMainListItem(jsonArray.optJSONObject(i));
                chatMainListItems.add(item);
            }
        }
        return chatMainListItems;
    }
}
