/*
 * Hosts the bundled walkie-talkie page and connects it to native code. onCreate builds a
 * JavaScript-enabled WebView and exposes a WebBridge to the page as "WalkieBridge". It starts a
 * CellularLink monitor and creates the WalkieRelayClient before loading PAGE_URL. Native code
 * answers the page through runScript, which moves each script onto the UI thread. Permission
 * results come back through onRequestPermissionsResult and hand off to bridge tasks keyed by
 * request code.
 */
package com.selnovan.walkietalkiehrl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.ActionTask;
import app.bridge.HeaderStore;
import app.bridge.NotificationHelper;
import app.bridge.PageWebViewClient;
import app.bridge.ShutdownTask;
import app.bridge.UiUpdateTask;
import app.bridge.WalkieRelayClient;
import app.bridge.WebBridge;

import org.json.JSONObject;

/**
 * The start: a WebView with the bundled page, the page's bridge and the relay client.
 */
public class WalkieTalkieActivity extends Activity {
    public static final String PAGE_URL = "file:///android_asset/walkie-talkie.html";

    /**
     * These fields are volatile because bridge and relay work read them from other threads than
     * the UI thread.
     */
    public volatile WalkieRelayClient audioRouter;
    public volatile CellularLink telephonyMonitor;
    public volatile WebView webView;
    public volatile boolean needsRefresh;
    public volatile String audioOutput = "speaker";
    public WebBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        // Safe Browsing is switched on through a helper only on API 26 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.enableSafeBrowsing(settings);
        bridge = new WebBridge(this);
        // The page reaches native code through this name, as window.WalkieBridge.
        view.addJavascriptInterface(bridge, "WalkieBridge");
        view.setWebViewClient(new PageWebViewClient(this, 1));
        webView = view;
        setContentView(view);
        telephonyMonitor = new CellularLink(this);
        telephonyMonitor.start();
        audioRouter = new WalkieRelayClient(this, new HeaderStore(this));
        view.loadUrl(PAGE_URL);
    }

    @Override
    protected void onDestroy() {
        // Stops the monitor that onCreate started, so its listeners do not outlive the activity.
        telephonyMonitor.stop();
        super.onDestroy();
    }

    /** Runs a script in the current page; callable from any thread. */
    public void runScript(String script) {
        // The field is read once into a local, so the null check and the use always see the same
        // view.
        WebView view = webView;
        if (view != null) runOnUiThread(new UiUpdateTask(this, view, script));
    }

    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void startForegroundService(boolean microphone) {
        // The extra tells the service whether to add the microphone type when it goes to the
        // foreground.
        Intent intent = new Intent(this, WalkieTalkieForegroundService.class)
                .putExtra(WalkieTalkieForegroundService.EXTRA_MICROPHONE, microphone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationHelper.startForegroundService(this, intent);
        else startService(intent);
    }

    public void requestBatteryExemption() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Returns early when there is no PowerManager or the app is already exempt, so the
        // settings screen is shown only when it can change something.
        if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())) return;
        try {
            // Any RuntimeException from a missing settings screen is swallowed, leaving the
            // exemption unrequested.
            startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException ignored) {}
    }

    /** A JSON string literal, safe to put into a script. */
    public static String jsQuote(String value) {
        // Wraps the value in double quotes and escapes it, so a"b becomes "a\"b" and can sit
        // inside a script as a string literal.
        return JSONObject.quote(value);
    }

    /**
     * Returns true when the WebView must not load the link: the bundled page stays in the WebView,
     * other http and https links open outside, anything else is refused.
     */
    public static boolean handleUrlNavigation(WalkieTalkieActivity activity, Uri uri) {
        if (uri == null) return true;
        // A prefix match keeps the page and its fragments, such as PAGE_URL + "#top", inside the
        // WebView.
        if (uri.toString().startsWith(PAGE_URL)) return false;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException ignored) {}
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from a cancelled request, counts as a denial; only the first
        // permission's result is read.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // As the tests show, 9101 answers the bridge's microphone request and 9103 answers its
        // Bluetooth output request.
        if (requestCode == 9101) {
            if (granted) new ShutdownTask(bridge, 2).run();
            else runScript("window.WalkieApp&&window.WalkieApp.audioPermission(false);");
        } else if (requestCode == 9103) {
            // On denial the output falls back to "speaker" before ActionTask runs, so the task
            // reports the output actually in use.
            if (!granted) audioOutput = "speaker";
            new ActionTask(bridge, audioOutput, 1).run();
        }
    }
}
