/*
 * Team-search step that uses the shared search list with a "TEAM" adapter. Its button label and
 * exit depend on whether it was opened from the feed. From the feed, "done" only finishes,
 * returning to the screen below. In the wizard it pushes the players step on top and stays on the
 * back stack.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.elvovel.api.Method;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

/**
 * Wizard step to follow more teams. SearchAdapter keeps the choices in the session profile (and
 * sends them once a token exists). "Next" goes on to WizardAddPlayersActivity; with "Extra From
 * Feed" (WhatIFollowActivity) "done" goes back to the feed.
 */
public class WizardAddTeamsActivity extends WizardSearchActivity {

	private boolean fromFeed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// False when the extra is absent, which is the wizard path.
		fromFeed = getIntent().getBooleanExtra("Extra From Feed", false);
		initSearch(R.string.wizard_add_teams_text, fromFeed ? R.string.wizard_done : R.string.next);
	}

	@Override
	protected Method createSearch(Method.OnMethodResponseListener listener, String query) {
		return new WizardSearchTeams(listener, query);
	}

	@Override
	protected ListAdapter createAdapter(ArrayList<SearchItem> items) {
		return new SearchAdapter(this, R.layout.search_item, items, "TEAM");
	}

	@Override
	protected void onNext() {
		if (fromFeed) {
			finish();
		} else {
			startActivity(new Intent(this, WizardAddPlayersActivity.class));
		}
	}
}
