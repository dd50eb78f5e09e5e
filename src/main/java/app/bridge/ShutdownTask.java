/*
 * Runs one of three jobs from the page bridge by mode. Mode 0 quits fully: it marks the relay
 * client shut down, stops its timers, push-to-talk, socket, audio and executors, then stops the
 * foreground service and removes the task. Mode 1 gives a short vibration. Other modes start the
 * service, request a battery exemption and connect when RECORD_AUDIO is granted, or ask for it
 * otherwise.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;
import com.selnovan.walkietalkiehrl.WalkieTalkieForegroundService;

import okhttp3.WebSocket;

public final class ShutdownTask implements Runnable {
  public final int mode;
  public final WebBridge holder;

  public ShutdownTask(WebBridge holder, int mode) {
    this.mode = mode;
    this.holder = holder;
  }

  @Override public final void run() {
    switch (mode) {
      case 0: {
        final WebBridge bridge = holder;
        final WalkieRelayClient router = bridge.activity.audioRouter;
        if (router != null) {
          // shutdown and autoConnect are set first so LinkMonitorTask and the socket-failure job
          // in ActionTask see them and stop rescheduling while the rest is torn down.
          router.shutdown.set(true);
          router.autoConnect.set(false);
          router.pttPressed = false;
          router.connectScheduled.set(false);
          router.mainHandler.removeCallbacks(router.connectTask);
          router.cancelPendingCallbacks();
          router.updatePushToTalk(false);
          final WebSocket socket = router.webSocket;
          if (socket != null) socket.close(1000, "power off");
          router.webSocket = null;
          router.stopAll();
          // The HTTP dispatcher's executor gets a graceful shutdown, while the two client
          // executors use shutdownNow, which also interrupts running tasks and drops queued ones.
          router.httpClient.dispatcher().executorService().shutdown();
          router.callExecutor.shutdownNow();
          router.audioExecutor.shutdownNow();
        }
        bridge.activity.stopService(new Intent(bridge.activity, WalkieTalkieForegroundService.class));
        bridge.activity.finishAndRemoveTask();
        return;
      }
      case 1: {
        final WalkieTalkieActivity activity = holder.activity;
        try {
          final Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
          if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              vibrator.vibrate(NotificationHelper.createVibration());
            } else {
              vibrator.vibrate(35L);
            }
            // This return skips the view haptic, which runs only when there is no vibrator or the
            // vibrator call threw.
            return;
          }
        } catch (RuntimeException ignored) {
          // Falls back to view haptics below.
        }
        if (activity.webView != null) activity.webView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return;
      }
      default: {
        final WebBridge bridge = holder;
        if (bridge.activity.hasPermission(Manifest.permission.RECORD_AUDIO)) {
          bridge.activity.startForegroundService(true);
          bridge.activity.requestBatteryExemption();
          if (bridge.activity.audioRouter != null) {
            bridge.activity.audioRouter.enableAutoConnect();
            bridge.activity.audioRouter.connect();
          }
          // The page is told permission is granted only on this branch; when permission is
          // requested instead, nothing is sent here.
          bridge.activity.runScript("window.WalkieApp&&window.WalkieApp.audioPermission(true);");
        } else {
          bridge.activity.requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 9101);
        }
        return;
      }
    }
  }
}
