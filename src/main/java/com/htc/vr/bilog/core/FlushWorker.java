package com.htc.vr.bilog.core;

import android.content.Context;
import android.text.TextUtils;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Consts;
import com.htc.vr.bilog.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Uploads the stored logs. For each environment it packs rows with BiLogHelper under that
 * environment's ServerConfig and posts them, deleting the rows the server took, until none is
 * left; then it does the same for the queued Twitter events.
 */
class FlushWorker {
    private static final String TAG = "[VrBi 272][" + FlushWorker.class.getSimpleName() + "]";

    /**
     * AUTO is the scheduled upload (METHOD_SEND), which runs only while the battery is charging
     * and not low; ALL is a forced upload of everything (METHOD_FLUSH).
     */
    enum FlushType {
        AUTO, ALL
    }

    enum Result {
        FINISHED, UNSATISFIED, TIMED_OUT, FAILED
    }

    static class LogPackage {
        byte[] data;
        List<BiDBHelper.LogEntry> logs;
    }

    private final Context mContext;
    private final FlushType mFlushType;

    // Set from the main thread while flush() runs on a worker thread.
    private volatile boolean mTimedOut = false;
    private volatile boolean mUnsatisfied = false;

    FlushWorker(Context context, FlushType flushType) {
        mContext = context;
        mFlushType = flushType;
    }

    void setTimedOut() {
        mTimedOut = true;
    }

    void setUnsatisfied() {
        mUnsatisfied = true;
    }

    /**
     * @param isOldestFirst whether each package takes the oldest rows first
     */
    Result flush(boolean isOldestFirst) {
        if (mFlushType == FlushType.AUTO && !Utils.isBatteryChargingAndNotLow(mContext)) {
            return Result.UNSATISFIED;
        }
        final String method = mFlushType == FlushType.ALL ? BiLogHelper.METHOD_FLUSH : BiLogHelper.METHOD_SEND;
        final BiDBHelper dbHelper = BiDBHelper.getInstance(mContext);
        try {
            for (String env : dbHelper.queryBiLogEnvironmentList()) {
                final ServerConfig config = ServerConfig.get(env);
                if (!config.validate(mContext, dbHelper)) {
                    DebugLog.d(TAG, "No valid config for " + env + ", default settings are used");
                }
                while (dbHelper.hasBiLog(env)) {
                    Result stopped = checkStopped();
                    if (stopped != null) {
                        return stopped;
                    }
                    LogPackage logPackage = BiLogHelper.packLogContent(mContext, dbHelper, env,
                            config.shouldCompress(), null, isOldestFirst);
                    if (logPackage == null) {
                        break;
                    }
                    if (!BiLogHelper.postLogPackage(mContext, env, logPackage.data, config.shouldCompress(), method)) {
                        return Result.FAILED;
                    }
                    dbHelper.deleteBiLogs(logPackage.logs);
                }
            }
        } catch (IOException | JSONException e) {
            DebugLog.w(TAG, "Unable to upload logs", e);
            return Result.FAILED;
        }
        return flushTwitterEvents(dbHelper);
    }

    /**
     * Events go in packages; when a package is refused as a bad request, they go one by one and a
     * refused single event is dropped.
     */
    private Result flushTwitterEvents(BiDBHelper dbHelper) {
        String token = null;
        boolean single = false;
        while (dbHelper.hasTwitterEvents()) {
            Result stopped = checkStopped();
            if (stopped != null) {
                return stopped;
            }
            LogPackage logPackage = single
                    ? TwitterEventHelper.packSingleEvent(dbHelper)
                    : TwitterEventHelper.packMultiEvents(dbHelper);
            if (logPackage == null) {
                break;
            }
            if (token == null) {
                token = TwitterEventHelper.getTwitterToken(mContext);
                if (TextUtils.isEmpty(token)) {
                    return Result.FAILED;
                }
            }
            int resCode = TwitterEventHelper.postTwitterEvent(token, logPackage.data);
            if (resCode == Consts.HTTP_OK || (single && resCode == Consts.HTTP_BAD_REQUEST)) {
                dbHelper.deleteTwitterEvents(logPackage.logs);
            } else if (resCode == Consts.HTTP_BAD_REQUEST) {
                single = true;
            } else {
                DebugLog.d(TAG, "Twitter event response code = " + resCode);
                return Result.FAILED;
            }
        }
        return Result.FINISHED;
    }

    private Result checkStopped() {
        if (mUnsatisfied) {
            return Result.UNSATISFIED;
        }
        if (mTimedOut) {
            return Result.TIMED_OUT;
        }
        return null;
    }
}
