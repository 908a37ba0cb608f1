/*
 * Wraps an unstable ContentProviderClient for one provider URI, acquiring it lazily and releasing
 * it after 30 seconds without use. Each insert or call first runs ensureProviderClient, which
 * acquires the client if none is held and reschedules the idle close on one background
 * HandlerThread shared by all instances. If the provider process has died, the operation reloads
 * the client once and retries; a second DeadObjectException closes the client and the method
 * returns null. The instance methods are synchronized, so the delayed close and an operation never
 * use the client at the same time.
 */
package com.htc.vr.bilog.utils;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.htc.vr.bilog.DebugLog;

import java.util.concurrent.TimeUnit;

public class ProviderHelper {
    private static final String TAG = "[VrBi 272][" + ProviderHelper.class.getSimpleName() + "]";
    /**
     * Idle time after the last insert or call before the client is released; resetDelayClose would
     * post the close immediately if this were zero or less.
     */
    private static final long DELAY_CLOSE_INTERVAL = TimeUnit.SECONDS.toMillis(30);
    private static HandlerThread sThread = null;
    private static Handler sHandler = null;

    /**
     * Starts the shared background thread only once per process; every helper's delayed-close
     * runnable runs on its looper.
     */
    private static synchronized void init() {
        if (sHandler == null) {
            sThread = new HandlerThread("BiPvdHelper");
            sThread.start();
            sHandler = new Handler(sThread.getLooper());
        }
    }

    private final Uri mUri;
    private ContentProviderClient mProviderClient = null;
    /**
     * Removed and re-posted on each use, so close runs only after DELAY_CLOSE_INTERVAL passes with
     * no insert or call.
     */
    private Runnable mDelayCloseRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public ProviderHelper(final Uri uri) {
        init();
        mUri = uri;
    }

    public synchronized Uri insert(final Context context, final ContentValues values) throws RemoteException {
        return insert(context, mUri, values);
    }

    /**
     * Inserts into uri through the client acquired for mUri, so uri must be served by that same
     * provider. Returns null when the provider cannot be resolved or dies twice in a row; other
     * RemoteExceptions propagate to the caller.
     */
    public synchronized Uri insert(final Context context, final Uri uri, final ContentValues values) throws RemoteException {
        Uri ret = null;

        ensureProviderClient(context);
        if (mProviderClient == null) {
            DebugLog.w(TAG, "Unable to resolve uri " + mUri.toString());
            return ret;
        }

        try {
            ret = mProviderClient.insert(uri, values);
        } catch (DeadObjectException e) {
            DebugLog.localDebug(TAG, "Content provider is dead for " + mUri.toString());
            reloadProviderClient(context);
            if (mProviderClient == null) {
                DebugLog.w(TAG, "Unable to resolve uri " + mUri.toString());
                return ret;
            }
            try {
                ret = mProviderClient.insert(uri, values);
            } catch (DeadObjectException e2) {
                DebugLog.e(TAG, "Content provider is unstable for " + mUri.toString(), e2);
                close();
            }
        }

        return ret;
    }

    public synchronized Bundle call(final Context context, final String method, String arg, Bundle extras) throws RemoteException {
        Bundle ret = null;

        ensureProviderClient(context);
        if (mProviderClient == null) {
            DebugLog.w(TAG, "Unable to resolve uri " + mUri.toString());
            return ret;
        }

        try {
            ret = mProviderClient.call(method, arg, extras);
        } catch (DeadObjectException e) {
            DebugLog.localDebug(TAG, "Content provider is dead for calling " + method + " on " + mUri.toString());
            reloadProviderClient(context);
            if (mProviderClient == null) {
                DebugLog.w(TAG, "Unable to resolve uri " + mUri.toString());
                return ret;
            }
            try {
                ret = mProviderClient.call(method, arg, extras);
            } catch (DeadObjectException e2) {
                DebugLog.e(TAG, "Content provider is unstable for " + mUri.toString(), e2);
                close();
            }
        }

        return ret;
    }

    public synchronized void close() {
        if (mProviderClient != null) {
            try {
                DebugLog.localDebug(TAG, "Close provider client of " + mUri.toString());
                // ContentProviderClient.close() exists from API 24, and older releases use
                // release() instead; exceptions are swallowed because the reference is dropped
                // either way.
                if (Build.VERSION.SDK_INT >= 24) {
                    mProviderClient.close();
                } else {
                    mProviderClient.release();
                }
            } catch (Exception e) {
            }

            mProviderClient = null;
        }
    }

    private synchronized void resetDelayClose() {
        sHandler.removeCallbacks(mDelayCloseRunnable);
        if (DELAY_CLOSE_INTERVAL > 0) {
            sHandler.postDelayed(mDelayCloseRunnable, DELAY_CLOSE_INTERVAL);
        } else {
            sHandler.post(mDelayCloseRunnable);
        }
    }

    private synchronized void ensureProviderClient(final Context context) {
        if (mProviderClient == null) {
            // An unstable client lets this process survive the provider process dying, which then
            // surfaces as DeadObjectException and triggers the reload-and-retry path.
            mProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(mUri);
        }

        resetDelayClose();
    }

    private synchronized void reloadProviderClient(final Context context) {
        // Drops the dead connection before acquiring a fresh one; the new client is null if the
        // URI no longer resolves, and both callers check for that.
        close();
        mProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(mUri);

        resetDelayClose();
    }
}
