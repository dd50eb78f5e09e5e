package app.bridge;

import android.os.SystemClock;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import connection.HttpCall;
import http.HttpClient;
import http.Request;
import http.RequestBuilder;
import http.WebSocket;
import logs.DispatchLog;
import tasks.AsyncCall;
import tasks.CallInfo;
import tasks.Dispatcher;
import websocket.RealWebSocket;

/**
 * Runs one of three jobs chosen by mode. The default mode drains a Dispatcher queue, mode 1 runs a
 * health probe every 5 s, and mode 0 is a link watchdog. Modes 0 and 1 stop by not reposting
 * themselves.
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
      default:
        // The loop takes calls until nextCall returns null. nextCall is only read under the
        // dispatcher's lock.
        for (;;) {
          Dispatcher dispatcher = (Dispatcher) target;
          AsyncCall task;
          synchronized (dispatcher) {
            task = dispatcher.nextCall();
          }
          if (task == null) return;
          CallInfo info = task.callInfo;
          // This is read once per call so the start and end logs always pair up. startedAt stays
          // -1 when logging is off and is only used when loggable.
          boolean loggable = Dispatcher.logger.isLoggable(Level.FINE);
          long startedAt;
          if (loggable) {
            startedAt = System.nanoTime();
            DispatchLog.log(task, info, "starting");
          } else {
            startedAt = -1L;
          }
          try {
            Dispatcher.runTask(dispatcher, task);
          } catch (Throwable e) {
            try {
              // Hand the loop to another thread before the failure propagates.
              ((ThreadPoolExecutor) dispatcher.backend.delegate).execute(this);
              // The loop has already been resubmitted, so rethrowing ends only this thread. The
              // finally block still logs the failure before the throwable leaves.
              throw e;
            } finally {
              if (loggable) {
                DispatchLog.log(task, info,
                  "failed a run in ".concat(DispatchLog.formatDuration(System.nanoTime() - startedAt)));
              }
            }
          }
          if (loggable) {
            DispatchLog.log(task, info,
              "finished run in ".concat(DispatchLog.formatDuration(System.nanoTime() - startedAt)));
          }
        }
      case 1:
        // The probe runs only while a connect is scheduled, the client is not shut down and
        // auto-connect is on. Otherwise nothing is reposted and the cycle ends.
        if (((WalkieRelayClient) target).connectScheduled.get()
          && !((WalkieRelayClient) target).shutdown.get()
          && ((WalkieRelayClient) target).autoConnect.get()) {
          final WalkieRelayClient client = (WalkieRelayClient) target;
          // Private channels skip the health probe.
          if (!client.shutdown.get() && client.autoConnect.get()
              && (client.channelName == null || !client.channelName.startsWith("private:"))) {
            final RequestBuilder builder = new RequestBuilder(1);
            builder.url("https://relay-host.example/healthz");
            builder.method("GET", null);
            builder.header("User-Agent", "WalkieTalkieHRL-Android/1.3.58");
            final Request request = builder.build();
            final HttpClient httpClient = client.httpClient;
            // The probe is asynchronous, so its result arrives in HealthCheckCallback rather than
            // in this run.
            new HttpCall(httpClient, request, false).enqueue(new HealthCheckCallback(client));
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
          if (socket != null && ((WalkieRelayClient) target).pttHeld.get()) {
            // The link counts as stale after more than 18 s without activity when isHuawei is
            // true, and 45 s otherwise. A lastActivityAt of 0 never triggers it. elapsedRealtime
            // keeps counting during sleep.
            final long heartbeatLimit = WalkieRelayClient.isHuawei() ? 18_000L : 45_000L;
            if (((WalkieRelayClient) target).lastActivityAt > 0L
                && now - ((WalkieRelayClient) target).lastActivityAt > heartbeatLimit) {
              ((WalkieRelayClient) target).pttHeld.set(false);
              ((WalkieRelayClient) target).postStatus(
                "reconnecting", "Refreshing the live audio link automatically…");
              ((WalkieRelayClient) target).cancelPendingCallbacks();
              try {
                ((RealWebSocket) socket).cancel();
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
              ((RealWebSocket) socket).send(heartbeat);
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
            ((WalkieRelayClient) target).pttHeld.set(false);
            ((WalkieRelayClient) target).joinSentAt = 0L;
            // The field is cleared only if it still holds this socket, so a socket that has
            // already replaced it is kept.
            if (((WalkieRelayClient) target).webSocket == socket)
              ((WalkieRelayClient) target).webSocket = null;
            ((WalkieRelayClient) target).postStatus(
              "reconnecting", "The Android channel did not answer. Reconnecting automatically…");
            ((WalkieRelayClient) target).cancelPendingCallbacks();
            try {
              ((RealWebSocket) socket).cancel();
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
