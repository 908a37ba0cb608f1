/*
 * Checks when and how stored BI rows are uploaded on a Robolectric device. The tests cover the job
 * an insert schedules and its constraints, a forced request arriving during an auto flush, and the
 * alarm-driven legacy service taken when SDK_INT reads below 24. They also cover backoff after
 * refused uploads and how often the config is downloaded. Each test starts with an empty database
 * and a fresh stub server. Helpers fake charging and Wi-Fi and read the pending flush job, which
 * the tests run by letting its min latency pass on the main looper.
 */
package com.htc.vr.bilog.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.jalvera.portal.example.AndroidHost;
import com.jalvera.portal.example.JobRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubs.BiServer;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BiUploadSchedulingTest {

    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    private StubServer server;
    private BiServer bi;
    private AndroidHost host;
    private BiDBHelper db;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        bi = new BiServer(server);
        host = new AndroidHost(server.start());
        db = BiDBHelper.getInstance(app);
        // Each test starts with no rows, so every upload and count reflects only what that test
        // stores.
        db.purgeAllBiLog();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Stores a row as the provider does, its time n ms after the epoch. */
    private void store(String env, int n) {
        db.writeBiLog(BiDBHelper.toBiLogValues(n, env, "{\"category\":\"c\",\"n\":" + n + "}"));
    }

    /** Plugs the device in at half charge, as Android tells it with a sticky broadcast. */
    private void charging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void onWifi() {
        // A connected Wi-Fi network, which meets the unmetered network type the flush job
        // requires.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private JobInfo pendingFlush() {
        // The flush job's id comes from JobIdHelper, so both auto and forced flushes are read
        // here; the result is null when nothing is pending.
        return scheduler.getPendingJob(JobIdHelper.getFlushId(app));
    }

    @Test
    public void anInsertSchedulesAnAutoFlushJobThatUploadsWhileCharging() throws Exception {
        BiProvider.addLog(app, "auto", "{\"category\":\"c\",\"n\":1}");
        // addLog stores asynchronously, and the flush job appears only after the insert.
        assertTrue(host.runUntil(() -> pendingFlush() != null, 5000));
        // Runs the jobs due now before the pending flush is read and inspected.
        JobRunner.runDue();
        JobInfo flush = pendingFlush();
        assertFalse(flush.getExtras().getBoolean("is_force"));
        assertTrue(flush.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, flush.getNetworkType());
        // The auto flush is not forced, needs charging and an unmetered network, and waits at
        // least 10 but under 20 minutes.
        assertTrue(flush.getMinLatencyMillis() >= 10 * MINUTE && flush.getMinLatencyMillis() < 20 * MINUTE);

        charging();
        onWifi();
        // Passing the job's min latency on the main looper makes it due, and with charging and
        // Wi-Fi set it runs and uploads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(flush.getMinLatencyMillis()));
        assertTrue(host.runUntil(() -> !bi.uploads.isEmpty(), 10000));
        // One upload of one gzipped row, labelled "s/"; the uploads from startFlush in the legacy
        // test are labelled "f/".
        assertEquals(Arrays.asList("s/ 1 gzip"), bi.uploads);
        host.runFor(100);
        assertFalse(db.hasAnyBiLog());
        // Once the database is empty, no flush job is left pending.
        assertNull(pendingFlush());
    }

    @Test
    public void aForcedRequestDuringAnAutoFlushIsFlushedForcedAfterIt() throws Exception {
        charging();
        onWifi();
        store("during", 1);
        BiJobService.scheduleFlush(app, false);
        assertTrue(host.runUntil(() -> pendingFlush() != null, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pendingFlush().getMinLatencyMillis()));
        assertEquals(1, JobRunner.runDue()); // the auto flush starts; its end waits for the main looper
        BiJobService.scheduleFlush(app, true);
        assertEquals(1, JobRunner.runDue()); // the forced request's schedule-flush job
        // The forced flush is scheduled only after the running auto flush ends, so this loop keeps
        // idling the main looper for up to 10 s until a flush job is pending.
        for (int waited = 0; pendingFlush() == null && waited < 10000; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The auto flush uploaded the row, and the queued forced request is now the pending job,
        // with is_force set.
        assertEquals(Arrays.asList("s/ 1 gzip"), bi.uploads);
        assertTrue(pendingFlush().getExtras().getBoolean("is_force"));
    }

    /** Runs the BiLegacyService intents that were started, as Android would, one after another. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each intent gets its own service instance with start id 1, and the loop waits for it
            // to stop itself before taking the next, so the services never overlap.
            ServiceController<BiLegacyService> service = Robolectric.buildService(BiLegacyService.class, intent).create().startCommand(0, 1);
            assertTrue(host.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000));
        }
    }

    @Test
    public void belowApi24TheLegacyServiceFlushesOnItsAlarmOncePowerIsConnected() throws Exception {
        // Runs on SDK 35 (the only one with native libraries on every machine here) with SDK_INT
        // read as 23, so that the library takes its legacy branch.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            AlarmManager alarms = app.getSystemService(AlarmManager.class);
            store("legacy", 1);
            BiLegacyService.scheduleAutoFlush(app);
            runStartedServices();
            // With power not connected, the legacy scheduling sets no alarm.
            assertNull(shadowOf(alarms).peekNextScheduledAlarm());

            charging();
            // The power-connected broadcast leads to the alarm being set; runFor lets its receiver
            // start the service before the started services are run.
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            host.runFor(50);
            runStartedServices();
            ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
            // The alarm counts elapsed realtime and fires less than 10 minutes from now.
            assertTrue(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() < 10 * MINUTE);
            shadowOf(alarms).fireAlarm(alarm);
            runStartedServices();
            assertEquals(Arrays.asList("s/ 1 gzip"), bi.uploads);
            assertFalse(db.hasAnyBiLog());
            // Once the upload empties the database, no further alarm is set.
            assertNull(shadowOf(alarms).peekNextScheduledAlarm());

            store("legacy", 2);
            // startFlush uploads without waiting for an alarm, and its upload is labelled "f/".
            BiLegacyService.startFlush(app);
            runStartedServices();
            assertEquals(Arrays.asList("s/ 1 gzip", "f/ 1 gzip"), bi.uploads);
        } finally {
            // Restores SDK_INT even when an assert fails, so the other tests take the JobScheduler
            // branch.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Lets the pending flush job's latency pass and waits for the job it schedules next. */
    private JobInfo runPendingFlush() {
        JobInfo job = pendingFlush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.getMinLatencyMillis()));
        // Compares with job by identity, so the wait ends on the next job the flush schedules and
        // not on the one that just ran.
        assertTrue(host.runUntil(() -> pendingFlush() != null && pendingFlush() != job, 10000));
        return pendingFlush();
    }

    @Test
    public void aRefusedUploadKeepsTheRowsAndBacksOffThenRetriesOldestFirst() throws Exception {
        // Uploads are refused with 503 until refuseUploads is set back to 0 further down.
        bi.refuseUploads = 503;
        bi.packageLine = 1;
        charging();
        onWifi();
        for (int n = 1; n <= 3; n++) {
            store("refused", n);
        }
        // A forced flush starts the chain; every retry it schedules after a refusal has is_force
        // false.
        BiJobService.scheduleFlush(app, true);
        assertTrue(host.runUntil(() -> pendingFlush() != null, 5000));
        JobInfo retry = runPendingFlush();
        for (int failures = 1; failures < 6; failures++) {
            assertEquals(3, db.getBiLogCount("refused"));
            assertEquals(failures, retry.getExtras().getInt("retry_count"));
            assertFalse(retry.getExtras().getBoolean("is_force"));
            // Retry n waits 10 minutes times (n + 1) plus less than 10 more: retry 1 waits 20 to
            // 30 minutes, retry 5 waits 60 to 70.
            long latency = retry.getMinLatencyMillis() - 10 * MINUTE * (failures + 1);
            assertTrue(latency >= 0 && latency < 10 * MINUTE);
            retry = runPendingFlush();
        }
        // The sixth failure waits 6 h and counts again from 0.
        assertEquals(0, retry.getExtras().getInt("retry_count"));
        assertTrue(retry.getMinLatencyMillis() >= TimeUnit.HOURS.toMillis(6));
        retry = runPendingFlush();
        // After the six-hour wait, the count starts again at 1.
        assertEquals(1, retry.getExtras().getInt("retry_count"));
        assertTrue(bi.records.isEmpty());

        // Odd retries take the oldest rows first.
        bi.refuseUploads = 0;
        // With uploads now accepted, the pending retry runs once its latency passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(retry.getMinLatencyMillis()));
        assertTrue(host.runUntil(() -> bi.records.size() == 3, 10000));
        // Records arrive in stored order, n = 1 first and n = 3 last.
        assertEquals(1, bi.records.get(0).getInt("n"));
        assertEquals(3, bi.records.get(2).getInt("n"));
        host.runFor(100);
        assertFalse(db.hasAnyBiLog());
    }

    @Test
    public void theConfigIsDownloadedAgainOnlyOnceItHasExpired() throws Exception {
        // The stub's config expires 3 seconds after download.
        bi.expireSeconds = 3;
        for (int n = 1; n <= 3; n++) {
            if (n == 3) {
                // Only the third round waits past the expiry, so the first two flushes share one
                // config download and the third triggers a new one.
                host.runFor(3000);
            }
            store("expiry", n);
            BiJobService.scheduleFlush(app, true);
            int uploads = n;
            // Copied into a local because the lambda can capture only an effectively final
            // variable.
            assertTrue(host.runUntil(() -> bi.uploads.size() == uploads && JobRunner.idle(), 10000));
            assertEquals(n == 3 ? 2 : 1, bi.inits.size());
        }
        // Both config downloads are for the expiry environment.
        assertEquals(Arrays.asList("expiry 1", "expiry 1"), bi.inits);
    }
}
