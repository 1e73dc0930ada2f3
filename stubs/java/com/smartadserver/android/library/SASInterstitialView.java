// Stand-in for the Smart AdServer SASInterstitialView: an interstitial that never gets an ad (see
// SASAdView).
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {

	public SASInterstitialView(Context context) {
		super(context);
	}
}
