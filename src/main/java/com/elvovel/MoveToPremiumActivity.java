/*
 * Runs the premium purchase. The buy button first checks for a real logged-in user, then asks the
 * billing client to buy the product named by R.string.premium_product_id. A paid purchase is
 * recorded in the inherited pending fields and in the "PreferencesForDialogs" preferences before
 * checkAndSetUserAsPremium is called. Those preferences are read back at creation, so a purchase
 * whose server step has not finished survives the activity being closed.
 */
package com.elvovel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import billing.BillingClientStandIn;

/**
 * The premium offer and its buy button. A purchase the store reports as paid is handed to the
 * server (CreateTransaction through checkAndSetUserAsPremium); premium follows only from the
 * profile the server sends back.
 */
public class MoveToPremiumActivity extends FanscupActivity {

	private BillingClientStandIn billingClient = new BillingClientStandIn();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A purchase still waiting for the server is retried by this screen's resume.
		SharedPreferences settings = getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE);
		// These are read before super.onCreate, so any use of the pending fields during the base
		// class's creation already sees the stored purchase. A missing key reads as false or null.
		pendingSetPremium = settings.getBoolean(PENDING_SET_PREMIUM, false);
		pendingPremiumTransaction = settings.getString(PENDING_PREMIUM_TRANSACTION, null);
		pendingPremiumProductId = settings.getString(PENDING_PREMIUM_PRODUCT_ID, null);
		pendingJSONInfo = settings.getString(PENDING_JSON_INFO, null);
		pendingPremiumPrice = settings.getString(PENDING_PREMIUM_PRICE, null);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_to_premium, true);
		getSupportActionBar().setTitle(R.string.move_to_premium);

		// The note appears only when the caller set this extra to true; a missing extra reads as
		// false.
		if (getIntent().getBooleanExtra("EXTRA FROM PREMIUM SECTION", false)) {
			findViewById(R.id.premium_section_note).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.premium_buy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
	}

	private void buy() {
		// Guests get the login dialog instead, so the store is reached only by a real logged-in
		// user.
		if (!session.isRealUserLoggedIn()) {
			showLoginDialog();
			return;
		}
		billingClient.purchase(getString(R.string.premium_product_id), new BillingClientStandIn.PurchaseListener() {
			@Override
			public void onPurchaseFinished(BillingClientStandIn.Purchase purchase) {
				// A null purchase means the store reported nothing paid: only the toast follows,
				// and no pending state is written.
				if (purchase == null) {
					Toast.makeText(MoveToPremiumActivity.this, R.string.premium_not_purchased, Toast.LENGTH_LONG).show();
					return;
				}
				pendingPremiumTransaction = purchase.orderId;
				pendingPremiumProductId = purchase.productId;
				pendingJSONInfo = purchase.originalJson;
				pendingPremiumPrice = purchase.price;
				pendingSetPremium = true;
				// commit stores the data synchronously, before the server call starts. If that
				// call fails or the process ends, the pending flag and purchase data are still in
				// place.
				getSharedPreferences("PreferencesForDialogs", Context.MODE_PRIVATE).edit()
						.putBoolean(PENDING_SET_PREMIUM, true)
						.putString(PENDING_PREMIUM_TRANSACTION, pendingPremiumTransaction)
						.putString(PENDING_PREMIUM_PRODUCT_ID, pendingPremiumProductId)
						.putString(PENDING_JSON_INFO, pendingJSONInfo)
						.putString(PENDING_PREMIUM_PRICE, pendingPremiumPrice).commit();
				checkAndSetUserAsPremium();
			}
		});
	}
}
