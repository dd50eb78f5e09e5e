/*
 * Applies power and push-to-talk changes from the page to WalkieTalkieActivity and its
 * WalkieRelayClient. Mode 0 turns the relay on, starting the foreground service and connecting
 * once RECORD_AUDIO is granted, or off, tearing down capture, playback and the socket. It then
 * reports the resulting power state to the page. Other modes pass the push-to-talk flag to the
 * telephony monitor and the router.
 */
package app.bridge;

import android.Manifest;
import android.content.Intent;

import com.selnovan.walkietalkiehrl.WalkieTalkieForegroundService;

import okhttp3.WebSocket;

public final class PowerTask implements Runnable {
  public final int mode;
  public final WebBridge holder;
  public final boolean enabled;

  public PowerTask(WebBridge holder, boolean enabled, int mode) {
    this.mode = mode;
    this.holder = holder;
    this.enabled = enabled;
  }

  @Override public final void run() {
    switch (mode) {
      default: {
        final WebBridge bridge = holder;
        final boolean enabled = this.enabled;
        bridge.activity.telephonyMonitor.setPttActive(enabled);
        if (bridge.activity.audioRouter != null) bridge.activity.audioRouter.updatePushToTalk(enabled);
        return;
      }
      case 0: {
        final WebBridge bridge = holder;
        final boolean enabled = this.enabled;
        final WalkieRelayClient router = bridge.activity.audioRouter;
        if (router == null) return;
        if (enabled) {
          router.enableAutoConnect();
          if (bridge.activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            bridge.activity.startForegroundService(true);
            bridge.activity.audioRouter.connect();
          } else {
            bridge.activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 9101);
          }
        } else {
          // getAndSet runs the teardown only on the change from on to off, so a repeated power-off
          // skips it but still stops the service and reports the state.
          if (router.autoConnect.getAndSet(false)) {
            router.pttPressed = false;
            router.connectScheduled.set(false);
            router.mainHandler.removeCallbacks(router.connectTask);
            router.cancelPendingCallbacks();
            router.transmitting = false;
            router.muted = true;
            router.stopCapture();
            router.joined.set(false);
            final WebSocket socket = router.webSocket;
            router.webSocket = null;
            // Close code 1000 is the WebSocket normal closure.
            if (socket != null) socket.close(1000, "power off");
            router.stopAll();
            router.host.updateOnlineUsers(0, 0);
            router.postStatus("off", "Walkie Talkie is powered off. You have left the live channel.");
          }
          bridge.activity.stopService(new Intent(bridge.activity, WalkieTalkieForegroundService.class));
        }
        // The state is read back from autoConnect rather than taken from the request, so the page
        // sees what the router holds after this run.
        bridge.activity.runScript(
          "window.WalkieApp&&window.WalkieApp.powerState("
          + bridge.activity.audioRouter.autoConnect.get() + ");");
        return;
      }
    }
  }
}
