/*
 * Signal listener for the PhoneStateListener API used before API 31; each update goes to
 * ConnectionMonitor.updateSignalLevel for its monitor.
 */
package app.bridge;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public final class LegacySignalListener extends PhoneStateListener {
    public final ConnectionMonitor monitor;

    public LegacySignalListener(ConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        ConnectionMonitor.updateSignalLevel(monitor, signalStrength);
    }
}
