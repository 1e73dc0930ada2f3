/*
 * Builds news records either from JSON or from explicit values. In the JSON path, the vote and
 * comment counts are parsed from text, and the type is replaced by NEWS_ITEM unless the entry is
 * an ad.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class NewsItem extends ModelItem {
    public String news_user_name;
    public String news_user_id;
    public String news_title;
    public String news_photo;
    public String news_date;
    public String news_body;
    public String thumbnail;
    public String full_photo;
    public String news_src;
    public int news_votes;
    public int news_num_comments;
    public String type;
    /**
     * Assigned as the type of every non-ad item built from JSON.
     */
    public static String NEWS_ITEM = "News piece item";

    public NewsItem(JSONObject json) {
        if (isValidJSON(json)) {
            item_id = unnulifyString(json.optString("news_id"));
            full_photo = unnulifyString(json.optString("full_photo"));
            news_body = unnulifyString(json.optString("news_body"));
            news_date = unnulifyString(json.optString("news_date"));
            String newNumComments = unnulifyString(json.optString("news_num_comments"));
            // unnulifyString has already turned null and "null" into "", so only the empty check
            // can match here. Blank means 0, and any other non-numeric text makes parseInt throw.
            if ((newNumComments == null) || (newNumComments.equalsIgnoreCase("")) || (newNumComments.equalsIgnoreCase("null"))) {
                news_num_comments = 0;
            } else {
                news_num_comments = Integer.parseInt(newNumComments);
            }
            news_photo = unnulifyString(json.optString("news_photo"));
            news_src = unnulifyString(json.optString("news_src"));
            news_title = unnulifyString(json.optString("news_title"));
            news_user_id = unnulifyString(json.optString("news_user_id"));
            news_user_name = unnulifyString(json.optString("news_user_name"));
            String newsVotesString = unnulifyString(json.optString("news_votes"));
            if ((newsVotesString == null) || (newsVotesString.equalsIgnoreCase("")) || (newsVotesString.equalsIgnoreCase("null"))) {
                news_votes = 0;
            } else {
                news_votes = Integer.parseInt(newsVotesString);
            }
            thumbnail = unnulifyString(json.optString("thumbnail"));
            type = unnulifyString(json.optString("type"));
            // Any type other than "ad", in any case, is replaced. For example, "article" becomes
            // NEWS_ITEM, while "AD" keeps its own text.
            if ((type.equalsIgnoreCase(AD)) == false) {
                type = NEWS_ITEM;
            }
        }
    }

    /**
     * Builds an item without JSON. Fields that are not passed, such as news_body, type and
     * full_photo, stay null. The arguments are stored as given, without the null-to-empty step.
     */
    public NewsItem(String newId, String title, String photoURL, String userName, String date, int news_votes, int news_num_comments) {
        item_id = newId;
        news_title = title;
        thumbnail = photoURL;
        news_user_name = userName;
        this.news_votes = news_votes;
        this.news_num_comments = news_num_comments;
        news_date = date;
    }
}
