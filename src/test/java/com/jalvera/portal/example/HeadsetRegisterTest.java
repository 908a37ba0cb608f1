/*
 * Checks what happens when a headset's first line is not a registration. That headset gets nothing
 * back and shows as not connected. A proper headset with the same serial can still connect
 * afterwards.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Headset;

@RunWith(RobolectricTestRunner.class)
public class HeadsetRegisterTest {

    @Test
    public void aFirstLineThatIsNotRegisterClosesTheLinkAndTheServerGoesOn() throws Exception {
        SignedInHost run = new SignedInHost();
        run.controller.refreshDeviceList("One", "HS-1", "NA");
        Headset stranger = SignedInHost.headset("HS-1");
        // "hello:HS-1" stands in for the first line that is not a registration.
        run.connect(stranger, "hello:HS-1");
        assertTrue(run.host.runUntil(() -> !stranger.isOpen(), 5000));
        assertTrue(stranger.received.isEmpty());
        assertFalse(run.controller.getDeviceConnected("HS-1"));

        run.connect(SignedInHost.headset("HS-1"));
        run.host.stop();
    }
}
