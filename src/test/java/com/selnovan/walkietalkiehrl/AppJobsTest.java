/*
 * Contains Robolectric tests of the bridge's one-shot features, each run on the WalkieHarness
 * activity with RecordingWebView in place of the real WebView. Every test calls a bridge or
 * activity method, then checks the effects through Robolectric's shadows: started activities and
 * services, toasts, permission requests, the audio communication device, the vibrator and scripts
 * handed to the page. Permission replies are fed in through WalkieHarness.answer. The shadows'
 * getNext... calls take entries off a queue, so a later assertNull sees only what was started
 * after the earlier read.
 */
package com.selnovan.walkietalkiehrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import app.bridge.ConnectionMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppJobsTest extends WalkieHarness {
    /**
     * The application's shadow records the activities and services started from the bridge.
     */
    private Application app() {
        return activity.getApplication();
    }

    private void answer(boolean granted) {
        WalkieHarness.answer(activity, granted);
    }

    @Test
    public void updateLinkOpensOnlyOfficialReleases() {
        // An APK path on relay-host.example opens as an ACTION_VIEW intent. The same path on
        // another host only gets a "not an official" toast and starts nothing.
        bridge.downloadAndInstallUpdate("https://relay-host.example/assets/apk/walkie-apk-release-1.3.59.apk");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("/assets/apk/walkie-apk-release-1.3.59.apk", view.getData().getPath());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("verified update"));
        bridge.downloadAndInstallUpdate("https://elsewhere.example/assets/apk/walkie-apk-release-1.3.59.apk");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not an official"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void checkoutOpensTheVerifiedSessionOnly() {
        // The session is 64 characters ("ab12" repeated 16 times). The 4-character session at the
        // end of the test is refused.
        String url = "https://relay-host.example/walkie-app-checkout.php?session=" + "ab12".repeat(16);
        bridge.openCheckout(url);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(WalkieCheckoutActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("checkout_url"));
        // Building the activity from the intent that was actually started means its onCreate sees
        // the same extra.
        WalkieCheckoutActivity checkout = Robolectric.buildActivity(WalkieCheckoutActivity.class, started).setup().get();
        WebView page = checkout.webView;
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://relay-host.example/paid"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/"));
        assertFalse(checkout.isFinishing());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "walkiehrl://done"));
        assertTrue(checkout.isFinishing());
        bridge.openCheckout("https://relay-host.example/walkie-app-checkout.php?session=ab12");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not verified"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void bluetoothOutputAsksForThePermissionThenRoutes() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        bridge.setAudioOutput("bluetooth");
        // The first Bluetooth request asks for a permission, with request code 9103, but still
        // stores "bluetooth" as the wanted output.
        assertEquals(9103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("bluetooth", activity.audioOutput);
        // No Bluetooth device: the speaker stays.
        answer(true);
        assertTrue(told("audioOutput(\"speaker\")"));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Adding a Bluetooth SCO device lets the next request route the call audio to it.
        shadowOf(audio).addAvailableCommunicationDevice(headset, false);
        bridge.setAudioOutput("bluetooth");
        assertTrue(told("audioOutput(\"bluetooth\")"));
        assertEquals("bluetooth", bridge.audioOutput());
        // The routing shows up as the AudioManager's communication device.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        bridge.setAudioOutput("speaker");
        assertEquals("speaker", bridge.audioOutput());
    }

    @Test
    public void microphonePermissionStartsTheServiceAndConnects() {
        bridge.requestMicrophone();
        assertEquals(9101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied microphone is reported to the page as audioPermission(false), and no service is
        // started.
        answer(false);
        assertTrue(told("audioPermission(false)"));
        bridge.requestMicrophone();
        answer(true);
        // After a grant, the foreground service is started with the microphone extra set, and the
        // battery exemption screen is requested. The page is then told, and the relay join
        // follows.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(WalkieTalkieForegroundService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra(WalkieTalkieForegroundService.EXTRA_MICROPHONE, false));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app()).getNextStartedActivity().getAction());
        assertTrue(told("audioPermission(true)"));
        awaitJoined();
    }

    @Test
    public void keepAliveRunsTheForegroundServiceWithItsNotification() {
        bridge.keepAlive(true);
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<WalkieTalkieForegroundService> service =
                Robolectric.buildService(WalkieTalkieForegroundService.class, started).create().startCommand(0, 1);
        assertEquals(1110, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("walkie_talkie_hrl_live", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel the notification used is registered with low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("walkie_talkie_hrl_live").getImportance());
        bridge.keepAlive(false);
        // keepAlive(false) stops the same service class.
        assertEquals(WalkieTalkieForegroundService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void signalReportsTheNetworkAndPushToTalk() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A Wi-Fi network with internet reads as 100 percent and "Wi-Fi". PTT state set on the
        // bridge appears in the same JSON.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        bridge.setPtt(true);
        JSONObject signal = new JSONObject(bridge.signal());
        assertEquals(100, signal.getInt("percent"));
        assertEquals("Wi-Fi", signal.getString("network"));
        assertTrue(signal.getBoolean("ptt"));
        // With no active network, the reading drops to 0 percent and "Offline".
        shadowOf(connectivity).setActiveNetworkInfo(null);
        signal = new JSONObject(bridge.signal());
        assertEquals(0, signal.getInt("percent"));
        assertEquals("Offline", signal.getString("network"));
    }

    /**
     * Builds capabilities for one transport with internet access; a bare newInstance() stands for
     * offline.
     */
    private static NetworkCapabilities online(int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        return capabilities;
    }

    @Test
    public void signalListenersFollowStartAndStopWhateverTheNetworkDid() throws Exception {
        // Phone state permission is granted so the signal strength listener can be registered.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities offline = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(network, online(NetworkCapabilities.TRANSPORT_CELLULAR));
        // A reading before start still lets start listen: the level-0 reading arrives.
        CellularLink link = new CellularLink(app());
        link.snapshot();
        link.start();
        telephony.setSignalStrength(new SignalStrength());
        assertEquals(0, new JSONObject(link.snapshot()).getInt("percent"));
        // Offline before stop still lets stop unregister: no reading arrives, 3 bars stand in.
        shadowOf(connectivity).setNetworkCapabilities(network, offline);
        link.snapshot();
        link.stop();
        shadowOf(connectivity).setNetworkCapabilities(network, online(NetworkCapabilities.TRANSPORT_CELLULAR));
        telephony.setSignalStrength(new SignalStrength());
        assertEquals(75, new JSONObject(link.snapshot()).getInt("percent"));
        // The older monitor: started offline it stays offline, and a reading keeps Wi-Fi's label and level.
        shadowOf(connectivity).setNetworkCapabilities(network, offline);
        ConnectionMonitor monitor = new ConnectionMonitor(activity);
        monitor.startSignalMonitoring();
        assertFalse(monitor.online);
        shadowOf(connectivity).setNetworkCapabilities(network, online(NetworkCapabilities.TRANSPORT_WIFI));
        monitor.refreshNetworkState();
        telephony.setSignalStrength(new SignalStrength());
        assertEquals("Wi-Fi", monitor.networkType);
        // Four bars and the Wi-Fi label survive a cellular signal reading.
        assertEquals(4, monitor.signalLevel);
    }

    @Test
    public void pageStateIsKeptOnlyWhenItIsJson() {
        // An empty store reads as an empty JSON object.
        assertEquals("{}", bridge.loadPersistentState());
        bridge.savePersistentState("{\"channel\":5}");
        bridge.savePersistentState("not json");
        bridge.savePersistentState("{\"pad\":\"" + "x".repeat(65536) + "\"}");
        // Text that is not JSON, and JSON of more than 65536 characters, are both rejected; only
        // the first valid save remains.
        assertEquals("{\"channel\":5}", bridge.loadPersistentState());
    }

    @Test
    public void smallCalls() {
        bridge.showMessage("Enter a private channel name first.");
        assertEquals("Enter a private channel name first.", ShadowToast.getTextOfLatestToast());
        bridge.pttFeedback();
        // A PTT feedback buzz lasts 35 ms.
        assertEquals(35L, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("1.3.58", bridge.appVersionName());
        assertEquals(10358, bridge.appVersionCode());
        // The initial channel is 3, the channel the relay tests join with their Peer.
        assertEquals(3, bridge.initialChannel());
    }

    @Test
    public void mainPageLinksStayOrOpenOutside() {
        assertFalse(WalkieTalkieActivity.handleUrlNavigation(activity, Uri.parse(WalkieTalkieActivity.PAGE_URL + "#top")));
        assertTrue(WalkieTalkieActivity.handleUrlNavigation(activity, Uri.parse("https://elsewhere.example/help")));
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("elsewhere.example", view.getData().getHost());
        assertTrue(WalkieTalkieActivity.handleUrlNavigation(activity, Uri.parse("intent://x")));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
