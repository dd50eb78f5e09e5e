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
  public final Object target;

  public LinkMonitorTask(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override public final void run() {
    switch (mode) {
      case 1:
        // The probe runs only while a connect is scheduled, the client is not shut down and
        // auto-connect is on. Otherwise nothing is reposted and the cycle ends.
        if (((WalkieRelayClient) target).connectScheduled.get()
          && !((WalkieRelayClient) target).shutdown.get()
          && ((WalkieRelayClient) target).autoConnect.get()) {
          final WalkieRelayClient client = (WalkieRelayClient) target;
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
          ((WalkieRelayClient) target).mainHandler.postDelayed(this, 5_000L);
        }
        return;
      // The watchdog keeps going while a timeout is pending, the client is not shut down and
      // auto-connect is on.
      case 0:
        if (((WalkieRelayClient) target).timeoutPending.get()
          && !((WalkieRelayClient) target).shutdown.get()
          && ((WalkieRelayClient) target).autoConnect.get()) {
          final WebSocket socket = ((WalkieRelayClient) target).webSocket;
          final long now = SystemClock.elapsedRealtime();
          if (socket != null && ((WalkieRelayClient) target).joined.get()) {
            // The link counts as stale after more than 18 s without activity when isHuawei is
            // true, and 45 s otherwise. A lastActivityAt of 0 never triggers it. elapsedRealtime
            // keeps counting during sleep.
            final long heartbeatLimit = WalkieRelayClient.isHuawei() ? 18_000L : 45_000L;
            if (((WalkieRelayClient) target).lastActivityAt > 0L
                && now - ((WalkieRelayClient) target).lastActivityAt > heartbeatLimit) {
              ((WalkieRelayClient) target).joined.set(false);
              ((WalkieRelayClient) target).postStatus(
                "reconnecting", "Refreshing the live audio link automatically…");
              ((WalkieRelayClient) target).cancelPendingCallbacks();
              try {
                socket.cancel();
              } catch (RuntimeException ignored) {
              }
              ((WalkieRelayClient) target).scheduleReconnect();
              // No repost here, because scheduleReconnect takes over. Errors from cancel are
              // ignored so the reconnect is still scheduled.
              return;
            }
            // A ping goes out on every tick. A failed send is ignored and the next check runs
            // after 5 s or 10 s.
            try {
              final String heartbeat = ((WalkieRelayClient) target).buildControlMessage("ping", false);
              socket.send(heartbeat);
            } catch (RuntimeException ignored) {
            }
            ((WalkieRelayClient) target).mainHandler.postDelayed(this,
              WalkieRelayClient.isHuawei() ? 5_000L : 10_000L);
            return;
          }
          // A join with no answer for more than 8,000 ms forces a reconnect. joinSentAt is reset
          // to 0 so the same join cannot trigger twice.
          if (socket != null && ((WalkieRelayClient) target).joinSentAt > 0L
              && now - ((WalkieRelayClient) target).joinSentAt > 8_000L) {
            ((WalkieRelayClient) target).joined.set(false);
            ((WalkieRelayClient) target).joinSentAt = 0L;
            // The field is cleared only if it still holds this socket, so a socket that has
            // already replaced it is kept.
            if (((WalkieRelayClient) target).webSocket == socket)
              ((WalkieRelayClient) target).webSocket = null;
            ((WalkieRelayClient) target).postStatus(
              "reconnecting", "The Android channel did not answer. Reconnecting automatically…");
            ((WalkieRelayClient) target).cancelPendingCallbacks();
            try {
              socket.cancel();
            } catch (RuntimeException ignored) {
            }
            ((WalkieRelayClient) target).scheduleReconnect();
            return;
          }
          ((WalkieRelayClient) target).mainHandler.postDelayed(this,
            WalkieRelayClient.isHuawei() ? 5_000L : 10_000L);
        }
        return;
    }
  }
}
