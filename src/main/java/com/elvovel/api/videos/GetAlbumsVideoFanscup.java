/*
 * Builds the "videos/getAlbumsVideoFanscup" request for the video albums of a page, optionally
 * narrowed to one player.
 */
package com.elvovel.api.videos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Video albums of a team page, or of a player when playerId is given (data.collection = albums).
 */
public class GetAlbumsVideoFanscup extends TokenMethod {

	private String playerId;

	public GetAlbumsVideoFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId, String playerId) {
		super(listener, token, true, pageFanscupId);
		this.playerId = playerId;
	}

	@Override
	public String getMethod() {
		return "videos";
	}

	@Override
	public String getSubMethod() {
		return "getAlbumsVideoFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// A null playerId leaves the key out entirely rather than putting null, so the request
		// then carries only the base parameters.
		if (this.playerId != null) {
			params.put("player_id", this.playerId);
		}
		return params;
	}
}
