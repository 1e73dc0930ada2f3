/*
 * Request for auth/fbLogin built from Facebook profile fields. The constructor keeps the strings
 * unchanged and turns gender and the birth date into decimal strings. getParams then maps each
 * field to its snake_case key on top of Method's parameters. No token is sent.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;

import java.util.Map;

/**
 * Signs in (or signs up) with a Facebook account. The listener comes last.
 */
public class FBLogin extends Method {

	private String fbId;
	private String fbToken;
	private String firstName;
	private String lastName;
	private String email;
	private String gender;
	private String bdDay;
	private String bdMonth;
	private String bdYear;
	private String fkTeamFav;

	public FBLogin(String fbId, String fbToken, String firstName, String lastName, String email, int gender,
			int bdDay, int bdMonth, int bdYear, String fkTeamFav, Method.OnMethodResponseListener listener) {
		super(listener);
		this.fbId = fbId;
		this.fbToken = fbToken;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		// Integer.toString gives plain decimal without padding, e.g. bdDay 5 → "5" and bdMonth 12
		// → "12"; a negative value keeps its sign.
		this.gender = Integer.toString(gender);
		this.bdDay = Integer.toString(bdDay);
		this.bdMonth = Integer.toString(bdMonth);
		this.bdYear = Integer.toString(bdYear);
		this.fkTeamFav = fkTeamFav;
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "fbLogin";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("fb_id", this.fbId);
		params.put("fb_token", this.fbToken);
		params.put("first_name", this.firstName);
		params.put("last_name", this.lastName);
		params.put("email", this.email);
		params.put("gender", this.gender);
		params.put("bd_day", this.bdDay);
		params.put("bd_month", this.bdMonth);
		params.put("bd_year", this.bdYear);
		// fkTeamFav is sent as given, null included.
		params.put("fk_team_fav", this.fkTeamFav);
		return params;
	}
}
