package com.selnovan.walkietalkiehrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class LaunchTest extends WalkieHarness {
    @Test
    public void launchLoadsThePageWithItsBridgeAndConnects() {
        assertEquals(WalkieTalkieActivity.PAGE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(activity.needsRefresh);
        assertTrue(activity.audioRouter.connectScheduled.get());
    }
}
