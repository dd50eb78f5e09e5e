/*
 * Static wrappers for Android calls that each need API 26 or later: starting a foreground service,
 * the notification channel and builder, a short vibration, low-latency AudioTrack mode, and
 * WebView Safe Browsing.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.VibrationEffect;
import android.webkit.WebSettings;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;
import com.selnovan.walkietalkiehrl.WalkieTalkieForegroundService;

public abstract class NotificationHelper {
    public static void startForegroundService(WalkieTalkieActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    /**
     * The channel ID here must match the one in newNotificationBuilder, or the builder targets a
     * channel this class never creates. IMPORTANCE_LOW shows the notification without sound.
     */
    public static NotificationChannel createNotificationChannel() {
        return new NotificationChannel(
                "walkie_talkie_hrl_live",
                "Walkie Talkie HRL",
                NotificationManager.IMPORTANCE_LOW
        );
    }

    public static Notification.Builder newNotificationBuilder(WalkieTalkieForegroundService service) {
        return new Notification.Builder(service, "walkie_talkie_hrl_live");
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Keeps Walkie Talkie HRL ready while it is running in the background.");
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * A single 35 ms pulse at the device's default amplitude.
     */
    public static VibrationEffect createVibration() {
        return VibrationEffect.createOneShot(35L, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void setLowLatencyMode(AudioTrack.Builder builder) {
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
