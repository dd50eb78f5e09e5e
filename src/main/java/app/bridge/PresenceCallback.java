package app.bridge;

import com.selnovan.walkietalkiehrl.WalkieTalkieActivity;

import java.io.IOException;

import m.d_2;
import m.w_2;
import q.j_2;
import z.f_2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PresenceCallback implements d_2 {
    public final WalkieRelayClient owner;

    public PresenceCallback(WalkieRelayClient client) {
        this.owner = client;
    }

    /**
     * Request failures are ignored; the page keeps the last presence it received.
     */
    @Override
    public void a(j_2 call, IOException e) {
    }

    /**
     * try-with-resources closes the response on every path.
     */
    @Override
    public void c(j_2 call, w_2 response) {
        try (w_2 closing = response) {
            // Only a 2xx response with a body is parsed.
            if (response.d >= 200 && response.d < 300 && response.g != null) {
                JSONObject root = new JSONObject(response.g.i());
                JSONArray channels = root.optJSONArray("channels");
                int channelOnline;
                int online = root.optInt("online", 0);
                // Negative counts become 0; if online is 0, the per-channel counts are summed
                // instead.
                online = Math.max(0, online);
                if (channels != null) {
                    if (online == 0) {
                        for (int i = 0; i < channels.length(); i++) {
                            online += Math.max(0, channels.optInt(i, 0));
                        }
                    }
                    // channelNumber is 1-based: channel 3 reads index 2, and 0 or less reads index
                    // 0.
                    channelOnline = channels.optInt(Math.max(0, owner.channelNumber - 1), 0);
                    channelOnline = Math.max(0, channelOnline);
                } else {
                    channelOnline = 0;
                }
                JSONObject presence = new JSONObject();
                presence.put("online", online);
                presence.put("channelOnline", channelOnline);
                // The page always receives a channels array, which is empty when the server sent
                // none.
                presence.put("channels", channels == null ? new JSONArray() : channels);
                owner.host.updateOnlineUsers(online, channelOnline);
                HeaderStore host = owner.host;
                String script = "window.WalkieApp&&window.WalkieApp.presence(" + WalkieTalkieActivity.jsQuote(presence.toString()) + ");";
                ((WalkieTalkieActivity) host.activity).runScript(script);
            }
        } catch (Exception ignored) {
        }
    }

    public void onRelayDisconnected(f_2 ws) {
        // Events from an old socket are ignored so they cannot tear down the current one.
        if (owner.webSocket != ws) {
            return;
        }
        // State is cleared before a reconnect so no stale push-to-talk or join survives.
        owner.pttHeld.set(false);
        owner.joinSentAt = 0;
        owner.webSocket = null;
        owner.cancelPendingCallbacks();
        if (!owner.shutdown.get() && owner.autoConnect.get()) {
            owner.postStatus("reconnecting", "Audio relay reconnecting over your network…");
            owner.scheduleReconnect();
        }
    }

    public void onAudioDisconnected(f_2 ws) {
        if (owner.webSocket != ws) {
            return;
        }
        owner.pttHeld.set(false);
        owner.joinSentAt = 0;
        owner.webSocket = null;
        owner.cancelPendingCallbacks();
        if (!owner.shutdown.get() && owner.autoConnect.get()) {
            owner.postStatus("reconnecting", "Audio link reconnecting — stay on this channel.");
            owner.scheduleReconnect();
        }
    }
}
