/*
 * Serves WalkieRelayClient both as the HTTP callback for a presence request and as the relay
 * WebSocket listener. Presence counts from either source go through showPresence to the host and
 * the page script. Socket events first check that the socket is still owner.webSocket, so events
 * from a replaced socket are ignored. Text frames handle join confirmation, presence and speaker
 * changes; binary frames become playback frames for the queue. Closing, closed and failure clear
 * the join and, unless shut down or auto-connect is off, schedule a reconnect.
 */
package app.bridge;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PresenceCallback extends WebSocketListener implements Callback {
    public final WalkieRelayClient owner;

    public PresenceCallback(WalkieRelayClient client) {
        this.owner = client;
    }

    /**
     * A failed presence request changes nothing; the page keeps its last counts.
     */
    @Override
    public void onFailure(Call call, IOException e) {
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Closes the response on every path. A non-2xx status, a missing body or bad JSON leaves
        // the page unchanged.
        try (Response closing = response) {
            if (response.code() >= 200 && response.code() < 300 && response.body() != null) {
                JSONObject root = new JSONObject(response.body().string());
                JSONArray channels = root.optJSONArray("channels");
                int channelOnline;
                int online = root.optInt("online", 0);
                online = Math.max(0, online);
                if (channels != null) {
                    // The total falls back to the sum of the channel counts only when "online" is
                    // missing, zero or negative. Example: no "online" and channels [2, 0, 3] give
                    // 5, and channel 3 reads index 2, so channelOnline is 3.
                    if (online == 0) {
                        for (int i = 0; i < channels.length(); i++) {
                            online += Math.max(0, channels.optInt(i, 0));
                        }
                    }
                    // channelNumber counts from 1. A value of 0 or less reads index 0, and an
                    // index past the end gives 0.
                    channelOnline = channels.optInt(Math.max(0, owner.channelNumber - 1), 0);
                    channelOnline = Math.max(0, channelOnline);
                } else {
                    channelOnline = 0;
                }
                JSONObject presence = new JSONObject();
                presence.put("online", online);
                presence.put("channelOnline", channelOnline);
                presence.put("channels", channels == null ? new JSONArray() : channels);
                showPresence(online, channelOnline, presence);
            }
        } catch (Exception ignored) {
        }
    }

    /** The probe's answer and the relay's presence message reach the page the same way. */
    private void showPresence(int online, int channelOnline, JSONObject presence) {
        owner.host.updateOnlineUsers(online, channelOnline);
        String script = "window.WalkieApp&&window.WalkieApp.presence(" + WalkieTalkieActivity.jsQuote(presence.toString()) + ");";
        ((WalkieTalkieActivity) owner.host.delegate).runScript(script);
    }

    /**
     * Clearing webSocket makes later events from ws fail the owner check; pending callbacks are
     * dropped before any reconnect is scheduled.
     */
    public void onRelayDisconnected(WebSocket ws) {
        if (owner.webSocket != ws) {
            return;
        }
        owner.joined.set(false);
        owner.joinSentAt = 0;
        owner.webSocket = null;
        owner.cancelPendingCallbacks();
        if (!owner.shutdown.get() && owner.autoConnect.get()) {
            owner.postStatus("reconnecting", "Audio relay reconnecting over your network…");
            owner.scheduleReconnect();
        }
    }

    /**
     * Same steps as onRelayDisconnected, used for failures; only the status text differs.
     */
    public void onAudioDisconnected(WebSocket ws) {
        if (owner.webSocket != ws) {
            return;
        }
        owner.joined.set(false);
        owner.joinSentAt = 0;
        owner.webSocket = null;
        owner.cancelPendingCallbacks();
        if (!owner.shutdown.get() && owner.autoConnect.get()) {
            owner.postStatus("reconnecting", "Audio link reconnecting — stay on this channel.");
            owner.scheduleReconnect();
        }
    }

    @Override
    public void onOpen(WebSocket ws, Response response) {
        if (owner.webSocket != ws) return;
        // lastActivityAt is refreshed on every event from the current socket, opens and messages
        // alike.
        owner.lastActivityAt = SystemClock.elapsedRealtime();
        owner.sendJoinRequest();
        // The link watchdog runs while timeoutPending is set.
        if (owner.timeoutPending.compareAndSet(false, true)) owner.mainHandler.post(owner.timeoutTask);
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        if (owner.webSocket != ws) return;
        owner.lastActivityAt = SystemClock.elapsedRealtime();
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if ("joined".equals(type)) {
                // Answers to an older join request are ignored.
                if (message.optLong("request_id", -1L) != owner.joinRequestId) return;
                owner.joinSentAt = 0L;
                owner.joined.set(true);
                owner.postStatus("connected", "Connected to channel " + message.optString("channel", owner.channelId) + ".");
                owner.startPlayback();
                // A press held while the join was pending is applied now through RelayTask type 0,
                // which calls updatePushToTalk(true).
                if (owner.pttPressed) owner.mainHandler.post(new RelayTask(owner, 0));
            } else if ("presence".equals(type)) {
                JSONObject presence = WalkieRelayClient.sanitizePresence(message);
                showPresence(presence.optInt("online"), presence.optInt("channelOnline"), presence);
            } else if ("speaker".equals(type)) {
                owner.host.updateSpeaker(message.optString("name"), message.optBoolean("active"));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onMessage(WebSocket ws, ByteString bytes) {
        if (owner.webSocket != ws) return;
        owner.lastActivityAt = SystemClock.elapsedRealtime();
        // Received audio is dropped while the microphone is open.
        if (owner.transmitting || owner.muted || bytes.size() < 1) return;
        byte[] packet = bytes.toByteArray();
        // The first byte is the frame kind and the rest is the payload: 1 goes to padToFrame, 2 to
        // decodeAdpcm, and any other kind is ignored. Example: a 641-byte packet starting with 1
        // passes 640 bytes to padToFrame.
        byte[] payload = Arrays.copyOfRange(packet, 1, packet.length);
        byte[] frame;
        if (packet[0] == 1) frame = WalkieRelayClient.padToFrame(payload);
        else if (packet[0] == 2) frame = WalkieRelayClient.decodeAdpcm(payload);
        else return;
        if (frame == null) return;
        // A full queue drops its oldest frame.
        while (!owner.playbackQueue.offer(frame)) owner.playbackQueue.poll();
        owner.startPlaybackLoop();
        // The RMS of the received frame is sent as the second level, with 0 for the microphone.
        owner.sendLevels(0, WalkieRelayClient.computeRms(frame, frame.length), false);
    }

    @Override
    public void onClosing(WebSocket ws, int code, String reason) {
        // Answers the peer's close with code 1000 (normal closure). The later onClosed then
        // returns at once, because webSocket is already null.
        ws.close(1000, null);
        onRelayDisconnected(ws);
    }

    @Override
    public void onClosed(WebSocket ws, int code, String reason) {
        onRelayDisconnected(ws);
    }

    @Override
    public void onFailure(WebSocket ws, Throwable t, Response response) {
        onAudioDisconnected(ws);
    }
}
