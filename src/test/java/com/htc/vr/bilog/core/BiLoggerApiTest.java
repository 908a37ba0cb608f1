/*
 * Drives the BiLogger facade against a stub BI server. The first test logs an event, sends an
 * error and imports a JSON record, then flushes and checks the uploaded fields. It then switches
 * BI off and checks that stored rows are dropped and that new logs are never stored or sent. The
 * second test checks the codes importAndSend returns for malformed input.
 */
package com.htc.vr.bilog.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.vr.bilog.BiLogger;
import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.JobRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import stubs.BiServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BiLoggerApiTest {

    /**
     * Takes the first uploaded record with this category; get() throws when there is none, which
     * fails the test.
     */
    private static JSONObject find(BiServer bi, String category) {
        return bi.records.stream().filter(r -> category.equals(r.optString("category"))).findFirst().get();
    }

    @Test
    public void recordsErrorLogsAndImportsGoOutOnFlushAndNothingWhileDisabled() throws Exception {
        StubServer server = new StubServer(0);
        BiServer bi = new BiServer(server);
        AndroidHost host = new AndroidHost(server.start());
        Application app = RuntimeEnvironment.getApplication();
        BiDBHelper db = BiDBHelper.getInstance(app);

        BiLogger.init(app);
        BiLogger.setEnvironment("stage");
        BiLogger.log("api").addData("a0", "first").addData("a1", 2).send();
        BiLogger.sendErrorLog(7, "broken");
        assertEquals(0, BiLogger.importAndSend("{\"category\":\"imported\",\"tms\":\"1700000000\"}"));
        // The three calls store their rows asynchronously, so the flush waits until the stage
        // environment holds all three; flushing sooner could upload fewer.
        assertTrue(host.runUntil(() -> db.getBiLogCount("stage") == 3, 5000));
        BiLogger.flush();
        // Also waits for an idle job runner, so the asserts below see every job finished and not
        // only the records.
        assertTrue(host.runUntil(() -> bi.records.size() == 3 && JobRunner.idle(), 10000));

        assertEquals(Arrays.asList("stage 3"), bi.inits);
        JSONObject record = find(bi, "api");
        assertEquals(2, record.getInt("a1"));
        assertEquals(app.getPackageName(), record.getString("app_id"));
        assertEquals("stage", record.getString("environment"));
        JSONObject error = find(bi, "DefaultCategory");
        assertEquals("error_log", error.getString("app_id"));
        assertEquals(app.getPackageName(), error.getString("error_appid"));
        assertEquals(7, error.getInt("error_type"));
        assertEquals("broken", error.getString("error_message"));
        JSONObject imported = find(bi, "imported");
        // The imported tms of 1700000000, sent as a string, comes back as timestamp 1700000000 and
        // as tms 1700000000000, which is multiplied by 1000.
        assertEquals(1700000000L, imported.getLong("timestamp"));
        assertEquals(1700000000000L, imported.getLong("tms"));
        assertTrue(imported.has("tz"));
        // Uploaded rows are removed from the database.
        assertFalse(db.hasAnyBiLog());

        // Switching off drops what is stored and stores nothing more.
        BiLogger.log("api").addData("a0", "kept until off").send();
        // Waits for this row to be stored, so that disabling has a stored row to drop.
        assertTrue(host.runUntil(db::hasAnyBiLog, 5000));
        BiLogger.setBiEnabled(app, false);
        assertFalse(BiLogger.getBiEnabled(app));
        assertTrue(host.runUntil(() -> !db.hasAnyBiLog(), 5000));
        BiLogger.log("api").addData("a0", "off").send();
        BiLogger.flushAll();
        // Gives any late store of the "off" log time to land, so the database check below cannot
        // pass too early.
        host.runFor(500);
        assertTrue(host.runUntil(JobRunner::idle, 10000));
        assertFalse(db.hasAnyBiLog());
        // Still only the three earlier records: flushAll sent nothing while BI was off.
        assertEquals(3, bi.records.size());
        server.stop();
    }

    @Test
    public void importAndSendRefusesBadJsonCategoryAndTimestamp() {
        // The assertions give 1 for text that is not JSON, 2 for a missing or empty category, and
        // 3 for a missing tms or a tms the library refuses, such as the nine-digit 170000000 or a
        // negative value.
        assertEquals(1, BiLogger.importAndSend("not json"));
        assertEquals(2, BiLogger.importAndSend("{\"tms\":1700000000}"));
        assertEquals(2, BiLogger.importAndSend("{\"category\":\"\",\"tms\":1700000000}"));
        assertEquals(3, BiLogger.importAndSend("{\"category\":\"c\"}"));
        assertEquals(3, BiLogger.importAndSend("{\"category\":\"c\",\"tms\":170000000}"));
        assertEquals(3, BiLogger.importAndSend("{\"category\":\"c\",\"tms\":-123456789}"));
    }
}
