/*
 * Drives the help fragment's loading display. When either help URL finishes loading, it shows the
 * WebView and hides the progress bar. On a load error it switches the WebView to the local help
 * page.
 */
package com.galnolio.scheduler;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class HelpWebViewClient extends WebViewClient {

    final HelpFragment helpFragment;

    HelpWebViewClient(HelpFragment helpFragment) {
        this.helpFragment = helpFragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        super.onPageFinished(view, url);

        // A finish that follows a failed load only clears the flag. The progress bar stays up
        // until the local fallback page finishes.
        if (helpFragment.pageErrored)
            helpFragment.pageErrored = false;
        else if (url.equalsIgnoreCase(helpFragment.helpLocalUrl) || url.equalsIgnoreCase(helpFragment.helpOnlineUrl)) {
            if (helpFragment.helpWebView.getVisibility() != View.VISIBLE)
                helpFragment.helpWebView.setVisibility(View.VISIBLE);
            if (helpFragment.progressBar.getVisibility() != View.GONE)
                helpFragment.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The flag is set before the fallback load starts, so the finish event of the failed page
        // is ignored.
        helpFragment.pageErrored = true;
        super.onReceivedError(view, errorCode, description, failingUrl);
        helpFragment.helpWebView.loadUrl(helpFragment.helpLocalUrl);
    }

}
