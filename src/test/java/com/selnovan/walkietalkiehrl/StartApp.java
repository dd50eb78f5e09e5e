/*
 * Drives the app by hand under Robolectric: run() fakes the microphone with a tone, starts the
 * launcher activity, marks its page as loaded, then reads command lines and hands each to
 * command(). That method acts on the device, on the relay or on a second relay client, or calls a
 * bridge method through call(). Between and after commands, run(long) lets the app work in 50 ms
 * slices, and report() prints what it did outside the page, using the fields at the end so that
 * each event prints once. main runs the test through JUnitCore and exits with 0 on success and 1
 * on failure.
 */
package com.selnovan.walkietalkiehrl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.webkit.WebView;
import android.widget.Toast;

import app.bridge.WebBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import relay.RelayStub;

/**
 * The start: launches the app from its launcher entry under Robolectric against the relay
 * stand-in, prints each script handed to the page, and takes the page's bridge calls from standard
 * input, one a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartApp {
    /**
     * The launched activity; command and report read its WebView, application and audio router.
     */
    private WalkieTalkieActivity activity;
    /**
     * The second client's socket, null until a peer command opens it, so peer-talk needs an
     * earlier peer.
     */
    private WebSocket peer;
    /**
     * How many toasts have been printed so far; report compares it with the shown count so that
     * only new toasts print.
     */
    private int toasts;

    /**
     * Runs the test outside an IDE, printing each failure's stack trace before exiting with the
     * result as status.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        RecordingWebView.print = true;
        // The microphone hears a 440 Hz tone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine wave carries on without a jump from one
            // buffer to the next.
            long sample;
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // At the microphone's pace: 16000 samples of 2 bytes a second.
                try {
                    // size bytes hold size/2 samples, which last size/32 ms at 16000 a second: 640
                    // bytes sleep 20 ms, and under 32 bytes sleep none.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports no bytes and leaves the buffer as it was.
                    return 0;
                }
                // Writes little-endian 16-bit samples, low byte first; an odd last byte stays
                // unwritten.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // Amplitude 8000 of 32767; a 440 Hz period is about 36.4 samples, so sample 9
                    // is near the peak at about 7999.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                // Reports the full request as read, whether or not the caller asked to block.
                return size;
            }
        });
        // The relay closes when the block ends, even on an exception, after the sockets below are
        // cancelled.
        try (RelayStub relay = RelayStub.start()) {
            Application app = RuntimeEnvironment.getApplication();
            // Asks the package manager for the launch intent, so the started class is whichever
            // activity the manifest names for the launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible; the cast
            // assumes the launcher activity is WalkieTalkieActivity.
            activity = (WalkieTalkieActivity) Robolectric.buildActivity(start, launch).setup().get();
            RecordingWebView page = (RecordingWebView) shadowOf(activity.webView);
            System.out.println("started " + launch.getComponent().flattenToShortString() + ", page " + page.getLastLoadedUrl());
            // Delivers the page-finished callback by hand, so whatever the activity does on page
            // load happens before any command is read.
            page.getWebViewClient().onPageFinished(activity.webView, page.getLastLoadedUrl());
            WebBridge bridge = (WebBridge) page.getJavascriptInterface("WalkieBridge");
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Maven's exec does not always pass on the end of the input: "quit" ends it too.
            while ((line = input.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, so a command file fed in can
                // carry notes.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // Splits into at most two parts, the command word and the rest with its inner
                // spaces kept: "wait 1.5" gives wait and 1.5.
                command(line.split("\\s+", 2), bridge, relay);
                // Gives the app 300 ms to react, so its output prints before the next command's.
                run(300);
            }
            // Keeps the app running after the input, for the walkie.seconds property or 10
            // seconds: -Dwalkie.seconds=30 runs 30000 ms.
            run(Long.getLong("walkie.seconds", 10L) * 1000L);
            if (peer != null) peer.cancel();
            if (activity.audioRouter.webSocket != null) activity.audioRouter.webSocket.cancel();
        }
    }

    private void command(String[] words, WebBridge bridge, RelayStub relay) throws Exception {
        // A command with no argument gets an empty string, which call() treats as no arguments.
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "wait":
                // Seconds with a fraction, turned into milliseconds: 2.5 gives 2500 ms, and
                // run(long) works in 50 ms slices.
                run((long) (Double.parseDouble(arg) * 1000));
                return;
            case "grant":
                // Grants the permission outright, without a callback to the activity, unlike
                // answer, which delivers a result.
                shadowOf(activity.getApplication()).grantPermissions(arg);
                return;
            case "answer":
                // Any argument other than granted counts as a denial.
                WalkieHarness.answer(activity, "granted".equals(arg));
                return;
            case "navigate": {
                // A link followed in the screen on top, as its WebView asks its client.
                WebView view = checkout != null && !checkout.isFinishing() ? checkout.webView : activity.webView;
                // True means the app kept the link from loading; false means the WebView would
                // load it.
                boolean kept = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, arg);
                System.out.println(kept ? "not loaded: " + arg : "loads: " + arg);
                return;
            }
            case "bluetooth":
                // A Bluetooth headset comes within reach.
                shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).addAvailableCommunicationDevice(
                        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build(), false);
                return;
            case "drop":
                // Closes every socket the relay holds, the app's included, with code 1012.
                relay.dropClients();
                return;
            case "peer":
                // A second walkie-talkie on the channel given.
                peer = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://voice-relay.example/audio").build(),
                        new WebSocketListener() {
                            @Override public void onMessage(WebSocket socket, String text) { System.out.println("peer <- " + text); }
                            int frames;
                            @Override public void onMessage(WebSocket socket, ByteString bytes) {
                                // frames++ tests the old count, so the 1st, 26th, 51st and so on
                                // of the binary frames print, with the first byte shown as
                                // version.
                                if (frames++ % 25 == 0) System.out.println("peer <- audio frame of " + bytes.size() + " bytes, version " + bytes.getByte(0) + " (" + frames + " so far)");
                            }
                        });
                // The argument goes into the JSON as it stands, so peer 3 sends "channel":"3".
                peer.send("{\"type\":\"join\",\"channel\":\"" + arg + "\",\"client\":\"peer\",\"request_id\":1}");
                return;
            case "peer-talk":
                peer.send("{\"type\":\"ptt\",\"active\":true}");
                // Sends ten frames at once, without pacing; each holds a version byte of 1 and
                // then 320 samples, 20 ms at 16 kHz.
                for (int frame = 0; frame < 10; frame++) {
                    byte[] packet = new byte[641];
                    packet[0] = 1;
                    for (int i = 0; i < 320; i++) {
                        // 300 Hz over 320 samples at 16000 a second is exactly 6 periods, so
                        // restarting at i = 0 in each frame leaves no jump in the wave.
                        short value = (short) (12000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));
                        packet[1 + 2 * i] = (byte) value;
                        packet[2 + 2 * i] = (byte) (value >> 8);
                    }
                    peer.send(ByteString.of(packet));
                }
                // Ends the talk burst after the last frame, as the opening ptt message began it.
                peer.send("{\"type\":\"ptt\",\"active\":false}");
                return;
            default:
                // Any other word is taken as a bridge method name, with the rest of the line as
                // its arguments.
                call(bridge, words[0], arg);
        }
    }

    /** Calls a bridge method as the page does, with its arguments split on commas. */
    private static void call(WebBridge bridge, String name, String arg) throws Exception {
        // A limit of -1 keeps trailing empty pieces, so "a," gives two arguments, a and an empty
        // string.
        String[] args = arg.isEmpty() ? new String[0] : arg.split(",", -1);
        for (Method method : WebBridge.class.getMethods()) {
            // getMethods includes inherited public methods; the first with the right name and
            // argument count is used.
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Only int and boolean parameters are converted, after trimming; a bad number
                // throws and ends the run. Every other parameter gets the raw piece untrimmed, and
                // boolean is true only for "true" in any case.
                values[i] = type == int.class ? Integer.valueOf(args[i].trim())
                        : type == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
            }
            Object result = method.invoke(bridge, values);
            // Only methods with a return value print a result.
            if (method.getReturnType() != void.class) System.out.println("bridge." + name + " -> " + result);
            return;
        }
        // Reached when no method has that name and argument count.
        System.out.println("no bridge method " + name + " with " + args.length + " arguments");
    }

    /** Lets the app run for a while, on Robolectric's clock in step with real time. */
    private void run(long millis) throws InterruptedException {
        // Each slice sleeps 50 ms of real time, so the audio and socket threads can progress, then
        // moves the clock 50 ms: 120 ms gives three slices, 150 ms in all.
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            report();
        }
    }

    /** Prints what the app did outside the page: toasts, started screens and services, permission requests. */
    private void report() {
        // When several toasts show within one slice, only the latest text prints.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Drains the queue of started activities so each one prints once.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + started + " " + started.getExtras());
            if (started.getComponent() != null && started.getComponent().getClassName().equals(WalkieCheckoutActivity.class.getName())) {
                // Builds and sets up the checkout screen from the intent, so its page loads and
                // navigate can reach its WebView.
                checkout = Robolectric.buildActivity(WalkieCheckoutActivity.class, started).setup().get();
                System.out.println(checkout.isFinishing() ? "checkout closed" : "checkout shows " + shadowOf(checkout.webView).getLastLoadedUrl());
            }
        }
        // Started and stopped services are drained the same way.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("started service: " + started.getComponent().getShortClassName() + " " + started.getExtras());
        }
        while ((started = shadowOf(activity.getApplication()).getNextStoppedService()) != null) {
            System.out.println("stopped service: " + started.getComponent().getShortClassName());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Compared by identity, so the same request is not reprinted, while a new request with the
        // same permissions is.
        if (request != null && request != lastRequest) {
            lastRequest = request;
            System.out.println("permission request " + request.requestCode + ": " + Arrays.toString(request.requestedPermissions));
        }
        // Prints on the change to finishing only; checkoutClosed holds the state seen last time.
        if (checkout != null && checkout.isFinishing() && !checkoutClosed) System.out.println("checkout closed");
        checkoutClosed = checkout != null && checkout.isFinishing();
        // The same one-time print for the main activity.
        if (activity.isFinishing() && !finishing) System.out.println("activity finishing");
        finishing = activity.isFinishing();
    }

    /**
     * The last permission request printed.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * The checkout screen built by report; navigate sends links to it while it is open.
     */
    private WalkieCheckoutActivity checkout;
    private boolean checkoutClosed;
    private boolean finishing;
}
