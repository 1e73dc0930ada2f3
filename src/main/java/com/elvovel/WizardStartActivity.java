/*
 * Entry screen of the wizard with two buttons: one starts the favourite-team step, the other opens
 * LoginActivity. Neither button finishes this screen, so back from either one returns here.
 */
package com.elvovel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * First step of the wizard: a welcome text, "start" going on to the favourite team step, and a way
 * in for users who already have an account.
 */
public class WizardStartActivity extends FanscupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_start, false);

		findViewById(R.id.wizard_start_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started without "Favorite extra", so that step's button continues the wizard
				// instead of calling SetTeamFav.
				startActivity(new Intent(WizardStartActivity.this, WizardFavoriteTeam.class));
			}
		});

		findViewById(R.id.wizard_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither menu nor external logout: a successful login restarts from InitActivity.
				startActivity(new Intent(WizardStartActivity.this, LoginActivity.class));
			}
		});
	}
}
