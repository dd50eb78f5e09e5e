/*
 * Stands for a second client on the relay: it opens an OkHttp WebSocket, joins a channel, and
 * records every text and binary message it receives. The constructor blocks until a "joined" text
 * arrives, so tests can use the peer at once.
 */
package com.selnovan.walkietalkiehrl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** A second walkie-talkie: a plain OkHttp WebSocket client on the relay, keeping what it receives. */
public final class Peer extends WebSocketListener {
    /**
     * Copy-on-write lists allow OkHttp's reader thread to append while the test thread iterates.
     */
    public final List<String> texts = new CopyOnWriteArrayList<>();
    public final List<ByteString> frames = new CopyOnWriteArrayList<>();
    public final WebSocket socket;

    public Peer(String channel) {
        socket = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://voice-relay.example/audio").build(), this);
        // The join is a hand-built JSON text with request_id 1 and client "peer".
        socket.send("{\"type\":\"join\",\"channel\":\"" + channel + "\",\"client\":\"peer\",\"request_id\":1}");
        WalkieHarness.await("peer joined", () -> received("\"joined\""));
    }

    public boolean received(String fragment) {
        // Matches a substring in any text received so far, in any order.
        for (String text : texts) if (text.contains(fragment)) return true;
        return false;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        texts.add(text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        frames.add(bytes);
    }
}
