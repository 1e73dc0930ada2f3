/*
 * Builds a user profile from a JSON object. The JSONObject constructor reads each key with
 * optString or optJSONObject, so absent keys fall back to defaults instead of throwing, and it
 * leaves every field at its default when isValidJSON rejects the input. The no-argument
 * constructor instead starts with empty favorite player and team lists.
 */
package com.elvovel.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile extends ModelItem{

	public String age;
	public boolean myFriend;
	public boolean myProfile;
	public boolean isGold=false;
	public String userId;
	public String userName;
	public String userRealSurname;
	public String userRealName;
	public String userPathPhoto;
	public String userPathBakground;
	public String userRank;
	public String userRankImg;
	public Team favoriteTeam;
	public String favoriteTeamSiteId;
	public ArrayList<Player>favoritePlayers;
	public ArrayList<Team>favoriteTeams;
	public String userGender;
	public boolean isPremium=false;
	public int endPremium=0;

	public UserProfile (JSONObject jsonObject) {

		if(isValidJSON(jsonObject))

		{
			age = unnulifyString(jsonObject.optString("age"));
			// Boolean.parseBoolean gives true only for the text true in any letter case, so a
			// missing key (an empty string from optString) or a value such as 1 gives false.
			myFriend = Boolean.parseBoolean(jsonObject.optString("myfriend"));
			myProfile = Boolean.parseBoolean(jsonObject.optString("myprofile"));
			userId = unnulifyString(jsonObject.optString("user_id"));
			userName = unnulifyString(jsonObject.optString("user_name"));
			userRealSurname = unnulifyString(jsonObject.optString("user_surname"));
			userRealName = unnulifyString(jsonObject.optString("user_real_name"));
			userPathPhoto = unnulifyString(jsonObject.optString("user_path_photo"));
			userPathBakground = unnulifyString(jsonObject.optString("user_path_background"));
			userRank = unnulifyString(jsonObject.optString("user_rank"));
			userRankImg = unnulifyString(jsonObject.optString("user_rank_img"));
			String favoriteTeamIdAux = unnulifyString(jsonObject.optString("favorite_team_id"));
			String favoriteTeamId;
			// An empty team id is turned into null so that favoriteTeam is built only when the
			// response names a team; otherwise favoriteTeam stays null.
			if(favoriteTeamIdAux.equalsIgnoreCase("")){
				favoriteTeamId=null;
			}else{
				favoriteTeamId=favoriteTeamIdAux;
			}
			String favoriteTeamName = unnulifyString(jsonObject.optString("favorite_team_name"));
			if (favoriteTeamId != null)
				favoriteTeam = new Team(favoriteTeamName, favoriteTeamId, null);
			favoriteTeamSiteId = unnulifyString(jsonObject.optString("favorite_team_site_id"));

			// isGold keeps its false default when is_gold is empty; any other text goes through
			// Boolean.valueOf, which gives true only for true in any case.
			String isGoldAux= unnulifyString(jsonObject.optString("is_gold"));
			if(!isGoldAux.equalsIgnoreCase("")){
				this.isGold=Boolean.valueOf(isGoldAux);
			}

			// Without a follows object, favoriteTeams and favoritePlayers stay null here, unlike
			// the empty lists set by the no-argument constructor.
			JSONObject follows = jsonObject.optJSONObject("follows");
			if (follows != null) {
				JSONArray teams = follows.optJSONArray("TEAM");
				JSONArray players = follows.optJSONArray("PLAYER");
				this.favoriteTeams= Team.teams(teams);
				this.favoritePlayers = Player.players(players);
			}

			JSONObject premium = jsonObject.optJSONObject("premium");
			if(premium!=null){
				// Only the exact text 1 marks the user as premium; optInt returns 0 for a missing
				// or non-numeric end_premium.
				if(unnulifyString(premium.optString("is_premium")).equalsIgnoreCase("1")){
					isPremium=true;
				}
				endPremium=premium.optInt("end_premium");
			}

			userGender=unnulifyString(jsonObject.optString("user_sex"));



		}
	}
	
	public UserProfile () {

		this.favoritePlayers=new ArrayList<Player>();
		this.favoriteTeams=new ArrayList<Team>();
	}

}
