/*
 * Tracks the device's data connection and cellular signal, and reports them with a push-to-talk
 * flag as a small JSON status string. start registers a signal-strength listener (a
 * TelephonyCallback on API 31 and later, a PhoneStateListener before that), and each callback goes
 * through update to store a bar level and network label. refreshNetwork runs in start and in every
 * snapshot, so it reclassifies the active network through ConnectivityManager and may overwrite
 * that level and label. The volatile fields are shared between the caller and the callback thread,
 * while start and stop are synchronized with each other.
 */
package com.selnovan.walkietalkiehrl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CellularLink {
    private final Context context;
    private final TelephonyManager telephony;
    private final ConnectivityManager connectivity;
    /**
     * Only the API 31+ TelephonyCallback uses this executor to deliver its callbacks.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private volatile boolean monitoring;
    private volatile boolean registered;
    private volatile boolean pttActive;
    /**
     * A value of -1 means unknown. Otherwise it holds the 0 to 4 bars from
     * SignalStrength.getLevel, or a default of 3 or 4 chosen by refreshNetwork.
     */
    private volatile int level = -1;
    private volatile String network = "Cellular";
    private TelephonyCallback callback;
    private PhoneStateListener legacyListener;

    public CellularLink(Context appContext) {
        context = appContext.getApplicationContext();
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public synchronized boolean start() {
        if (registered) return true;
        refreshNetwork();
        // Without telephony or READ_PHONE_STATE, no listener is registered. The result is whatever
        // refreshNetwork just set, so it is true on any connection that has internet.
        if (telephony == null || !hasPermission()) return monitoring;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                callback = new SignalCallback();
                telephony.registerTelephonyCallback(executor, callback);
            } else {
                legacyListener = new PhoneStateListener() {
                    @Override public void onSignalStrengthsChanged(SignalStrength signalStrength) { update(signalStrength); }
                };
                telephony.listen(legacyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            // Keeps the "Wi-Fi" label from refreshNetwork so that a cellular data type does not
            // replace it.
            if (!"Wi-Fi".equals(network)) network = networkName(telephony.getDataNetworkType());
            registered = true;
            monitoring = true;
        } catch (SecurityException ignored) {
            return false;
        }
        return monitoring;
    }

    public synchronized void stop() {
        if (telephony == null || !registered) return;
        try {
            if (Build.VERSION.SDK_INT >= 31 && callback != null) telephony.unregisterTelephonyCallback(callback);
            else if (legacyListener != null) telephony.listen(legacyListener, PhoneStateListener.LISTEN_NONE);
        } catch (SecurityException ignored) {
        } finally {
            callback = null;
            legacyListener = null;
            registered = false;
            monitoring = false;
        }
    }

    public void setPttActive(boolean active) { pttActive = active; }

    public String snapshot() {
        try {
            refreshNetwork();
            JSONObject json = new JSONObject();
            // When the level is known, each bar is worth 25, so level 3 gives 75 and level 4 gives
            // 100. When the level is unknown, the result is 60 if monitoring is true and 0
            // otherwise.
            json.put("percent", level < 0 ? monitoring ? 60 : 0 : Math.min(100, level * 25));
            json.put("network", network);
            json.put("monitoring", monitoring);
            json.put("ptt", pttActive);
            return json.toString();
        } catch (Exception ignored) {
            // This fixed fallback is returned if building the JSON throws.
            return "{\"percent\":0,\"network\":\"Cellular\",\"monitoring\":false,\"ptt\":false}";
        }
    }

    private void update(SignalStrength signalStrength) {
        if (signalStrength == null) return;
        level = signalStrength.getLevel();
        if (telephony != null && hasPermission()) {
            try { network = networkName(telephony.getDataNetworkType()); } catch (SecurityException ignored) {}
        }
    }

    private void refreshNetwork() {
        if (connectivity == null) return;
        try {
            Network active = connectivity.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : connectivity.getNetworkCapabilities(active);
            // With no active network or no INTERNET capability, the state resets to offline and
            // the level to unknown.
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                monitoring = false;
                network = "Offline";
                level = -1;
                return;
            }
            monitoring = true;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                network = "Wi-Fi";
                // Wi-Fi forces 4 bars on every refresh and overrides any measured cellular level.
                // A later signal callback can replace it until the next refresh.
                level = 4;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                if (telephony != null && hasPermission()) network = networkName(telephony.getDataNetworkType());
                else network = "Mobile data";
                // A measured level is kept, and 3 is only filled in when the level is unknown.
                if (level < 0) level = 3;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                network = "Ethernet";
                if (level < 0) level = 4;
            } else {
                network = "Internet";
                if (level < 0) level = 3;
            }
        } catch (SecurityException ignored) {}
    }

    /**
     * NR maps to "5G", LTE to "LTE" and HSPA, HSPAP or UMTS to "3G". Any other type falls back to
     * "Cellular".
     */
    private static String networkName(int type) {
        if (type == TelephonyManager.NETWORK_TYPE_NR) return "5G";
        if (type == TelephonyManager.NETWORK_TYPE_LTE) return "LTE";
        if (type == TelephonyManager.NETWORK_TYPE_HSPA || type == TelephonyManager.NETWORK_TYPE_HSPAP || type == TelephonyManager.NETWORK_TYPE_UMTS) return "3G";
        return "Cellular";
    }

    /**
     * On API 31 and later, signal changes arrive here on the executor and are forwarded to update.
     */
    private final class SignalCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        @Override public void onSignalStrengthsChanged(SignalStrength signalStrength) { update(signalStrength); }
    }
}
