/*
 * Flushes logs on devices where JobScheduler is not used, handling each request as an intent on
 * the IntentService worker thread and arming a one-shot AlarmManager alarm for the next automatic
 * flush. Static entry points send FLUSH_ALL or SCHEDULE_AUTO_FLUSH intents, and the alarm delivers
 * AUTO_FLUSH. A persisted force-flush retry count makes later automatic flushes flush everything
 * until one finishes, and a persisted last-flush time spaces flushes about FLUSH_INTERVAL apart.
 * The sIsScheduling flag is set by the static scheduleAutoFlush and cleared once a scheduling
 * action has been handled, which drops duplicate schedule requests while one is queued.
 */
package com.htc.vr.bilog.core;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Consts;
import com.htc.vr.bilog.utils.DebugFlags;
import com.htc.vr.bilog.utils.SharedPrefHelper;
import com.htc.vr.bilog.utils.Utils;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public final class BiLegacyService extends IntentService
{
    public static final String SHAREDPREF_NAME = "com.htc.vr.bilog";
    private static final String TAG = "[VrBi 272][" + BiLegacyService.class.getSimpleName() + ']';

    private static final String ACTION_FLUSH_ALL = "com.htc.vr.bilog.ACTION_FLUSH_ALL";
    private static final String ACTION_SCHEDULE_AUTO_FLUSH = "com.htc.vr.bilog.ACTION_SCHEDULE_AUTO_FLUSH";
    private static final String ACTION_AUTO_FLUSH = "com.htc.vr.bilog.ACTION_AUTO_FLUSH";

    private static final String PREF_KEY_PREV_AUTO_FLUSH_TIME = "prev_auto_flush_time";
    private static final String PREF_KEY_FORCE_FLUSH_RETRY_COUNT = "force_flush_retry_count";

    /**
     * A failing forced flush keeps retrying through automatic flushes until its count exceeds this
     * value.
     */
    private static final int MAX_FORCE_FLUSH_RETRY_COUNT = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 4 : 10;
    private static final long FLUSH_LATENCY = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS.toMillis(30) : TimeUnit.MINUTES.toMillis(10);
    private static final long FLUSH_LATENCY_RANDOM = (DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS : TimeUnit.MINUTES).toMillis(10);
    /**
     * Target spacing between automatic flushes, measured from the saved time of the previous
     * flush.
     */
    private static final long FLUSH_INTERVAL = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS.toMillis(60) : TimeUnit.MINUTES.toMillis(30);

    /**
     * Covers the gap between sending SCHEDULE_AUTO_FLUSH and the alarm being armed, when there is
     * no PendingIntent yet to detect.
     */
    private static boolean sIsScheduling = false;

    /**
     * Requests an immediate full flush on the worker thread; does nothing where JobScheduler is in
     * use.
     */
    public static void startFlush(Context appContext)
    {
        if (Utils.useJobScheduler())
        {
            // This class shouldn't be used when JobScheduler is available
            DebugLog.e(TAG, "Legacy service shouldn't be used on API " + Build.VERSION.SDK_INT);
            return;
        }

        Intent intent = new Intent(appContext, BiLegacyService.class);
        intent.setAction(ACTION_FLUSH_ALL);
        appContext.startService(intent);
    }

    static void scheduleAutoFlush(Context appContext)
    {
        if (isSchedulingOrScheduled(appContext))
        {
            DebugLog.localDebug(TAG, "Abort scheduling due to scheduled");
            return;
        }

        sIsScheduling = true;

        Intent intent = new Intent(appContext, BiLegacyService.class);
        intent.setAction(ACTION_SCHEDULE_AUTO_FLUSH);
        appContext.startService(intent);
    }

    private static boolean isSchedulingOrScheduled(Context appContext)
    {
        if (sIsScheduling)
        {
            return true;
        }

        // FLAG_NO_CREATE returns a matching existing PendingIntent or null, so a non-null result
        // means an auto-flush alarm is still armed.
        PendingIntent pi = PendingIntent.getService(appContext, 0, getAutoFlushIntent(appContext), PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    /**
     * Always the same component and action, so the lookup above and the alarm armed in
     * scheduleAutoFlush refer to the same PendingIntent.
     */
    private static Intent getAutoFlushIntent(Context appContext)
    {
        Intent intent = new Intent(appContext, BiLegacyService.class);
        intent.setAction(ACTION_AUTO_FLUSH);
        return intent;
    }

    public BiLegacyService()
    {
        super("BiLegacyService");
    }

    @Override
    public void onCreate()
    {
        DebugLog.d(TAG, "onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId)
    {
        DebugLog.d(TAG, "onStartCommand(): action = " + intent.getAction());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        DebugLog.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void setIntentRedelivery(boolean enabled)
    {
        DebugLog.d(TAG, "setIntentRedelivery(" + enabled + ')');
        super.setIntentRedelivery(enabled);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (Utils.useJobScheduler())
        {
            // This class shouldn't be used when JobScheduler is available
            DebugLog.e(TAG, "Legacy service shouldn't be used on API " + Build.VERSION.SDK_INT);
            return;
        }

        // An intent with no intent object or no action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null)
        {
            DebugLog.d(TAG, "onHandleIntent(null)");
            return;
        }

        if (!BiProvider.hasUserAgreement(this))
        {
            DebugLog.d(TAG, "Abort due to no user agreement");
            // The flag must be cleared here too, or every later schedule request would be dropped
            // for the life of the process.
            if (ACTION_SCHEDULE_AUTO_FLUSH.equals(action))
            {
                sIsScheduling = false;
            }
            return;
        }

        switch (action)
        {
            case ACTION_SCHEDULE_AUTO_FLUSH:
                scheduleAutoFlush();
                sIsScheduling = false;
                break;
            case ACTION_AUTO_FLUSH:
                DebugLog.i(TAG, "onHandleIntent " + ACTION_AUTO_FLUSH);
                // A non-zero count means an earlier forced flush has not finished, so this run
                // flushes everything.
                int retry = getForceFlushRetryCount();
                FlushWorker.FlushType flushType = retry == 0
                                      ? FlushWorker.FlushType.AUTO
                                      : FlushWorker.FlushType.ALL;
                DebugLog.localDebug(TAG, "Retry = " + retry + ", type = " + flushType.name());
                // The flush argument is a fresh random boolean on every run.
                FlushWorker.Result result = new FlushWorker(this, flushType).flush(new Random().nextBoolean());
                if (result == FlushWorker.Result.FINISHED)
                {
                    // reset force flush
                    setForceFlushRetryCount(0);
                }
                else if (flushType == FlushWorker.FlushType.ALL)
                {
                    // Failed during ALL flush
                    if (retry > MAX_FORCE_FLUSH_RETRY_COUNT)
                    {
                        // With the limit of 10 this runs only after a failure at count 11.
                        // FLUSH_ALL stores 1 and each failed ALL run adds one, so 11 automatic
                        // retries run as ALL before the mode returns to AUTO.
                        setForceFlushRetryCount(0);
                    }
                    else
                    {
                        setForceFlushRetryCount(retry + 1);
                    }
                }
                // The attempt time is saved before rescheduling so the next alarm is spaced from
                // this flush.
                updatePrevAutoFlushTime();
                scheduleAutoFlush();
                sIsScheduling = false;
                break;
            case ACTION_FLUSH_ALL:
                DebugLog.i(TAG, "onHandleIntent " + ACTION_FLUSH_ALL);

                // Mark a pending force flush until it finishes
                setForceFlushRetryCount(1);

                FlushWorker flushWorker = new FlushWorker(this, FlushWorker.FlushType.ALL);
                result = flushWorker.flush(new Random().nextBoolean());
                DebugLog.localDebug(TAG, "Result = " + result.name());

                if (result == FlushWorker.Result.FINISHED)
                {
                    // Reset the retry count.
                    setForceFlushRetryCount(0);
                }

                // A failed forced flush leaves the count at 1, which lets scheduling go ahead
                // while not charging if the battery is high.
                scheduleAutoFlush();
                sIsScheduling = false;
                break;
            default:
                DebugLog.w(TAG, "onHandleIntent: unknown action " + action);
                break;
        }
    }

    private void scheduleAutoFlush()
    {
        // This class shouldn't be used when JobScheduler is available
        if (Utils.useJobScheduler())
        {
            DebugLog.e(TAG, "Legacy service shouldn't be used on API " + Build.VERSION.SDK_INT);
            return;
        }

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
        {
            // Should never go here
            DebugLog.e(TAG, "Unable to retrieve AlarmManager!");
            return;
        }

        Intent intent = getAutoFlushIntent(this);
        // Lookup only: null means no alarm is armed. A FLAG_ONE_SHOT PendingIntent is cancelled
        // once sent, so after the alarm fires this lookup returns null again and rescheduling can
        // go ahead.
        PendingIntent autoFlushPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);
        // While charging, or while a forced flush is pending and the battery is charging or high,
        // an armed alarm is kept as it is; otherwise any alarm is cancelled and no new one is set.
        if (Utils.isBatteryCharging(this))
        {
            if (autoFlushPendingIntent != null)
            {
                DebugLog.d(TAG, "Ignore reschedule due to scheduled");
                return; // already in schedule
            }
        }
        else if (getForceFlushRetryCount() > 0 && Utils.isBatteryChargingOrHigh(this))
        {
            if (autoFlushPendingIntent != null)
            {
                DebugLog.d(TAG, "Ignore reschedule due to force scheduled");
                return; // already in schedule
            }
        }
        else
        {
            DebugLog.d(TAG, "Cancel schedule due to not charging");
            if (autoFlushPendingIntent != null)
            {
                alarmManager.cancel(autoFlushPendingIntent);
            }
            return;
        }

        // Check whether there are any logs to be flushed
        try
        {
            BiDBHelper dbHelper = BiDBHelper.getInstance(this);
            // With no stored logs or events, no alarm is set; the next schedule request checks
            // again.
            if (!dbHelper.hasAnyBiLog() && !dbHelper.hasTwitterEvents())
            {
                return; // nothing to schedule
            }
        }
        catch (Exception e)
        {
            DebugLog.e(TAG, "Unable to open database");
            return;
        }

        // FLAG_UPDATE_CURRENT creates the PendingIntent, or reuses a matching one and updates its
        // extras.
        autoFlushPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        long latency;
        long prevFlushTime = getPrevAutoFlushTime();
        long now = System.currentTimeMillis();
        // No saved time (0) counts as exactly one interval ago, giving an interval equal to
        // FLUSH_INTERVAL and a base latency of 0, so the first alarm fires after the jitter alone.
        if (prevFlushTime <= 0)
        {
            prevFlushTime = now - FLUSH_INTERVAL;
        }
        // A saved time in the future, for example after the wall clock moved back, falls back to
        // FLUSH_LATENCY.
        if (prevFlushTime > now)
        {
            latency = FLUSH_LATENCY;
        }
        else
        {
            long interval = now - prevFlushTime;
            if (interval > FLUSH_INTERVAL)
            {
                latency = FLUSH_LATENCY;
            }
            else
            {
                // Example with the 30-minute interval: a flush 12 minutes ago gives 18 minutes,
                // and one 40 minutes ago takes the branch above and gives 10 minutes.
                latency = FLUSH_INTERVAL - interval;
            }
        }
        latency += Math.abs(new Random().nextLong() % FLUSH_LATENCY_RANDOM);

        // ELAPSED_REALTIME ignores wall-clock changes and does not wake the device, so the alarm
        // is delivered when the device is next awake.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + latency, autoFlushPendingIntent);
        // The logged time is only the wall-clock equivalent of the elapsed-realtime target.
        DebugLog.d(TAG, "Latency = " + latency / 1000L + ". Schedule at "
                + Consts.LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis() + latency)));
    }

    private long getPrevAutoFlushTime()
    {
        // 0 means no automatic flush has been recorded, which scheduleAutoFlush treats as one full
        // interval ago.
        return SharedPrefHelper.get(this).getLong(PREF_KEY_PREV_AUTO_FLUSH_TIME, 0);
    }

    private void updatePrevAutoFlushTime()
    {
        // apply updates the in-memory value at once and writes to disk in the background, so later
        // reads in this process see the new time.
        SharedPrefHelper.get(this).edit()
                .putLong(PREF_KEY_PREV_AUTO_FLUSH_TIME, System.currentTimeMillis())
                .apply();
    }

    private int getForceFlushRetryCount()
    {
        // 0 means no forced flush is pending. Any positive value makes automatic flushes use ALL
        // and lets scheduling go ahead on a high battery.
        return SharedPrefHelper.get(this).getInt(PREF_KEY_FORCE_FLUSH_RETRY_COUNT, 0);
    }

    private void setForceFlushRetryCount(int count)
    {
        DebugLog.localDebug(TAG, "setForceFlushRetryCount = " + count);
        SharedPrefHelper.get(this).edit()
                .putInt(PREF_KEY_FORCE_FLUSH_RETRY_COUNT, count)
                .apply();
    }
}
