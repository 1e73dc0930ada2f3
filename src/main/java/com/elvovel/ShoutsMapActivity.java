/*
 * Hosts one ShoutsMapFragment. After a recreation it reuses the instance the fragment manager
 * restored instead of adding a second one. On the first resume after a fresh start it can open the
 * publish flow once.
 */
package com.elvovel;

import android.os.Bundle;

/**
 * The shouts: short messages fans send from where they are. The shout FAB publishes one through
 * shoutsMapFragment; other screens open this one with "extraShowPublishShout" to do the same.
 */
public class ShoutsMapActivity extends FanscupActivity {

	ShoutsMapFragment shoutsMapFragment;

	private boolean publishAtStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithNavigationDrawer(R.layout.activity_shouts_map, false);
		getSupportActionBar().setTitle(R.string.shouts_map);

		shoutsMapFragment = (ShoutsMapFragment) getSupportFragmentManager().findFragmentById(R.id.shouts_container);
		if (shoutsMapFragment == null) {
			shoutsMapFragment = new ShoutsMapFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.shouts_container, shoutsMapFragment).commit();
		}
		// Only on a fresh start: after a rotation the saved state is not null, so the dialog does
		// not open again.
		publishAtStart = savedInstanceState == null && getIntent().getBooleanExtra("extraShowPublishShout", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initAdBanner("Shouts Banner Ad", R.id.adViewShouts);
		// The fragment is attached by now.
		if (publishAtStart) {
			// Cleared before sending, so a later resume does not open the dialog a second time.
			publishAtStart = false;
			shoutsMapFragment.sendShout();
		}
	}
}
