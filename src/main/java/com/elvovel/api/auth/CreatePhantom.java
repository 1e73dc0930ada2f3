/*
 * Guest sign-up request for auth/createPhantom. The constructor turns both lists into strings once
 * with Method's itemIds, and getParams sends them as "players" and "teams" without any token.
 */
package com.elvovel.api.auth;

import com.elvovel.api.Method;
import com.elvovel.model.Player;
import com.elvovel.model.Team;

import java.util.ArrayList;
import java.util.Map;

/**
 * Creates a guest (phantom) user following the given players and teams.
 */
public class CreatePhantom extends Method {

	private String players;
	private String teams;

	public CreatePhantom(Method.OnMethodResponseListener listener, ArrayList<Player> players, ArrayList<Team> teams) {
		super(listener);
		// Converted at construction, so later changes to the passed lists do not reach the
		// request.
		this.players = itemIds(players);
		this.teams = itemIds(teams);
	}

	@Override
	public String getMethod() {
		return "auth";
	}

	@Override
	public String getSubMethod() {
		return "createPhantom";
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		params.put("players", this.players);
		params.put("teams", this.teams);
		return params;
	}
}
