package com.jalvera.portal.example;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.jalvera.portal.CMSController;
import com.jalvera.portal.CMSDataDBHelper;
import com.jalvera.portal.LocalAccountHelper;
import com.jalvera.portal.Utils;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Predicate;

import stubs.Headset;

/**
 * Brings the example host to where headsets connect: the controller signed in with the account an
 * earlier online sign-in and redeem stored (the network is off), its content list ready with one
 * sideloaded content (VR) and one WT content an earlier session stored (WT), and so its headset
 * server started. The sideload config sets the connection timeout to 2 s.
 */
public class SignedInHost {

    static final String VR = "com.example.vr";
    static final String WT = "com.example.wt";

    final AndroidHost host = new AndroidHost("http://127.0.0.1:9");
    CMSController controller;
    ExampleHost activity;

    SignedInHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalAccountHelper.updateLocalAccount_Sync(app, "teacher", "secret", "Teacher", "t", "r", "id");
        Utils.setRedeemEndTime(app, System.currentTimeMillis() + 86400000L);
        File sideload = new File(Utils.getFormatSideLoadFolderForAndroid13(app));
        sideload.mkdirs();
        Files.writeString(new File(sideload, "config_json.txt").toPath(), "{\"cConnect\":2}");
        Files.writeString(new File(sideload, "content_json.txt").toPath(),
                "{\"apps\":[{\"id\":\"vr\",\"package_name\":\"" + VR + "\",\"version_code\":5,\"update_time\":1000}]}");
        Files.writeString(new File(sideload, VR + "_5.apk").toPath(), "apk");
        ContentValues wt = new ContentValues();
        wt.put("Account", Utils.encryptAccountAES(app, "teacher"));
        wt.put("ContentID", "wt");
        wt.put("PackageName", WT);
        wt.put("ComeFrom", "WT");
        wt.put("Subscribed", 1);
        wt.put("LastModifiedDate", 2000L);
        wt.put("InstallSize", "7");
        CMSDataDBHelper.getInstance(app).getWritableDatabase().insert("ContentData", null, wt);
        freeHeadsetPort();
        start();
    }

    /**
     * The headset server probes upward from this port: a free one, so that no other controller on
     * this machine answers the headsets.
     */
    public static void freeHeadsetPort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            ServerConnectionManager.serverPort = free.getLocalPort();
        }
    }

    void start() {
        ExampleHost.lines.clear();
        controller = CMSController.getInstance(activity = host.start());
        controller.asyncVerifyAccount("teacher", "secret");
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnContentUpdated  1 ContentList Ready"), 20000));
    }

    /** A headset that holds the two client modules and both contents. */
    static Headset headset(String serial) {
        return new Headset(serial, "com.jalvera.defaultscene:3", "com.jalvera.minilauncher:3", VR + ":5", WT + ":2000");
    }

    /** Connects the headset once the controller's headset server takes connections. */
    void connect(Headset headset, String firstLine) {
        connect(host, headset, firstLine);
    }

    private static void connect(AndroidHost host, Headset headset, String firstLine) {
        assertTrue(host.runUntil(() -> {
            try {
                headset.connect("127.0.0.1", ServerConnectionManager.serverPort, firstLine);
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
    }

    /**
     * Connects listed headsets (after refreshDeviceList) and waits until the controller has taken
     * each one's app list and sent it the scene to start.
     */
    void connect(Headset... headsets) {
        connect(host, controller, headsets);
    }

    public static void connect(AndroidHost host, CMSController controller, Headset... headsets) {
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnDeviceUpdate   18 Device List Update"), 10000));
        for (Headset headset : headsets) {
            connect(host, headset, "register:" + headset.serial);
        }
        for (Headset headset : headsets) {
            assertTrue(host.runUntil(() -> !headset.received("start").isEmpty()
                    && controller.getDeviceConnected(headset.serial), 10000));
        }
    }

    /** The JSON object held as text in a field of a message. */
    static JSONObject inner(JSONObject message, String field) {
        try {
            return new JSONObject(message.optString(field, "{}"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until each headset has received a message of that api that passes the check. */
    void awaitEach(String api, Predicate<JSONObject> check, Headset... headsets) {
        for (Headset headset : headsets) {
            assertTrue(headset.serial + " " + api, host.runUntil(
                    () -> headset.received(api).stream().anyMatch(check), 10000));
        }
    }
}
