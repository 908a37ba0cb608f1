/*
 * Runs one subscribe job across two headsets. HS-2 drops its link at half the download and HS-1
 * fails its install. The test checks that each error lands in that device's state while the queue
 * goes on to the next job. The shared setup comes from PushContentTest.
 */
package com.jalvera.portal.cloud;

import static com.jalvera.portal.cloud.PushContentTest.ALPHA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvera.portal.CMSController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Headset;

/** The push job's error paths: a headset that drops mid-download, an install that fails. */
@RunWith(RobolectricTestRunner.class)
public class PushContentErrorTest {

    @Test
    public void aDropSkipsTheJobAndTheQueueGoesOnToAnInstallThatFails() throws Exception {
        Headset one = PushContentTest.headset("HS-1", "default");
        Headset two = PushContentTest.headset("HS-2", "default");
        one.installFails = true;
        // The 100,000-byte APK written below gives the transfer enough length to stop partway at
        // the 50 percent drop.
        two.dropAtPercent = 50;
        Cloud cloud = PushContentTest.online(one, two);
        CMSController controller = cloud.controller;
        cloud.write("alpha.apk", "a".repeat(100_000));

        controller.setSubscribe(ALPHA, true);
        // HS-2's job runs first; its link drops halfway, and HS-1's job follows.
        cloud.await("OnDeviceUpdate HS-2 " + ALPHA + " 36 -1");
        // The headset's link is closed once the drop happens.
        assertFalse(two.isOpen());
        assertEquals(-1, controller.getDeviceContentLastError("HS-2", ALPHA));
        int progress = controller.getDeviceContentDownloadProgress("HS-2", ALPHA);
        // The progress kept from before the drop must lie strictly between 0 and 50.
        assertTrue(progress > 0 && progress < 50);

        cloud.await("OnDeviceUpdate HS-1 " + ALPHA + " 30 100");
        cloud.await("OnDeviceUpdate HS-1 " + ALPHA + " 31 0");
        cloud.await("OnDeviceUpdate HS-1 " + ALPHA + " 36 -2");
        assertEquals(-2, controller.getDeviceContentLastError("HS-1", ALPHA));
        // The failed install leaves no package on HS-1, and the content is not marked ready there.
        assertFalse(one.packages.containsKey(ALPHA));
        assertFalse(controller.getDeviceContentReady(ALPHA, "HS-1"));
        // HS-2 is reported disconnected only after a delay, so the test polls.
        assertTrue(cloud.host.runUntil(() -> !controller.getDeviceConnected("HS-2"), 10000));
        cloud.stop();
    }
}
