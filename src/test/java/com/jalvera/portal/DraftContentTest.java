/*
 * Exercises CMSController's side-loaded drafts through the example host. A draft is filled in,
 * published, overwritten with a newer APK, recategorised, dropped and removed, and each draft
 * method's error codes are checked. Results arrive asynchronously as OnContentUpdated listener
 * lines, so every step runs a controller call and then waits for the line it should produce. Setup
 * starts a stub server and waits for the host to report the network up before taking the
 * controller instance.
 */
package com.jalvera.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.ExampleHost;
import com.jalvera.portal.example.SignedInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import stubs.Headset;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DraftContentTest {

    private static final String PKG = "com.example.draft";
    /**
     * The files given to the draft setters are written here, in the cache directory.
     */
    private final File picked = RuntimeEnvironment.getApplication().getCacheDir();
    /**
     * The controller's published content, checked for APK copies named SL_<package>_<version>.apk.
     */
    private final File cms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cms");
    private StubServer server;
    private AndroidHost host;
    private CMSController controller;

    @Before
    public void start() throws Exception {
        // The device's free storage, which Robolectric reports as none unless told
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        server = new StubServer(0);
        SignedInHost.freeHeadsetPort();
        host = new AndroidHost(server.start());
        ExampleHost activity = host.start();
        // The controller is taken only after the host reports the network up.
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnNetworkStatusUpdate true"), 10000));
        controller = CMSController.getInstance(activity);
    }

    @After
    public void stop() {
        host.stop();
        server.stop();
    }

    /** Runs the call and waits for the listener line "OnContentUpdated <id> <event> <text>". */
    private void expect(String id, String eventAndText, Runnable call) {
        String line = "OnContentUpdated " + id + " " + eventAndText;
        // Clearing first means a matching line left by an earlier call cannot end the wait.
        ExampleHost.lines.clear();
        call.run();
        boolean seen = host.runUntil(() -> ExampleHost.lines.contains(line), 10000);
        assertTrue(line + " in " + ExampleHost.lines, seen);
    }

    private void updated(String id, Runnable call) {
        // Code 2 with "Content Data Update" is the line a successful draft edit produces.
        expect(id, "2 Content Data Update", call);
    }

    private void error(String id, int code, Runnable call) {
        // Errors come as event 199 followed by the negative code.
        expect(id, "199 " + code, call);
    }

    private String file(String name) throws Exception {
        File file = new File(picked, name);
        // Holds a single byte; the asserts show .png and .jpg files like this accepted by the
        // image setters.
        Files.write(file.toPath(), new byte[]{7});
        return file.getPath();
    }

    /**
     * Returns an empty string when the file is missing or cannot be read, so the lambdas below can
     * test it without catching exceptions.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }

    private String apk(String pkg, int versionCode) throws Exception {
        // Builds a real APK file for the package and version through SideLoadContentTest's helper.
        return SideLoadContentTest.apk(new File(picked, pkg + versionCode + ".apk"), pkg, versionCode).getPath();
    }

    @Test
    public void aDraftIsEditedPublishedOverwrittenRenamedDroppedAndRemoved() throws Exception {
        // Adding Games from an empty old name reports event 51 with an empty id.
        expect("", "51 Category List Update", () -> controller.updateLocalCategory("", "Games"));
        // A null package starts a new draft; later calls pass PKG to start a draft from published
        // content.
        String id = controller.createDraftContent(null);
        assertTrue(controller.getIsDraft(id));
        updated(id, () -> controller.setSideLoadContentTitle(id, "My Game"));
        updated(id, () -> controller.setSideLoadContentDesc(id, "Fly"));
        updated(id, () -> controller.setSideLoadContentName1(id, "Studio"));
        updated(id, () -> controller.setSideLoadContentCategory(id, "Games"));
        String square = file("square.png");
        updated(id, () -> controller.setSideLoadContentSquare(id, square));
        String hall = file("hall.jpg");
        updated(id, () -> controller.setSideLoadContentGallery(id, 1, hall, "Hall"));
        // Removing index 0 leaves one entry, with Hall now at index 0.
        updated(id, () -> controller.setSideLoadContentGallery(id, 0, "", null));
        assertEquals(1, controller.getGalleryCount(id));
        // An index equal to the count names no entry and removes none
        error(id, -2000, () -> controller.setSideLoadContentGallery(id, 1, "", null));
        assertEquals("Hall", controller.getContentGalleryTitle(id, 0));
        String apk1 = apk(PKG, 1);
        updated(id, () -> controller.setSideLoadContentAPKFile(id, apk1));
        // A reload of the list while the draft is open keeps the draft's files
        expect("", "1 ContentList Ready", controller::triggerReloadContent);
        // Waits until the reload has finished before the headset connects.
        assertTrue(host.runUntil(() -> !controller.checkCMSBusy(), 10000));
        // With the list ready the controller's headset server takes headsets
        Headset headset = new Headset("HS-1", "com.jalvera.defaultscene:3", "com.jalvera.minilauncher:3");
        controller.refreshDeviceList("One", "HS-1", "NA");
        SignedInHost.connect(host, controller, headset);
        // Publishing reports under the package name and no longer under the draft id.
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(id));

        assertFalse(controller.getIsDraft(id));
        // Published side-loaded content reports its source as "SL".
        assertEquals("SL", controller.getCMSContentComefrom(PKG));
        assertEquals("My Game", controller.getContentTitle(PKG));
        assertEquals("Fly", controller.getContentDesc(PKG));
        assertEquals("Studio", controller.getContentName1(PKG));
        assertEquals("Games", controller.getCategoryName(PKG));
        assertEquals("1", controller.getVersionCode(PKG));
        assertEquals("Hall", controller.getContentGalleryTitle(PKG, 0));
        assertTrue(new File(controller.getContentSquare(PKG)).exists());
        assertTrue(new File(controller.getContentGallery(PKG, 0)).exists());
        assertTrue(new File(cms, "SL_" + PKG + "_1.apk").exists());
        // The square file handed to the draft no longer exists after publishing.
        assertFalse(new File(square).exists());
        // The connected headset is sent the content's square image and a list that names the content
        String squareName = new File(controller.getContentSquare(PKG)).getName();
        // The headset checks match on the published square's file name as the controller named it.
        assertTrue(host.runUntil(() -> headset.received("sendassets").stream()
                .anyMatch(m -> m.optString("assetsjson").contains("\"assetsquare\":\"" + squareName + "\"")), 10000));
        assertTrue(host.runUntil(() -> headset.received("sendcontentjson").stream().anyMatch(m ->
                read(new File(cms, m.optString("contentjsonfile"))).contains("\"packagename\":\"" + PKG + "\"")), 10000));

        // A newer APK of the same package, adopted with setOverwriteDraft, replaces the old one
        String id2 = controller.createDraftContent(PKG);
        String apk2 = apk(PKG, 2);
        // The APK call reports -2011, yet setOverwriteDraft then adopts the newer version and the
        // publish gives version 2.
        error(id2, -2011, () -> controller.setSideLoadContentAPKFile(id2, apk2));
        updated(id2, () -> controller.setOverwriteDraft(id2, true));
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(id2));
        assertEquals("2", controller.getVersionCode(PKG));
        assertEquals("My Game", controller.getContentTitle(PKG));
        assertTrue(new File(cms, "SL_" + PKG + "_2.apk").exists());
        // Publishing version 2 deletes version 1's APK.
        assertFalse(new File(cms, "SL_" + PKG + "_1.apk").exists());

        // Renaming Games to Arcade rebuilds the list, and the published content now reports the
        // new name.
        expect("", "1 ContentList Ready", () -> controller.updateLocalCategory("Games", "Arcade"));
        assertEquals("Arcade", controller.getCategoryName(PKG));

        String id3 = controller.createDraftContent("");
        String other = file("other.png");
        updated(id3, () -> controller.setSideLoadContentSquare(id3, other));
        updated(id3, () -> controller.dropDraftSideLoadContent(id3));
        assertFalse(controller.getIsDraft(id3));
        // Dropping the draft leaves cms_temp empty, so its staged square is gone too.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "cms_temp").list().length);

        // Removing published content reports under an empty id, deletes its APK and sends the
        // connected headset an uninstall for the package.
        expect("", "1 ContentList Ready", () -> controller.removeSideLoadContent(PKG));
        assertNull(controller.getContentTitle(PKG));
        assertFalse(new File(cms, "SL_" + PKG + "_2.apk").exists());
        assertTrue(host.runUntil(() -> headset.received("uninstall").stream()
                .anyMatch(m -> PKG.equals(m.optString("package"))), 10000));
    }

    @Test
    public void aMissingDraftIsErrorMinus2000FromEachDraftMethod() {
        // Each call below, given an id that names no draft, reports -2000 under that id.
        for (Consumer<String> call : List.<Consumer<String>>of(
                id -> controller.setSideLoadContentTitle(id, "t"),
                id -> controller.setSideLoadContentDesc(id, "d"),
                id -> controller.setSideLoadContentName1(id, "n"),
                id -> controller.setSideLoadContentCategory(id, "Others"),
                id -> controller.setSideLoadContentSquare(id, "s.png"),
                id -> controller.setSideLoadContentGallery(id, 0, "g.png", "g"),
                id -> controller.setSideLoadContentAPKFile(id, "a.apk"),
                id -> controller.setOverwriteDraft(id, true),
                controller::publishSideLoadContent,
                controller::dropDraftSideLoadContent,
                controller::removeSideLoadContent)) {
            error("none", -2000, () -> call.accept("none"));
        }
    }

    @Test
    public void categoryTitleImageAndPublishErrors() throws Exception {
        // The asserts give -2004 for a null old name, -2001 for equal names, -2002 for Others or
        // an unknown old name, and -2003 when the new name already exists.
        error("", -2004, () -> controller.updateLocalCategory(null, "Games"));
        error("", -2001, () -> controller.updateLocalCategory("Games", "Games"));
        error("", -2002, () -> controller.updateLocalCategory("Others", "Games"));
        error("", -2002, () -> controller.updateLocalCategory("Unknown", "Games"));
        expect("", "51 Category List Update", () -> controller.updateLocalCategory("", "Games"));
        error("", -2003, () -> controller.updateLocalCategory("", "Games"));

        String id = controller.createDraftContent(null);
        String id2 = controller.createDraftContent(null);
        updated(id, () -> controller.setSideLoadContentTitle(id, "Same"));
        // A title already used by another draft is refused with -2007.
        error(id2, -2007, () -> controller.setSideLoadContentTitle(id2, "Same"));
        // A null title and an unknown category are both -2000.
        error(id2, -2000, () -> controller.setSideLoadContentTitle(id2, null));
        error(id2, -2000, () -> controller.setSideLoadContentCategory(id2, "Unknown"));
        String gif = file("square.gif");
        // A .gif square is -2006 and a missing square -2005, while a missing gallery file is
        // -2000.
        error(id2, -2006, () -> controller.setSideLoadContentSquare(id2, gif));
        error(id2, -2005, () -> controller.setSideLoadContentSquare(id2, new File(picked, "missing.png").getPath()));
        error(id2, -2000, () -> controller.setSideLoadContentGallery(id2, 1, new File(picked, "missing.jpg").getPath(), "t"));
        // No APK has been set
        error(id2, -2000, () -> controller.publishSideLoadContent(id2));
    }

    @Test
    public void apkErrors() throws Exception {
        String id = controller.createDraftContent(null);
        // No free space on the data directory makes the APK call fail with -2014; the next line
        // restores the stats.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 0);
        String apk2 = apk(PKG, 2);
        error(id, -2014, () -> controller.setSideLoadContentAPKFile(id, apk2));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // A missing APK is -2013 and a file that is not an APK is -2008, and setOverwriteDraft
        // with no valid APK set is also -2008.
        error(id, -2013, () -> controller.setSideLoadContentAPKFile(id, new File(picked, "missing.apk").getPath()));
        String text = file("not.apk");
        error(id, -2008, () -> controller.setSideLoadContentAPKFile(id, text));
        error(id, -2008, () -> controller.setOverwriteDraft(id, true));

        String published = controller.createDraftContent(null);
        updated(published, () -> controller.setSideLoadContentAPKFile(published, apk2));
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(published));
        // With version 2 of PKG published, a new draft offering version 2 is -2010, version 1 is
        // -2009 and version 3 is -2011.
        error(id, -2010, () -> controller.setSideLoadContentAPKFile(id, apk2));
        String apk1 = apk(PKG, 1);
        error(id, -2009, () -> controller.setSideLoadContentAPKFile(id, apk1));
        String apk3 = apk(PKG, 3);
        error(id, -2011, () -> controller.setSideLoadContentAPKFile(id, apk3));
        String fromPublished = controller.createDraftContent(PKG);
        String otherApk = apk("com.example.other", 1);
        // A draft made from PKG refuses an APK of another package with -2012.
        error(fromPublished, -2012, () -> controller.setSideLoadContentAPKFile(fromPublished, otherApk));
        // Version 3 is published from another draft before the first adopts its staged version 3
        error(fromPublished, -2011, () -> controller.setSideLoadContentAPKFile(fromPublished, apk3));
        updated(fromPublished, () -> controller.setOverwriteDraft(fromPublished, true));
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(fromPublished));
        // The first draft's staged version 3 has since been published from another draft, and
        // adopting it now reports -2015.
        error(id, -2015, () -> controller.setOverwriteDraft(id, true));
    }
}
