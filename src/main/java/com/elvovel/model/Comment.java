/*
 * Builds a comment record from a JSON object. Text fields go through the inherited null-to-empty
 * helper and the sub-comment count comes from optInt. The premium flag stays false unless
 * "is_premium" reads "1".
 */
package com.elvovel.model;

import org.json.JSONObject;

public class Comment extends ModelItem {
    public String comment_id_author;
    public String user_id;
    public String comment_body;
    public String comment_date;
    public String comment_name_author;
    public String comment_photo_author;
    public int num_subcomments;
    public boolean isPremium = false;

    public Comment(JSONObject json) {
        if (isValidJSON(json)) {
            item_id = unnulifyString(json.optString("comment_id"));
            comment_id_author = unnulifyString(json.optString("comment_id_author"));
            user_id = unnulifyString(json.optString("user_id"));
            comment_body = unnulifyString(json.optString("comment_body"));
            comment_date = unnulifyString(json.optString("comment_date"));
            comment_name_author = unnulifyString(json.optString("comment_name_author"));
            comment_photo_author = unnulifyString(json.optString("comment_photo_author"));
            num_subcomments = json.optInt("num_subcomments");

            // The check compares text, so a numeric 1 or the string "1" gives true, while "true"
            // leaves the flag false.
            if (unnulifyString(json.optString("is_premium")).equalsIgnoreCase("1"))
            {
                isPremium = true ;
            }

        }
    }

}
