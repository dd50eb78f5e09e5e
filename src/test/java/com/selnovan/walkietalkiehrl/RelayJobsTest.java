package com.selnovan.walkietalkiehrl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RelayJobsTest extends WalkieHarness {
    @Test
    public void connectsAndJoinsOnLaunch() {
        await("joined", () -> bridge.isAudioReady());
        await("connected state", () -> told("audioState(\"connected\""));
    }
}
