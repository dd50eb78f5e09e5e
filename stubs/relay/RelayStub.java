/*
 * Stand-in for the outside relay server (wss://voice-relay.example/audio and
 * https://relay-host.example/healthz), for the tests and the start. It serves TLS on 127.0.0.1:443
 * with its own certificate authority: stubs/hosts sends both names there (-Djdk.net.hosts.file) and
 * the javax.net.ssl.trustStore settings make the app's client trust it.
 */
package relay;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayStub extends Dispatcher implements Closeable {
    public static final int CHANNELS = 8;

    private static HandshakeCertificates serverCertificates;

    private final MockWebServer server = new MockWebServer();
    /** Each open socket and the channel and client it joined as (null until its first join). */
    private final Map<WebSocket, String[]> members = new ConcurrentHashMap<>();

    public static RelayStub start() throws IOException {
        RelayStub relay = new RelayStub();
        relay.server.useHttps(certificates().sslSocketFactory(), false);
        relay.server.setDispatcher(relay);
        relay.server.start(InetAddress.getByName("127.0.0.1"), 443);
        return relay;
    }

    /** The authority and the leaf for both names, made once; the authority goes into a trust store. */
    private static synchronized HandshakeCertificates certificates() throws IOException {
        if (serverCertificates != null) return serverCertificates;
        HeldCertificate authority = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate leaf = new HeldCertificate.Builder()
                .addSubjectAlternativeName("voice-relay.example")
                .addSubjectAlternativeName("relay-host.example")
                .signedBy(authority)
                .build();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("relay-authority", authority.certificate());
            File file = File.createTempFile("relay-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, "relay-stub".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "relay-stub");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception e) {
            throw new IOException("trust store", e);
        }
        serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(leaf, authority.certificate())
                .build();
        return serverCertificates;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl() == null ? "" : request.getRequestUrl().encodedPath();
        if ("/healthz".equals(path)) {
            JSONObject health = new JSONObject();
            try {
                health.put("online", joined());
                health.put("channels", channelCounts());
            } catch (Exception ignored) {}
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(health.toString());
        }
        if ("/audio".equals(path)) return new MockResponse().withWebSocketUpgrade(new Client());
        return new MockResponse().setResponseCode(404);
    }

    /** Closes every client's socket, as a relay restart would. */
    public void dropClients() {
        for (WebSocket socket : members.keySet()) socket.close(1012, "relay restart");
        members.clear();
    }

    @Override
    public void close() {
        dropClients();
        try {
            server.shutdown();
        } catch (IOException ignored) {}
    }

    private int joined() {
        int count = 0;
        for (String[] member : members.values()) if (member[0] != null) count++;
        return count;
    }

    private int onChannel(String channel) {
        int count = 0;
        for (String[] member : members.values()) if (channel.equals(member[0])) count++;
        return count;
    }

    private JSONArray channelCounts() {
        JSONArray channels = new JSONArray();
        for (int channel = 1; channel <= CHANNELS; channel++) channels.put(onChannel(String.valueOf(channel)));
        return channels;
    }

    /** Sends to every socket on the channel but the one given. */
    private void toChannel(String channel, WebSocket except, String text, ByteString bytes) {
        if (channel == null) return;
        for (Map.Entry<WebSocket, String[]> entry : members.entrySet()) {
            if (entry.getKey() == except || !channel.equals(entry.getValue()[0])) continue;
            if (text != null) entry.getKey().send(text);
            else entry.getKey().send(bytes);
        }
    }

    private void sendPresence(String channel) {
        if (channel == null) return;
        try {
            JSONObject presence = new JSONObject();
            presence.put("type", "presence");
            presence.put("online", joined());
            presence.put("channelOnline", onChannel(channel));
            presence.put("channels", channelCounts());
            toChannel(channel, null, presence.toString(), null);
        } catch (Exception ignored) {}
    }

    private void leave(WebSocket socket) {
        String[] member = members.remove(socket);
        if (member != null) sendPresence(member[0]);
    }

    private final class Client extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            members.put(socket, new String[2]);
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            String[] member = members.get(socket);
            if (member == null) return;
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                if ("join".equals(type)) {
                    String previous = member[0];
                    member[0] = message.optString("channel");
                    member[1] = message.optString("client");
                    JSONObject joined = new JSONObject();
                    joined.put("type", "joined");
                    joined.put("request_id", message.opt("request_id"));
                    joined.put("channel", member[0]);
                    socket.send(joined.toString());
                    if (previous != null && !previous.equals(member[0])) sendPresence(previous);
                    sendPresence(member[0]);
                } else if ("ptt".equals(type)) {
                    JSONObject speaker = new JSONObject();
                    speaker.put("type", "speaker");
                    speaker.put("name", member[1]);
                    speaker.put("active", message.optBoolean("active"));
                    toChannel(member[0], socket, speaker.toString(), null);
                } else if ("ping".equals(type)) {
                    socket.send("{\"type\":\"pong\"}");
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            String[] member = members.get(socket);
            if (member != null) toChannel(member[0], socket, null, bytes);
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            leave(socket);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            leave(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            leave(socket);
        }
    }
}
