/*
 * Static helpers that turn on TLS session tickets for an SSLSocket through Android's SSLSockets,
 * and start a foreground service with a given notification and service type.
 */
package app.bridge;

import android.app.Notification;
import android.net.ssl.SSLSockets;

import com.selnovan.walkietalkiehrl.WalkieTalkieForegroundService;

import javax.net.ssl.SSLSocket;

public abstract class PlatformCompat {
  public static void enableSessionTickets(SSLSocket socket) {
    SSLSockets.setUseSessionTickets(socket, true);
  }

  public static void startForegroundCompat(WalkieTalkieForegroundService service, Notification notification, int serviceType) {
    // 1110 is the id of the foreground notification
    service.startForeground(1110, notification, serviceType);
  }
}
