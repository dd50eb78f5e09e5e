/*
 * Base for JUnit tests of the activity: before each test, launch starts the relay, sets up the
 * activity, fetches the page's bridge and delivers the page-finished callback, and after it finish
 * cancels the app's socket and closes the relay. The static helpers work on the main looper. await
 * idles it against real time until a condition holds, advance moves its clock, answer delivers a
 * permission result, and told searches the scripts given to the page.
 */
package com.selnovan.walkietalkiehrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.bridge.WebBridge;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import relay.RelayStub;

/** Starts the relay stand-in, launches the activity and loads its page, as the app runs. */
public abstract class WalkieHarness {
    protected RelayStub relay;
    protected ActivityController<WalkieTalkieActivity> controller;
    protected WalkieTalkieActivity activity;
    protected WebBridge bridge;

    @Before
    public void launch() throws Exception {
        // The script list is static and shared, so it is cleared to let told see only this test's
        // scripts.
        RecordingWebView.SCRIPTS.clear();
        // The relay listens on fixed port 443, so finish must close it before the next test starts
        // another.
        relay = RelayStub.start();
        controller = Robolectric.buildActivity(WalkieTalkieActivity.class).setup();
        activity = controller.get();
        RecordingWebView page = (RecordingWebView) shadowOf(activity.webView);
        bridge = (WebBridge) page.getJavascriptInterface("WalkieBridge");
        // The page has loaded, as the WebView tells its client.
        page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
    }

    @After
    public void finish() {
        // Cancels the app's socket before the relay closes.
        if (activity.audioRouter.webSocket != null) activity.audioRouter.webSocket.cancel();
        activity.audioRouter.shutdown.set(true);
        relay.close();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (true) {
            // idle runs only tasks already due, without moving the clock; the real-time sleep lets
            // other threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves Robolectric's clock, running what falls due. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The user's answer to the last permission request, delivered as Android delivers it. */
    public static void answer(Activity activity, boolean granted) {
        // A permission request must have been made; without one this is null.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants before dispatching, so a permission check in the activity's callback sees the
        // grant.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Goes through the activity-result path under the platform's permission key, which ends in
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    /**
     * True when any script given to the page contains the fragment.
     */
    public static boolean told(String fragment) {
        for (String script : RecordingWebView.SCRIPTS) if (script.contains(fragment)) return true;
        return false;
    }

    protected void awaitJoined() {
        // Waits until the audio router's joined flag is set.
        await("joined", () -> activity.audioRouter.joined.get());
    }
}
