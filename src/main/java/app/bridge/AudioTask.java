/*
 * Runnable posted by WalkieRelayClient, with one of two jobs chosen by taskType. Type 0 is the
 * microphone loop. It reads an AudioRecord into a 1280-byte staging buffer, cuts it into 640-byte
 * frames, applies gain, and sends each frame over the WebSocket, backing off when the send queue
 * fills. Any other type re-sends the "ptt" control message on a given socket. Both jobs carry the
 * generation they were made for and do nothing once the client has moved past it.
 */
package app.bridge;

import android.media.AudioRecord;

import java.util.Arrays;

import okhttp3.WebSocket;
import okio.ByteString;

public final class AudioTask implements Runnable {
    public final WalkieRelayClient owner;

    public final long generation;

    public final Object target;

    public final int taskType;

    public AudioTask(WalkieRelayClient owner, long generation, Object target, int type) {
        this.taskType = type;
        this.owner = owner;
        this.generation = generation;
        this.target = target;
    }

    @Override
    public void run() {
        switch (taskType) {
            case 0:
                WalkieRelayClient client = this.owner;
                long generation = this.generation;
                AudioRecord record = (AudioRecord) target;
                byte[] samples = new byte[1280];
                byte[] pcm = new byte[640];
                try {
                    int filled = 0;
                    // Counts negative reads since the last nonzero read; the third one releases
                    // push-to-talk and ends the loop. Reads of 0 neither count nor reset it.
                    int readFailures = 0;
                    while (client.captureRunning.get() && client.captureCounter.get() == generation && !client.shutdown.get()) {
                        // The last argument 0 is AudioRecord.READ_BLOCKING. The size never exceeds
                        // the space left in samples.
                        int read = record.read(samples, filled, samples.length - filled, 0);
                        if (read < 0) {
                            if (++readFailures >= 3) {
                                client.schedulePttRelease(generation);
                                break;
                            }
                        } else if (read != 0) {
                            filled += read;
                            // Drains whole frames and moves the rest to the front. Example: filled
                            // 900 copies 640 bytes out and moves the 260-byte tail to index 0.
                            while (filled >= pcm.length && client.captureRunning.get() && client.captureCounter.get() == generation && !client.shutdown.get()) {
                                System.arraycopy(samples, 0, pcm, 0, pcm.length);
                                filled -= pcm.length;
                                if (filled > 0) {
                                    System.arraycopy(samples, pcm.length, samples, 0, filled);
                                }
                                WalkieRelayClient.applyGain(pcm, pcm.length, 0.92F);
                                WebSocket socket = client.webSocket;
                                // Frames read while not transmitting, not joined or without a
                                // socket are dropped.
                                if (!client.transmitting || !client.joined.get() || socket == null) {
                                    continue;
                                }
                                byte[] packet;
                                long pendingBytes = socket.queueSize();
                                // With 49152 or more bytes waiting, the frame goes through
                                // encodeAdpcm instead of prependFrameHeader. Above 65536 it is not
                                // sent at all.
                                if (pendingBytes >= 49152) {
                                    packet = client.encodeAdpcm(pcm);
                                } else {
                                    packet = WalkieRelayClient.prependFrameHeader(pcm);
                                }
                                if (packet == null) {
                                    continue;
                                }
                                byte[] outbound = Arrays.copyOf(packet, packet.length);
                                if (pendingBytes > 65536) {
                                    // Send queue is backed up: the frame is dropped.
                                    if (++client.frameCount < 10) {
                                        continue;
                                    }
                                    if (client.rejoinPending.compareAndSet(false, true)) {
                                        client.mainHandler.post(new ActionTask(client, socket, 4));
                                    }
                                } else {
                                    // A queued frame resets the drop count.
                                    client.frameCount = 0;
                                    ByteString payload = ByteString.of(outbound);
                                    if (socket.send(payload)) {
                                        client.sendLevels(WalkieRelayClient.computeRms(pcm, pcm.length), 0, false);
                                        continue;
                                    }
                                    // OkHttp refuses the message once the socket is closing or
                                    // failed, so the same rejoin is requested and the frame loop
                                    // stops.
                                    if (client.rejoinPending.compareAndSet(false, true)) {
                                        client.mainHandler.post(new ActionTask(client, socket, 4));
                                    }
                                }
                                // Leaves only the frame loop; readFailures is then reset, and
                                // reading continues while the outer conditions hold.
                                break;
                            }
                            readFailures = 0;
                        }
                    }
                } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
                    client.schedulePttRelease(generation);
                } finally {
                    // Only a capture still on its own generation clears captureRunning, so a newer
                    // capture keeps its flag.
                    if (client.captureCounter.get() == generation) {
                        client.captureRunning.set(false);
                    }
                }
                break;
            default:
                WalkieRelayClient client2 = this.owner;
                long expectedGeneration = this.generation;
                WebSocket webSocket = (WebSocket) target;
                // Each condition is re-read at run time, because the press may have ended, the
                // socket may have been replaced, or commandCounter may have moved on.
                if (client2.transmitting && client2.pttPressed && client2.commandCounter.get() == expectedGeneration && client2.webSocket == webSocket && client2.joined.get()) {
                    webSocket.send(client2.buildControlMessage("ptt", true));
                    break;
                }
                break;
        }
    }
}
