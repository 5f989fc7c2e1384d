package com.midelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithThePluginAndStartsAgain() {
        // Two passes, so a second start must pass the same checks as the first.
        for (int start = 0; start < 2; start++) {
            MainActivity activity = PluginBridge.start();
            Bridge bridge = activity.getBridge();
            assertNotNull(bridge.getPlugin("MediaFileSaver"));
            assertEquals("https://localhost", bridge.getWebView().getUrl());
            assertEquals("com.midelia.app", activity.getString(R.string.package_name));
        }
    }
}
