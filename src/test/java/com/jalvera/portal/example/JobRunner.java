package com.jalvera.portal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays JobScheduler's part under Robolectric, which keeps scheduled jobs but runs none: a job
 * whose minimum latency has passed (counted from when it was first seen pending) and whose
 * charging, battery-not-low and network constraints hold is taken off the pending list and
 * started on a new instance of its JobService, on the main thread, as the system would.
 */
public class JobRunner {

    private static final Map<JobInfo, Long> seen = new IdentityHashMap<>();
    private static final List<JobService> running = new ArrayList<>();
    /** While set, no job starts, as when a device's scheduler is slow to start them. */
    public static volatile boolean held;

    /** Runs each pending job that is due; returns how many it started. */
    public static int runDue() {
        if (held) {
            return 0;
        }
        Context app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int started = 0;
        for (JobInfo job : pending(scheduler)) {
            if (SystemClock.elapsedRealtime() - seen.get(job) >= job.getMinLatencyMillis() && constraintsHold(app, job)) {
                scheduler.cancel(job.getId());
                start(job);
                started++;
            }
        }
        pending(scheduler);
        return started;
    }

    /** Whether every job started has called jobFinished. */
    public static boolean idle() {
        running.removeIf(service -> shadowOf(service).getIsJobFinished());
        return running.isEmpty();
    }

    /** The pending jobs, each noted with the time it was first seen, as its time of scheduling. */
    private static List<JobInfo> pending(JobScheduler scheduler) {
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            seen.putIfAbsent(job, SystemClock.elapsedRealtime());
        }
        return jobs;
    }

    @SuppressWarnings("deprecation")
    private static boolean constraintsHold(Context app, JobInfo job) {
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        float level = battery == null ? 1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected()
                && (job.getNetworkType() != JobInfo.NETWORK_TYPE_UNMETERED || !connectivity.isActiveNetworkMetered())
                && (job.getNetworkType() != JobInfo.NETWORK_TYPE_NOT_ROAMING || !network.isRoaming());
        return (!job.isRequireCharging() || charging)
                && (!job.isRequireBatteryNotLow() || charging || level > 0.15f)
                && (job.getNetworkType() == JobInfo.NETWORK_TYPE_NONE || online);
    }

    private static void start(JobInfo job) {
        try {
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            JobService service = (JobService) Robolectric.buildService(type).create().get();
            if (service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ClassParameter.from(Bundle.class, job.getTransientExtras()), ClassParameter.from(ClipData.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                    ClassParameter.from(Network.class, null)))) {
                running.add(service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
