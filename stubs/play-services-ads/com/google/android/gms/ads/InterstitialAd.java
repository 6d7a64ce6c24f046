// Stand-in for the ad service's InterstitialAd (Google Mobile Ads), which no
// registry here serves. There is no ad network: loading never fills, so the
// listener's onAdLoaded is never called and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "no ad network: no ad for " + adUnitId);
	}

	public void show() {
	}

}
