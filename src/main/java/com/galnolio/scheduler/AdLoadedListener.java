/*
 * Reveals the banner ad view with Utils.showViewAnimated only once the ad reports that it has
 * loaded, so an empty ad slot is not animated into view.
 */
package com.galnolio.scheduler;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

final class AdLoadedListener extends AdListener {

  final Context context;
  final AdView adView;

  AdLoadedListener(Context context, AdView adView) {
    this.context = context;
    this.adView = adView;
  }

  @Override
  public void onAdLoaded() {
    super.onAdLoaded();
    Utils.showViewAnimated(context, adView, null);
  }

}
