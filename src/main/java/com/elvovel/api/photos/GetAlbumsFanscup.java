/*
 * Page-scoped request for photos/getAlbumsFanscup. It adds "player_id" only when the constructor
 * got one.
 */
package com.elvovel.api.photos;

import com.elvovel.api.Method;
import com.elvovel.api.TokenMethod;

import java.util.Map;

/**
 * Photo albums of a team page, or of a player when playerId is given (data.collection = albums).
 */
public class GetAlbumsFanscup extends TokenMethod {

	private String playerId;

	public GetAlbumsFanscup(Method.OnMethodResponseListener listener, String token,
			String pageFanscupId, String playerId) {
		super(listener, token, true, pageFanscupId);
		this.playerId = playerId;
	}

	@Override
	public String getMethod() {
		return "photos";
	}

	@Override
	public String getSubMethod() {
		return "getAlbumsFanscup";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// A null id leaves the key out entirely, while an empty string is still sent as player_id.
		if (this.playerId != null) {
			params.put("player_id", this.playerId);
		}
		return params;
	}
}
