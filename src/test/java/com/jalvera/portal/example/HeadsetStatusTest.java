/*
 * Lists two headsets with different status values, connects them, and checks the status callbacks
 * and getters for each. It then closes one headset and checks that it goes to Connecting, then to
 * Disconnected no sooner than 1.5 seconds later, while the other stays connected.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.Headset;

/** Job: headset list and status. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetStatusTest {

    @Test
    public void listedHeadsetsShowConnectedWithTheirStatusAndOneThatDropsTimesOut() throws Exception {
        SignedInHost run = new SignedInHost();
        List<String> lines = ExampleHost.lines;
        Headset one = SignedInHost.headset("HS-1");
        Headset two = SignedInHost.headset("HS-2");
        // HS-2 gets values that differ from HS-1's defaults (80 battery, 70,60 controllers), so
        // each reply can be traced to its headset; in the expected lines code 25 carries battery,
        // 26 the right,left controller levels, 27 free storage and 28 the connection status.
        two.battery = 42;
        two.storageMB = 9000;
        two.controllerR = 33;
        two.controllerL = 22;
        // The three comma lists run in parallel, giving names, serials and a third field for each
        // headset in the same position.
        run.controller.refreshDeviceList("One,Two", "HS-1,HS-2", "NA,FLOP");
        run.connect(one, two);
        // the replies to the requests sent on registration come in any order
        assertTrue(run.host.runUntil(() -> lines.containsAll(List.of("OnDeviceUpdate HS-1  25 80",
                "OnDeviceUpdate HS-1  26 70,60", "OnDeviceUpdate HS-2  25 42", "OnDeviceUpdate HS-2  27 9000",
                "OnDeviceUpdate HS-2  26 33,22")), 10000));

        // The list update has an empty account and name, hence the three spaces before 18.
        assertTrue(lines.contains("OnDeviceUpdate   18 Device List Update"));
        assertTrue(lines.contains("OnDeviceUpdate HS-1  28 Connected"));
        assertEquals("Two", run.controller.getDeviceName("HS-2"));
        assertEquals("Connected", run.controller.getDeviceConnectionStatus("HS-2"));
        assertEquals(80, run.controller.getDeviceBatteryLevel("HS-1"));
        assertEquals(42, run.controller.getDeviceBatteryLevel("HS-2"));
        assertEquals(9000, run.controller.getDeviceFreeSpace("HS-2"));
        assertEquals("33,22", run.controller.getDeviceControllerBatteryLevel("HS-2"));

        two.close();
        assertTrue(run.host.runUntil(() -> lines.contains("OnDeviceUpdate HS-2  28 Connecting"), 10000));
        // The clock starts once Connecting shows, so the 1500 ms check measures the wait from
        // Connecting to Disconnected.
        long dropped = System.currentTimeMillis();
        assertFalse(run.controller.getDeviceConnected("HS-2"));
        assertTrue(run.host.runUntil(() -> lines.contains("OnDeviceUpdate HS-2  28 Disconnected"), 10000));
        assertTrue(System.currentTimeMillis() - dropped >= 1500);
        assertEquals("Disconnected", run.controller.getDeviceConnectionStatus("HS-2"));
        assertTrue(run.controller.getDeviceConnected("HS-1"));
        run.host.stop();
    }
}
