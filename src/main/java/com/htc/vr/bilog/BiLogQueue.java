/*
 * Moves logging and settings calls from any thread onto one background thread, which passes them
 * to BiProvider in order. init runs once: it builds the list with a post-init task at its head,
 * publishes the list, then starts the worker. Calls made before init see a null list and do
 * nothing. Producers add tasks under the list's monitor and call notifyAll; the worker waits on
 * that monitor, takes tasks from the head, and runs each one outside the lock. The list is capped,
 * and "front" tasks are placed ahead of ordinary ones.
 */
package com.htc.vr.bilog;

import android.content.Context;
import android.os.SystemClock;

import com.htc.vr.bilog.core.BiProvider;
import com.htc.vr.bilog.core.JobIdHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

class BiLogQueue {

    private static final String TAG = "[VrBi 272]["
            + BiLogQueue.class.getSimpleName() + "]";

    /**
     * Once this many tasks are pending, new ordinary tasks are discarded and counted instead of
     * queued.
     */
    private static final int MAX_QUEUED_TASKS = 500;
    /**
     * Dropped-task warnings are rate-limited to one per minute of uptime; the count keeps growing
     * between warnings.
     */
    private static final long QUEUE_FULL_REPORT_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    /**
     * Set once by init and read by every task on the worker thread.
     */
    private static Context sAppContext = null;
    private static List<Runnable> sTaskQueue = null;
    private static WorkerThread sWorkerThread = null;

    private static long sQueueFullReportTime = 0;
    private static long sDroppedTaskCount = 0;

    /**
     * Synchronized on the class, so concurrent init calls cannot both build a queue. Only the
     * first call does anything; later context and agreement values are ignored, so
     * updateDefaultUserAgreement must be used to change the agreement.
     */
    static synchronized void init(Context context, boolean defaultUserAgreement) {
        if (sTaskQueue == null) {

            sAppContext = context.getApplicationContext();
            if (sAppContext == null) sAppContext = context;

            List<Runnable> queue = new ArrayList<>(MAX_QUEUED_TASKS);
            // Post-init is the head element, so it runs before anything queued later, and
            // frontInsertIndex always skips past it.
            queue.add(new Task_PostInit(defaultUserAgreement));

            sTaskQueue = queue; // 'sTaskQueue' becomes non-null only once it is fully prepared
            // The worker is started only after sTaskQueue is assigned, because its loop
            // synchronizes on sTaskQueue and would throw on null.
            sWorkerThread = new WorkerThread();
            sWorkerThread.start();
        }
    }

    /**
     * Queued at the front so the new agreement reaches the provider before already-pending logs.
     */
    static void updateDefaultUserAgreement(boolean da) {
        addTask(new Task_UpdateDefaultUserAgreement(da), true);
    }

    static void setTwitterAuthInfo(String key, String secret) {
        addTask(new Task_SetTwitterAuthInfo(key, secret));
    }

    static void addBiLog(String action, String jsonBody) {
        addTask(new Task_AddLog(action, jsonBody));
    }

    static void addTwitterEvent(String twitterContentsJson) {
        addTask(new Task_AddTwitterEvent(twitterContentsJson));
    }

    static void notifyEnabledChanged() {
        addTask(new Task_NotifyEnabledChanged(), true);
    }

    private static void addTask(Runnable task) {
        addTask(task, false);
    }

    private static void addTask(Runnable task, boolean front) {
        // sTaskQueue is assigned only in init, so this local copy is the same list the worker
        // locks.
        List<Runnable> tasks = sTaskQueue; // to make a thread-safe access
        if (tasks != null) {
            synchronized (tasks) {
                if (tasks.size() < MAX_QUEUED_TASKS) {
                    // Front tasks run after post-init and earlier front tasks, but before other
                    // queued tasks. Among several, they run in the order added.
                    if (front) tasks.add(frontInsertIndex(tasks), task);
                    else tasks.add(task);

                } else {
                    if (front) { // never drop a front-first task (like a boolean flag)
                        // A full queue stays at its cap. For example, with post-init plus 499
                        // logs, the last log is evicted and the front task goes in at index 1; the
                        // eviction is still counted as a drop.
                        tasks.remove(tasks.size() - 1);
                        tasks.add(frontInsertIndex(tasks), task);
                    }

                    sDroppedTaskCount++;
                    if (SystemClock.uptimeMillis() > (sQueueFullReportTime + QUEUE_FULL_REPORT_INTERVAL)) {
                        DebugLog.w(TAG, sDroppedTaskCount + " tasks dropped!");
                        sDroppedTaskCount = 0;
                        sQueueFullReportTime = SystemClock.uptimeMillis();
                    }
                }

                // Wakes the waiting worker even if a task was discarded.
                tasks.notifyAll();
            }
        }
    }

    /**
     * Scans from the head and returns the index of the first task that is not post-init,
     * agreement-update or enabled-change. For example, [PostInit, UpdateAgreement, AddLog] gives
     * 2.
     */
    private static int frontInsertIndex(List<Runnable> tasks) {
        int i = 0;
        while (i < tasks.size() && (tasks.get(i) instanceof Task_PostInit
                || tasks.get(i) instanceof Task_UpdateDefaultUserAgreement
                || tasks.get(i) instanceof Task_NotifyEnabledChanged)) {
            i++;
        }
        return i;
    }

    private static class Task_AddLog implements Runnable {

        String mEnvironment, mContent;

        Task_AddLog(String action, String jsonBody) {
            mEnvironment = action;
            mContent = jsonBody;
        }

        @Override
        public void run() {
            DebugLog.localDebug(TAG, "Post a BI log to provider");
            BiProvider.addLog(sAppContext, mEnvironment, mContent);
        }
    }

    /**
     * Runs first. It verifies the provider component and job-id base, then applies the initial
     * agreement and notifies of the enabled state, in that order.
     */
    private static class Task_PostInit implements Runnable {

        boolean mDefaultUserAgreement;

        Task_PostInit(boolean da) {
            mDefaultUserAgreement = da;
        }

        @Override
        public void run() {

            DebugLog.localDebug(TAG, "PostInit start");

            BiProvider.verifyComponent(sAppContext);
            JobIdHelper.verifyJobIdBaseOrThrow(sAppContext);

            BiProvider.setDefaultUserAgreement(sAppContext, mDefaultUserAgreement);
            BiProvider.notifyEnabledChanged(sAppContext);

            DebugLog.localDebug(TAG, "PostInit end");
        }
    }

    private static class Task_UpdateDefaultUserAgreement implements Runnable {

        boolean mDefaultUserAgreement;

        Task_UpdateDefaultUserAgreement(boolean da) {
            mDefaultUserAgreement = da;
        }

        @Override
        public void run() {
            DebugLog.d(TAG, "Update user agreement");
            BiProvider.setDefaultUserAgreement(sAppContext, mDefaultUserAgreement);
        }
    }

    private static class Task_SetTwitterAuthInfo implements Runnable {

        String mKey, mSecret;

        Task_SetTwitterAuthInfo(String key, String secret) {
            mKey = key;
            mSecret = secret;
        }

        @Override
        public void run() {
            DebugLog.d(TAG, "setTwitterAuthInfo");
            BiProvider.setTwitterAuthInfo(sAppContext, mKey, mSecret);
        }
    }

    private static class Task_AddTwitterEvent implements Runnable {

        private String mContent;

        Task_AddTwitterEvent(String twitterContentsJson) {
            mContent = twitterContentsJson;
        }

        @Override
        public void run() {
            DebugLog.localDebug(TAG, "Post a Twitter event to provider");
            BiProvider.addTwitterLog(sAppContext, mContent);
        }
    }

    private static class Task_NotifyEnabledChanged implements Runnable {

        @Override
        public void run() {
            BiProvider.notifyEnabledChanged(sAppContext);
        }
    }

    /**
     * The single consumer: it takes tasks from the head and runs them one at a time on a thread
     * named "BiLogger".
     */
    private static class WorkerThread extends Thread {
        WorkerThread() {
            super("BiLogger");
        }

        @Override
        public void run() {
            while (true) {
                Runnable task = null;

                synchronized (sTaskQueue) {
                    // wait releases the lock. After a wake-up or an interrupt, the loop rechecks
                    // emptiness rather than assuming a task is there.
                    if (sTaskQueue.isEmpty()) {
                        try { sTaskQueue.wait(); }
                        catch (InterruptedException e) {
                            DebugLog.w(TAG, "BiLogQueue was interrupted!?");
                        }

                        continue;
                    }

                    // The task is removed under the lock but run after the lock is released, so
                    // producers are not blocked while BiProvider works.
                    task = sTaskQueue.remove(0);
                }

                task.run();
            }
        }
    }
}
