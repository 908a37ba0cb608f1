/*
 * Starts and stops the example host against a stub server, holding the job runner until the stop's
 * event is stored. It then checks that the app_end record is uploaded once, carrying the
 * controller's category and app id, the build's brand and model, the environment, the timestamps
 * and the library version. Finally it checks that the row has left the database.
 */
package com.htc.vr.bilog.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.JobRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

import stubs.BiServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PortalEventsUploadTest {

    @Test
    public void theControllersEventsReachTheServerWithTheCommonFieldsAndLeaveTheDatabase() throws Exception {
        // Set before the host starts, so the record can be checked for this brand and model.
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("Model A");
        StubServer server = new StubServer(0);
        BiServer bi = new BiServer(server);
        AndroidHost host = new AndroidHost(server.start());
        host.start();
        // Gives the host time to finish starting before it is stopped.
        host.runFor(500);
        BiDBHelper db = BiDBHelper.getInstance(RuntimeEnvironment.getApplication());
        // The flush jobs start once the stop's event is stored, as on a device, where storing
        // takes a few ms and starting a job longer.
        JobRunner.held = true;
        host.stop();
        assertTrue(host.runUntil(db::hasAnyBiLog, 10000));
        // Releasing the runner now lets the held flush jobs run, with the row already stored.
        JobRunner.held = false;
        assertTrue(host.runUntil(() -> !bi.records.isEmpty() && JobRunner.idle(), 10000));

        assertEquals(Arrays.asList("default 1"), bi.inits);
        // A single forced upload, labelled "f/", carries the one stored row.
        assertEquals(Arrays.asList("f/ 1 gzip"), bi.uploads);
        JSONObject record = bi.records.get(0);
        assertEquals("education", record.getString("category"));
        assertEquals("com.htc.advertising.sdk", record.getString("app_id"));
        assertEquals("app_end", record.getString("a23"));
        assertEquals("Acme", record.getString("a0"));
        assertEquals("default", record.getString("environment"));
        // timestamp is tms divided by 1000, tms being in milliseconds.
        assertEquals(record.getLong("tms") / 1000, record.getLong("timestamp"));
        assertEquals("Acme", record.getString("brand"));
        assertEquals("Model A", record.getString("model"));
        assertEquals("v27.2", record.getString("bi_lib_version"));
        // The uploaded row is removed from the database.
        assertFalse(db.hasAnyBiLog());
        server.stop();
    }
}
