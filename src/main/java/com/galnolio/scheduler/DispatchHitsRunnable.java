/*
 * A Runnable that, when run, sends any locally queued Google Analytics hits at once, reaching the
 * GoogleAnalytics instance through the given activity.
 */
package com.galnolio.scheduler;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

final class DispatchHitsRunnable implements Runnable {

    final Activity activity;

    DispatchHitsRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GoogleAnalytics.getInstance(activity).dispatchLocalHits();
    }
    
}
