// Stand-in for the Google Mobile Ads AdMobExtras: the custom targeting of an AdRequest, dropped
// since no ad is ever served.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

	public AdMobExtras(Bundle extras) {
	}
}
