/*
 * When the JobScheduler path is off and user agreement holds, a broadcast that carries an action
 * asks BiLegacyService to schedule an automatic flush, but only while the battery is charging.
 */
package com.htc.vr.bilog.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Utils;

public final class BiPowerReceiver extends BroadcastReceiver {

    private static final String TAG = "[VrBi 272][" + BiPowerReceiver.class.getSimpleName() + "]";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returns before any logging, so this receiver acts only on the legacy path.
        if (Utils.useJobScheduler()) {
            return;
        }

        DebugLog.d(TAG, "onReceive " +intent.toString());
        if (intent != null && intent.getAction() != null
                && BiProvider.hasUserAgreement(context)) {
            boolean isCharging = Utils.isBatteryCharging(context);
            if (isCharging) {
                // Only care about start charging event
                BiLegacyService.scheduleAutoFlush(context);
            }
        }
    }
}
