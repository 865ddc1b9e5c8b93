/*
 * Robolectric checks of MainActivity sections. open passes the section number in the
 * "com.galnolio.scheduler.FragmentPosition" extra, and the tests read the fragment placed in
 * R.id.container. The help test sets the shadow network before each open and checks which URL the
 * WebView loads. It then calls the WebView client's callbacks by hand to walk the fallback path.
 * The tracker test uses only the application object.
 */
package com.galnolio.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * setup() runs the activity through create, start and resume, so the section's fragment is
     * attached and its view is built before it is returned. Every call gives a fresh activity.
     */
    static MainActivity open(int section) {
        Intent intent = new Intent().putExtra("com.galnolio.scheduler.FragmentPosition", section);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void helpLoadsOnlineOrBundledPageAndAboutAndComingSoonShowTheirPages() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        HelpFragment help = null;
        for (boolean online : new boolean[]{false, true}) {
            // A null active network means offline and a connected wifi NetworkInfo means online.
            // The network is set before open because the URL is checked right after the fragment
            // is created. Offline runs first, so help ends up holding the online fragment, and the
            // fallback steps below start from its page.
            shadowOf(network).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            help = (HelpFragment) open(4).getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(online ? help.helpOnlineUrl : help.helpLocalUrl, shadowOf(help.helpWebView).getLastLoadedUrl());
        }
        // A failed online page falls back to the bundled one, which is shown once loaded.
        WebView page = help.helpWebView;
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A host lookup error on the online URL should make the client load the bundled page into
        // the same WebView.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", help.helpOnlineUrl);
        assertEquals(help.helpLocalUrl, shadowOf(page).getLastLoadedUrl());
        // The online page finishing late must not reveal the view. Only the bundled page's finish
        // makes it visible and removes the progress bar.
        client.onPageFinished(page, help.helpOnlineUrl);
        assertEquals(View.INVISIBLE, page.getVisibility());
        client.onPageFinished(page, help.helpLocalUrl);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.GONE, help.progressBar.getVisibility());

        // Indexed by section number, and only entries 2 and 5 are read: section 2 expects
        // R.string.text_coming_soon. Each of these fragments' root view is itself the TextView.
        int[] texts = {0, 0, R.string.text_coming_soon, 0, 0, R.string.app_name};
        for (int section : new int[]{2, 5}) {
            MainActivity activity = open(section);
            TextView text = (TextView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            assertEquals(activity.getString(texts[section]), text.getText().toString());
        }
        // The hits are dispatched half a minute after each screen is tracked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void screensShareOneTrackerPerName() {
        AppAnalytics app = (AppAnalytics) RuntimeEnvironment.getApplication();
        assertSame(app.getTracker(AppAnalytics.TrackerName.APP_TRACKER), app.getTracker(AppAnalytics.TrackerName.APP_TRACKER));
        assertNotSame(app.getTracker(AppAnalytics.TrackerName.GLOBAL_TRACKER),
                app.getTracker(AppAnalytics.TrackerName.ECOMMERCE_TRACKER));
        assertNotSame(app.getTracker(AppAnalytics.TrackerName.APP_TRACKER),
                app.getTracker(AppAnalytics.TrackerName.GLOBAL_TRACKER));
    }
}
