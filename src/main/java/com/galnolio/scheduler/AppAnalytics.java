/*
 * Keeps one Google Analytics tracker for each TrackerName in the Application object. The first
 * request for a name creates the tracker and caches it. Later requests for that name return the
 * same instance.
 */
package com.galnolio.scheduler;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppAnalytics extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    HashMap trackers = new HashMap();

    /**
     * Synchronized, so two threads asking for an uncached name cannot both create and store a
     * tracker. APP_TRACKER is built from a tracking id string, and the other two names from XML
     * resources. Each new tracker has advertising id collection, automatic activity tracking and
     * exception reporting turned on before it is cached.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!trackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            Tracker tracker;
            if(trackerId == TrackerName.APP_TRACKER)
                tracker = analytics.newTracker("UA-00000000-0");
            else if(trackerId == TrackerName.GLOBAL_TRACKER)
                tracker = analytics.newTracker(R.xml.global_tracker);
            else
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);

            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
            tracker.enableExceptionReporting(true);
            trackers.put(trackerId, tracker);
        }
        return(Tracker)trackers.get(trackerId);
    }
}
