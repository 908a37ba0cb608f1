/*
 * Mutable static switches, each false as shipped; Utils reads two of them to change the battery
 * thresholds and the scheduler choice.
 */
package com.htc.vr.bilog.utils;

public class DebugFlags {
    public static boolean LOCAL_DEBUG = false;
    public static boolean LOCAL_DEBUG_USE_LEGACY_SCHEDULER = false;
    public static boolean LOCAL_DEBUG_FAKE_UPLOADING = false;
    public static boolean LOCAL_DEBUG_BATTERY_LEVEL = false;
    public static boolean LOCAL_DEBUG_SHORT_SCHEDULE = false;
    public static boolean LOCAL_DEBUG_MORE_CONTENT = false;
}
