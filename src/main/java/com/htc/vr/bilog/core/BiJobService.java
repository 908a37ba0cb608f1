/*
 * Drives background flushing of stored log records through JobScheduler using two job ids: a
 * zero-latency schedule-flush job, which only decides when to flush, and a flush job that does the
 * work. The static scheduleFlush queues the first, and onStartJob turns it into a flush job. The
 * flush job runs a FlushTask on a shared single worker thread, and its completion handler picks
 * the next flush job from the result, the retry count and whether logs remain in the database. The
 * static flags sIsFlushing and sForceRequested are shared by all service instances, so a schedule
 * request that arrives during a flush is deferred until that flush finishes.
 */
package com.htc.vr.bilog.core;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Consts;
import com.htc.vr.bilog.utils.DebugFlags;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BiJobService extends JobService
{
    private static final String TAG = "[VrBi 272][" + BiJobService.class.getSimpleName() + ']';

    /**
     * Number of consecutive failed flushes after which scheduleFlushDelayed falls back to
     * FLUSH_LATENCY_LONG and starts the count over at zero.
     */
    private static final int MAX_RETRY_COUNT = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 3 : 6;
    /**
     * Base delay multiplied by (retryCount + 1), so delays grow linearly: 10, 20 and so on up to
     * 60 minutes in the normal build.
     */
    private static final long FLUSH_LATENCY = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS.toMillis(30) : TimeUnit.MINUTES.toMillis(10);
    /**
     * Exclusive upper bound of the random jitter added to every delayed schedule.
     */
    private static final long FLUSH_LATENCY_RANDOM = (DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS : TimeUnit.MINUTES).toMillis(10);
    private static final long FLUSH_LATENCY_LONG = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? TimeUnit.SECONDS.toMillis(180) : TimeUnit.HOURS.toMillis(6);
    /**
     * Time after a flush starts at which the worker is told it has timed out.
     */
    private static final long JOB_STOP_DELAY = TimeUnit.SECONDS.toMillis(30);

    /**
     * Created lazily in ensureEnvironments; the single-thread executor runs FlushTasks one at a
     * time, so two flushes never overlap.
     */
    private static Executor sWorkerExecutor = null;
    private static Handler sMainHandler = null;

    /**
     * Set in FlushTask.onPreExecute and cleared in finishJob; both run on the main thread like
     * onStartJob, so these flags are read and written on one thread.
     */
    private static boolean sIsFlushing = false;
    /**
     * Set when a forced schedule request arrives during a flush; finishJob consumes it and
     * schedules an immediate forced flush.
     */
    private static boolean sForceRequested = false;

    private static final String KEY_RETRY_COUNT = "retry_count";
    private static final String KEY_IS_FORCE = "is_force";

    /**
     * Task of the flush job this instance is running; cleared by finishJob or onStopJob.
     */
    private FlushTask mCurrentFlushTask = null;

    public static void scheduleFlush(Context context,
                                     boolean isForce)
    {
        int jobId = JobIdHelper.getScheduleFlushId(context);
        JobScheduler js = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // A non-forced request is dropped while a flush or schedule-flush job is pending. A forced
        // request always goes through so it can replace a pending auto flush with a forced one.
        if (!isForce)
        {
            JobInfo job = js.getPendingJob(JobIdHelper.getFlushId(context));
            if (job != null || js.getPendingJob(jobId) != null)
            {
                // We already have scheduled job
                DebugLog.d(TAG, "Ignore reschedule due to scheduled");
                return;
            }
        }

        // The force flag travels in the job extras to the instance-side scheduleFlush, which runs
        // when this job starts.
        PersistableBundle backgroundConfig = new PersistableBundle();
        backgroundConfig.putBoolean(KEY_IS_FORCE, isForce);

        JobInfo.Builder builder = new JobInfo.Builder(
                jobId,
                new ComponentName(context, BiJobService.class))
                .setExtras(backgroundConfig)
                .setMinimumLatency(0); // start immediately
        try
        {
            // The schedule-flush job always uses the same id, so a forced request replaces a
            // pending one with that id instead of adding another.
            js.schedule(builder.build());
        }
        catch (Exception e)
        {
            DebugLog.e(TAG, "Unable to schedule job due to " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Synchronized so concurrent first calls create exactly one executor and one main-thread
     * handler.
     */
    private static synchronized void ensureEnvironments()
    {
        if (sWorkerExecutor == null)
        {
            sWorkerExecutor = Executors.newSingleThreadExecutor();
            sMainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public BiJobService()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        DebugLog.d(TAG, "onCreate() " + hashCode());
        // Must run before any flush job starts, since the task is handed to sWorkerExecutor and
        // posts its timer to sMainHandler.
        ensureEnvironments();
    }

    @Override
    public void onDestroy()
    {
        DebugLog.d(TAG, "onDestroy() " + hashCode());
    }

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // Without user agreement, neither job does anything and both return false, so no follow-up
        // flush gets scheduled from here.
        if (!BiProvider.hasUserAgreement(this))
        {
            DebugLog.d(TAG, "Abort due to no user agreement");
            return false;
        }

        final int jobId = params.getJobId();
        DebugLog.d(TAG, "onStartJob " + jobId);
        // The schedule-flush job completes synchronously, so false tells the system it needs no
        // more time.
        if (jobId == JobIdHelper.getScheduleFlushId(this))
        {
            scheduleFlush(params);
            return false;
        }
        else if (jobId == JobIdHelper.getFlushId(this))
        {
            if (mCurrentFlushTask != null)
            {
                DebugLog.d(TAG, "Previous job is not detached yet");
            }
            mCurrentFlushTask = new FlushTask(params);
            mCurrentFlushTask.executeOnExecutor(sWorkerExecutor);
            // True keeps the job alive until finishJob calls jobFinished.
            return true; // do asynchronous work
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        final int jobId = params.getJobId();
        DebugLog.d(TAG, "onStopJob " + jobId);
        if (jobId == JobIdHelper.getFlushId(this)
                && mCurrentFlushTask != null)
        {
            // System is forcing to stop the job. Just notify the task to stop
            // the work.
            DebugLog.localDebug(TAG, "Stop ongoing flush task");
            // stop only marks the worker unsatisfied. The AsyncTask is not cancelled, so
            // onPostExecute and finishJob still run once flush returns.
            mCurrentFlushTask.stop();
            mCurrentFlushTask = null;
        }
        // False asks the system not to retry; rescheduling is left to finishJob.
        return false;
    }

    /**
     * Runs inside the schedule-flush job and turns the request into a flush job: forced requests
     * run at once, and automatic ones get a delayed plan starting at retry zero.
     */
    private void scheduleFlush(final JobParameters params)
    {
        // A running flush reschedules itself in finishJob(), so scheduling here too would stack a
        // second plan on top of it. A forced request is remembered and applied there instead.
        boolean isForce = params.getExtras().getBoolean(KEY_IS_FORCE);
        if (sIsFlushing)
        {
            if (isForce)
            {
                sForceRequested = true;
            }
            DebugLog.d(TAG, "Ignore reschedule due to flushing");
            return;
        }

        if (isForce)
        {
            scheduleFlushInternal(0, 0, isForce);
            return;
        }
        scheduleFlushDelayed(0);
    }

    /**
     * Worked values: retry 0 gives 10 min and retry 2 gives 30 min, each plus jitter. Once
     * retryCount reaches MAX_RETRY_COUNT (6), the delay becomes 6 hours and the count stored with
     * the job restarts at 0.
     */
    private void scheduleFlushDelayed(int retryCount)
    {
        long latency;
        if (retryCount >= MAX_RETRY_COUNT)
        {
            latency = FLUSH_LATENCY_LONG;
            retryCount = 0;
        }
        else
        {
            latency = FLUSH_LATENCY * (retryCount + 1);
        }
        // nextLong modulo the bound lies strictly between minus and plus the bound, so its
        // absolute value is a jitter in [0, FLUSH_LATENCY_RANDOM).
        latency += Math.abs(new Random().nextLong() % FLUSH_LATENCY_RANDOM);
        DebugLog.d(TAG, "Latency = " + latency / 1000L + ". Schedule at "
                + Consts.LOG_DATE_FORMAT.format(new Date(System.currentTimeMillis() + latency)));
        scheduleFlushInternal(latency, retryCount, false);
    }

    /**
     * Always uses the flush id, so scheduling replaces a pending flush job rather than adding a
     * second one.
     */
    private void scheduleFlushInternal(long latency,
                                       int retryCount,
                                       boolean isForce)
    {
        PersistableBundle backgroundConfig = new PersistableBundle();
        backgroundConfig.putInt(KEY_RETRY_COUNT, retryCount);
        backgroundConfig.putBoolean(KEY_IS_FORCE, isForce);

        JobInfo.Builder builder = new JobInfo.Builder(
                JobIdHelper.getFlushId(this),
                new ComponentName(this, BiJobService.class))
                .setExtras(backgroundConfig)
                .setMinimumLatency(latency);
        // Forced flushes only avoid roaming networks. Automatic ones wait for an unmetered network
        // and charging, so a latency of zero does not mean they run at once.
        if (isForce)
        {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        }
        else
        {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresCharging(true);
        }

        // The battery-not-low constraint exists only from API 26; older releases schedule without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder.setRequiresBatteryNotLow(true);
        }

        JobScheduler js = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        try
        {
            DebugLog.d(TAG, "job Scheduler, latency: " + latency);
            js.schedule(builder.build());
        }
        catch (Exception e)
        {
            DebugLog.e(TAG, "Unable to schedule job due to " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Runs one flush: onPreExecute and onPostExecute run on the main thread around
     * FlushWorker.flush on sWorkerExecutor, and a main-thread timer marks the worker timed out
     * after JOB_STOP_DELAY.
     */
    private class FlushTask extends AsyncTask<Void, Void, FlushWorker.Result>
    {
        FlushWorker mFlushWorker;
        JobParameters mJobParameters;
        Runnable mTimer = new Runnable()
        {
            @Override
            public void run()
            {
                mFlushWorker.setTimedOut();
            }
        };

        FlushTask(JobParameters params)
        {
            mJobParameters = params;

            boolean isForce = params.getExtras().getBoolean(KEY_IS_FORCE);
            // Forced jobs flush with type ALL, and all others with AUTO.
            FlushWorker.FlushType type = isForce
                             ? FlushWorker.FlushType.ALL
                             : FlushWorker.FlushType.AUTO;
            mFlushWorker = new FlushWorker(BiJobService.this, type);
        }

        @Override
        protected void onPreExecute()
        {
            sIsFlushing = true;
            // The timer is removed in finishJob; if the flush is still running after 30 seconds,
            // the worker is flagged as timed out.
            sMainHandler.postDelayed(mTimer, JOB_STOP_DELAY);
        }

        @Override
        protected FlushWorker.Result doInBackground(Void... values)
        {
            int retryCount = mJobParameters.getExtras().getInt(KEY_RETRY_COUNT);
            // Odd retry counts pass true and even ones pass false: retry 0 gives false, retry 1
            // true, retry 2 false.
            boolean force = (retryCount & 1) != 0;
            return mFlushWorker.flush(force);
        }

        @Override
        protected void onPostExecute(FlushWorker.Result result)
        {
            finishJob(result);
        }

        public void stop()
        {
            mFlushWorker.setUnsatisfied();
        }

        /**
         * Runs on the main thread. jobFinished comes first, with no system retry, and sIsFlushing
         * is cleared before any rescheduling so the flags show this flush is over.
         */
        private void finishJob(FlushWorker.Result result)
        {
            mCurrentFlushTask = null;

            sMainHandler.removeCallbacks(mTimer);

            jobFinished(mJobParameters, false);
            sIsFlushing = false;

            // A force request that arrived during the flush takes precedence over the plan based
            // on the result.
            if (sForceRequested)
            {
                sForceRequested = false;
                scheduleFlushInternal(0, 0, true);
                return;
            }

            PersistableBundle extras = mJobParameters.getExtras();
            int retryCount = extras.getInt(KEY_RETRY_COUNT);
            boolean isForce = extras.getBoolean(KEY_IS_FORCE);
            // UNSATISFIED reschedules with zero latency and the same retry count and force flag;
            // the job constraints then hold the job until conditions are met again.
            if (result == FlushWorker.Result.UNSATISFIED)
            {
                scheduleFlushInternal(0, retryCount, isForce);
            }
            else if (result != FlushWorker.Result.FINISHED)
            {
                // Any other failure escalates the delay. The force flag is not carried over, so
                // the retry is scheduled as an automatic flush.
                scheduleFlushDelayed(retryCount + 1);
            }
            else
            {
                // Check whether there are more logs to flush
                try
                {
                    BiDBHelper dbHelper = BiDBHelper.getInstance(BiJobService.this);
                    // Only remaining logs or events restart the cycle; a database error is logged
                    // and leaves nothing scheduled.
                    if (dbHelper.hasAnyBiLog() || dbHelper.hasTwitterEvents())
                    {
                        scheduleFlushDelayed(0);
                    }
                    else
                    {
                        DebugLog.d(TAG, "All logs has been flushed");
                    }
                }
                catch (Exception e)
                {
                    DebugLog.e(TAG, "Unable to open database");
                }
            }
        }
    }
}
