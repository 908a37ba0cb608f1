package com.htc.vr.bilog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This BroadcastReceiver is no longer needed, so you can remove it from
 * your AndroidManifest.xml
 */
public class BiLogUploadReceiver extends BroadcastReceiver {

    private static final String TAG = "[VrBi 272]["
            + BiLogUploadReceiver.class.getSimpleName() + "]";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Receiving a broadcast only logs a warning; no upload work happens here.
        DebugLog.w(TAG, "[onReceive] this class is deperated, please remove from Android Manifest");
    }
}
