/*
 * Checks the sideload path from start to finish. A folder holding a content list, an APK built by
 * aapt, two images and a config file is read on reinit. A later list with a newer version and
 * update time is then read again and its APK copied. The helpers fill the folder, and reInit waits
 * for the host's ready line and an idle controller between steps.
 */
package com.jalvera.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SideLoadContentTest {

    static final String PKG = "com.example.game";
    /**
     * Matched whole against the host's recorded lines with contains, so the double space must stay
     * exactly as written.
     */
    static final String LIST_READY = "OnContentUpdated  1 ContentList Ready";

    /** Builds a real APK with aapt from a one-line manifest. */
    static File apk(File file, String pkg, int versionCode) throws Exception {
        // Each call gets a fresh temp directory, so the manifest name can stay fixed while several
        // APKs are built.
        File manifest = Files.createTempDirectory("apk").resolve("AndroidManifest.xml").toFile();
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1." + versionCode + "\"/>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath()).inheritIO().start();
        // A nonzero exit from aapt fails the test here, before a missing APK can confuse later
        // asserts.
        assertEquals(0, aapt.waitFor());
        return file;
    }

    private static void contentJson(File folder, String title, int versionCode, long updateTime) throws Exception {
        File json = new File(folder, "content_json.txt");
        Files.writeString(json.toPath(), "{\"apps\":[{\"id\":\"" + PKG + "\",\"package_name\":\"" + PKG + "\",\"title\":{\"en_us\":\""
                + title + "\"},\"version_code\":" + versionCode + ",\"update_time\":" + updateTime
                + ",\"eClassification\":\"Games\",\"gallery\":[{\"url\":\"g\",\"eTitle\":\"Hall\"}]}]}");
        // The modified time is update_time in seconds times 1000. For example, 100 becomes 100000
        // ms and 200 becomes 200000 ms, so the second write also carries a later timestamp.
        json.setLastModified(updateTime * 1000);
        // The APK name is package_versionCode.apk, e.g. com.example.game_1.apk, and it matches the
        // version_code in the list.
        apk(new File(folder, PKG + "_" + versionCode + ".apk"), PKG, versionCode);
    }

    private static void reInit(AndroidHost host, CMSController controller) {
        // Clearing first means the ready line found next belongs to this reinit and not to an
        // earlier one.
        ExampleHost.lines.clear();
        controller.reInitCMSController();
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains(LIST_READY), 20000));
        // Waiting for the busy flag to drop lets any work the controller still does after the
        // ready line finish before the caller reads its state.
        assertTrue(host.runUntil(() -> !controller.checkCMSBusy(), 20000));
    }

    @Test
    public void sideloadFolderShowsInTheCatalogueAndAChangedFileIsReadAgain() throws Exception {
        StubServer server = new StubServer(0);
        AndroidHost host = new AndroidHost(server.start());
        ExampleHost activity = host.start();
        // The controller is fetched only after the host reports that the network is up.
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnNetworkStatusUpdate true"), 10000));
        CMSController controller = CMSController.getInstance(activity);

        File folder = new File(controller.getFormatSideLoadFolder());
        // The assertion requires mkdirs to create the folder, so it must not exist before the test
        // fills it.
        assertTrue(folder.mkdirs());
        contentJson(folder, "Game", 1, 100);
        Files.write(new File(folder, "square_" + PKG + ".png").toPath(), new byte[]{1});
        Files.write(new File(folder, "gallery00_" + PKG + ".jpg").toPath(), new byte[]{2});
        Files.writeString(new File(folder, "config_json.txt").toPath(), "{\"aStorage\":1234,\"gMaxIdleUsedTime\":77}");
        reInit(host, controller);

        assertEquals("SL", controller.getCMSContentComefrom(PKG));
        assertEquals("Game", controller.getContentTitle(PKG));
        assertEquals("Games", controller.getCategoryName(PKG));
        assertTrue(new File(controller.getContentSquare(PKG)).exists());
        assertTrue(new File(controller.getContentGallery(PKG, 0)).exists());
        File cms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cms");
        // The copy lands in the app's files/cms folder with the SL_ prefix and the version, here
        // SL_com.example.game_1.apk.
        assertTrue(new File(cms, "SL_" + PKG + "_1.apk").exists());
        assertEquals(1234, controller.getConfigStorage());
        assertEquals(77, controller.getConfigMaxIdleUsedTime());

        // A newer file with a newer version is read again and its APK copied
        contentJson(folder, "Game Two", 2, 200);
        reInit(host, controller);
        assertEquals("Game Two", controller.getContentTitle(PKG));
        assertEquals("2", controller.getVersionCode(PKG));
        // Version 2 gives SL_com.example.game_2.apk.
        assertTrue(new File(cms, "SL_" + PKG + "_2.apk").exists());

        host.stop();
        server.stop();
    }
}
