// Stand-in for the Google Mobile Ads AdSize: the two slot sizes the app asks for (320x50 and
// 300x250 dp). The stand-in views never show an ad, so the size changes nothing.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();
	public static final AdSize MEDIUM_RECTANGLE = new AdSize();

	private AdSize() {
	}
}
