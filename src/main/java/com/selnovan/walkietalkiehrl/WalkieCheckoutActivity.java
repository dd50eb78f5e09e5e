/*
 * Shows a checkout page in a WebView of its own. onCreate reads the "checkout_url" extra and
 * checks it with isTrustedUri. A missing or failing URL finishes the activity before any WebView
 * is built. Otherwise the page loads, and PageWebViewClient decides what happens to the links it
 * follows.
 */
package com.selnovan.walkietalkiehrl;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import app.bridge.PageWebViewClient;

/**
 * The checkout screen: shows the "checkout_url" extra when it is trusted, else closes.
 */
public class WalkieCheckoutActivity extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("checkout_url");
        if (url == null || !isTrustedUri(Uri.parse(url))) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient(this, 0));
        setContentView(webView);
        webView.loadUrl(url);
    }

    /** Only https pages on relay-host.example are trusted. */
    public static boolean isTrustedUri(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && "relay-host.example".equalsIgnoreCase(uri.getHost());
    }
}
