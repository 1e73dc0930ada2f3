/*
 * Player-search step of the wizard built on WizardSearchActivity. It supplies the player search
 * request and a "PLAYER" adapter, and on "next" waits for the account step's result. Only result
 * code 1 ends the wizard: it opens HomeActivity in a fresh task, which removes every wizard screen
 * below.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.elvovel.api.Method;
import com.elvovel.api.main.WizardSearchPlayer;
import com.elvovel.model.SearchItem;
import com.elvovel.widget.SearchAdapter;

import java.util.ArrayList;

/**
 * Wizard step to follow players; "next" opens the account step (WizardLoginActivity), which reads
 * the favourite team and the followed teams and players from the session.
 */
public class WizardAddPlayersActivity extends WizardSearchActivity {

	/**
	 * Request code that onActivityResult matches to recognise the account step's answer.
	 */
	private static final int REQUEST_WIZARD_LOGIN = 104;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initSearch(R.string.wizard_add_players_text, R.string.next);
	}

	@Override
	protected Method createSearch(Method.OnMethodResponseListener listener, String query) {
		return new WizardSearchPlayer(listener, query);
	}

	@Override
	protected ListAdapter createAdapter(ArrayList<SearchItem> items) {
		return new SearchAdapter(this, R.layout.search_item, items, "PLAYER");
	}

	@Override
	protected void onNext() {
		startActivityForResult(new Intent(this, WizardLoginActivity.class), REQUEST_WIZARD_LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1 means the account step is done (Facebook, registration or guest). RESULT_OK (back) and
		// RESULT_CANCELED (registration given up) keep the user on this step.
		if (requestCode == REQUEST_WIZARD_LOGIN && resultCode == 1) {
			Intent home = new Intent(this, HomeActivity.class);
			// NEW_TASK with CLEAR_TASK empties the whole back stack, so pressing back from home
			// cannot return to any wizard step.
			home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(home);
			finish();
		}
	}
}
