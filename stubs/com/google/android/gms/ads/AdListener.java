// Stand-in for Google Play services' AdListener: the callbacks an ad view or interstitial makes.
package com.google.android.gms.ads;

/**
 * Only onAdLoaded is here; the real class also has onAdFailedToLoad, onAdOpened and onAdClosed.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
