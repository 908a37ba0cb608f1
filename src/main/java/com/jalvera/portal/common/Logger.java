/*
 * Wraps android.util.Log in a lazily created singleton with a fixed default tag. Debug, verbose
 * and info output reaches Log only when that tag is loggable at DEBUG. Warnings and errors are
 * always written.
 */
package com.jalvera.portal.common;

import android.util.Log;

public class Logger {

    private static final String TAG = "jalvera.portal";

    /**
     * This is evaluated once at class load, so changing the tag's log level later has no effect on
     * this process.
     */
    private static final boolean DEBUG_VIA_TAG =
            Log.isLoggable(TAG, Log.DEBUG);

    private static final boolean DEBUG = true;

    public static boolean bUnitTestDebug = false;

    /**
     * Uses double-checked locking; because instance is volatile, no thread sees a half-built
     * Logger.
     */
    public static Logger getInstance() {
        if (instance == null) {
            synchronized (Logger.class) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }

        return instance;
    }

    public void d(String message) {
        if(DEBUG_VIA_TAG)
            Log.d(TAG, message);
    }

    public void d(String tag, String message) {
        if(DEBUG_VIA_TAG) {
            Log.d(tag, message);
        } else if (bUnitTestDebug) {
            System.out.println(" /d " + tag + " " + message);
        }
    }

    public void v(String message) {
        if(DEBUG_VIA_TAG)
            Log.v(TAG, message);
    }

    public void v(String tag, String message) {
        if(DEBUG_VIA_TAG)
            Log.v(tag, message);
    }

    public void i(String message) {
        if(DEBUG_VIA_TAG)
            Log.i(TAG, message);
    }

    public void i(String tag, String message) {
        if(DEBUG_VIA_TAG)
            Log.i(tag, message);
    }

    public void e(String message) {
        Log.e(TAG, message);
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void w(String message) {
        Log.w(TAG, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }

    private static volatile Logger instance;
}
