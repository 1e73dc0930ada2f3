/*
 * Favourite-team step that searches teams and will not continue until the session holds a
 * favourite team. In the wizard it simply moves on to the next step. On the "Favorite extra" path
 * it sends the choice with SetTeamFav. On status 200 it records that the question has been
 * answered, both in memory and in preferences, and then opens HomeActivity. Any other status shows
 * a message and leaves the user here to retry.
 */
package com.elvovel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.elvovel.api.Method;
import com.elvovel.api.ResponseParser;
import com.elvovel.api.auth.SetTeamFav;
import com.elvovel.api.main.WizardSearchTeams;
import com.elvovel.model.SearchItem;
import com.elvovel.util.AsyncTaskHelper;
import com.elvovel.widget.SearchFavoriteAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Wizard step where the user stars a favourite team (SearchFavoriteAdapter keeps it in the
 * session). In the wizard "next" goes on to WizardAddTeamsActivity. With "Favorite extra" (a
 * logged-in user without a favourite, sent by InitActivity) the choice is sent with SetTeamFav
 * and the user goes on to HomeActivity.
 */
public class WizardFavoriteTeam extends WizardSearchActivity {

	private boolean favoriteExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		favoriteExtra = getIntent().getBooleanExtra("Favorite extra", false);
		initSearch(R.string.wizard_favorite_team_text, favoriteExtra ? R.string.wizard_done : R.string.next);
	}

	@Override
	protected Method createSearch(Method.OnMethodResponseListener listener, String query) {
		return new WizardSearchTeams(listener, query);
	}

	@Override
	protected ListAdapter createAdapter(ArrayList<SearchItem> items) {
		return new SearchFavoriteAdapter(this, R.layout.search_item, items);
	}

	@Override
	protected void onNext() {
		// The check comes before both branches, so neither the wizard nor the request goes ahead
		// without a starred team.
		if (!session.hasFavoriteTeam()) {
			Toast.makeText(this, R.string.wizard_no_favorite_team, Toast.LENGTH_LONG).show();
			return;
		}
		if (favoriteExtra) {
			showActionProgresDialog(null);
			// The user id comes from the session profile, which this path reads without a null
			// check.
			SetTeamFav setTeamFav = new SetTeamFav(new SetTeamFavListener(), session.getToken(getBaseContext()),
					session.getUserProfile().userId, session.getFavoriteTeam().item_id);
			AsyncTaskHelper.startMyTask(setTeamFav);
		} else {
			startActivity(new Intent(this, WizardAddTeamsActivity.class));
		}
	}

	private class SetTeamFavListener implements Method.OnMethodResponseListener {

		@Override
		public void onMethodResponse(Method method, JSONObject response) {
			hideActionProgresDialog();
			// A reply that arrives after the screen started closing only dismisses the dialog.
			if (isFinishing()) {
				return;
			}
			int status = ResponseParser.getStatusCode(response);
			if (status == 200) {
				// Both the in-memory flag and the stored preference are cleared, so the prompt
				// does not come back now or after a restart. commit() writes synchronously.
				askForFavoriteTeam = false;
				SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", MODE_PRIVATE);
				settings.edit().putBoolean("Ask for favorite team", false).commit();
				// The local profile is updated to the team the server accepted, without fetching
				// the profile again.
				session.getUserProfile().favoriteTeam = session.getFavoriteTeam();

				// HomeActivity is started on top of the current stack, and only this screen is
				// finished.
				startActivity(new Intent(WizardFavoriteTeam.this, HomeActivity.class));
				finish();
			} else if (status == 1003) {
				invalidTokenGoToLogin();
			} else {
				Toast.makeText(WizardFavoriteTeam.this, ResponseParser.getStatusCodeString(WizardFavoriteTeam.this, status), Toast.LENGTH_LONG).show();
			}
		}
	}
}
