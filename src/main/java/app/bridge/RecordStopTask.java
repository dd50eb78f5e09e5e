/*
 * Restarts the AudioRecord during push-to-talk, but only while the capture generation it was built
 * for is current and the client is joined and transmitting.
 */
package app.bridge;

import android.media.AudioRecord;

public final class RecordStopTask implements Runnable {
    public final long generation;

    public final WalkieRelayClient owner;

    public RecordStopTask(WalkieRelayClient owner, long generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void run() {
        WalkieRelayClient client = owner;
        long generation = this.generation;
        try {
            if (!client.shutdown.get() && client.autoConnect.get() && client.joined.get() && client.transmitting && client.pttPressed && client.captureCounter.get() == generation) {
                // Bumping captureCounter makes the running AudioTask loop for this generation stop
                // at its next check, and that loop's finally then leaves captureRunning alone.
                client.captureCounter.incrementAndGet();
                client.captureRunning.set(false);
                AudioRecord recorder = client.recorder;
                if (recorder != null) {
                    try {
                        // An IllegalStateException from stop is ignored so the release and
                        // re-preparation still run.
                        recorder.stop();
                    } catch (IllegalStateException e) {
                    }
                }
                client.releaseRecorder();
                client.prepareRecorder();
                // Rechecked because these fields can change while the recorder is rebuilt.
                if (client.transmitting && client.pttPressed && client.joined.get()) {
                    client.startCapture();
                }
            }
        } finally {
            // recorderRestartPending is cleared on every path, including when the checks fail.
            client.recorderRestartPending.set(false);
        }
    }
}
