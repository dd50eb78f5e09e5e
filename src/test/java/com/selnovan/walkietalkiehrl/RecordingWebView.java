/*
 * Replaces Robolectric's WebView shadow so every script passed to evaluateJavascript is recorded.
 * It optionally prints each script before passing it on unchanged.
 */
package com.selnovan.walkietalkiehrl;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script handed to the page (and printing it for the start). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * This list is static, so it is shared by every test and WebView until someone clears it, as
     * one relay test does.
     */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    public static volatile boolean print;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        if (print) System.out.println("page <- " + script);
        // The call is forwarded, so the stock shadow behaviour stays.
        super.evaluateJavascript(script, callback);
    }
}
