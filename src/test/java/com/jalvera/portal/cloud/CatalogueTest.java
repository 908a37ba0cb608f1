/*
 * Runs one catalogue through its whole life. A first load combines the backend JSON, a local
 * sideload folder and a leftover APK. A reload follows with changed content, then an offline
 * restart reads back what the first run kept. Between phases the test clears the host's lines and
 * waits for the ready and image-update lines before reading the controller. A category write on an
 * empty map runs between the online stop and the offline start.
 */
package com.jalvera.portal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import com.jalvera.portal.CMSCategory;
import com.jalvera.portal.CMSController;
import com.jalvera.portal.Utils;
import com.jalvera.portal.asynctasks.WriteDBCategoryDataTask;
import com.jalvera.portal.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** The content catalogue: config, database, sideload folder, CMS and WTC lists and their images. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private static final String READY = "OnContentUpdated  1 ContentList Ready";
    private static final String ALPHA_IMAGES = "OnContentUpdated com.demo.alpha 2 Asset Image Update";
    /**
     * A format string filled with the title, update_time, binary_latest_publish_time and gallery
     * entries, in that order. Single quotes become double quotes when Cloud.write stores it.
     */
    private static final String ALPHA = "{'id':'c1','package_name':'com.demo.alpha','title':{'en_us':'%s'},"
            + "'eClassification':'Games','version_name':'1.0','version_code':1,'update_time':%d,"
            + "'binary_latest_publish_time':%d,'thumbnails':{'square':{'url':'alpha.jpg'}},'gallery':[%s]}";
    private static final String SHOT = "{'url':'alpha-1.png','eTitle':'Shot'}";
    private static final String TOUR = "{'id':'w1','title':'Tour','category':'Tours','version':3,"
            + "'published_time':2000,'thumbnail_url':'tour.jpg'}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listsTheCatalogueAndKeepsItForTheNextStart() throws Exception {
        Cloud cloud = new Cloud();
        cloud.write("catalogue.json", "{'config':{'aStorage':2048,'UIColorName':'Blue'},'apps':["
                + String.format(ALPHA, "Alpha", 1000, 900, SHOT) + "],'items':[" + TOUR + "]}");
        cloud.write("alpha.jpg", "square");
        cloud.write("alpha-1.png", "gallery");
        cloud.write("alpha-2.png", "map");
        cloud.write("tour.jpg", "tour");
        String sideload = Utils.getFormatSideLoadFolderForAndroid13(app);
        Cloud.write(new File(sideload, "content_json.txt"), "{'apps':[{'id':'s1','package_name':'com.demo.local',"
                + "'eClassification':'Local','version_code':1,'update_time':500}]}");
        Cloud.write(new File(sideload, "com.demo.local_1.apk"), "local");
        // Left by an earlier catalogue that named com.demo.gone. Robolectric's StatFs reports no free
        // space, so house cleaning runs.
        File gone = new File(Utils.getFormatContentAssetFolder(app), "CL_com.demo.gone_3.apk");
        Cloud.write(gone, "gone");
        CMSController controller = cloud.start(true);
        cloud.signInLicensed();

        // An online sign-in leaves config and content to a passed redeem; reInit prepares them.
        controller.reInitCMSController();
        cloud.await(READY);
        cloud.await(ALPHA_IMAGES);
        // Five entries: alpha, the tour item w1, the sideloaded com.demo.local and the two client
        // modules.
        assertEquals(5, controller.getCMSContentSize()); // with the two client modules
        assertEquals("Alpha", controller.getContentTitle("com.demo.alpha"));
        assertEquals("1.0", controller.getVersionName("com.demo.alpha"));
        assertEquals("square", new String(Files.readAllBytes(new File(controller.getContentSquare("com.demo.alpha")).toPath())));
        assertEquals("gallery", new String(Files.readAllBytes(new File(controller.getContentGallery("com.demo.alpha", 0)).toPath())));
        assertEquals("Shot", controller.getContentGalleryTitle("com.demo.alpha", 0));
        assertEquals("WT", controller.getCMSContentComefrom("w1"));
        assertTrue(controller.getContentSideLoaded("com.demo.local"));
        // Others appears beside the three categories the entries name.
        assertTrue(categories(controller).containsAll(List.of("Games", "Tours", "Local", "Others")));
        assertEquals(2048, controller.getConfigStorage());
        assertEquals("Blue", controller.getUIColorName());
        // The leftover APK is deleted in the background, so the test polls for it to disappear.
        assertTrue(cloud.host.runUntil(() -> !gone.exists(), 10000));

        // The second list drops the config and the tour item. It adds a second gallery image, with
        // update_time 1100 and publish time 1050.
        cloud.write("catalogue.json", "{'apps':[" + String.format(ALPHA, "Alpha 2", 1100, 1050,
                SHOT + ",{'url':'alpha-2.png','eTitle':'Map'}") + "]}");
        ExampleHost.lines.clear();
        controller.triggerReloadContent();
        cloud.await(READY);
        cloud.await(ALPHA_IMAGES);
        assertEquals("Alpha 2", controller.getContentTitle("com.demo.alpha"));
        // The version date comes from binary_latest_publish_time (1050), not from update_time
        // (1100).
        assertEquals("1050", controller.getVersionDate("com.demo.alpha"));
        assertEquals(2, controller.getGalleryCount("com.demo.alpha"));
        assertEquals("Map", controller.getContentGalleryTitle("com.demo.alpha", 1));
        assertEquals("map", new String(Files.readAllBytes(new File(controller.getContentGallery("com.demo.alpha", 1)).toPath())));
        // w1 is missing from the second list, and the controller still reports it, marked as
        // removed.
        assertTrue(controller.getContentRemoved("w1"));

        cloud.host.stop();
        cloud.server.stop();
        // A category write queued before the stop finds the map that releaseAll emptied.
        WriteDBCategoryDataTask emptied = new WriteDBCategoryDataTask();
        emptied.Init(new ConcurrentHashMap<String, CMSCategory>(), app);
        emptied.execute();
        assertTrue(cloud.host.runUntil(() -> emptied.getStatus() == AsyncTask.Status.FINISHED, 5000));

        ExampleHost.lines.clear();
        // The restart is offline, so sign-in relies on the account that signInLicensed stored. The
        // ready line must come from what the first run kept.
        controller = cloud.start(false);
        controller.asyncVerifyAccount(Cloud.ACCOUNT, Cloud.PASSWORD);
        cloud.await("OnLogin kiosk@example.com true 0");
        cloud.await(READY);
        assertEquals(1, controller.getAccountSize());
        assertEquals(Cloud.ACCOUNT, controller.getAccount(0));
        assertEquals("Alpha 2", controller.getContentTitle("com.demo.alpha"));
        assertTrue(categories(controller).contains("Games"));
        cloud.host.stop();
    }

    /**
     * Collects the category names by index, in the controller's order.
     */
    private static List<String> categories(CMSController controller) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < controller.getCMSCategorySize(); i++)
            names.add(controller.getCMSCategory(i));
        return names;
    }
}
