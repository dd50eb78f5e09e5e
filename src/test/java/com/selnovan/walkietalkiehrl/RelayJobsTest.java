/*
 * Robolectric tests that run the relay client against a live relay, often with a Peer as the other
 * end. They cover joining, push-to-talk capture, playback of raw and ADPCM frames, channel
 * changes, presence probes, power, reconnects and shutdown. Timers move through the harness's
 * advance and waits poll through await. The class also tests the static audio helpers: the ADPCM
 * codec, RMS levels and the gain knee.
 */
package com.selnovan.walkietalkiehrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.bridge.WalkieRelayClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RelayJobsTest extends WalkieHarness {
    /** 16-bit samples of a 440 Hz tone, as the microphone hears it. */
    static short tone(long index) {
        // Uses an amplitude of 8000 at 16000 samples per second. Index 1 gives
        // 8000·sin(2π·440/16000) ≈ 8000·0.172 ≈ 1375.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * index / 16000.0));
    }

    static byte[] toneFrame() {
        // The frame holds 320 little-endian 16-bit samples, 640 bytes in all.
        byte[] frame = new byte[640];
        for (int i = 0; i < 320; i++) {
            frame[2 * i] = (byte) tone(i);
            frame[2 * i + 1] = (byte) (tone(i) >> 8);
        }
        return frame;
    }

    @Test
    public void connectsAndJoinsOnLaunch() {
        await("joined", () -> bridge.isAudioReady());
        await("connected state", () -> told("audioState(\"connected\""));
    }

    @Test
    public void pushToTalkSendsTheMicrophoneToTheChannel() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The counter persists across reads, so successive buffers continue the tone without
            // restarting it.
            long sample;
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The i + 1 < size test leaves a trailing odd byte unwritten.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    data[offset + i] = (byte) tone(sample);
                    data[offset + i + 1] = (byte) (tone(sample) >> 8);
                }
                return size;
            }
        });
        awaitJoined();
        Peer peer = new Peer("3");
        bridge.setPtt(true);
        await("ptt on", () -> peer.received("\"active\":true"));
        await("audio", () -> peer.frames.size() >= 3);
        ByteString frame = peer.frames.get(0);
        // The frame is 641 bytes: a leading type byte of 1 followed by 640 bytes of PCM.
        assertEquals(641, frame.size());
        assertEquals(1, frame.getByte(0));
        // The second sample of the tone, after the 0.92 transmit gain.
        short sample = (short) ((frame.getByte(3) & 0xFF) | (frame.getByte(4) << 8));
        assertEquals(tone(1) * 0.92, sample, 2.0);
        bridge.setPtt(false);
        await("ptt off", () -> peer.received("\"active\":false"));
        // Releasing PTT also stops the capture loop.
        assertFalse(activity.audioRouter.captureRunning.get());
        peer.socket.cancel();
    }

    @Test
    public void receivedFramesArePlayedAndLevelled() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        awaitJoined();
        Peer peer = new Peer("3");
        byte[] pcm = toneFrame();
        byte[] raw = new byte[641];
        // Type byte 1 marks a raw PCM frame, the same layout the client sends.
        raw[0] = 1;
        System.arraycopy(pcm, 0, raw, 1, 640);
        peer.socket.send(ByteString.of(raw));
        // The low byte of the second sample must reach the AudioTrack unchanged.
        await("raw frame played", () -> played.stream().anyMatch(data -> data.length == 640 && data[2] == pcm[2]));
        await("levels", () -> told("levels(0,"));
        played.clear();
        byte[] stereo = new byte[640];
        // Each of the first 160 mono samples goes into the left slot of a 4-byte stereo frame, and
        // the right slots stay zero.
        for (int i = 0; i < 160; i++) System.arraycopy(pcm, 2 * i, stereo, 4 * i, 2);
        peer.socket.send(ByteString.of(activity.audioRouter.encodeAdpcm(stereo)));
        await("adpcm frame played", () -> played.stream().anyMatch(data -> data.length == 640 && data[8] != 0));
        peer.socket.cancel();
    }

    @Test
    public void channelsAreJoinedOnTheOpenSocket() {
        awaitJoined();
        bridge.selectChannel(5);
        await("channel 5", () -> told("Connected to channel 5."));
        // A request for channel 12 is reported as channel 8.
        bridge.selectChannel(12);
        await("channel 8", () -> told("Connected to channel 8."));
        // " WT-ABC123 " is trimmed and lowercased into "private:wt-abc123".
        bridge.selectPrivateChannel(" WT-ABC123 ");
        await("private", () -> told("Connected to channel private:wt-abc123."));
        long joins = activity.audioRouter.joinRequestId;
        bridge.selectPrivateChannel("team-one");
        assertEquals("private:wt-abc123", activity.audioRouter.channelId);
        // "team-one" is refused: the channel and the join counter both stay as they were.
        assertEquals(joins, activity.audioRouter.joinRequestId);
        bridge.setAuthenticationToken(" t1 ");
        assertEquals("t1", activity.audioRouter.token);
        // A trimmed token change makes the client join again, which raises joinRequestId by
        // exactly 1.
        await("joined again", () -> activity.audioRouter.joined.get() && activity.audioRouter.joinRequestId == joins + 1);
    }

    @Test
    public void presenceProbeReachesThePageExceptOnPrivateChannels() {
        awaitJoined();
        // The eight-entry channel list holds the one user in its third entry, channel 3.
        String probe = "presence(\"{\\\"online\\\":1,\\\"channelOnline\\\":1,\\\"channels\\\":[0,0,1,0,0,0,0,0]}\")";
        advance(5_000L);
        await("probe answer", () -> told(probe) && told("onlineUsers(1,1)"));
        bridge.selectPrivateChannel("wt-abc123");
        await("private", () -> told("private:wt-abc123"));
        RecordingWebView.SCRIPTS.clear();
        advance(5_000L);
        // Real time is allowed for a late answer to arrive, then advance(0L) runs anything queued.
        sleep(700);
        advance(0L);
        // The relay's own presence messages carry "operators"; the probe's answers do not.
        assertFalse(RecordingWebView.SCRIPTS.stream().anyMatch(s -> s.contains("presence(") && !s.contains("operators")));
    }

    @Test
    public void powerOffLeavesAndPowerOnRejoins() {
        awaitJoined();
        bridge.setPower(false);
        await("off", () -> told("audioState(\"off\"") && told("powerState(false)"));
        // Powering off drops the socket reference.
        assertEquals(null, activity.audioRouter.webSocket);
        // The audio permission is granted first, so power-on can carry through to a join.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.setPower(true);
        assertTrue(told("powerState(true)"));
        awaitJoined();
    }

    @Test
    public void droppedLinkReconnectsAfterTheDelay() {
        awaitJoined();
        relay.dropClients();
        await("reconnecting", () -> told("audioState(\"reconnecting\""));
        assertFalse(activity.audioRouter.joined.get());
        // After a drop the client reconnects once 1.2 s have been advanced.
        advance(1_200L);
        awaitJoined();
    }

    @Test
    public void closeAppClosesTheLinkAndFinishes() {
        awaitJoined();
        bridge.closeApp();
        assertTrue(activity.isFinishing());
        // Closing shuts down both executors and the socket, and finishes the activity.
        assertTrue(activity.audioRouter.callExecutor.isShutdown());
        assertTrue(activity.audioRouter.audioExecutor.isShutdown());
        assertEquals(null, activity.audioRouter.webSocket);
    }

    @Test
    public void unansweredJoinReconnectsAfterEightSeconds() {
        awaitJoined();
        WalkieRelayClient client = activity.audioRouter;
        // A join went out and no answer came.
        client.joined.set(false);
        // The send time is set to now, so advancing 10 s crosses the eight-second answer limit.
        client.joinSentAt = android.os.SystemClock.elapsedRealtime();
        advance(10_000L);
        assertTrue(told("did not answer"));
        assertEquals(null, client.webSocket);
    }

    @Test
    public void adpcmRoundTripStaysNearTheInput() {
        byte[] stereo = new byte[640];
        for (int i = 0; i < 160; i++) {
            stereo[4 * i] = (byte) tone(i);
            stereo[4 * i + 1] = (byte) (tone(i) >> 8);
        }
        byte[] packet = activity.audioRouter.encodeAdpcm(stereo);
        // 640 bytes of stereo input become an 84-byte packet. The first byte is skipped before
        // decoding.
        assertEquals(84, packet.length);
        byte[] decoded = WalkieRelayClient.decodeAdpcm(java.util.Arrays.copyOfRange(packet, 1, packet.length));
        assertEquals(640, decoded.length);
        // Samples from index 40 on are checked. The decoder writes the same value to both
        // channels, within 1200 of the tone.
        for (int i = 40; i < 160; i++) {
            short left = (short) ((decoded[4 * i] & 0xFF) | (decoded[4 * i + 1] << 8));
            short right = (short) ((decoded[4 * i + 2] & 0xFF) | (decoded[4 * i + 3] << 8));
            assertEquals(left, right);
            assertEquals(tone(i), left, 1200);
        }
    }

    @Test
    public void levelsAndGainKnee() {
        byte[] full = new byte[4];
        full[0] = (byte) 0xF8;
        // 0x2AF8 is 11000, the value each sample takes here.
        full[1] = (byte) 0x2A; // 11000
        full[2] = (byte) 0xF8;
        full[3] = (byte) 0x2A;
        assertEquals(100, WalkieRelayClient.computeRms(full, 4));
        // A length of 1 holds no whole 16-bit sample, so the level is 0.
        assertEquals(0, WalkieRelayClient.computeRms(full, 1));
        // 0x7FFF is full scale, 32767; 0x4000 is half scale, 16384.
        byte[] loud = {(byte) 0xFF, (byte) 0x7F, 0x00, 0x40};
        WalkieRelayClient.applyGain(loud, 4, 1.0f);
        // Full scale passes the 0.85 knee: about 0.873 of full scale. Half scale is kept.
        assertEquals(0.873 * 32767, (short) ((loud[0] & 0xFF) | (loud[1] << 8)), 40);
        assertEquals(16384, (short) ((loud[2] & 0xFF) | (loud[3] << 8)), 2);
    }

    /**
     * Turns an interrupt during the real-time wait into a test failure.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
