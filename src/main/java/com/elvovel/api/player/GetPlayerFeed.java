/*
 * Request for player/getPlayerFeed, not page-scoped. getParams adds "player_id", the cursor "last"
 * and the device language "lang" to the token.
 */
package com.elvovel.api.player;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Locale;
import java.util.Map;

/**
 * One page of a player's feed; a null cursor is sent as "0", as GetSiteFeed does.
 */
public class GetPlayerFeed extends TokenMethod {

	private String lastDate;
	private String playerId;

	public GetPlayerFeed(Method.OnMethodResponseListener listener, String token, String lastDate, String playerId) {
		super(listener, token, false);
		// Defaulted once in the constructor, so getParams never puts null under "last": null →
		// "0", and any other string is sent as given.
		this.lastDate = lastDate == null ? "0" : lastDate;
		this.playerId = playerId;
	}

	@Override
	public String getMethod() {
		return "player";
	}

	@Override
	public String getSubMethod() {
		return "getPlayerFeed";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("player_id", this.playerId);
		params.put("last", this.lastDate);
		// Read each time getParams runs, as the lowercase language code, e.g. "en".
		params.put("lang", Locale.getDefault().getLanguage());
		return params;
	}
}
