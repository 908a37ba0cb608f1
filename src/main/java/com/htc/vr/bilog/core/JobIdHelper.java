package com.htc.vr.bilog.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The JobScheduler ids of BiJobService. The host app chooses the base in its manifest, so the ids
 * don't clash with its own jobs:
 * &lt;meta-data android:name="com.htc.vr.bilog.JOB_ID_BASE" android:value="..."/&gt; in &lt;application&gt;.
 * The schedule-flush job takes the base and the flush job the id after it.
 */
public class JobIdHelper {
    static final String META_JOB_ID_BASE = "com.htc.vr.bilog.JOB_ID_BASE";

    public static int getScheduleFlushId(Context context) {
        return getJobIdBase(context);
    }

    public static int getFlushId(Context context) {
        return getJobIdBase(context) + 1;
    }

    public static void verifyJobIdBaseOrThrow(Context context) {
        getJobIdBase(context);
    }

    private static int getJobIdBase(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(META_JOB_ID_BASE) instanceof Integer) {
                return metaData.getInt(META_JOB_ID_BASE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Falls through to the exception below
        }
        throw new IllegalStateException("Missing integer meta-data " + META_JOB_ID_BASE + " in AndroidManifest.xml");
    }
}
