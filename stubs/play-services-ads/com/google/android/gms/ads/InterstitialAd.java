// Stand-in for the ad service's InterstitialAd, which no registry here serves.
// There is no ad network: loadAd never fills, so onAdLoaded is never called and nothing shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	/**
	 * The real loadAd throws IllegalStateException if no ad unit ID was set; this one accepts any
	 * call.
	 */
	public void loadAd(AdRequest request) {
	}

	public void show() {
	}

}
