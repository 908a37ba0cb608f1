/*
 * Connects two headsets and drives the play commands in order. It starts VR content and an action
 * in it, then stops it, after which each headset returns to the default scene under its own device
 * name. It then starts WT content on a chosen scene and waits for the running scene to be reported
 * back, and finally sets the playing mode and the free-mode display. Each step waits until every
 * named headset has received the matching message, read as JSON.
 */
package com.jalvera.portal.example;

import static com.jalvera.portal.example.SignedInHost.VR;
import static com.jalvera.portal.example.SignedInHost.WT;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Headset;

/** Job: play content on the headsets. */
@RunWith(RobolectricTestRunner.class)
public class PlayContentTest {

    @Test
    public void playCommandsReachEveryConnectedHeadsetAndTheRunningSceneComesBack() throws Exception {
        SignedInHost run = new SignedInHost();
        Headset one = SignedInHost.headset("HS-1");
        Headset two = SignedInHost.headset("HS-2");
        run.controller.refreshDeviceList("One,Two", "HS-1,HS-2", "NA,NA");
        run.connect(one, two);

        // With nothing running yet, an action has no content to go to.
        run.controller.startAction("event", "SceneRed");
        run.controller.startContent(VR);
        run.awaitEach("start", m -> VR.equals(m.optString("package")), one, two);
        run.controller.startAction("event", "SceneRed");
        run.awaitEach("startaction", m -> VR.equals(m.optString("package"))
                && action(m).equals("SceneRed"), one, two);
        // Clearing what each headset received makes the waits below see only messages sent after
        // stopContent.
        one.received.clear();
        two.received.clear();
        run.controller.stopContent();
        // Each headset gets the deviceNumber that refreshDeviceList gave it, One for HS-1 and Two
        // for HS-2.
        run.awaitEach("start", m -> "com.jalvera.defaultscene".equals(m.optString("package"))
                && "One".equals(m.optString("deviceNumber")), one);
        run.awaitEach("start", m -> "com.jalvera.defaultscene".equals(m.optString("package"))
                && "Two".equals(m.optString("deviceNumber")), two);

        run.controller.setWTCScene("scene7");
        run.controller.startContent(WT);
        run.awaitEach("startwtc", m -> WT.equals(m.optString("package"))
                && "scene7".equals(m.optString("wtcscene")) && "2000".equals(m.optString("lastmodifieddate")), one, two);
        // The running scene comes back through the getter for HS-2 and as a code 54 listener line
        // for HS-1.
        assertTrue(run.host.runUntil(() -> "scene7".equals(run.controller.getDeviceWTCRunningScene("HS-2", WT)), 10000));
        assertTrue(run.host.runUntil(() -> ExampleHost.lines.contains("OnDeviceUpdate HS-1 " + WT + " 54 scene7"), 10000));

        run.controller.setPlayingMode(0);
        run.awaitEach("setplayingmode", m -> m.optInt("playingmode", -1) == 0, one, two);
        // The string "true" passed here is expected back as VR's display flag in the free-mode
        // message.
        run.controller.refreshFreeModeContentList(VR, "true");
        run.awaitEach("setfreemodedisplay", m -> display(m).equals("true"), one, two);
        assertTrue(ExampleHost.lines.contains("OnDeviceUpdate   18 FreeMode List Update"));
        run.host.stop();
    }

    private static String action(JSONObject m) {
        return SignedInHost.inner(m, "startaction").optString("action");
    }

    /** The display flag of VR in a setfreemodedisplay message. */
    private static String display(JSONObject m) {
        JSONArray apps = SignedInHost.inner(m, "displaymodejson").optJSONArray("apps");
        // The null check stops the loop when the message has no apps array.
        for (int i = 0; apps != null && i < apps.length(); i++) {
            if (VR.equals(apps.optJSONObject(i).optString("packagename"))) {
                return apps.optJSONObject(i).optString("display");
            }
        }
        // An empty string never equals "true", so a message without VR in it fails the predicate
        // and the wait goes on.
        return "";
    }
}
