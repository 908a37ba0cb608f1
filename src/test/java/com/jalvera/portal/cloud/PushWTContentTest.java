package com.jalvera.portal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.Utils;
import com.jalvera.portal.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import stubs.Headset;

/** The push job for WT content, then the network drops while a media file of it is missing. */
@RunWith(RobolectricTestRunner.class)
public class PushWTContentTest {

    @Test
    public void wtContentReachesTheHeadsetsAndIsNoErrorOnThemWhenTheNetworkDrops() throws Exception {
        ShadowLog.setLoggable("jalvera.portal", Log.DEBUG); // the library's log, read below
        Headset one = PushContentTest.headset("HS-1", "default");
        Headset two = PushContentTest.headset("HS-2", "default");
        Cloud cloud = PushContentTest.online(one, two);
        CMSController controller = cloud.controller;

        controller.setSubscribe("w1", true);
        File media = new File(Utils.getFormatContentAssetFolder(RuntimeEnvironment.getApplication()), "WT_w1_m1_original.wtas");
        for (Headset headset : new Headset[] {one, two}) {
            assertTrue(cloud.host.runUntil(() -> "2000".equals(headset.packages.get("w1")), 20000));
            assertTrue(new String(headset.files.get("WT_w1_2000.json")).contains("m1"));
            cloud.await("OnDeviceUpdate " + headset.serial + " w1 31 100");
            assertTrue(cloud.host.runUntil(() -> controller.getDeviceContentReady("w1", headset.serial), 10000));
        }
        assertEquals("picture", new String(Files.readAllBytes(media.toPath())));

        // The media file goes missing, then the network drops: the headsets that hold the content
        // (by its date) get no error for it.
        assertTrue(media.delete());
        cloud.server.stop();
        cloud.await("OnNetworkStatusUpdate false");
        // The controller's check of the content's files has found the media missing
        assertTrue(cloud.host.runUntil(() -> ShadowLog.getLogsForTag("jalvera.portal.CMSController").stream()
                .anyMatch(l -> l.msg.equals(" targetFileName w1Not Ready")), 10000));
        for (Headset headset : new Headset[] {one, two}) {
            assertFalse(ExampleHost.lines.contains("OnDeviceUpdate " + headset.serial + " w1 36 -3"));
            assertEquals(0, controller.getDeviceContentLastError(headset.serial, "w1"));
        }
        cloud.host.stop();
    }
}
