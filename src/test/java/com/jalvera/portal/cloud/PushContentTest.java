/*
 * Follows subscribed content from the backend to two connected headsets. A subscribe installs
 * version 2 on both, and a reload with the same version reuses the downloaded APK. A newer version
 * then replaces it on both headsets. A module check installs newer client modules only on the
 * headset whose model the modules list. An unsubscribe removes the content from the headsets and
 * its local APK. online builds the shared setup, and log reads the controller's debug lines to
 * check downloads.
 */
package com.jalvera.portal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.Utils;
import com.jalvera.portal.example.SignedInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import stubs.Headset;

/** Job: subscribe content, push it to the headsets, and client modules for their model. */
@RunWith(RobolectricTestRunner.class)
public class PushContentTest {

    static final String ALPHA = "com.demo.alpha";
    /**
     * A format string filled with the app's version_code and update_time. Every module names only
     * Model A.
     */
    static final String CATALOGUE = "{'apps':[{'id':'c1','package_name':'com.demo.alpha','version_code':%d,"
            + "'update_time':%d,'fileSize':'9','apk':'alpha.apk'}],"
            + "'items':[{'id':'w1','version':3,'published_time':2000,'fileSize':'7','detail':{'image2d':"
            + "[{'mediaId':'m1','media':[{'subMediaType':'original','downLink':'pic.jpg'}]}]}}],"
            + "'modules':[{'packageName':'com.jalvera.ccs','versionCode':1,'downloadUrl':'ccs.apk','models':['Model A']},"
            + "{'packageName':'com.jalvera.minilauncher','versionCode':5,'downloadUrl':'launcher.apk','models':['Model A']},"
            + "{'packageName':'com.jalvera.defaultscene','versionCode':7,'downloadUrl':'scene.apk','models':['Model A']}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The catalogue's content on the backend, the controller signed in with it, two headsets connected. */
    static Cloud online(Headset... headsets) throws Exception {
        // Registers 1 << 20 (1,048,576) blocks as total, free and available for the data
        // directory, so StatFs reports free space there.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        Cloud cloud = new Cloud();
        cloud.write("alpha.apk", "alpha-apk");
        cloud.write("pic.jpg", "picture");
        cloud.write("launcher.apk", "launcher");
        cloud.write("scene.apk", "scene");
        cloud.write("catalogue.json", String.format(CATALOGUE, 2, 1000));
        SignedInHost.freeHeadsetPort();
        CMSController controller = cloud.start(true);
        cloud.signInLicensed();
        controller.reInitCMSController();
        cloud.await("OnContentUpdated  1 ContentList Ready");
        // The second comma-separated list gives the serials HS-1 and HS-2, which match the
        // headsets connected next.
        controller.refreshDeviceList("One,Two", "HS-1,HS-2", "NA,NA");
        SignedInHost.connect(cloud.host, controller, headsets);
        return cloud;
    }

    /** The controller's log lines. */
    private static List<String> log() {
        // Reads only messages logged under the controller's tag; they are captured only after
        // setLoggable allows debug level.
        return ShadowLog.getLogsForTag("jalvera.portal.CMSController").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    static Headset headset(String serial, String model) {
        // Each headset starts with defaultscene and minilauncher at version 3, so the module
        // versions 5 and 7 count as newer.
        Headset headset = new Headset(serial, "com.jalvera.defaultscene:3", "com.jalvera.minilauncher:3");
        headset.modelName = model;
        return headset;
    }

    @Test
    public void subscribedContentAnUpdateAndModulesReachTheHeadsetsAndUnsubscribedContentLeaves() throws Exception {
        ShadowLog.setLoggable("jalvera.portal", Log.DEBUG); // the library's log, read below
        Headset one = headset("HS-1", "Model A");
        Headset two = headset("HS-2", "default");
        Cloud cloud = online(one, two);
        CMSController controller = cloud.controller;

        controller.setSubscribe(ALPHA, true);
        cloud.await("OnContentUpdated " + ALPHA + " 11 Success");
        for (Headset headset : new Headset[] {one, two}) {
            // packages maps each package name to its installed version as a string, so the test
            // polls until it reads "2".
            assertTrue(cloud.host.runUntil(() -> "2".equals(headset.packages.get(ALPHA)), 20000));
            cloud.await("OnDeviceUpdate " + headset.serial + " " + ALPHA + " 30 100");
            cloud.await("OnDeviceUpdate " + headset.serial + " " + ALPHA + " 31 1");
            // The pushed file is named CL_package_version.apk, here CL_com.demo.alpha_2.apk.
            assertEquals("alpha-apk", new String(headset.files.get("CL_" + ALPHA + "_2.apk")));
            assertEquals(100, controller.getDeviceContentDownloadProgress(headset.serial, ALPHA));
            assertTrue(cloud.host.runUntil(() -> controller.getDeviceContentReady(ALPHA, headset.serial), 10000));
        }

        // A reload downloads the subscribed content again by its version; the APK on hand serves.
        int mark = log().size();
        controller.triggerReloadContent();
        assertTrue(cloud.host.runUntil(() -> log().stream().skip(mark)
                .anyMatch(m -> m.startsWith("onAPKDownloadCompleted " + ALPHA + " ") && m.contains(" true ")), 20000));
        // No completion line after the mark may carry 1 and 1000 straight after the package name.
        assertTrue(log().stream().skip(mark).noneMatch(m -> m.startsWith("onAPKDownloadCompleted " + ALPHA + " 1 1000 ")));

        // A newer version of the subscribed content reaches the headsets that hold the old one.
        cloud.write("alpha.apk", "alpha-apk-3");
        cloud.write("catalogue.json", String.format(CATALOGUE, 3, 1100));
        controller.triggerReloadContent();
        for (Headset headset : new Headset[] {one, two}) {
            assertTrue(cloud.host.runUntil(() -> "3".equals(headset.packages.get(ALPHA)), 20000));
            assertEquals("alpha-apk-3", new String(headset.files.get("CL_" + ALPHA + "_3.apk")));
        }

        controller.checkModuleUpdate();
        assertTrue(cloud.host.runUntil(() -> "5".equals(one.packages.get("com.jalvera.minilauncher"))
                && "7".equals(one.packages.get("com.jalvera.defaultscene")), 20000));
        // The model name goes into the file name with its space as a dash: Model A gives
        // CL_com.jalvera.minilauncher_Model-A_5.apk.
        assertEquals("launcher", new String(one.files.get("CL_com.jalvera.minilauncher_Model-A_5.apk")));
        assertTrue(cloud.host.runUntil(() -> controller.getDeviceContentReady("com.jalvera.minilauncher", "HS-1"), 10000));
        // HS-2 reports the model default, which the modules don't list, so it keeps version 3.
        assertEquals("3", two.packages.get("com.jalvera.minilauncher"));

        controller.setSubscribe(ALPHA, false);
        cloud.await("OnContentUpdated " + ALPHA + " 5 Success");
        for (Headset headset : new Headset[] {one, two}) {
            assertTrue(cloud.host.runUntil(() -> !headset.packages.containsKey(ALPHA), 10000));
            cloud.await("OnDeviceUpdate " + headset.serial + " " + ALPHA + " 32 1");
            assertTrue(cloud.host.runUntil(() -> !controller.getDeviceContentReady(ALPHA, headset.serial), 10000));
        }
        // After the unsubscribe, the version 3 APK in the content asset folder is deleted in the
        // background.
        File apk = new File(Utils.getFormatContentAssetFolder(app), "CL_" + ALPHA + "_3.apk");
        assertTrue(cloud.host.runUntil(() -> !apk.exists(), 10000));
        cloud.stop();
    }
}
