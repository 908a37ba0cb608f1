package com.htc.vr.bilog.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import com.htc.vr.bilog.BiLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BiLogRecordTest {

    @Test
    public void sentRecordLandsInProviderTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BiLogger.init(context);
        BiLogger.log("portal_test").setAppId("com.htc.vbtraining.sdk").addData("a0", "hello").send();

        BiDBHelper dbHelper = BiDBHelper.getInstance(context);
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (!dbHelper.hasAnyBiLog() && SystemClock.uptimeMillis() < deadline) {
            Thread.sleep(50);
        }
        List<BiDBHelper.LogEntry> logs = dbHelper.queryBiLogContent("default", 10, true);
        assertEquals(1, logs.size());
        JSONObject record = new JSONObject(logs.get(0).content);
        assertEquals("hello", record.getString("a0"));
        assertEquals("portal_test", record.getString("category"));
        assertEquals("com.htc.vbtraining.sdk", record.getString("app_id"));
        assertTrue(record.has("tms"));
    }
}
