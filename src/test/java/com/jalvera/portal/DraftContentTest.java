package com.jalvera.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DraftContentTest {

    private static final String PKG = "com.example.draft";
    private final File picked = RuntimeEnvironment.getApplication().getCacheDir();
    private final File cms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cms");
    private StubServer server;
    private AndroidHost host;
    private CMSController controller;

    @Before
    public void start() throws Exception {
        // The device's free storage, which Robolectric reports as none unless told
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        server = new StubServer(0);
        host = new AndroidHost(server.start());
        ExampleHost activity = host.start();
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
        ExampleHost.lines.clear();
        call.run();
        boolean seen = host.runUntil(() -> ExampleHost.lines.contains(line), 10000);
        assertTrue(line + " in " + ExampleHost.lines, seen);
    }

    private void updated(String id, Runnable call) {
        expect(id, "2 Content Data Update", call);
    }

    private void error(String id, int code, Runnable call) {
        expect(id, "199 " + code, call);
    }

    private String file(String name) throws Exception {
        File file = new File(picked, name);
        Files.write(file.toPath(), new byte[]{7});
        return file.getPath();
    }

    private String apk(String pkg, int versionCode) throws Exception {
        return SideLoadContentTest.apk(new File(picked, pkg + versionCode + ".apk"), pkg, versionCode).getPath();
    }

    @Test
    public void aDraftIsEditedPublishedOverwrittenRenamedDroppedAndRemoved() throws Exception {
        expect("", "51 Category List Update", () -> controller.updateLocalCategory("", "Games"));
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
        updated(id, () -> controller.setSideLoadContentGallery(id, 0, "", null));
        assertEquals(1, controller.getGalleryCount(id));
        // An index equal to the count names no entry and removes none
        error(id, -2000, () -> controller.setSideLoadContentGallery(id, 1, "", null));
        assertEquals("Hall", controller.getContentGalleryTitle(id, 0));
        String apk1 = apk(PKG, 1);
        updated(id, () -> controller.setSideLoadContentAPKFile(id, apk1));
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(id));

        assertFalse(controller.getIsDraft(id));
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
        assertFalse(new File(square).exists());
        // The list that connected headsets are sent names the published content
        assertTrue(host.runUntil(() -> {
            File[] lists = cms.listFiles((dir, name) -> name.startsWith("content_"));
            try {
                return lists.length > 0 && Files.readString(lists[lists.length - 1].toPath()).contains("\"packagename\":\"" + PKG + "\"");
            } catch (Exception e) {
                return false;
            }
        }, 10000));

        // A newer APK of the same package, adopted with setOverwriteDraft, replaces the old one
        String id2 = controller.createDraftContent(PKG);
        String apk2 = apk(PKG, 2);
        error(id2, -2011, () -> controller.setSideLoadContentAPKFile(id2, apk2));
        updated(id2, () -> controller.setOverwriteDraft(id2, true));
        expect(PKG, "2 Content Data Publish", () -> controller.publishSideLoadContent(id2));
        assertEquals("2", controller.getVersionCode(PKG));
        assertEquals("My Game", controller.getContentTitle(PKG));
        assertTrue(new File(cms, "SL_" + PKG + "_2.apk").exists());
        assertFalse(new File(cms, "SL_" + PKG + "_1.apk").exists());

        expect("", "1 ContentList Ready", () -> controller.updateLocalCategory("Games", "Arcade"));
        assertEquals("Arcade", controller.getCategoryName(PKG));

        String id3 = controller.createDraftContent("");
        String other = file("other.png");
        updated(id3, () -> controller.setSideLoadContentSquare(id3, other));
        updated(id3, () -> controller.dropDraftSideLoadContent(id3));
        assertFalse(controller.getIsDraft(id3));
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "cms_temp").list().length);

        expect("", "1 ContentList Ready", () -> controller.removeSideLoadContent(PKG));
        assertNull(controller.getContentTitle(PKG));
        assertFalse(new File(cms, "SL_" + PKG + "_2.apk").exists());
    }
}
