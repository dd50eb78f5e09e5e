/*
 * Puts the app into the foreground with an ongoing notification. Each start command builds the
 * notification, on API 26 and up in a channel registered first, and then promotes the service. The
 * microphone extra decides whether the foreground type includes the microphone on API 29 and up.
 */
package com.selnovan.walkietalkiehrl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.bridge.NotificationHelper;
import app.bridge.PlatformCompat;

/**
 * Keeps the app running in the foreground with its notification while the user wants it to.
 */
public class WalkieTalkieForegroundService extends Service {
    public static final String EXTRA_MICROPHONE = "microphone";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and that case
        // counts as no microphone.
        boolean microphone = intent != null && intent.getBooleanExtra(EXTRA_MICROPHONE, false);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createNotificationChannel();
            NotificationHelper.setChannelDescription(channel);
            NotificationHelper.hideChannelBadge(channel);
            // The channel must be registered with the NotificationManager before a notification
            // that uses it is posted.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = NotificationHelper.newNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Tapping the notification opens the main activity. FLAG_IMMUTABLE is required for pending
        // intents from API 31 on.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, WalkieTalkieActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setContentIntent(open)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            // Media playback is always declared; the microphone type is added only when the
            // starter asked for it.
            if (microphone) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            PlatformCompat.startForegroundCompat(this, notification, types);
        } else {
            // Before API 29, no foreground type is passed, only the notification id 1110.
            startForeground(1110, notification);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
