/*
 * Runs a push-to-talk voice client over an OkHttp WebSocket. It keeps a per-install client id and
 * a session id, sends JSON join and "ptt" control messages, and drives Android capture, playback
 * and audio routing. updatePushToTalk is the hub: a press mutes and stops playback, switches to
 * communication mode, tells the relay and starts capture; a release reverses those steps. An IMA
 * ADPCM encoder and decoder convert between 640-byte 16-bit stereo frames and compact packets, and
 * level meters reach the UI through a script call. AtomicBoolean flags keep several kinds of
 * delayed main-thread task to at most one pending post each, while audio objects are rebuilt under
 * the instance lock.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and mostly volatile or atomic because the task objects built with this
 * instance read and change them from the main thread and the executors.
 */
public final class WalkieRelayClient {

    /**
     * First byte of every packet built by encodeAdpcm.
     */
    private static final byte FRAME_VERSION = 2;
    /**
     * First byte of the 641-byte array built by prependFrameHeader.
     */
    private static final byte RAW_PCM_VERSION = 1;
    private static final int PCM_FRAME_MS = 20;
    private static final int SAMPLE_RATE = 16000;
    /**
     * 640 bytes is 160 interleaved stereo 16-bit samples (160 × 4), the layout encodeAdpcm reads
     * and decodeAdpcm writes; padToFrame and prependFrameHeader also size to it.
     */
    private static final int PCM_FRAME_BYTES = 640;
    /**
     * Only RELEASE_GRACE_MS / 3 = 60 ms is used, as the debounce delay while pendingRelease is
     * set.
     */
    private static final long RELEASE_GRACE_MS = 180L;
    /**
     * Minimum spacing between sendLevels calls that are not forced.
     */
    private static final long LEVEL_REPORT_MS = 80L;
    /**
     * Capacity of playbackQueue, so at most four frames wait for playback.
     */
    private static final int AUDIO_QUEUE_FRAMES = 4;

    /**
     * Keys for the private shared preferences that hold the client id, channel number and output
     * route.
     */
    private static final String PREFS = "walkie_talkie_hrl";
    private static final String PREF_CLIENT_ID = "install_client_id";
    private static final String PREF_CHANNEL = "selected_channel";
    private static final String PREF_AUDIO_OUTPUT = "audio_output";

    /**
     * Standard IMA ADPCM step-index adjustments, indexed by the low three bits of a code: codes
     * 0–3 lower the index by one, codes 4–7 raise it by 2, 4, 6 or 8.
     */
    public static final int[] IMA_INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    /**
     * Standard 89-entry IMA ADPCM step table, so valid indices run 0..88, the range both codec
     * loops clamp to.
     */
    public static final int[] IMA_STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
            41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173,
            190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658,
            724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894,
            6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
            16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };
    /**
     * All-zero 640-byte frame.
     */
    public static final byte[] SILENCE_FRAME = new byte[PCM_FRAME_BYTES];

    public final OkHttpClient httpClient;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * callExecutor runs the capture AudioTask posted by startCapture; audioExecutor is a single
     * thread for the RelayTask loop that startPlaybackLoop starts once.
     */
    public final ExecutorService callExecutor = Executors.newCachedThreadPool();
    public final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
    public final AudioManager audioManager;
    public final String clientId;
    public final String sessionId;
    /**
     * captureRunning and playbackLoopStarted let only one start through via compareAndSet; the
     * pending flags below each keep one delayed task of their kind from being posted twice.
     */
    public final AtomicBoolean captureRunning = new AtomicBoolean(false);
    public final AtomicBoolean playbackLoopStarted = new AtomicBoolean(false);
    public final AtomicBoolean joined = new AtomicBoolean(false);
    public final AtomicBoolean shutdown = new AtomicBoolean(false);
    public final AtomicBoolean autoConnect = new AtomicBoolean(true);
    public final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    public final AtomicBoolean connectScheduled = new AtomicBoolean(false);
    public final AtomicBoolean timeoutPending = new AtomicBoolean(false);
    public final AtomicBoolean recorderRestartPending = new AtomicBoolean(false);
    public final AtomicBoolean rejoinPending = new AtomicBoolean(false);
    public final AtomicBoolean debouncePending = new AtomicBoolean(false);
    /**
     * joinCounter numbers join requests; captureCounter rises on each capture start and stop;
     * commandCounter rises on each push-to-talk update.
     */
    public final AtomicLong joinCounter = new AtomicLong(0L);
    public final AtomicLong captureCounter = new AtomicLong(0L);
    public final AtomicLong commandCounter = new AtomicLong(0L);

    public volatile WebSocket webSocket;
    public volatile boolean muted;
    public volatile boolean transmitting;
    public volatile boolean bluetoothOutput;
    /**
     * These defaults are overwritten by the constructor, which always selects channel 3.
     */
    public volatile int channelNumber = 1;
    public volatile long joinRequestId;
    public volatile long joinSentAt;
    public volatile long lastLevelSentAt;
    public volatile String channelId = "3";
    public volatile String token = "";
    public volatile String lastChannelId = "3";

    public volatile AudioRecord recorder;
    public volatile AudioTrack playbackTrack;
    public volatile long lastActivityAt;
    public volatile boolean pttPressed;
    /**
     * Cleared when transmitting starts, on an output switch, on a channel switch and in stopAll,
     * so stale received audio is not played afterwards.
     */
    public final ArrayBlockingQueue<byte[]> playbackQueue = new ArrayBlockingQueue<>(AUDIO_QUEUE_FRAMES);
    /**
     * Both monitors share one class and differ by the mode passed in; connect posts connectTask,
     * and cancelPendingCallbacks removes timeoutTask.
     */
    public final LinkMonitorTask timeoutTask = new LinkMonitorTask(0, this);
    public final LinkMonitorTask connectTask = new LinkMonitorTask(1, this);
    public final Context context;
    public final HeaderStore host;
    public volatile NoiseSuppressor noiseSuppressor;
    public volatile AcousticEchoCanceler echoCanceler;
    public volatile long lastTransmitAt;
    public volatile boolean pendingRelease;
    /**
     * Encoder state carried from one encodeAdpcm call to the next; startCapture resets all three
     * to zero. It is not synchronized, so only one thread should encode at a time.
     */
    public int encoderPredictor;
    public int encoderStepIndex;
    public int frameCount;

    public WalkieRelayClient(WalkieTalkieActivity activity, HeaderStore host) {
        // Sends a WebSocket ping every 15 seconds; OkHttp fails the socket when a pong is overdue,
        // which surfaces a dead link to the listener.
        httpClient = new OkHttpClient.Builder().pingInterval(15L, TimeUnit.SECONDS).build();

        context = activity.getApplicationContext();
        this.host = host;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_CLIENT_ID, "");
        // Keeps a stored id only if it is exactly "android-" plus 12 lowercase hex digits; a
        // missing or malformed value is replaced and saved.
        if (!id.matches("android-[0-9a-f]{12}")) {
            byte[] bytes = new byte[6];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder("android-");
            // Formatting a Byte with %02x adds 256 to negative values, so byte -1 prints "ff" and
            // six bytes always yield 12 hex digits.
            for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value));
            id = builder.toString();
            prefs.edit().putString(PREF_CLIENT_ID, id).apply();
        }
        clientId = id;

        // The session id survives restarts in no-backup storage; an unreadable or
        // malformed value is replaced with a fresh one.
        File noBackupDir = context.getNoBackupFilesDir();
        File sessionFile = new File(noBackupDir, "walkie-relay-session-id");
        String session;
        // Only the first line is read; a missing file throws FileNotFoundException, which lands in
        // the catch and leads to a new id.
        try (BufferedReader reader = new BufferedReader(new FileReader(sessionFile))) {
            session = reader.readLine();
        } catch (IOException ignored) {
            session = null;
        }
        // "session-" plus a 36-character UUID string satisfies the 8–120 character pattern, so a
        // written id is accepted on the next launch.
        if (session == null || !session.matches("session-[A-Za-z0-9._-]{8,120}")) {
            session = "session-" + UUID.randomUUID();
            // A write failure is ignored; the new id is still used for this run, but another one
            // is generated next launch.
            try {
                if (!noBackupDir.exists()) {
                    noBackupDir.mkdirs();
                }
                try (FileOutputStream stream = new FileOutputStream(sessionFile, false)) {
                    stream.write(session.getBytes(StandardCharsets.US_ASCII));
                    stream.flush();
                }
            } catch (IOException ignored) {}
        }
        sessionId = session;

        // Every launch starts on channel 3 with the speaker route.
        channelNumber = 3;
        // The saved channel and output preferences are overwritten on every construction, so
        // values stored by switchChannel or setAudioOutput do not carry into the next instance.
        prefs.edit().putInt(PREF_CHANNEL, 3).apply();
        channelId = String.valueOf(channelNumber);
        bluetoothOutput = false;
        prefs.edit().putString(PREF_AUDIO_OUTPUT, "speaker").apply();
    }

    /**
     * Applies a button press or release, or defers a press that comes too soon after the last
     * transmission, then announces the new state to the relay.
     */
    public final void updatePushToTalk(boolean down) {
        long command = commandCounter.incrementAndGet();
        // With auto-connect off, both flags are cleared and nothing is sent or reconfigured.
        if (!autoConnect.get()) {
            pttPressed = false;
            transmitting = false;
            return;
        }
        // Records whether the button is down, so a deferred press can be retried by
        // schedulePttDebounce. A press is not acted on until joined is set.
        pttPressed = down;
        if (down && !joined.get()) return;
        // A transmit is wanted only for a press while auto-connect is on and the channel is
        // joined.
        boolean nextTransmit = down && autoConnect.get() && joined.get();

        long sinceTransmit = SystemClock.elapsedRealtime() - lastTransmitAt;
        // Example: isSamsung() is false, lastTransmitAt was 300 ms ago, gap 420 ms, so a press
        // reschedules after max(25, 420 − 300 + 15) = 135 ms; with pendingRelease set the delay is
        // 60 ms instead.
        long minimumGap = isSamsung() && !bluetoothOutput ? 650L : 420L;
        if (nextTransmit && !transmitting && (pendingRelease || lastTransmitAt > 0L && sinceTransmit < minimumGap)) {
            schedulePttDebounce(pendingRelease ? RELEASE_GRACE_MS / 3L : Math.max(25L, minimumGap - sinceTransmit + 15L));
            return;
        }

        if (nextTransmit) {
            // The flags are set and the queue emptied before the track is touched, so no queued
            // frame is written between the stop and the next frame; volume 0, stop and flush
            // silence and drop anything already buffered.
            muted = true;
            transmitting = true;
            playbackQueue.clear();
            AudioTrack muteTrack = playbackTrack;
            if (muteTrack != null) {
                try {
                    muteTrack.setVolume(0f);
                    muteTrack.stop();
                    muteTrack.flush();
                } catch (IllegalStateException ignored) {}
            }
            // Switches to communication mode and the chosen route before capture begins.
            configureAudioMode();
        }
        else {
            // Release path: capture stops first, then playback resumes at full volume on the
            // current or a rebuilt track.
            transmitting = false;
            stopCapture();
            muted = false;
            startPlayback();
        }

        // A local copy is used so a concurrent reassignment of webSocket cannot change which
        // socket is sent to or cancelled.
        WebSocket socket = webSocket;
        if (socket != null && joined.get()) {
            String message = buildControlMessage("ptt", transmitting);
            boolean controlSent = socket.send(message);
            // A failed "ptt" send while starting to transmit undoes the transmit, drops the join,
            // cancels the socket and schedules a reconnect; a failed release message is not
            // retried.
            if (!controlSent && transmitting) {
                transmitting = false;
                stopCapture();
                muted = false;
                startPlayback();
                joined.set(false);
                if (webSocket == socket) webSocket = null;
                socket.cancel();
                postStatus("reconnecting", "Restoring push-to-talk immediately…");
                scheduleReconnect();
                return;
            }
            if (transmitting && controlSent) {
                // Give the control message a short head start before audio follows it.
                mainHandler.postDelayed(new AudioTask(this, command, socket, 1), 90L);
            }
        }
        // Capture starts only after the control message attempt; it also starts when no socket or
        // join exists.
        if (transmitting) startCapture();

        host.updateSpeaker(transmitting ? "You are transmitting" : "No one is speaking", false);
        // force bypasses the 80 ms throttle so the meters drop to zero right away.
        if (!transmitting) sendLevels(0, 0, true);
    }

    /**
     * Compares the lowercased manufacturer and brand against two vendor names; a null field counts
     * as an empty string.
     */
    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        return manufacturer.contains("huawei") || brand.contains("huawei")
            || manufacturer.contains("honor") || brand.contains("honor");
    }

    /**
     * Same lowercased manufacturer-or-brand check; the result selects the push-to-talk gap, the
     * transmit gain, the recorder fallback source and whether noise suppression is attached.
     */
    public static boolean isSamsung() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.US);
        return manufacturer.contains("samsung") || brand.contains("samsung");
    }

    /**
     * Starts recording on the current recorder and hands it to a capture task; a missing or
     * unstartable recorder is passed to schedulePttRelease instead.
     */
    public final void startCapture() {
        // compareAndSet lets only one caller past while a capture is running.
        if (!captureRunning.compareAndSet(false, true)) return;
        long command = captureCounter.incrementAndGet();
        AudioRecord audioRecord = recorder;
        if (audioRecord == null) {
            captureRunning.set(false);
            schedulePttRelease(command);
            return;
        }
        // Resetting encoder state here makes the first packet of each transmission start from
        // predictor 0 and step index 0.
        encoderPredictor = 0;
        encoderStepIndex = 0;
        frameCount = 0;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException | SecurityException ignored) {
            captureRunning.set(false);
            schedulePttRelease(command);
            return;
        }
        // The task receives this exact recorder, so a later swap of the recorder field does not
        // redirect it.
        callExecutor.execute(new AudioTask(this, command, audioRecord, 0));
    }

    /**
     * Posts at most one RecordStopTask until recorderRestartPending is cleared again; further
     * calls in the meantime are dropped.
     */
    public final void schedulePttRelease(long command) {
        if (!recorderRestartPending.compareAndSet(false, true)) return;
        mainHandler.post(new RecordStopTask(this, command));
    }

    // Decodes an IMA ADPCM payload into a 16-bit stereo frame, writing each
    // decoded sample to both channels.
    public static byte[] decodeAdpcm(byte[] adpcm) {
        // Expects bytes 0–1 to hold the starting predictor, byte 2 the step index and nibbles from
        // byte 3 on; fewer than 4 bytes gives null.
        if (adpcm == null || adpcm.length < 4) return null;
        // Little-endian signed 16-bit value: bytes 0x18, 0xFC give 0xFC18 = −1000.
        int predictor = (short) (((adpcm[1] & 0xFF) << 8) | (adpcm[0] & 0xFF));
        int stepIndex = Math.max(0, Math.min(88, adpcm[2] & 0xFF));
        int payloadLength = adpcm.length - 3;
        int nibbleCount = payloadLength * 2;
        // Each payload byte holds two nibbles and each nibble becomes one stereo sample of 4
        // bytes, so 8 output bytes per payload byte; 83 input bytes give 80 × 8 = 640, the cap.
        int outputLength = Math.min(PCM_FRAME_BYTES, Math.max(0, payloadLength * 8));
        if (outputLength == 0) return null;
        byte[] output = new byte[outputLength];
        int offset = 0;
        // Stops at the last nibble or once no room is left for another 4-byte sample.
        for (int index = 0; index < nibbleCount && offset + 4 <= outputLength; index++) {
            int packed = adpcm[3 + (index / 2)] & 0xFF;
            // The low nibble of each byte is decoded before the high nibble.
            int code = (index & 1) == 0 ? (packed & 0x0F) : ((packed >>> 4) & 0x0F);
            int step = IMA_STEP_TABLE[stepIndex];
            // Rebuilds the difference from the code bits as the encoder does; with step 7 and code
            // 0x5 it is 0 + 1 + 7 = 8.
            int difference = step >> 3;
            if ((code & 1) != 0) difference += step >> 2;
            if ((code & 2) != 0) difference += step >> 1;
            if ((code & 4) != 0) difference += step;
            if ((code & 8) != 0) difference = -difference;
            // Clamping keeps the predictor within 16-bit range so the byte split below is exact.
            predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor + difference));
            stepIndex = Math.max(0, Math.min(88, stepIndex + IMA_INDEX_TABLE[code & 7]));
            byte low = (byte) (predictor & 0xFF);
            byte high = (byte) ((predictor >>> 8) & 0xFF);
            output[offset] = low;
            output[offset + 1] = high;
            output[offset + 2] = low;
            output[offset + 3] = high;
            offset += 4;
        }
        // Shorter output is zero-padded to a full 640-byte frame, so callers always receive
        // exactly one frame.
        if (outputLength == PCM_FRAME_BYTES) return output;
        if (outputLength < PCM_FRAME_BYTES) return padToFrame(Arrays.copyOf(output, PCM_FRAME_BYTES));
        return Arrays.copyOf(output, PCM_FRAME_BYTES);
    }

    public static byte[] prependFrameHeader(byte[] audio) {
        // Only the first 640 bytes of audio are copied; anything beyond is left out.
        byte[] framedAudio = new byte[PCM_FRAME_BYTES + 1];
        framedAudio[0] = RAW_PCM_VERSION;
        // Audio must hold at least 640 bytes or arraycopy throws. The
        // result is 641 bytes: version 1 followed by the frame.
        System.arraycopy(audio, 0, framedAudio, 1, PCM_FRAME_BYTES);
        return framedAudio;
    }

    public final void stopCapture() {
        // Bumping the counter makes the value held by a capture started earlier differ from the
        // current count.
        captureCounter.incrementAndGet();
        captureRunning.set(false);
        AudioRecord audioRecord = recorder;
        if (audioRecord != null) {
            try {
                // stop on a recorder that never started throws IllegalStateException, which is
                // ignored.
                audioRecord.stop();
            } catch (IllegalStateException ignored) {}
        }
    }

    /**
     * Only timeoutTask is removed; a posted connectTask stays queued.
     */
    public final void cancelPendingCallbacks() {
        timeoutPending.set(false);
        mainHandler.removeCallbacks(timeoutTask);
    }

    /**
     * Puts the device in communication mode, routes to Bluetooth or the speaker per
     * bluetoothOutput and raises voice-call volume to its maximum.
     */
    public final void configureAudioMode() {
        AudioManager manager = audioManager;
        if (manager == null) return;
        try {
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // When Bluetooth is wanted but no device accepts the route, the choice falls back to
            // speaker and that fallback is saved.
            if (bluetoothOutput && !routeToBluetooth()) {
                bluetoothOutput = false;
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_AUDIO_OUTPUT, "speaker").apply();
                routeToSpeaker();
            } else if (!bluetoothOutput) routeToSpeaker();

            // Pin the voice-call stream at its maximum volume.
            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {
            // Any failure above retries just the speaker route and volume; errors from that retry
            // are ignored.
            try {
                routeToSpeaker();
                manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
            } catch (Exception ignoredFallback) {}
        }
    }

    /**
     * Returns true once a Bluetooth route is requested and accepted; the speakerphone is turned
     * off in that case.
     */
    public final boolean routeToBluetooth() {
        AudioManager manager = audioManager;
        if (manager == null) return false;
        try {
            // On API 31+ the first available SCO, BLE headset or A2DP device that
            // setCommunicationDevice accepts is used; false when none does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    int type = device.getType();
                    if (type != AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            && type != AudioDeviceInfo.TYPE_BLE_HEADSET
                            && type != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        continue;
                    }
                    if (manager.setCommunicationDevice(device)) {
                        manager.setSpeakerphoneOn(false);
                        return true;
                    }
                }
                return false;
            }
            // Older releases use SCO, returning true as soon as SCO is started, without waiting
            // for the link to come up.
            if (!manager.isBluetoothScoAvailableOffCall()) return false;
            manager.startBluetoothSco();
            manager.setBluetoothScoOn(true);
            manager.setSpeakerphoneOn(false);
            return true;
        } catch (IllegalArgumentException | IllegalStateException | SecurityException unsupported) {
            return false;
        }
    }

    /**
     * Forces the built-in speaker for communication audio; setMode is outside any try here, so
     * callers that need to survive failures must catch.
     */
    public final void routeToSpeaker() {
        AudioManager manager = audioManager;
        if (manager == null) return;
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo speaker = null;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    speaker = device;
                    break;
                }
            }
            // If the speaker is not listed or is refused, any explicit communication device is
            // cleared.
            if (speaker == null || !manager.setCommunicationDevice(speaker)) manager.clearCommunicationDevice();
        } else {
            try {
                manager.stopBluetoothSco();
                manager.setBluetoothScoOn(false);
            } catch (Exception ignored) {}
        }
        manager.setSpeakerphoneOn(true);
    }

    /**
     * Any mode other than "bluetooth", compared case-insensitively and including null, selects the
     * speaker.
     */
    public final void setAudioOutput(String mode) {
        boolean wantsBluetooth = "bluetooth".equalsIgnoreCase(mode);
        // Returns early when the route is already the requested one, so the track is not rebuilt
        // needlessly.
        if (bluetoothOutput == wantsBluetooth) return;
        bluetoothOutput = wantsBluetooth;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(PREF_AUDIO_OUTPUT, bluetoothOutput ? "bluetooth" : "speaker").apply();
        playbackQueue.clear();
        // Holds the same lock as createPlaybackTrack and ensurePlaybackTrack, so route and track
        // change together.
        synchronized (this) {
            configureAudioMode();
            createPlaybackTrack();
        }
    }

    /**
     * Has no effect after shutdown; it does not connect by itself.
     */
    public final void enableAutoConnect() {
        if (shutdown.get()) return;
        autoConnect.set(true);
        muted = false;
    }

    /**
     * compareAndSet ensures the playback loop task is submitted once per instance.
     */
    public final void startPlaybackLoop() {
        if (!playbackLoopStarted.compareAndSet(false, true)) return;
        audioExecutor.execute(new RelayTask(this, 3));
    }

    /**
     * Gets or builds a track and sets it playing at full volume; nothing happens if no track can
     * be built.
     */
    public final void startPlayback() {
        AudioTrack track = ensurePlaybackTrack();
        if (track == null) return;
        try {
            track.setVolume(1f);
            track.play();
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Reuses the current track while it is initialized, otherwise builds a new one; the result may
     * be null.
     */
    public final synchronized AudioTrack ensurePlaybackTrack() {
        AudioTrack track = playbackTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) return track;
        createPlaybackTrack();
        return playbackTrack;
    }

    /**
     * Releases the old track first, so playbackTrack is null until a new one initializes.
     */
    public final synchronized void createPlaybackTrack() {
        AudioTrack old = playbackTrack;
        playbackTrack = null;
        if (old != null) {
            try {
                old.pause();
                old.flush();
                old.release();
            } catch (Exception ignored) {}
        }

        configureAudioMode();
        try {
            // 16000 Hz × 2 channels × 2 bytes × 20 ms / 1000 = 1280 bytes; the buffer is the
            // larger of 2560 and the platform minimum, with 2560 used when the minimum query
            // fails.
            int stereoBytes = SAMPLE_RATE * 2 * 2 * PCM_FRAME_MS / 1000;
            int minimum = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSizeInBytes = Math.max(stereoBytes * 2, minimum <= 0 ? stereoBytes * 2 : minimum);
            AudioTrack.Builder builder = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ the builder is passed to NotificationHelper.setLowLatencyMode before
                // build.
                NotificationHelper.setLowLatencyMode(builder);
            }
            AudioTrack next = builder.build();
            // A track that fails to initialize is released and playbackTrack stays null.
            if (next.getState() == AudioTrack.STATE_INITIALIZED) {
                next.play();
                playbackTrack = next;
                // A RelayTask with mode 2 is posted 180 ms after a new track starts.
                mainHandler.postDelayed(new RelayTask(this, 2), 180L);
            }
            else next.release();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException ignored) {}
    }

    /**
     * Reports the active network: "offline" without an internet-capable network; otherwise checks
     * VPN, Wi-Fi, cellular, ethernet in that order, so a VPN over Wi-Fi reports "vpn".
     */
    public final String currentNetworkType() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) return "unknown";
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork == null ? null : connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return "offline";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "unknown";
        } catch (RuntimeException ignored) { return "unknown"; }
    }

    /**
     * Null or empty input gives a silent frame, an exact-size array is returned as the same
     * instance, and other lengths are copied into a new 640-byte array, truncated or zero-padded.
     */
    public static byte[] padToFrame(byte[] data) {
        if (data == null || data.length == 0) return new byte[PCM_FRAME_BYTES];
        if (data.length == PCM_FRAME_BYTES) return data;

        byte[] fixed = new byte[PCM_FRAME_BYTES];
        System.arraycopy(data, 0, fixed, 0, Math.min(data.length, PCM_FRAME_BYTES));
        return fixed;
    }

    /**
     * Negative counts become 0 and missing arrays become empty ones; a null presence throws inside
     * the try, so an empty object is returned.
     */
    public static JSONObject sanitizePresence(JSONObject presence) {
        JSONObject sanitized = new JSONObject();
        try {
            sanitized.put("online", Math.max(0, presence.optInt("online", 0)));
            sanitized.put("channelOnline", Math.max(0, presence.optInt("channelOnline", 0)));
            sanitized.put("channels",
                    presence.optJSONArray("channels") == null ? new JSONArray() : presence.optJSONArray("channels"));
            sanitized.put("operators",
                    presence.optJSONArray("operators") == null ? new JSONArray() : presence.optJSONArray("operators"));
            sanitized.put("users",
                    presence.optJSONArray("users") == null ? new JSONArray() : presence.optJSONArray("users"));
        } catch (Exception ignored) {}
        return sanitized;
    }

    /**
     * Returns RMS loudness of 16-bit little-endian samples scaled so RMS 11000 maps to 100, capped
     * to 0..100: a constant sample of 5500 gives 50.
     */
    public static int computeRms(byte[] audio, int count) {
        if (count < 2) return 0;
        int alignedCount = count - (count % 2);
        long total = 0;
        int samples = 0;
        for (int index = 0; index + 1 < alignedCount; index += 2) {
            short sample = (short) ((audio[index] & 0xFF) | (audio[index + 1] << 8));
            // A squared 16-bit sample is at most 32768², which still fits in an int; the sum is
            // kept in a long.
            total += sample * sample;
            samples++;
        }
        double rms = Math.sqrt((double) total / Math.max(1, samples));
        return Math.max(0, Math.min(100, (int) Math.round((rms / 11000.0) * 100.0)));
    }

    // Scales 16-bit samples and softly compresses anything above 0.85 of full scale.
    public static void applyGain(byte[] buffer, int count, float gain) {
        if (count < 2) return;
        for (int index = 0; index + 1 < count; index += 2) {
            short sample = (short) ((buffer[index] & 0xFF) | (buffer[index + 1] << 8));
            float sign = sample < 0 ? -1f : 1f;
            float level = Math.abs(sample) / 32768f * gain;
            // Example: sample 16384 at gain 2 gives level 1.0, compressed to 0.85 + (1 − e^−0.21)
            // × 0.12 ≈ 0.873, written as about 28597.
            if (level > 0.85f) level = 0.85f + (1f - (float) Math.exp(-(level - 0.85f) * 1.4f)) * 0.12f;
            level = sign * Math.max(-0.97f, Math.min(0.97f, level));
            int value = Math.round(level * 32767f);
            buffer[index] = (byte) (value & 0xFF);
            // (value >>> 8) & 0xFF yields the right high byte for negative values too, keeping
            // two's complement little-endian.
            buffer[index + 1] = (byte) ((value >>> 8) & 0xFF);
        }
    }

    /**
     * Applies gain in place: 2.968 when isSamsung() holds and output is not Bluetooth, else 1.12;
     * the min with the limit leaves both unchanged.
     */
    public final void applyTransmitGain(byte[] pcm) {
        float gain = isSamsung() && !bluetoothOutput ? 2.9680002f : 1.12f;
        float limit = isSamsung() && !bluetoothOutput ? 3.0f : 1.85f;
        applyGain(pcm, pcm.length, Math.min(gain, limit));
    }

    /**
     * Returns null when the builder throws; a returned recorder can still be uninitialized, so
     * callers check getState.
     */
    public static AudioRecord createAudioRecord(int source, int bufferSize) {
        try {
            return new AudioRecord.Builder()
                    .setAudioSource(source)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .build();
        } catch (IllegalArgumentException | IllegalStateException | SecurityException unsupported) {
            return null;
        }
    }

    /**
     * Also sets the audio mode and makes sure a playback track exists, then keeps an initialized
     * recorder or builds a new one.
     */
    public final synchronized void prepareRecorder() {
        configureAudioMode();
        ensurePlaybackTrack();
        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) return;
        releaseRecorder();
        int stereoBytes = SAMPLE_RATE * 2 * 2 * PCM_FRAME_MS / 1000;
        int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Uses the larger of 1280 bytes and the platform minimum, or 1280 when the minimum query
        // fails.
        int bufferSizeInBytes = Math.max(stereoBytes, minimum > 0 ? minimum : stereoBytes);
        recorder = createAudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, bufferSizeInBytes);
        if ((recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) && isSamsung()) {
            // Samsung fallback source when VOICE_COMMUNICATION cannot be opened.
            releaseRecorder();
            recorder = createAudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, bufferSizeInBytes);
        }
        // MIC is the last source tried; recorder may still end up null or uninitialized.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseRecorder();
            recorder = createAudioRecord(MediaRecorder.AudioSource.MIC, bufferSizeInBytes);
        }
        // Effects are tied to the recorder's audio session, so they are rebuilt for each new
        // recorder.
        attachAudioEffects(recorder);
    }

    /**
     * Drops previous effects, then enables noise suppression and echo cancellation where the
     * platform offers them; each one's failure is ignored on its own.
     */
    public final void attachAudioEffects(AudioRecord audioRecord) {
        releaseEffects();
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) return;

        // Samsung devices below API 34 skip the platform noise suppressor.
        boolean suppressSamsung = isSamsung() && Build.VERSION.SDK_INT < 34;
        try {
            if (!suppressSamsung && NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        } catch (RuntimeException ignored) {}
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (RuntimeException ignored) {}
    }

    public final void releaseEffects() {
        // Each field is nulled before release, so a concurrent reader sees either the live effect
        // or null.
        NoiseSuppressor suppressor = noiseSuppressor;
        noiseSuppressor = null;
        if (suppressor != null) try { suppressor.release(); } catch (Exception ignored) {}
        AcousticEchoCanceler canceler = echoCanceler;
        echoCanceler = null;
        if (canceler != null) try { canceler.release(); } catch (Exception ignored) {}
    }

    public final void releaseRecorder() {
        // Effects are released before the recorder whose session they are bound to.
        releaseEffects();

        AudioRecord old = recorder;
        recorder = null;
        if (old != null) {
            try { old.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Example for a press: {"type":"ptt","channel":"3","client":"android-…","active":true}; other
     * types carry no "active".
     */
    public final String buildControlMessage(String type, boolean activeValue) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", type);
            message.put("channel", channelId);
            message.put("client", clientId);
            if ("ptt".equals(type)) message.put("active", activeValue);
            return message.toString();
        } catch (Exception ignored) {
            // The fallback carries the numeric channelNumber rather than channelId, and no client.
            return "{\"type\":\"" + type + "\",\"channel\":" + channelNumber + "}";
        }
    }

    /**
     * Any failure, including a missing package, leaves the fields added before it and returns the
     * partial object.
     */
    public final JSONObject deviceInfo() {
        Context appContext = context;
        JSONObject info = new JSONObject();
        try {
            String manufacturer = Build.MANUFACTURER;
            info.put("manufacturer", manufacturer == null ? "" : manufacturer);
            String model = Build.MODEL;
            info.put("model", model == null ? "" : model);
            String release = Build.VERSION.RELEASE;
            info.put("android", release == null ? "" : release);
            int sdk = Build.VERSION.SDK_INT;
            info.put("api", sdk);
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            info.put("app_version", versionName != null ? versionName : "");
            // getLongVersionCode exists only from API 28; older releases use the int versionCode.
            info.put("app_code", sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            info.put("network", currentNetworkType());
        } catch (Exception ignored) {}
        return info;
    }

    // Encodes the left channel of a 16-bit stereo frame (160 samples) as IMA ADPCM,
    // carrying the predictor state across frames.
    public final byte[] encodeAdpcm(byte[] pcm) {
        // pcm must hold at least 640 bytes; only every fourth byte pair, the left channel, is
        // read.
        int sampleCount = 160;
        int predictor = encoderPredictor;
        int stepIndex = Math.max(0, Math.min(88, encoderStepIndex));
        // 160 samples pack two per byte into 80 bytes, plus a 4-byte header: 84 bytes per packet.
        int packedLength = (sampleCount + 1) / 2;
        int offset = 4;
        byte[] packet = new byte[packedLength + 4];
        packet[0] = FRAME_VERSION;
        // The header stores the predictor and step index from before this frame, so a decoder can
        // start in the same state.
        packet[1] = (byte) (predictor & 0xFF);
        packet[2] = (byte) ((predictor >>> 8) & 0xFF);
        packet[3] = (byte) stepIndex;
        for (int index = 0; index < sampleCount; index++) {
            int position = index * 4;
            int sample = (short) ((pcm[position + 1] << 8) | (pcm[position] & 0xFF));
            int step = IMA_STEP_TABLE[stepIndex];
            int difference = sample - predictor;
            int code = difference >= 0 ? 0 : 8;
            if (difference < 0) difference = -difference;
            int delta = step >> 3;
            // Approximates the difference in quarter steps: bit 4 takes a whole step, bit 2 a
            // half, bit 1 a quarter; delta adds the same amounts, starting from step/8, to mirror
            // the decoder.
            if (difference >= step) {
                code |= 4;
                difference -= step;
                delta += step;
            }
            int halfStep = step >> 1;
            if (difference >= halfStep) {
                code |= 2;
                difference -= halfStep;
                delta += halfStep;
            }
            int quarterStep = step >> 2;
            if (difference >= quarterStep) {
                code |= 1;
                delta += quarterStep;
            }
            if ((code & 8) != 0) delta = -delta;
            predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor + delta));
            stepIndex = Math.max(0, Math.min(88, stepIndex + IMA_INDEX_TABLE[code & 7]));
            // Even samples go into the low nibble, odd samples into the high nibble of the same
            // byte, matching decodeAdpcm's order.
            if ((index & 1) == 0) {
                packet[offset] = (byte) code;
            } else {
                packet[offset] |= code << 4;
                offset++;
            }
        }
        // State is saved so the next frame continues from where this one ended.
        encoderPredictor = predictor;
        encoderStepIndex = stepIndex;
        return packet;
    }

    /**
     * Drops non-forced calls within 80 ms of the last sent call, then calls the page's
     * WalkieApp.levels function if it is defined.
     */
    public final void sendLevels(int micLevel, int speakerLevel, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && now - lastLevelSentAt < LEVEL_REPORT_MS) return;
        lastLevelSentAt = now;
        String script = "window.WalkieApp&&window.WalkieApp.levels(" + micLevel + "," + speakerLevel + ");";
        ((WalkieTalkieActivity) host.delegate).runScript(script);
    }

    /**
     * Status updates go through the main handler as a UiUpdateTask.
     */
    public final void postStatus(String state, String message) {
        mainHandler.post(new UiUpdateTask(this, state, message));
    }

    /**
     * Only schedules while the button is held and a transmit would be allowed; debouncePending
     * keeps one retry pending, and the delay is at least 25 ms.
     */
    public final void schedulePttDebounce(long delayMs) {
        if (!pttPressed || transmitting || shutdown.get() || !autoConnect.get() || !joined.get()) return;
        if (!debouncePending.compareAndSet(false, true)) return;
        mainHandler.postDelayed(new RelayTask(this, 1), Math.max(25L, delayMs));
    }

    /**
     * Posts one reconnect task 1200 ms later; further calls are ignored while reconnectScheduled
     * is set.
     */
    public final void scheduleReconnect() {
        if (shutdown.get() || !autoConnect.get()) return;
        if (reconnectScheduled.compareAndSet(false, true)) {
            mainHandler.postDelayed(new RelayTask(this, 4), 1200L);
        }
    }

    /**
     * Holds the instance lock while it releases any transmission, updates channel and token,
     * clears join and debounce state, then rejoins on the open socket or connects anew.
     */
    public final synchronized void switchChannel(String nextChannelId, String nextToken, int nextChannelNumber, boolean preference) {
        if (transmitting) updatePushToTalk(false);
        // A null token keeps the previous token; otherwise it is trimmed.
        if (nextToken != null) token = nextToken.trim();
        channelId = nextChannelId;
        // Without preference the stored channel number and channelNumber stay unchanged; only
        // channelId moves.
        if (preference) {
            channelNumber = nextChannelNumber;
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREF_CHANNEL, channelNumber).apply();
        }

        joined.set(false);
        pendingRelease = false;
        lastTransmitAt = 0L;
        playbackQueue.clear();
        postStatus("connecting", "Switching to your selected channel…");

        WebSocket current = webSocket;
        if (current != null) {
            // An open socket is reused; only a new join request is sent.
            sendJoinRequest();
        } else if (autoConnect.get()) {
            connect();
        }
    }

    /**
     * Example: " WT-Abc123 " becomes "wt-abc123" and joins channel "private:wt-abc123"; a token
     * not matching the pattern is silently ignored. The local token shadows the field.
     */
    public final void joinPrivateChannel(String privateToken, String admissionToken) {
        String token = privateToken == null ? "" : privateToken.trim().toLowerCase(Locale.US);
        if (!token.matches("wt-[a-z0-9]{6,48}")) return;
        switchChannel("private:" + token, admissionToken, 0, false);
    }

    public final void connect() {
        if (shutdown.get() || !autoConnect.get()) return;
        // connectTask is posted at most once while connectScheduled is set; the recorder is
        // prepared even when a socket already exists.
        if (connectScheduled.compareAndSet(false, true)) mainHandler.post(connectTask);
        prepareRecorder();
        if (webSocket != null) return;
        postStatus("connecting", "Connecting encrypted audio through your active Wi-Fi or mobile network…");

        Request request = new Request.Builder()
                .url("wss://voice-relay.example/audio")
                .header("User-Agent", "WalkieTalkieHRL-Android/1.3.58")
                .build();
        PresenceCallback listener = new PresenceCallback(this);
        // The socket field is set at once, so later connect calls return early while this socket
        // is still opening.
        webSocket = httpClient.newWebSocket(request, listener);
    }

    public final void sendJoinRequest() {
        // A new request id is recorded and lastChannelId updated even when no socket is open and
        // nothing is sent.
        long requestId = joinCounter.incrementAndGet();
        joinRequestId = requestId;
        lastChannelId = channelId;
        WebSocket socket = webSocket;
        if (socket == null) return;
        try {
            JSONObject message = new JSONObject();
            message.put("type", "join");
            message.put("channel", channelId);
            message.put("client", clientId);
            message.put("session", sessionId);
            message.put("request_id", requestId);
            message.put("device", deviceInfo());
            message.put("codec", "pcm16");
            // The token is sent only when non-empty, as after a private channel switch.
            if (!token.isEmpty()) message.put("token", token);

            String joinMessage = message.toString();
            // A failed send or build drops joined and the socket, clearing the field only if it
            // still holds this socket, and schedules a reconnect.
            if (!socket.send(joinMessage)) {
                joined.set(false);
                joinSentAt = 0L;
                if (webSocket == socket) webSocket = null;
                socket.cancel();
                postStatus("reconnecting", "The Android channel join paused. Reconnecting automatically…");
                scheduleReconnect();
                return;
            }
            // joinSentAt records when the last successful join went out; failures reset it to 0.
            joinSentAt = SystemClock.elapsedRealtime();
        } catch (Exception failure) {
            joined.set(false);
            joinSentAt = 0L;
            if (webSocket == socket) webSocket = null;
            socket.cancel();
            postStatus("reconnecting", "Rebuilding the Android channel request…");
            scheduleReconnect();
        }
    }

    public final void stopAll() {
        // Stop capture, drop queued audio, release playback and microphone, then reset routing.
        stopCapture();
        playbackQueue.clear();
        AudioTrack track = playbackTrack;
        // The field is cleared before release so other code does not pick up a track being torn
        // down.
        playbackTrack = null;
        if (track != null) {
            try { track.pause(); track.flush(); track.release(); } catch (Exception ignored) {}
        }
        releaseRecorder();
        AudioManager manager = audioManager;
        if (manager != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    manager.clearCommunicationDevice();
                } else {
                    manager.stopBluetoothSco();
                    manager.setBluetoothScoOn(false);
                }
                // Routing is returned to normal mode after the communication device or SCO is
                // released.
                manager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) {}
        }
    }
}
