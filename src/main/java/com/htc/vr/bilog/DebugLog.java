/*
 * Wraps android.util.Log so library output depends on runtime flags. Two static flags are read
 * once, when the class loads, by reflectively reading boolean fields of a platform debug class; if
 * it is absent or unreadable they stay false. The d, i, w and e methods print when the general
 * flag is set or when Log.isLoggable allows the shared "VrBi" tag at that level. secure output
 * depends only on the security flag, and localDebug only on DebugFlags.LOCAL_DEBUG.
 */
package com.htc.vr.bilog;

import android.util.Log;

import com.htc.vr.bilog.utils.DebugFlags;

import java.lang.reflect.Field;

public class DebugLog {
    private static final String TAG = BiLogger.TAG_PREFIX
            + "[DebugLog]";

    public static boolean LOG_FLAG = loadLogFlag();
    public static boolean SECURE_LOG_FLAG = loadSecureLogFlag();

    private static boolean loadLogFlag() {
        boolean debugFlag = false;
        try {
            Class<?> clz = Class.forName("com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag");
            Field field = clz.getDeclaredField("Htc_DEBUG_flag");
            debugFlag = field.getBoolean(null);
            Log.i(TAG, "Debug flag: " + debugFlag);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to load debug flag");
        } catch (LinkageError e) {
            Log.e(TAG, "Unable to load debug flag");
        }
        return debugFlag;
    }

    private static boolean loadSecureLogFlag() {
        boolean secureDebugFlag = false;
        try {
            Class<?> clz = Class.forName("com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag");
            Field field = clz.getDeclaredField("Htc_SECURITY_DEBUG_flag");
            secureDebugFlag = field.getBoolean(null);
            Log.i(TAG, "Security debug flag: " + secureDebugFlag);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to load security debug flag");
        } catch (LinkageError e) {
            Log.e(TAG, "Unable to load security debug flag");
        }
        return secureDebugFlag;
    }

    public static void d(String tag, String msg) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void localDebug(String tag, String msg) {
        if (DebugFlags.LOCAL_DEBUG) {
            Log.d(tag, msg);
        }
    }

    @SuppressWarnings("unused")
    public static void i(String tag, String msg) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void secure(String tag, String msg) {
        if (SECURE_LOG_FLAG) {
            Log.i(tag, msg);
        }
    }

    /**
     * Always prints one message: msg1 when the security flag is on, otherwise msg2, so a detailed
     * text can be swapped for a redacted one.
     */
    public static void secure(String tag, String msg1, String msg2) {
        if (SECURE_LOG_FLAG) {
            Log.i(tag, msg1);
        } else {
            Log.i(tag, msg2);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    @SuppressWarnings("unused")
    public static void w(String tag, String msg, Throwable tr) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.WARN)) {
            Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG_FLAG
                || Log.isLoggable(BiLogger.DEBUG_TAG, Log.ERROR)) {
            Log.e(tag, msg, tr);
        }
    }
}
