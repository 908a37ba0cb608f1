package com.htc.vr.bilog;

import android.app.IntentService;
import android.content.Intent;

/**
 * This IntentService is no longer needed, so you can remove it from your
 * AndroidManifest.xml
 */
public class BiLogUploadService extends IntentService {

    private static final String TAG = "[VrBi 272]["
            + BiLogUploadService.class.getSimpleName() + "]";

    public BiLogUploadService() {
        super(BiLogUploadService.class.getSimpleName());
        // This no-argument constructor requests a stop at once and, unlike the named one, logs
        // nothing.
        stopSelf();
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public BiLogUploadService(String name) {
        super(name);
        DebugLog.w(TAG, "[Ctor] this class is deperated, please remove from Android Manifest");
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents delivered here only produce a warning and are otherwise dropped.
        DebugLog.w(TAG, "[onHandleIntent] this class is deperated, please remove from Android Manifest");
    }
}
