/*
 * Runs one of five jobs picked by mode, with holder and argument cast to the types that job
 * expects. Mode 0 opens a release download link and mode 2 opens a checkout page, each only after
 * the parsed URL passes a fixed scheme, host and path check. Mode 1 switches audio output and mode
 * 3 shows a short toast. Any other mode tears down a failed relay socket and schedules a
 * reconnect. Modes 0 to 3 need a WebBridge holder and a String argument; the default needs a
 * WalkieRelayClient and a WebSocket.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.selnovan.walkietalkiehrl.WalkieCheckoutActivity;
import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import okhttp3.WebSocket;

import org.json.JSONObject;

public final class ActionTask implements Runnable {
  public final int mode;
  public final Object holder;
  public final Object argument;

  public ActionTask(Object holder, Object argument, int mode) {
    this.mode = mode;
    this.holder = holder;
    this.argument = argument;
  }

  @Override public final void run() {
    switch (mode) {
      case 2: {
        final WebBridge bridge = (WebBridge) holder;
        final String openUrl = (String) argument;
        Uri openedUri = null;
        if (openUrl != null) {
          try {
            openedUri = Uri.parse(openUrl);
          } catch (RuntimeException ignored) {
          }
        }
        // The session value must be exactly 64 hex characters, so a 63-character value or one
        // containing "g" fails the check below and shows the "not verified" toast.
        final String sessionId = openedUri == null ? null : openedUri.getQueryParameter("session");
        final Context opener = bridge.activity;
        if (openedUri != null && "https".equalsIgnoreCase(openedUri.getScheme())
            && "relay-host.example".equalsIgnoreCase(openedUri.getHost())
            && "/walkie-app-checkout.php".equals(openedUri.getPath())
            && sessionId != null && sessionId.matches("[a-fA-F0-9]{64}")) {
          try {
            // The original string, not the parsed Uri, is handed to the checkout activity under
            // the "checkout_url" extra.
            opener.startActivity(new Intent(opener, WalkieCheckoutActivity.class).putExtra("checkout_url", openUrl));
          } catch (RuntimeException ignored) {
            Toast.makeText(opener, "The secure checkout could not be opened. Please try again.", Toast.LENGTH_LONG).show();
          }
        } else Toast.makeText(opener, "The secure checkout address was not verified.", Toast.LENGTH_LONG).show();
        return;
      }
      case 1: {
        final WalkieTalkieActivity activity = ((WebBridge) holder).activity;
        if (activity.audioRouter == null) return;
        final String requested = (String) argument;
        // Any value other than "bluetooth" (case-insensitive), including null, falls back to
        // "speaker".
        final String output = "bluetooth".equalsIgnoreCase(requested) ? "bluetooth" : "speaker";
        if ("bluetooth".equals(output) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !activity.hasPermission(android.Manifest.permission.BLUETOOTH_CONNECT)) {
          // On Android 12 and later without BLUETOOTH_CONNECT, the choice is only stored in
          // audioOutput and the method returns before switching, so the router keeps its current
          // output and the page is not told.
          activity.audioOutput = output;
          activity.requestPermissions(new String[] {android.Manifest.permission.BLUETOOTH_CONNECT}, 9103);
          return;
        }
        activity.audioRouter.setAudioOutput(output);
        // The page gets the router's actual state from bluetoothOutput rather than the requested
        // value, so a Bluetooth request the router did not honor is reported as "speaker".
        activity.runScript(
          "window.WalkieApp&&window.WalkieApp.audioOutput("
          + JSONObject.quote(activity.audioRouter.bluetoothOutput ? "bluetooth" : "speaker") + ");");
        return;
      }
      case 3:
        Toast.makeText(((WebBridge) holder).activity, (String) argument, Toast.LENGTH_SHORT).show();
        return;
      case 0: {
        final WebBridge bridge = (WebBridge) holder;
        final String url = (String) argument;
        Uri validatedUri = null;
        if (url != null) {
          try {
            validatedUri = Uri.parse(url);
          } catch (RuntimeException ignored) {
          }
        }
        final Context context = bridge.activity;
        if (validatedUri != null && "https".equalsIgnoreCase(validatedUri.getScheme())
            && "relay-host.example".equalsIgnoreCase(validatedUri.getHost())
            && validatedUri.getPath() != null
            && validatedUri.getPath().startsWith("/assets/apk/walkie-apk-release-")) {
          try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, validatedUri));
            Toast.makeText(context, "The verified update is opening in your browser. Android keeps installation under your control.", Toast.LENGTH_LONG).show();
          } catch (RuntimeException ignored) {
            Toast.makeText(context, "The secure update page could not be opened.", Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(context, "This update link is not an official Walkie Talkie HRL release.", Toast.LENGTH_LONG).show();
        }
        return;
      }
      default: {
        final WalkieRelayClient client = (WalkieRelayClient) holder;
        final WebSocket failedSocket = (WebSocket) argument;
        try {
          // Only the socket that is still current is torn down; a late failure for an older
          // socket, a shut-down client or disabled auto-connect returns at once.
          if (client.shutdown.get() || !client.autoConnect.get() || client.webSocket != failedSocket) return;
          client.transmitting = false;
          client.stopCapture();
          client.muted = false;
          client.startPlayback();
          client.joined.set(false);
          client.webSocket = null;
          failedSocket.cancel();
          client.postStatus("reconnecting", "Restoring push-to-talk automatically…");
          client.scheduleReconnect();
        } finally {
          // Clearing rejoinPending in finally resets it even on the early return or when a
          // teardown call throws.
          client.rejoinPending.set(false);
        }
        return;
      }
    }
  }
}
