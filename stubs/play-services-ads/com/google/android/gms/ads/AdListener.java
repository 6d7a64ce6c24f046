// Stand-in for the ad service's AdListener: the stand-in InterstitialAd never calls it.
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdFailedToLoad, onAdOpened and onAdClosed.
 */
public abstract class AdListener {

	public void onAdLoaded() {
	}

}
