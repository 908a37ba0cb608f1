/*
 * Returns one process-wide SharedPreferences file, created on the first request and then cached.
 * The application context is preferred, so the cached reference does not keep a short-lived
 * context alive; the passed context is used only when no application context is available.
 */
package com.htc.vr.bilog.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.vr.bilog.DebugLog;

public class SharedPrefHelper {
    private static final String TAG = "[VrBi 272][" + SharedPrefHelper.class.getSimpleName() + "]";
    private static final String SHAREDPREF_NAME = "com.htc.vr.bilog";

    private static SharedPreferences sSharedPref = null;

    public static synchronized SharedPreferences get(final Context context) {
        if (sSharedPref == null) {
            DebugLog.localDebug(TAG, "Init shared preferences");
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
            sSharedPref = appContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        }

        return sSharedPref;
    }
}
