/*
 * Stores boolean flags as the presence or absence of empty files in a private app directory, so a
 * flag survives restarts without any file content to parse. Desc pairs a flag name with its
 * default; when the default is true, the file name gets a ".rev" suffix and existence means false,
 * so a missing file always reads back as the default. getBoolean and setBoolean both go through
 * ensureFileFlagDir, which caches the directory and creates it when it is absent.
 */
package com.htc.vr.bilog.utils;

import android.content.Context;

import com.htc.vr.bilog.DebugLog;

import java.io.File;

public class FileFlagsHelper {
    private static final String TAG = "[VrBi 272][" + FileFlagsHelper.class.getSimpleName() + "]";
    private static final String FILE_FLAGS_DIR = "csbi_flags";

    private static File sFileFlagsDir = null;

    /**
     * Caches the directory from the first context seen; mkdirs is retried on every call while the
     * directory is missing, so a deleted directory is recreated before the next flag access.
     */
    private static synchronized File ensureFileFlagDir(final Context context) {
        if (sFileFlagsDir == null) {
            sFileFlagsDir = new File(context.getFilesDir(), FILE_FLAGS_DIR);
        }

        if (!sFileFlagsDir.exists()) {
            sFileFlagsDir.mkdirs();
        }

        return sFileFlagsDir;
    }

    public static boolean getBoolean(final Context context, final Desc desc) {
        File flagFile = new File(ensureFileFlagDir(context), desc.mFFName);
        if (desc.mDefaultValue) {
            return !flagFile.exists();
        } else {
            return flagFile.exists();
        }
    }

    /**
     * Inverts value for true-default flags so the file always means "not the default": for
     * example, Desc("bi.enabled", true) set to false creates bi.enabled.rev, and getBoolean then
     * returns false.
     */
    public static void setBoolean(final Context context, final Desc desc, boolean value) {
        File flagFile = new File(ensureFileFlagDir(context), desc.mFFName);
        if (desc.mDefaultValue) {
            value = !value;
        }
        if (value) {
            if (!flagFile.exists()) {
                try {
                    flagFile.createNewFile();
                } catch (Exception e) {
                    DebugLog.e(TAG, "Failed to create flag " + desc.mFFName + "!!!", e);
                }
            }
        } else {
            // Failures are only logged, so the caller cannot tell whether the flag actually
            // changed.
            try {
                flagFile.delete();
            } catch (Exception e) {
                DebugLog.e(TAG, "Failed to delete flag " + desc.mFFName + "!!!", e);
            }
        }
    }

    public static class Desc {
        final boolean mDefaultValue;
        final String mFFName;

        public Desc(final String name, final boolean defaultValue) {
            mDefaultValue = defaultValue;
            mFFName = name + (defaultValue ? ".rev" : "");
        }
    }
}
