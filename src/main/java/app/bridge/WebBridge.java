/*
 * Exposes methods to a WebView page's JavaScript through @JavascriptInterface. Page script can use
 * them to drive the activity's audio relay client, telephony monitor, shared preferences and
 * foreground service. Calls that change power, output, dialogs or shutdown are queued onto the UI
 * thread as PowerTask, ActionTask or ShutdownTask objects, each tagged with a numeric mode.
 * Getters and channel selection read or change the activity's audioRouter directly on the calling
 * thread. Most methods return early or fall back to a default when audioRouter is null, so the
 * page can call them before the router exists.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.selnovan.walkietalkiehrl.CellularLink;
import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;
import com.selnovan.walkietalkiehrl.WalkieTalkieForegroundService;

import org.json.JSONObject;

public final class WebBridge {
    public final WalkieTalkieActivity activity;

    public WebBridge(WalkieTalkieActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setPtt(boolean down) {
        // The third argument selects which action the shared task performs: PowerTask gets mode 1
        // here and mode 0 in setPower.
        activity.runOnUiThread(new PowerTask(WebBridge.this, down, 1));
    }

    @JavascriptInterface
    public void setPower(boolean on) {
        activity.runOnUiThread(new PowerTask(WebBridge.this, on, 0));
    }

    @JavascriptInterface
    public boolean isAudioReady() {
        WalkieRelayClient router = activity.audioRouter;
        // Reports ready only once the router exists and its joined flag is set.
        return router != null && router.joined.get();
    }

    @JavascriptInterface
    public String audioOutput() {
        WalkieRelayClient router = activity.audioRouter;
        return router != null && router.bluetoothOutput ? "bluetooth" : "speaker";
    }

    @JavascriptInterface
    public int initialChannel() {
        WalkieRelayClient router = activity.audioRouter;
        // Reports channel 3 until a router exists.
        return router == null ? 3 : router.channelNumber;
    }

    @JavascriptInterface
    public int appVersionCode() {
        try { 
            // Falls back to 0 if the package lookup fails; appVersionName does the same with an
            // empty string.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; 
        } catch (PackageManager.NameNotFoundException e) { 
            return 0; 
        }
    }

    @JavascriptInterface
    public String appVersionName() {
        try { 
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; 
        } catch (PackageManager.NameNotFoundException e) { 
            return ""; 
        }
    }

    @JavascriptInterface
    public String signal() {
        CellularLink monitor = activity.telephonyMonitor;
        // This default is returned when snapshot throws. A null monitor also ends here, because
        // its NullPointerException is caught by the empty catch.
        String json = "{\"percent\":0,\"network\":\"Cellular\",\"monitoring\":false,\"ptt\":false}";
        try {
            // The reading: each signal bar counts 25 percent; without a reading, monitoring reports 60
            json = monitor.snapshot();
        } catch (Exception error) {}
        return json;
    }

    @JavascriptInterface
    public void setAuthenticationToken(String token) {
        WalkieRelayClient router = activity.audioRouter;
        if (router == null) return;
        // A null token is stored as an empty string, and other tokens are trimmed. A join request
        // is resent only when a socket already exists; otherwise the token is just stored on the
        // router.
        router.token = token == null ? "" : token.trim();
        if (router.webSocket != null) router.sendJoinRequest();
    }

    @JavascriptInterface
    public void selectChannel(int channel) {
        WalkieRelayClient router = activity.audioRouter;
        if (router == null) return;
        // Clamps to the range 1..8, so 0 becomes 1 and 12 becomes 8. The channel is passed both as
        // its decimal string and as the int.
        int clamped = Math.max(1, Math.min(8, channel));
        router.switchChannel(String.valueOf(clamped), null, clamped, true);
    }

    @JavascriptInterface
    public void selectChannelWithToken(int channel, String token) {
        WalkieRelayClient router = activity.audioRouter;
        if (router == null) return;
        int clamped = Math.max(1, Math.min(8, channel));
        router.switchChannel(String.valueOf(clamped), token, clamped, true);
    }

    @JavascriptInterface
    public void selectPrivateChannel(String channelName) {
        WalkieRelayClient router = activity.audioRouter;
        if (router == null) return;
        // Passes a null token. The WithToken variant below hands the caller's token over
        // untrimmed.
        router.joinPrivateChannel(channelName, null);
    }

    @JavascriptInterface
    public void selectPrivateChannelWithToken(String channelName, String token) {
        WalkieRelayClient router = activity.audioRouter;
        if (router == null) return;
        router.joinPrivateChannel(channelName, token);
    }

    @JavascriptInterface
    public void setAudioOutput(final String target) {
        activity.runOnUiThread(new ActionTask(WebBridge.this, target, 1));
    }

    @JavascriptInterface
    public void closeApp() {
        activity.runOnUiThread(new ShutdownTask(WebBridge.this, 0));
    }

    @JavascriptInterface
    public void pttFeedback() {
        activity.runOnUiThread(new ShutdownTask(WebBridge.this, 1));
    }

    @JavascriptInterface
    public void requestMicrophone() {
        activity.runOnUiThread(new ShutdownTask(WebBridge.this, 2));
    }

    @JavascriptInterface
    public void keepAlive(boolean start) {
        if (start) {
          // The service is started whether or not RECORD_AUDIO is granted, with the grant passed
          // along as a flag. The relay connects only when the permission is held.
          activity.startForegroundService(activity.hasPermission(Manifest.permission.RECORD_AUDIO));
          if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            WalkieRelayClient router = activity.audioRouter;
            if (router != null) router.connect();
          }
        } else activity.stopService(new Intent(activity, WalkieTalkieForegroundService.class));
    }

    @JavascriptInterface
    public String loadPersistentState() {
        // Returns "{}" when nothing has been saved yet.
        return activity.getSharedPreferences("walkie_identity_state", Context.MODE_PRIVATE).getString("durable_state", "{}");
    }

    @JavascriptInterface
    public void savePersistentState(String payload) {
        // Rejects null and anything over 65536 chars (UTF-16 units), then rejects text that does
        // not parse as a JSON object. As a result, loadPersistentState only returns stored
        // JSON-object text or its "{}" default.
        if (payload == null || payload.length() > 65536) return;
        try { new org.json.JSONObject(payload); } catch (Exception error) { return; }
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new value.
        activity.getSharedPreferences("walkie_identity_state", Context.MODE_PRIVATE).edit().putString("durable_state", payload).apply();
    }

    @JavascriptInterface
    public void downloadAndInstallUpdate(final String url) {
        // ActionTask mode 0 carries the update URL; the other uses are mode 1 for the output
        // target, 2 for the checkout URL and 3 for a message.
        activity.runOnUiThread(new ActionTask(WebBridge.this, url, 0));
    }

    @JavascriptInterface
    public void openCheckout(final String url) {
        activity.runOnUiThread(new ActionTask(WebBridge.this, url, 2));
    }

    @JavascriptInterface
    public void showMessage(final String message) {
        activity.runOnUiThread(new ActionTask(WebBridge.this, message, 3));
    }
}
