/*
 * Builds a profile getUserSearch request from ten filter values, each sent under its own parameter
 * name on top of the token parameters. The constructor stores every string argument as given, with
 * no null checks, and converts the offset up front so getParams can put all fields into the map
 * the same way.
 */
package com.elvovel.api.profile;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

public class GetUserSearch extends TokenMethod {

	private String userId;
	private String userName;
	private String minAge;
	private String maxAge;
	private String gender;
	private String cityId;
	private String isPhoto;
	private String isOnline;
	private String siteId;
	private String offset;
	
	public GetUserSearch(Method.OnMethodResponseListener responseListener, final String token, final String user_id, final String user_name, final String min_age, final String max_age, final String gender, final String city_id, final String is_photo, final String is_online, final String site_id, final int offset) {
		
		super(responseListener, token, false);
		
		this.userId = user_id;
		this.userName = user_name;
		this.minAge = min_age;
		this.maxAge = max_age;
		this.gender = gender;
		this.cityId = city_id;
		this.isPhoto = is_photo;
		this.isOnline = is_online;
		this.siteId = site_id;
		// The int offset becomes a decimal string, so 20 is sent as "20", and a negative value
		// such as -1 is sent as "-1".
		this.offset = Integer.toString(offset);
	}

	@Override
	public String getMethod() {

		return "profile";
	}

	@Override
	public String getSubMethod() {
	
		return "getUserSearch";
	}
	
	@Override
	protected Map<String, String> getParams() {
		
		Map<String, String> params = super.getParams();
		
		params.put("user_id", this.userId);
		
		params.put("user_name", this.userName);
		
		params.put("min_age", this.minAge);
		
		params.put("max_age", this.maxAge);
		
		params.put("gender", this.gender);
		
		params.put("city_id", this.cityId);
		
		params.put("is_photo", this.isPhoto);
		
		params.put("is_online", this.isOnline);
		
		params.put("site_id", this.siteId);
		
		params.put("offset", this.offset);
		
		return params;
	}
}
