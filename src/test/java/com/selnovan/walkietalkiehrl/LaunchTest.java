/*
 * Checks one launch of the main activity. The WebView has loaded the bundled page, the bridge
 * exists, and the relay client has scheduled its connection. The bundled HTML is then searched for
 * the bridge name and for every callback that native code invokes.
 */
package com.selnovan.walkietalkiehrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LaunchTest extends WalkieHarness {
    @Test
    public void launchLoadsThePageWithItsBridgeAndConnects() throws Exception {
        assertEquals(WalkieTalkieActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(activity.needsRefresh);
        assertTrue(activity.audioRouter.connectScheduled.get());
        // The page calls the bridge by its name and defines each callback that the app calls.
        String html;
        try (InputStream in = activity.getAssets().open("walkie-talkie.html")) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("window.WalkieBridge"));
        for (String callback : new String[] {"audioState", "speaker", "onlineUsers", "presence", "levels",
                "powerState", "audioPermission", "audioOutput"}) {
            // The check needs the callback as a key indented by exactly four spaces, so
            // reformatting the HTML can fail it.
            assertTrue(callback, html.contains("    " + callback + ":"));
        }
    }
}
