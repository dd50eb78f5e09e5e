/*
 * Runnable for WalkieRelayClient jobs, chosen by taskType. 0 presses push-to-talk, 1 runs the
 * press debounce, and 2 configures the audio mode. 3 is the playback loop that drains
 * playbackQueue into the AudioTrack. Any other value retries the connection.
 */
package app.bridge;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public final class RelayTask implements Runnable {
    public final WalkieRelayClient owner;

    public final int taskType;

    public RelayTask(WalkieRelayClient owner, int type) {
        this.taskType = type;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                WalkieRelayClient client = this.owner;
                client.updatePushToTalk(true);
                break;
            case 1:
                WalkieRelayClient it = this.owner;
                // Cleared on every run, before any reschedule below.
                it.debouncePending.set(false);
                if (it.pttPressed && !it.transmitting && !it.shutdown.get() && it.autoConnect.get() && it.joined.get()) {
                    if (!it.pendingRelease) {
                        // A press waits for a minimum gap since lastTransmitAt: 650 ms when the
                        // device check holds without Bluetooth output, otherwise 420 ms. Example:
                        // a 420 ms hold after 300 ms reschedules in max(25, 120 + 15) = 135 ms. A
                        // lastTransmitAt of 0 or less presses at once.
                        long minHold = (WalkieRelayClient.isSamsung() && !it.bluetoothOutput) ? 650L : 420L;
                        long since = SystemClock.elapsedRealtime() - it.lastTransmitAt;
                        if (it.lastTransmitAt <= 0 || since >= minHold) {
                            it.updatePushToTalk(true);
                        } else {
                            it.schedulePttDebounce(Math.max(25L, (minHold - since) + 15));
                        }
                    } else {
                        // While a release is still pending, the press is retried every 60 ms.
                        it.schedulePttDebounce(60L);
                    }
                }
                break;
            case 2:
                WalkieRelayClient client2 = this.owner;
                client2.configureAudioMode();
                break;
            case 3:
                WalkieRelayClient it2 = this.owner;
                int recordingTail = 0;
                long lastReceivePacket = 0;
                try {
                    while (!it2.shutdown.get() && it2.autoConnect.get()) {
                        // Transmitting or muting ends playback and discards queued audio.
                        if (it2.transmitting || it2.muted) {
                            it2.playbackQueue.clear();
                            break;
                        }
                        // Waits up to 70 ms for a frame. The write uses mode 0,
                        // AudioTrack.WRITE_BLOCKING, and a short write rebuilds the track.
                        byte[] chunk = it2.playbackQueue.poll(70, TimeUnit.MILLISECONDS);
                        if (chunk != null) {
                            lastReceivePacket = SystemClock.elapsedRealtime();
                            if (!it2.transmitting && !it2.muted) {
                                AudioTrack track = it2.ensurePlaybackTrack();
                                if (track != null && !it2.transmitting && !it2.muted && track.write(chunk, 0, chunk.length, 0) != chunk.length) {
                                    it2.createPlaybackTrack();
                                    it2.postStatus("reconnecting", "Restoring the local speaker route…");
                                }
                            }
                            recordingTail = 0;
                        } else {
                            // Shortly after a burst, write up to two filler frames before leaving the loop.
                            if (it2.pendingRelease && lastReceivePacket > 0 && SystemClock.elapsedRealtime() - lastReceivePacket <= 140 && recordingTail < 2) {
                                AudioTrack track2 = it2.ensurePlaybackTrack();
                                if (track2 != null && !it2.transmitting && !it2.muted) {
                                    // Filler writes are exactly 640 bytes from SILENCE_FRAME; a
                                    // short write rebuilds the track and ends the loop.
                                    if (track2.write(WalkieRelayClient.SILENCE_FRAME, 0, 640, 0) != 640) {
                                        it2.createPlaybackTrack();
                                        it2.postStatus("reconnecting", "Restoring the local speaker route…");
                                        break;
                                    }
                                    recordingTail++;
                                    continue;
                                }
                            }
                            // Once filler frames have been written, the next empty poll ends the
                            // loop. With none written, the loop keeps polling until transmit,
                            // mute, shutdown or auto-connect off.
                            if (recordingTail > 0) {
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the running thread still sees it.
                    Thread.currentThread().interrupt();
                } catch (IllegalArgumentException | IllegalStateException | SecurityException e2) {
                    // An AudioTrack error rebuilds the track and ends this run.
                    it2.createPlaybackTrack();
                    it2.postStatus("reconnecting", "Restoring the local speaker route…");
                } finally {
                    it2.playbackLoopStarted.set(false);
                    // playbackLoopStarted is cleared before this recheck, so two or more frames
                    // queued while the loop was ending start a new loop.
                    if (it2.playbackQueue.size() >= 2 && !it2.shutdown.get() && it2.autoConnect.get() && !it2.transmitting && !it2.muted) {
                        it2.startPlaybackLoop();
                    }
                }
                break;
            default:
                WalkieRelayClient client3 = this.owner;
                // Cleared on every run, even when shut down or auto-connect is off.
                client3.reconnectScheduled.set(false);
                if (!client3.shutdown.get() && client3.autoConnect.get()) {
                    client3.connect();
                }
                break;
        }
    }
}
