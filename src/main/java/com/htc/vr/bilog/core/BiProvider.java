package com.htc.vr.bilog.core;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.ProviderHelper;
import com.htc.vr.bilog.utils.SharedPrefHelper;
import com.htc.vr.bilog.utils.Utils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A ContentProvider for writing BI log.
 */
public class BiProvider extends ContentProvider {
    private static final String TAG = "[VrBi 272][BiProvider]";
    private static final String PATH_BI_LOG = "bi_log";
    private static final String PATH_TWITTER_EVENT = "twitter_event";
    // Suffix of Authority when constructing a full authority (prefix + suffix)
    // 'prefix' is the package name of the context
    private static final String AUTHORITY_SUFFIX = ".BiLog.Provider";

    // Method names and extra keys for IPC calls
    private static final String METHOD_SET_DEFAULT_USER_AGREEMENT = "methodSetDefaultUserAgreement";
    private static final String KEY_DEFAULT_USER_AGREEMENT = "default_user_agreement";
    private static final String METHOD_SET_TWITTER_AUTH_INFO = "methodSetTwitterAuthInfo";
    private static final String KEY_TWITTER_AUTH_KEY = "twitter_auth_key";
    private static final String KEY_TWITTER_AUTH_SECRET = "twitter_auth_secret";
    private static final String METHOD_HAS_USER_AGREEMENT = "methodHasUserAgreement";
    private static final String KEY_HAS_USER_AGREEMENT = "has_user_agreement";
    private static final String METHOD_NOTIFY_ENABLED_CHANGED = "methodNotifyEnabledChanged";

    private static ProviderHelper sBiLogProvider;
    private static ProviderHelper sTwitterProvider;
    private static ProviderHelper sContentProvider;
    private static Uri sBiLogUri;
    private static Uri sTwitterEventUri;
    private static Uri sContentUri;

    private static final String PREF_KEY_DEFAULT_USER_AGREEMENT = "default_user_agreement";
    private static final String USER_AGREEMENT_DIALOG_PREF_NAME = "show_user_agree_dialog";
    private static AtomicBoolean sIsProcessReady = new AtomicBoolean(false);
    private static Handler sMainHandler = null;

    private static boolean sIsBIDbPurged = false;
    private static boolean sIsTEDbPurged = false;

    /**
     * ensureProviders builds every URI from packageName + AUTHORITY_SUFFIX, so a provider
     * registered under any other authority would never receive inserts or calls. Only the first
     * match is checked.
     */
    public static void verifyComponent(Context context) {
        // Ensure provider is installed in manifest with the expected authority
        final ComponentName cp = new ComponentName(context, BiProvider.class.getName());
        final Intent intent = new Intent().setComponent(cp);
        final List<ResolveInfo> infoList = context.getPackageManager().queryIntentContentProviders(intent, PackageManager.MATCH_ALL);
        if (infoList.isEmpty()) {
            throw new IllegalStateException("Missing necessary component " + cp.toShortString());
        }

        final ProviderInfo info = infoList.get(0).providerInfo;
        if (info == null) {
            throw new IllegalStateException("Incorrect necessary component " + cp.toShortString());
        }

        final String expectedAuth = context.getPackageName() + AUTHORITY_SUFFIX;
        if (!expectedAuth.equals(info.authority)) {
            DebugLog.e(TAG, "Please check if 'applicationId' is set correctly in gradle files");
            throw new IllegalStateException("Expected authority '" + expectedAuth
                    + "' but found '" + info.authority
                    + "' for " + cp.toShortString());
        }
    }

    /**
     * Save a BI log through BiProvider
     * @param context the Context to get the authority of BiProvider from.
     * @param uuid uuid
     * @param json json data
     */
    public static void addLog(final Context context, String uuid, String json) {
        ensureProviders(context);
        try {
            // The timestamp is taken in the caller's process at the time of the call. A
            // RemoteException is logged only, so the log is lost without the caller knowing.
            sBiLogProvider.insert(context, BiDBHelper.toBiLogValues(System.currentTimeMillis(), uuid, json));
        } catch (RemoteException e) {
            DebugLog.w(TAG, "Failed to add BI log", e);
        }
    }

    public static void addTwitterLog(Context context, String json) {
        ensureProviders(context);
        try {
            sTwitterProvider.insert(context, BiDBHelper.toTwitterEventValues(System.currentTimeMillis(), json));
        } catch (RemoteException e) {
            DebugLog.w(TAG, "Failed to add Twitter event", e);
        }
    }

    /**
     * Set if user have a default agreement just like asking a user for agreement.
     * - Use this method with show dialogue to handle multi-processes
     * @param context the Context to get the authority of BiProvider from.
     * @param agreed if user agreed to provide data
     */
    public static void setDefaultUserAgreement(Context context, boolean agreed) {
        ensureProviders(context);
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_DEFAULT_USER_AGREEMENT, agreed);
        // Note: No return and 'arg' is unnecessary
        callSafe(context, METHOD_SET_DEFAULT_USER_AGREEMENT, null, extras);
    }

    /**
     * Set the Twitter authentication key/secret.
     * @param context the Context to get the authority of BiProvider from.
     * @param twitter_auth_key Twitter authentication key
     * @param twitter_auth_secret Twitter authentication secret
     */
    public static void setTwitterAuthInfo(Context context, String twitter_auth_key, String twitter_auth_secret) {
        ensureProviders(context);
        Bundle extras = new Bundle();
        extras.putString(KEY_TWITTER_AUTH_KEY, twitter_auth_key);
        extras.putString(KEY_TWITTER_AUTH_SECRET, twitter_auth_secret);

        callSafe(context, METHOD_SET_TWITTER_AUTH_INFO, null, extras);
    }

    /**
     * Notify process that a switch is changed
     * @param context the Context to get the authority of BiProvider from.
     */
    public static void notifyEnabledChanged(Context context) {
        // Like the other entry points, this calls ensureProviders first. If the IPC
        // fails, callSafe catches the failure and returns null.
        ensureProviders(context);
        callAndRetry(context, METHOD_NOTIFY_ENABLED_CHANGED, null, null);
    }

    /**
     * Get user agreement
     * @param context the Context to get the authority of BiProvider from.
     * @return Having user agreement or not
     */
    public static boolean hasUserAgreement(Context context) {
        // Note: user_agreement is not supported yet
        return true;
    }

    /**
     * A null result means the IPC failed, so one retry follows. The 1 s pause is skipped on the
     * main thread so it is never blocked, but the retry still runs immediately.
     */
    private static Bundle callAndRetry(Context context, String method, String arg, Bundle extras) {
        Bundle result = callSafe(context, method, arg, extras);
        if (result == null) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
            result = callSafe(context, method, arg, extras);
        }

        return result;
    }


    /** Ignore all exceptions to use this interface safely */
    private static Bundle callSafe(Context context, String method, String arg, Bundle extras) {
        try {
            Bundle result = sContentProvider.call(context, method, arg, extras);
            // Make sure result is not null
            if (result == null) {
                result = new Bundle();
            }
            return result;
        } catch (Exception e) {
            DebugLog.e(TAG, "Failed IPC call to " + sContentUri, e);
        }
        return null;
    }

    private synchronized static void ensureProviders(Context context) {
        if (sContentUri == null) {
            final String authority = context.getPackageName() + AUTHORITY_SUFFIX;

            sContentUri = new Uri.Builder().scheme("content").authority(authority).build();
            sContentProvider = new ProviderHelper(sContentUri);

            sBiLogUri = new Uri.Builder().scheme("content").authority(authority).path(PATH_BI_LOG).build();
            sBiLogProvider = new ProviderHelper(sBiLogUri);

            sTwitterEventUri = new Uri.Builder().scheme("content").authority(authority).path(PATH_TWITTER_EVENT).build();
            sTwitterProvider = new ProviderHelper(sTwitterEventUri);
        }
    }

    // 1. If caller is on the main thread or in this process, then mark the process ready directly.
    // 2. Otherwise, wait until the main looper of this process has run.
    private static void waitForProcessReady() {
        // call() runs on a binder thread and may arrive while the process is still starting. It
        // blocks until the main looper has run a posted runnable, so anything queued on the main
        // thread before that runnable has run.
        synchronized (sIsProcessReady) {
            if (sIsProcessReady.get()) {
                return;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                DebugLog.localDebug(TAG, "waitForProcessReady(): This is main thread.");
                setProcessReady();
                return;
            } else if (android.os.Process.myPid() == Binder.getCallingPid()) {
                DebugLog.localDebug(TAG, "waitForProcessReady(): This is in-process call.");
                setProcessReady();
                return;
            }

            // Create sMainHandler if sMainHandler is null.
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setProcessReady();
                    }
                });
            }

            // Wait for app process ready.
            try {
                DebugLog.d(TAG, "waitForProcessReady(): Waiting...");
                sIsProcessReady.wait();
                DebugLog.d(TAG, "waitForProcessReady(): Ready");
            } catch (InterruptedException ex) {
                DebugLog.d(TAG, "waitForProcessReady(): interrupted!");
            }
        }
    }

    // Notify all threads which are waiting for process ready.
    private static void setProcessReady() {
        synchronized (sIsProcessReady) {
            DebugLog.localDebug(TAG, "waitForProcessReady(): Set process ready");
            // set ready
            sIsProcessReady.set(true);
            // notify all waiters.
            sIsProcessReady.notifyAll();
        }
    }


    //-------------------------------------------
    // ContentProvider interface implementation
    //-------------------------------------------
    @Override
    public boolean onCreate() {
        // Set up here so sContentUri exists in the provider's process even if no static helper ran
        // first.
        ensureProviders(getContext());
        DebugLog.localDebug(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValue) {
        // Null values are only logged and still passed to BiDBHelper; any exception there is
        // caught below.
        if (contentValue == null) {
            DebugLog.w(TAG, "Received empty values");
        }

        // Uri path dispatches data to different tables
        final String path = extractUriPath(uri);
        switch (path) {
            case PATH_BI_LOG:
                try {
                    // When BI is disabled, the row is dropped without any log.
                    if (Utils.isBiEnabled(getContext())) {   // Gate to control log writing
                        BiDBHelper.getInstance(getContext()).writeBiLog(contentValue);
                        scheduleAutoFlush();
                    }
                } catch (Exception e) {
                    DebugLog.e(TAG, "Failed to write BI log", e);
                }
                break;
            case PATH_TWITTER_EVENT:
                if (Utils.isTwitterEventEnabled(getContext())
                        && TwitterEventHelper.isTwitterInitialized(getContext())) {
                    try {
                        BiDBHelper.getInstance(getContext()).writeTwitterLog(contentValue);
                        scheduleAutoFlush();
                    } catch (Exception e) {
                        DebugLog.e(TAG, "Failed to write Twitter event", e);
                    }
                } else {
                    DebugLog.w(TAG, "Drop event due to Twitter info is not intialized");
                }
                break;
            default:
                DebugLog.w(TAG, "Unknown uri path " + path);
                break;
                
        }

        // No row URI is ever returned, so callers cannot tell whether the row was stored.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        waitForProcessReady();
        DebugLog.localDebug(TAG, "call " + method);
        // Unknown methods return null; only METHOD_HAS_USER_AGREEMENT returns a Bundle.
        switch (method) {
            case METHOD_SET_DEFAULT_USER_AGREEMENT:
                setDefaultUserAgreement(extras);
                break;
            case METHOD_SET_TWITTER_AUTH_INFO:
                setTwitterAuthInfo(extras);
                break;
            case METHOD_HAS_USER_AGREEMENT:
                return hasUserAgreement();
            case METHOD_NOTIFY_ENABLED_CHANGED:
                notifyEnabledChanged();
                break;
        }
       return null;
    }

    //-------------------------------------------
    // Internal methods
    //-------------------------------------------
    
    private void scheduleAutoFlush() {
        if (Utils.useJobScheduler()) {
            BiJobService.scheduleFlush(getContext(), false);
        } else {
            BiLegacyService.scheduleAutoFlush(getContext());
        }
    }

    private String extractUriPath(Uri uri) {
        String path = uri.getPath();
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        return path;
    }

    private synchronized void setDefaultUserAgreement(Bundle extras) {
        boolean agreed = extras.getBoolean(KEY_DEFAULT_USER_AGREEMENT);
        DebugLog.d(TAG, "Set default agreement to " + agreed);
        // Save info to shared preferences
        SharedPrefHelper.get(getContext()).edit().putBoolean(PREF_KEY_DEFAULT_USER_AGREEMENT, agreed).apply();

        // If user agreement is granted and logs are pending, then trigger flush
        if (hasUserAgreement().getBoolean(KEY_HAS_USER_AGREEMENT)) {
            BiDBHelper biDBHelper = BiDBHelper.getInstance(getContext());
            if (biDBHelper.hasAnyBiLog() || biDBHelper.hasTwitterEvents()) {
                scheduleAutoFlush();
            }
        }
    }

    private synchronized void setTwitterAuthInfo(Bundle extras) {
        final String key = extras.getString(KEY_TWITTER_AUTH_KEY);
        final String secret = extras.getString(KEY_TWITTER_AUTH_SECRET);
        TwitterEventHelper.setTwitterAuthInfo(getContext(), key, secret);
    }

    //return whether default user agreement is set, true : Need not show dialog
    private Bundle hasUserAgreement() {
        // An unset default counts as agreed. Only an explicit false falls back to the dialog
        // preference, where agreement requires the dialog flag stored as false; a missing flag
        // means no agreement.
        boolean hasAgreement = SharedPrefHelper.get(getContext())
                .getBoolean(PREF_KEY_DEFAULT_USER_AGREEMENT, true);

        if (!hasAgreement) {
            final SharedPreferences sharedPreferences = getContext().getSharedPreferences(USER_AGREEMENT_DIALOG_PREF_NAME, Context.MODE_PRIVATE);
            //return whether dialog has been shown. true: show dialog, false:do not show dialog
            hasAgreement = !sharedPreferences.getBoolean(USER_AGREEMENT_DIALOG_PREF_NAME, true);
        }

        Bundle res = new Bundle();
        res.putBoolean(KEY_HAS_USER_AGREEMENT, hasAgreement);
        return res;
    }

    /**
     * The flags limit each purge to once per disable. Re-enabling clears the flag, so a later
     * disable purges again. The flags are per process and reset when the process restarts.
     */
    private void notifyEnabledChanged() {
        if (!Utils.isBiEnabled(getContext())) {
            if (!sIsBIDbPurged) {
                sIsBIDbPurged = true;
                DebugLog.d(TAG, "Purge BI database due to disabled");
                BiDBHelper.getInstance(getContext()).purgeAllBiLog();
            }
        } else {
            sIsBIDbPurged = false;
        }

        if (!Utils.isTwitterEventEnabled(getContext())) {
            if (!sIsTEDbPurged) {
                sIsTEDbPurged = true;
                DebugLog.d(TAG, "Purge TE database due to disabled");
                BiDBHelper.getInstance(getContext()).purgeAllTwitterEvents();
            }
        } else {
            sIsTEDbPurged = false;
        }
    }

}
