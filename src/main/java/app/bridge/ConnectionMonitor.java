/*
 * Tracks whether the device is online, what kind of network it uses, and a 0–4 signal level.
 * refreshNetworkState polls ConnectivityManager and sets the three volatile fields.
 * startSignalMonitoring calls it and then, when READ_PHONE_STATE is granted, registers a listener
 * that feeds updateSignalLevel: SignalStrengthCallback on API 31+, LegacySignalListener before
 * that. On API 31+ the callbacks run on the single-thread executor, so the fields are written from
 * more than one thread.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ConnectionMonitor {
    public final android.content.Context context;

    public final TelephonyManager telephonyManager;

    public final ConnectivityManager connectivityManager;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SignalStrengthCallback telephonyCallback;

    public LegacySignalListener phoneListener;

    public volatile boolean online;

    public volatile boolean registered;

    /**
     * -1 means unknown or offline; refreshNetworkState fills in a default level only while it is
     * negative.
     */
    public volatile int signalLevel = -1;

    /**
     * startSignalMonitoring treats the initial "Cellular" as not yet labelled.
     */
    public volatile String networkType = "Cellular";

    public ConnectionMonitor(WalkieTalkieActivity activity) {
        context = activity.getApplicationContext();
        telephonyManager = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
    }

    /**
     * getLevel gives 0 to 4. Without READ_PHONE_STATE, or on a SecurityException, the previous
     * networkType label stays; on Wi-Fi, its label and level 4 stay.
     */
    public static void updateSignalLevel(ConnectionMonitor monitor, SignalStrength signalStrength) {
        // Skipped on Wi-Fi so a cellular reading never replaces the fixed level 4.
        if (signalStrength != null && !"Wi-Fi".equals(monitor.networkType)) {
            monitor.signalLevel = signalStrength.getLevel();
            if (monitor.telephonyManager != null && monitor.hasPhoneStatePermission()) {
                try {
                    monitor.networkType = networkTypeLabel(monitor.currentDataNetworkType());
                } catch (SecurityException ignored) {
                }
            }
        }
    }

    /**
     * LTE gives "LTE", NR gives "5G", and HSPA, HSPAP or UMTS give "3G". Anything else, including
     * NETWORK_TYPE_UNKNOWN, gives "Cellular".
     */
    public static String networkTypeLabel(int networkType) {
        if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
            return "5G";
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
            return "LTE";
        }
        if (networkType == TelephonyManager.NETWORK_TYPE_HSPA
                || networkType == TelephonyManager.NETWORK_TYPE_HSPAP
                || networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
            return "3G";
        }
        return "Cellular";
    }

    /**
     * Returns NETWORK_TYPE_UNKNOWN (labelled "Cellular") when there is no TelephonyManager, no
     * permission, or the query throws. getDataNetworkType is used from API 24 and getNetworkType
     * before that.
     */
    public final int currentDataNetworkType() {
        if (telephonyManager == null || !hasPhoneStatePermission()) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        try {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? telephonyManager.getDataNetworkType()
                    : telephonyManager.getNetworkType();
        } catch (SecurityException ignored) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    public final boolean hasPhoneStatePermission() {
        return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public final void refreshNetworkState() {
        if (connectivityManager == null) {
            return;
        }
        // A SecurityException leaves all three fields as they were.
        try {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null
                    ? null
                    : connectivityManager.getNetworkCapabilities(network);
            // An active network without NET_CAPABILITY_INTERNET also counts as offline. Resetting
            // the level to -1 lets the defaults apply again when a network returns.
            if (capabilities == null
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                online = false;
                networkType = "Offline";
                signalLevel = -1;
                return;
            }
            online = true;
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports is
            // labelled "Wi-Fi" at level 4.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkType = "Wi-Fi";
                signalLevel = 4;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = telephonyManager != null && hasPhoneStatePermission()
                        ? networkTypeLabel(currentDataNetworkType())
                        : "Mobile data";
                // The level 3 is used only while no level is known; a level already set by the
                // signal listener is kept.
                if (signalLevel < 0) {
                    signalLevel = 3;
                }
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                networkType = "Ethernet";
                if (signalLevel < 0) {
                    signalLevel = 4;
                }
            } else {
                networkType = "Internet";
                if (signalLevel < 0) {
                    signalLevel = 3;
                }
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Returns at once while a listener is registered.
     */
    public synchronized void startSignalMonitoring() {
        if (registered) {
            return;
        }
        refreshNetworkState();
        // Without the permission nothing is registered and registered stays false, so a later call
        // after the grant tries again.
        if (telephonyManager == null || !hasPhoneStatePermission()) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = new SignalStrengthCallback(this);
                telephonyManager.registerTelephonyCallback(executor, telephonyCallback);
            } else {
                phoneListener = new LegacySignalListener(this);
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            // Replaces only the default label: refreshNetworkState has labelled any network it found.
            if ("Cellular".equals(networkType)) {
                networkType = networkTypeLabel(currentDataNetworkType());
            }
            // Set only after registration succeeded; a SecurityException leaves it false so a
            // later call retries.
            registered = true;
        } catch (SecurityException ignored) {
        }
    }

}
