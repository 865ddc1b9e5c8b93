// Stand-in for Google Play services' InterstitialAd: no ad is ever loaded, so isLoaded() is false
// and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Nothing checks for an ad unit ID here, whereas Play services throws IllegalStateException
     * when it is unset.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
