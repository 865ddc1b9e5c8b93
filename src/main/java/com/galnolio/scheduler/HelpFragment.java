/*
 * Shows the help page in a WebView. The online page is loaded when Utils reports a network
 * connection, and the bundled asset page otherwise, with a banner ad below. HelpWebViewClient
 * reads and writes the URL fields, pageErrored, helpWebView and progressBar directly. It uses them
 * to reveal the page and to fall back to the local copy on error. onAttach must run before
 * onCreateView, because it stores the context used there. The AdView found in onCreateView is
 * resumed, paused and destroyed with the fragment.
 */
package com.galnolio.scheduler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;

/**
 * A help fragment showing the help page in a WebView
 */
public class HelpFragment extends Fragment {

    WebView helpWebView;
    ProgressBar progressBar;
    String helpLocalUrl = "file:///android_asset/help.html",
            helpOnlineUrl = "http://app-help.example/scheduler/help/";
    /**
     * Set by HelpWebViewClient when a load fails. The onPageFinished that follows the failed load
     * is then skipped, and only the fallback page's finish reveals the WebView.
     */
    boolean pageErrored;
    private Context context;
    private AdView adView;

    /**
     * Returns a new instance of this fragment
     */
    public static HelpFragment newInstance(int sectionNumber) {
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        // The section number is read back in onAttach and passed to MainActivity to set the
        // section title.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        helpWebView = (WebView) rootView.findViewById(R.id.help);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);

        WebSettings webSettings = helpWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        HelpWebViewClient helpWebViewClient = new HelpWebViewClient(this);

        helpWebView.setWebViewClient(helpWebViewClient);
        if (Utils.isNetworkConnected(context))
            helpWebView.loadUrl(helpOnlineUrl);
        else
            helpWebView.loadUrl(helpLocalUrl);

        // find AdView and load a banner ad into it
        adView = (AdView) rootView.findViewById(R.id.adViewHelp);
        Utils.loadBannerAd(context, adView);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        Utils.applyConfiguration(context);

        ((MainActivity) activity).setSectionTitle(getArguments().getInt("section_number"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.trackScreen(getActivity(), getString(R.string.title_track_help));
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is assigned in onCreateView, so these lifecycle calls rely on the view having
        // been created first.
        adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        helpWebView.destroy();
        adView.destroy();
    }

}
