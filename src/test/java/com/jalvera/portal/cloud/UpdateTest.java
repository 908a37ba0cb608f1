package com.jalvera.portal.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.htc.vr.bilog.utils.Consts;
import com.jalvera.portal.CMSController;
import com.jalvera.portal.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Client modules for each headset model, then the controller's own update handed to Android's installer. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * The %d is the ccs versionCode and the %s is the server base URL, so scene.apk is fetched by
     * absolute URL from the /plain/ handler while the other modules use relative names; models
     * written as "Model A" and "Model_B" show up as Model-A and Model-B in the expected file
     * names.
     */
    private static final String MODULES = "{'modules':[{'packageName':'com.jalvera.ccs','versionCode':%d,"
            + "'downloadUrl':'ccs.apk','models':['Model A']},"
            + "{'packageName':'com.jalvera.minilauncher','versionCode':5,'downloadUrl':'launcher.apk','models':['Model A','Model_B']},"
            + "{'packageName':'com.jalvera.defaultscene','versionCode':7,'downloadUrl':'%s/plain/scene.apk','models':['Model A','Model_B']},"
            + "{'packageName':'com.jalvera.other','versionCode':1,'downloadUrl':'other.apk'}]}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadsTheModulesThenTheControllerUpdate() throws Exception {
        Cloud cloud = new Cloud();
        // A seeded Random fills 100,000 bytes, so every run gets the same content and the resumed
        // download can be compared byte for byte.
        byte[] controllerApk = new byte[100_000];
        new Random(1).nextBytes(controllerApk);
        Files.write(new File(cloud.data, "ccs.apk").toPath(), controllerApk);
        cloud.write("launcher.apk", "launcher");
        cloud.write("scene.apk", "scene");
        // This file server ignores Range and sends the whole file.
        cloud.server.add("/plain/", e -> {
            // substring(7) drops the seven characters of "/plain/", so "/plain/scene.apk" reads
            // the file scene.apk from the data folder.
            byte[] body = Files.readAllBytes(new File(cloud.data, e.getRequestURI().getPath().substring(7)).toPath());
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        String server = System.getProperty(Consts.SERVER_SETTING);
        cloud.write("catalogue.json", String.format(MODULES, 1, server)); // the installed controller's version
        CMSController controller = cloud.start(true);
        cloud.signInLicensed();
        File cms = new File(Utils.getFormatContentAssetFolder(app));
        // Because /plain/ answers a Range request with status 200 and the whole body, the later
        // check that this file reads "scene" and not "scscene" shows that the two leftover bytes
        // were dropped and not kept as a prefix.
        Cloud.write(new File(cms, "CL_com.jalvera.defaultscene_Model-A_7.apk.tmp"), "sc");

        controller.checkModuleUpdate();
        // With ccs at the same version as the installed host, the controller reports "No Update",
        // while the other modules still download.
        cloud.await("OnModuleUpdated com.jalvera.ccs true false No Update");
        // Two modules times two models gives four files, and each may take up to 20 seconds to
        // appear.
        for (String apk : new String[] {"com.jalvera.minilauncher_Model-A_5", "com.jalvera.minilauncher_Model-B_5",
                "com.jalvera.defaultscene_Model-A_7", "com.jalvera.defaultscene_Model-B_7"}) {
            File file = new File(cms, "CL_" + apk + ".apk");
            assertTrue(apk, cloud.host.runUntil(file::exists, 20000));
        }
        assertEquals("launcher", new String(Files.readAllBytes(new File(cms, "CL_com.jalvera.minilauncher_Model-B_5.apk").toPath())));
        assertEquals("scene", new String(Files.readAllBytes(new File(cms, "CL_com.jalvera.defaultscene_Model-A_7.apk").toPath())));
        // The downloaded version is read back per module and model, here 5 for Model-B.
        assertEquals(5, Utils.getClientModuleDownloadedVersionCode(app, "com.jalvera.minilauncher", "Model-B"));

        // Raising ccs to versionCode 2 turns the same check into "Update is Available".
        cloud.write("catalogue.json", String.format(MODULES, 2, server));
        controller.checkModuleUpdate();
        cloud.await("OnModuleUpdated com.jalvera.ccs true true Update is Available");
        // Half of it is left from a download that broke off; the rest comes with a Range request.
        Files.write(new File(cms, "CL_com.jalvera.ccs_2.apk.tmp").toPath(), Arrays.copyOf(controllerApk, 50_000));
        controller.installControllerUpdate();
        cloud.await("OnModuleDownloadProgress com.jalvera.ccs 100");
        cloud.await("OnModuleDownloaded com.jalvera.ccs true Download Complete");
        File apk = new File(cms, "CL_com.jalvera.ccs_2.apk");
        // Comparing the whole array shows that the first 50,000 bytes from the .tmp file and the
        // ranged remainder were joined with no gap and no overlap.
        assertArrayEquals(controllerApk, Files.readAllBytes(apk.toPath()));
        // No "pm" to install it silently here, so the code hands the APK to the installer activity.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI goes through the fileProvider authority, with cms as the path for the content
        // asset folder.
        assertEquals("content://com.jalvera.portal.fileProvider/cms/CL_com.jalvera.ccs_2.apk", install.getDataString());
        cloud.stop();
    }
}
