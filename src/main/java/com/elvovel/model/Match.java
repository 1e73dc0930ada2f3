/*
 * Parses match data from JSON. Scores, penalty scores, team names, aliases, shields, ids, album
 * ids and page ids are kept as text. The TV count becomes an int, and the home and away comment
 * counts are summed into one string. The static matches helper maps an array to a list in order.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Match extends ModelItem {

	public String match_status_id;

	public String matchDate;

	public String matchDay;

	public String resultAway;

	public String resultFinalAway;

	public String resultFinalHome;

	public String resultHome;

	public String resultPenaltisAway;

	public String resultPenaltisHome;

	public String shieldAway;

	public String shieldHome;

	public String teamAliasAway;

	public String teamAliasHome;

	public String teamAway;

	public String teamHome;

	public String albumIdPhotos;

	public String albumIdVideos;

	public String competition;

	public String teamAwayId;

	public String teamHomeId;

	public String minut;
	
	public String stadium; 
	
	public String pageFanscupId;
	
	public String pageFanscupIdLocal;
	
	/**
	 * Read from the "page_fanscup_id_visitante" key, paired with pageFanscupIdLocal for the home
	 * side.
	 */
	public String pageFanscupIdAway;
	
	/**
	 * Stays 0 when "num_tvs" is blank or missing.
	 */
	public int num_tvs;
	
	/**
	 * Holds the sum of the home and away comment counts as decimal text. For example, "3" and "4"
	 * give "7".
	 */
	public String totalComments; 
		
	

	public Match(JSONObject json) {
		if (isValidJSON(json)) {
			item_id = unnulifyString(json.optString("match_id"));
			match_status_id = unnulifyString(json
					.optString("match_status_id"));
			matchDate = unnulifyString(json.optString("match_date"));
			matchDay = unnulifyString(json.optString("match_day"));
			resultAway = unnulifyString(json.optString("result_away"));
			resultFinalAway = unnulifyString(json
					.optString("result_final_away"));
			resultFinalHome = unnulifyString(json
					.optString("result_final_home"));
			resultHome = unnulifyString(json.optString("result_home"));
			resultPenaltisAway = unnulifyString(json
					.optString("result_penaltis_away"));
			resultPenaltisHome = unnulifyString(json
					.optString("result_penaltis_home"));
			shieldAway = unnulifyString(json.optString("shield_away"));
			shieldHome = unnulifyString(json.optString("shield_home"));
			teamAliasAway = unnulifyString(json
					.optString("team_alias_away"));
			teamAliasHome = unnulifyString(json
					.optString("team_alias_home"));
			teamAway = unnulifyString(json.optString("team_away"));
			teamHome = unnulifyString(json.optString("team_home"));
			albumIdPhotos = unnulifyString(json.optString("album_id_photos"));
			albumIdVideos = unnulifyString(json.optString("album_id_videos"));
			competition = unnulifyString(json.optString("competition"));
			teamAwayId = unnulifyString(json.optString("team_away_id"));
			teamHomeId = unnulifyString(json.optString("team_home_id"));
			minut = unnulifyString(json.optString("minut"));
			
			// Additional info
			competition = unnulifyString(json.optString("competition"));
			matchDate = unnulifyString(json.optString("match_date"));
			stadium = unnulifyString(json.optString("stadium"));
			pageFanscupId = unnulifyString(json.optString("page_fanscup_id"));
			pageFanscupIdLocal = unnulifyString(json.optString("page_fanscup_id_local"));
			pageFanscupIdAway = unnulifyString(json.optString("page_fanscup_id_visitante"));
			// A blank TV count leaves num_tvs at 0. Any other non-numeric text makes
			// Integer.parseInt throw out of the constructor.
			String numTvs = unnulifyString(json.optString("num_tvs"));
			if (!numTvs.equalsIgnoreCase(""))
			{
				num_tvs = Integer.parseInt(numTvs);
			}

			// Each side starts at 0, so a missing side adds nothing. For example, home "5" with
			// away absent gives totalComments "5".
			int totalHomeComments = 0;
			int totalAwayComments = 0;
			
			String totalHomeCom = unnulifyString(json.optString("total_home_comments"));
			if (!totalHomeCom.equalsIgnoreCase(""))
			{
				totalHomeComments = Integer.parseInt(totalHomeCom);
			}
			String totalAwayCom = unnulifyString(json.optString("total_away_comments"));
			if (!totalAwayCom.equalsIgnoreCase(""))
				{
					totalAwayComments = Integer.parseInt(totalAwayCom);
				}
			// If both counts are blank the result is "0", never an empty string.
			totalComments = Integer.toString (totalHomeComments + totalAwayComments);
			
		}
	}

	// return a list of match objects from a json array
	
	public static ArrayList<Match> matches(JSONArray jsonArray) {
		// A null array gives an empty list. An element that is not an object gives a Match whose
		// text fields are null and whose num_tvs is 0.
		ArrayList<Match> matches = new ArrayList<Match>();

		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				matches.add(new Match(jsonArray.optJSONObject(i)));
			}
		}
		
		return matches;
	}
}
