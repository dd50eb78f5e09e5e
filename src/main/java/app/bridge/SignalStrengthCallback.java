/*
 * TelephonyCallback form of the signal listener, registered on API 31+ with the monitor's
 * executor; each update goes to ConnectionMonitor.updateSignalLevel.
 */
package app.bridge;

import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;

public final class SignalStrengthCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
    public final ConnectionMonitor monitor;

    public SignalStrengthCallback(ConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        ConnectionMonitor.updateSignalLevel(monitor, signalStrength);
    }
}
