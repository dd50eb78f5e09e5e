/*
 * Two self-reposting runnables for WalkieRelayClient on its main handler. Mode 1, while
 * connectScheduled is set, sends an HTTP probe whose result goes to PresenceCallback. Mode 0,
 * while timeoutPending is set, either sends a ping or cancels a stale or unanswered socket and
 * calls scheduleReconnect. Each run reads the client's shared flags first, so clearing
 * connectScheduled, timeoutPending or autoConnect, or setting shutdown, ends the loop at the next
 * tick.
 */
package app.bridge;

import android.os.SystemClock;

import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * Runs one of two jobs chosen by mode. Mode 1 runs a health probe every 5 s, and mode 0 is a link
 * watchdog. Modes 0 and 1 stop by not reposting themselves.
 */
public final class LinkMonitorTask implements Runnable {
  public final int mode;
  public final WalkieRelayClient client;

  public LinkMonitorTask(int mode, WalkieRelayClient client) {
    this.mode = mode;
    this.client = client;
  }

  @Override public final void run() {
    switch (mode) {
      case 1:
        if (client.connectScheduled.get()
          && !client.shutdown.get()
          && client.autoConnect.get()) {
          // Private channels skip the health probe.
          if (!client.shutdown.get() && client.autoConnect.get()
              && (client.channelId == null || !client.channelId.startsWith("private:"))) {
            final Request.Builder builder = new Request.Builder();
            builder.url("https://relay-host.example/healthz");
            builder.method("GET", null);
            builder.header("User-Agent", "WalkieTalkieHRL-Android/1.3.58");
            final Request request = builder.build();
            // The probe is asynchronous, so its result arrives in PresenceCallback rather than
            // in this run.
            client.httpClient.newCall(request).enqueue(new PresenceCallback(client));
          }
          // Reposting happens even on private channels, so the loop keeps running and probing
          // resumes if channelId changes.
          client.mainHandler.postDelayed(this, 5_000L);
        }
        return;
      case 0:
        if (client.timeoutPending.get()
          && !client.shutdown.get()
          && client.autoConnect.get()) {
          final WebSocket socket = client.webSocket;
          final long now = SystemClock.elapsedRealtime();
          if (socket != null && client.joined.get()) {
            // For example, with lastActivityAt 20 s old, a joined link is dropped when isHuawei()
            // is true (limit 18 s) but kept otherwise (limit 45 s).
            final long heartbeatLimit = WalkieRelayClient.isHuawei() ? 18_000L : 45_000L;
            // A lastActivityAt of 0 skips this check, so the timeout cannot fire before the first
            // recorded activity.
            if (client.lastActivityAt > 0L
                && now - client.lastActivityAt > heartbeatLimit) {
              client.joined.set(false);
              client.postStatus(
                "reconnecting", "Refreshing the live audio link automatically…");
              client.cancelPendingCallbacks();
              try {
                socket.cancel();
              } catch (RuntimeException ignored) {
              }
              client.scheduleReconnect();
              return;
            }
            try {
              final String heartbeat = client.buildControlMessage("ping", false);
              socket.send(heartbeat);
            } catch (RuntimeException ignored) {
            }
            client.mainHandler.postDelayed(this,
              WalkieRelayClient.isHuawei() ? 5_000L : 10_000L);
            return;
          }
          // Before joined is set, a join left unanswered for more than 8 s counts as failed.
          if (socket != null && client.joinSentAt > 0L
              && now - client.joinSentAt > 8_000L) {
            client.joined.set(false);
            client.joinSentAt = 0L;
            // The field is cleared only if it still points at the socket read above, so a newer
            // socket set meanwhile is kept.
            if (client.webSocket == socket)
              client.webSocket = null;
            client.postStatus(
              "reconnecting", "The Android channel did not answer. Reconnecting automatically…");
            client.cancelPendingCallbacks();
            try {
              socket.cancel();
            } catch (RuntimeException ignored) {
            }
            client.scheduleReconnect();
            return;
          }
          client.mainHandler.postDelayed(this,
            WalkieRelayClient.isHuawei() ? 5_000L : 10_000L);
        }
        return;
    }
  }
}
