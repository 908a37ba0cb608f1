/*
 * Static helpers that the logging code uses to decide when and what to send. They cover whether
 * the running app is on a fixed list of heavy-logging packages, battery checks against charge
 * thresholds, the scheduler choice by API level, the device serial, hashing of strings to
 * uppercase hex, and the two enable flags read through FileFlagsHelper. Battery and scheduler
 * results depend on DebugFlags switches, which raise the battery thresholds or force the legacy
 * scheduler.
 */
package com.htc.vr.bilog.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

import com.htc.vr.bilog.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jcajce.provider.digest.SHA3;

public class Utils {
    private static final String TAG = "[VrBi 272][" + Utils.class.getSimpleName() + "]";
    /**
     * Thresholds are fractions of full charge: 0.3 and 0.8 normally, raised to 0.95 and 0.97 when
     * LOCAL_DEBUG_BATTERY_LEVEL is set. The flag is read once, when this class loads, so changing
     * it later has no effect here.
     */
    private static final float BATTERY_CONSTRAINT_LOW = DebugFlags.LOCAL_DEBUG_BATTERY_LEVEL? (float) 0.95 : (float) 0.3;
    private static final float BATTERY_CONSTRAINT_HIGH = DebugFlags.LOCAL_DEBUG_BATTERY_LEVEL? (float) 0.97 : (float) 0.8;

    private static boolean sInited = false;
    private static boolean sIsHugeLogApp = false;

    private static final String[] HUGE_LOG_APP_LIST = {
            "com.htc.aiclient",
    };

    /**
     * Runs its lookup once per process; sInited is set before the check, so a null package name
     * leaves sIsHugeLogApp false for good.
     */
    private static void init(final Context context) {
        if (!sInited) {
            sInited = true;
            String packageName = context.getPackageName();
            if (packageName != null) {
                for (String appName: HUGE_LOG_APP_LIST) {
                    if (packageName.equals(appName)) {
                        DebugLog.secure(TAG, packageName + " is huge log app");
                        sIsHugeLogApp = true;
                        break;
                    }
                }
            } else {
                DebugLog.w(TAG, "Unable to query package name");
            }
        }
    }

    /**
     * @param context app context
     * @return true if current app is a huge log app
     */
    public static boolean isHugeLogApp(final Context context) {
        init(context);
        return sIsHugeLogApp;
    }

    /**
     * @param input to calculate hash string
     * @return the hash string of given {@param input}
     */
    public static String hash_SHA3_224(String input) {
        DebugLog.localDebug(TAG, "before SHA3_224, txt: " + input);
        String returnObj = "";
        byte[] digest = null;
        if (input != null) {
            try {
                // Uses the Bouncy Castle SHA3-224 digest; the UTF-8 bytes of input give 28 bytes,
                // or 56 hex characters. Null input or a hashing failure yields an empty string.
                SHA3.DigestSHA3 digestSHA3 = new SHA3.Digest224();
                digestSHA3.update(input.getBytes("UTF-8"));
                digest = digestSHA3.digest();
            } catch (Exception e) {
                DebugLog.e(TAG, "Hashing failed: " + input, e);
                digest = null;
            }
        }

        if (digest != null) {
            returnObj = byte2Hex(digest);
        }

        DebugLog.localDebug(TAG, "after  SHA3_224, returnObj: " + returnObj);
        return returnObj;
    }

    /**
     * Hashes input encoded in the platform default charset with SHA-256, giving 64 uppercase hex
     * characters.
     */
    public static String hash_SHA256(String input) {
        DebugLog.localDebug(TAG, "before SHA256, txt: " + input);
        String returnObj = "";
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        messageDigest.reset();
        byte[] digest = messageDigest.digest(input.getBytes());

        if (digest != null) {
            returnObj = byte2Hex(digest);
        }

        DebugLog.localDebug(TAG, "after  SHA256, returnObj: " + returnObj);
        return returnObj;
    }

    /**
     * @param value to convert to hex string
     * @return the hex string
     */
    private static String byte2Hex(byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte aValue : value) {
            // Masking with 0xFF gives an int from 0 to 255, so each byte becomes exactly two
            // digits; for example, -1 becomes FF and 10 becomes 0A.
            sb.append(String.format("%02X", aValue & (0xFF)));
        }

        return sb.toString();
    }

    /**
     * Check if the battery is charging or full
     *
     * @param ctx context
     * @return true if the battery is charging or full
     */
    public static boolean isBatteryCharging(final Context ctx) {
        // A null receiver registers nothing and only returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast; a null result means none is available, which is
        // treated as not charging.
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            DebugLog.d(TAG, "Cannot send log now because without sticky intent of battery status be found");
            return false;
        }

        // Are we charging / charged?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // BATTERY_STATUS_FULL is counted as well, so a device that has finished charging still
        // returns true.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isBatteryChargingAndNotLow(final Context ctx) {
        return isBatteryStatusOk(ctx, BatteryConstraint.CHARGING_AND_NOT_LOW);
    }

    public static boolean isBatteryChargingOrHigh(final Context ctx) {
        return isBatteryStatusOk(ctx, BatteryConstraint.CHARGING_OR_HIGH);
    }

    public static boolean isBatteryStatusOk(final Context ctx, final BatteryConstraint constraint) {
        Intent batteryIntent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            DebugLog.d(TAG, "Cannot send log now because without sticky intent of battery status be found");
            return false;
        }

        // Are we charging / charged?
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale gives a fraction: level 45 with scale 100 gives 0.45, which passes
        // CHARGING_AND_NOT_LOW (above 0.3) only while charging and passes CHARGING_OR_HIGH (above
        // 0.8) only while charging.
        float batteryPct = level / (float) scale;

        DebugLog.i(TAG, "Charging = " + isCharging +
                ", level = " + ((int)(100 * batteryPct)));

        // Both comparisons are strict: at exactly 30%, CHARGING_AND_NOT_LOW fails even while
        // charging, and at 80%, CHARGING_OR_HIGH needs charging. Any constraint other than
        // CHARGING_AND_NOT_LOW takes the CHARGING_OR_HIGH branch.
        if (constraint == BatteryConstraint.CHARGING_AND_NOT_LOW) {
            return isCharging && batteryPct > BATTERY_CONSTRAINT_LOW;
        } else {
            return isCharging || batteryPct > BATTERY_CONSTRAINT_HIGH;
        }
    }

    /**
     * Returns true only from API 24 and only when the debug switch does not force the legacy
     * scheduler.
     */
    public static boolean useJobScheduler() {
        if (DebugFlags.LOCAL_DEBUG_USE_LEGACY_SCHEDULER) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceSN() {
        // From API 26 the serial comes from Build.getSerial(), which throws SecurityException
        // without the required permission; the code then falls back to Build.SERIAL. An empty or
        // UNKNOWN serial returns null instead of using that fallback.
        if (Build.VERSION.SDK_INT >= 26) {
            String result = null;
            try {
                result = Build.getSerial();
                if (!TextUtils.isEmpty(result) && !Build.UNKNOWN.equals(result)) {
                    return result;
                } else {
                    return null;
                }
            } catch (SecurityException e) {
                DebugLog.d(TAG, "Unable to retrieve device SN");
            }
        }
        return Build.SERIAL;
    }

    public enum BatteryConstraint {
        CHARGING_AND_NOT_LOW,
        CHARGING_OR_HIGH,
    }

    /**
     * Both enable flags default to true, so BI stays enabled unless bi.enabled.rev exists in the
     * flag directory, and the event flag likewise unless te.enabled.rev exists.
     */
    public static boolean isBiEnabled(final Context context) {
        return FileFlagsHelper.getBoolean(context, Consts.FFNAME_BI_ENABLED);
    }

    public static boolean isTwitterEventEnabled(final Context context) {
        return FileFlagsHelper.getBoolean(context, Consts.FFNAME_TE_ENABLED);
    }
}
