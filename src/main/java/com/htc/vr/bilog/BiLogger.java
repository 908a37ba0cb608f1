/*
 * Builds analytics log records and hands them to BiLogQueue for upload. A static init call must
 * come first; it stores the application context, the log version and the package name as default
 * app id, and until then every send, flush and import only logs an error. Callers obtain an
 * instance with log() or obtain(), chain addData calls into the wrapped JsonObjEx, then call
 * send(), which adds category, timestamps, device and app fields and the hashed serial and Android
 * ID. Hash results and the generated salt string are cached in static fields for the process
 * lifetime.
 */
package com.htc.vr.bilog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.vr.bilog.core.BiJobService;
import com.htc.vr.bilog.core.BiLegacyService;
import com.htc.vr.bilog.core.TwitterEventHelper;
import com.htc.vr.bilog.utils.Consts;
import com.htc.vr.bilog.utils.FileFlagsHelper;
import com.htc.vr.bilog.utils.Utils;

import java.security.SecureRandom;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class BiLogger {

    /**
     * Tag queried through Log.isLoggable by DebugLog to decide whether debug, info, warn and error
     * output is printed.
     */
    public static final String DEBUG_TAG = "VrBi";
    public static final String TAG_PREFIX = "[VrBi " + BiLogger.VERSION + "]";
    private static final String TAG = TAG_PREFIX + "[Logger]";

    public static final String BI_MAGIC_STR = "B_MAGIC_I_STR";

    /**
     * Library version; _send reports it as VERSION / 10.0, so 272 becomes "v27.2".
     */
    public static final int VERSION = 272;
    /**
     * Value set by the first init call and written as the "version" field of every log; later init
     * calls only warn if they pass a different value.
     */
    private static long sLogVersion = 0;
    private static String sLogVersionName;

    /**
     * Upper bound, in characters, both for the error message text and for the whole serialized
     * error log.
     */
    public static final int BILOGGER_ERROR_LOG_MAX_LENGTH = 60000;
    private static final int MAX_LENGTH_ERROR_LOG = BILOGGER_ERROR_LOG_MAX_LENGTH;
    private static final int MAX_LENGTH_NORMAL_LOG = 20000;
    /**
     * Limit used instead of the normal one when Utils.isHugeLogApp reports the app as allowed
     * larger logs.
     */
    private static final int MAX_LENGTH_HUGE_LOG = 102400;

    /**
     * Written into every log and passed to BiLogQueue.addBiLog; setEnvironment refuses empty
     * values, so it never becomes empty.
     */
    private static String sEnvironment = "default";
    private static String sDefaultAppId;
    private String mAppId;
    private String mCategory = null;
    /**
     * Negative means unset, in which case _send uses the current time; setTimestamp replaces it.
     */
    private long mTimestamp = -1;
    private static boolean sIsInited = false;

    private static Context applicationContext;

    private static final String VALUE_BI_LIB_PLATFORM_ANDROID = "android";
    private static final String UNKNOWN = "unknown";
    private static String serial_num;
    private static String MAGIC_STR = "";

    private static final String DEFAULT_CATEGORY = "DefaultCategory";
    private static final String ERROR_LOG_APP_ID = "error_log";
    private static final String ERROR_LOG_KEY_APPID = "error_appid";
    private static final String ERROR_LOG_KEY_TYPE = "error_type";
    private static final String ERROR_LOG_KEY_MESSAGE = "error_message";

    private static final String KEY_CATEGORY = "category";
    private static final String KEY_APPID = "app_id";
    private static final String KEY_VERSION = "version";
    private static final String KEY_TIMESTAMP_MS = "tms";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_SERIAL_NUM = "serial_num";
    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_ANDROID_VERSION = "sdk_int";
    private static final String KEY_MODEL = "model";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_TIMEOFFSET = "tz";
    private static final String KEY_APPVERSION = "app_version";
    private static final String KEY_BI_LIB_VERSION = "bi_lib_version";
    private static final String KEY_BI_LIB_PLATFORM = "bi_lib_platform";

    private JsonObjEx mLogContent;

    public enum EHash {
        NONE, SHA3_224, SHA_256
    }

    /**
     * Algorithm applied to the serial number and Android ID; NONE sends them unhashed.
     */
    private static EHash mHash = EHash.SHA3_224;
    /**
     * Cached hash results, computed on first use and reused afterwards, so each value is hashed
     * once per process.
     */
    private static String hashed_sn = null;
    private static String hashed_sn_with_random = null;
    private static String hashed_android = null;
    private static String hashed_android_with_random = null;

    /**
     * Writes the flag and notifies the queue only when the value differs, so repeated calls with
     * the same value do no work.
     */
    public static void setBiEnabled(Context context, boolean enabled) {
        if (FileFlagsHelper.getBoolean(context, Consts.FFNAME_BI_ENABLED) != enabled) {
            FileFlagsHelper.setBoolean(context, Consts.FFNAME_BI_ENABLED, enabled);
            BiLogQueue.notifyEnabledChanged();
        }
    }

    public static boolean getBiEnabled(Context context) {
        return FileFlagsHelper.getBoolean(context, Consts.FFNAME_BI_ENABLED);
    }

    public static void setTwitterEventEnabled(Context context, boolean enabled) {
        if (FileFlagsHelper.getBoolean(context, Consts.FFNAME_TE_ENABLED) != enabled) {
            FileFlagsHelper.setBoolean(context, Consts.FFNAME_TE_ENABLED, enabled);
            BiLogQueue.notifyEnabledChanged();
        }
    }

    public static boolean getTwitterEventEnabled(Context context) {
        return FileFlagsHelper.getBoolean(context, Consts.FFNAME_TE_ENABLED);
    }

    /**
     * Init BiLogger
     */
    public static void init(Context context, int version, boolean userAgreement) {
        long longVersion = version;
        init(context, longVersion, userAgreement);
    }

    /**
     * The first call stores state and initializes the queue; later calls only pass the user
     * agreement on, since the context, version and default app id are kept from the first call.
     */
    public static void init(Context context, long log_version,
                            boolean userAgreement) {
        if (context == null) {
            DebugLog.e(TAG, "Cannot init BiLogger with null context.");
            return;
        }

        if (!sIsInited) {
            DebugLog.d(TAG, "init");

            // Keeps the application context rather than an Activity, because it is held
            // statically; falls back to the given context if none is returned.
            applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }
            sLogVersion = log_version;
            sDefaultAppId = applicationContext.getPackageName();
            BiLogQueue.init(applicationContext, userAgreement);
        } else {
            BiLogQueue.updateDefaultUserAgreement(userAgreement);

            // BiLogger has been inited and log version should not be changed
            if (log_version != sLogVersion) {
                DebugLog.w(TAG, "Try to change log version from " + sLogVersion + " to " + log_version, new Throwable());
            }
        }

        sIsInited = true;
    }

    public static void init(Context context, int version) {
        DebugLog.d(TAG, "version: " + version);
        init(context, version, false);
    }

    public static void init(Context context, long version) {
        DebugLog.d(TAG, "version: " + version);
        init(context, version, false);
    }

    /**
     * Uses the package version code as log version; if the package cannot be found, version 1 is
     * used.
     */
    public static void init(Context context) {
        try {
            init(context, getVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
            init(context, 1);
        }
    }

    @SuppressWarnings("deprecation")
    public static long getVersionCode(Context context) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } else {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
    }

    /**
     * Set the twitter event auth info
     * <p>
     * Must be inited before calling
     */
    @SuppressWarnings("unused")
    public static void setTwitterAuthInfo(String consumerKey, String consumerSecret) {
        if (isInit()) {
            BiLogQueue.setTwitterAuthInfo(consumerKey, consumerSecret);
        } else {
            DebugLog.e(TAG, "setTwitterAuthInfo: Not initialized yet.");
        }
    }

    @SuppressWarnings("unused")
    public static void sendErrorLog(int error_type, String error_message) {
        if (isInit()) {
            if (error_message.length() > BILOGGER_ERROR_LOG_MAX_LENGTH) {
                error_message = error_message.substring(0, BILOGGER_ERROR_LOG_MAX_LENGTH);
            }

            BiLogger.log(DEFAULT_CATEGORY)
                    .addData(ERROR_LOG_KEY_APPID, sDefaultAppId)
                    .addData(ERROR_LOG_KEY_TYPE, error_type)
                    .addData(ERROR_LOG_KEY_MESSAGE, error_message)
                    ._send(true, false, sDefaultAppId, true);
        } else {
            DebugLog.e(TAG, "sendError: Not initialized yet.");
        }
    }

    @SuppressWarnings("unused")
    public static void sendErrorLog(int error_type, String error_message, boolean flush) {
        if (isInit()) {
            if (error_message.length() > BILOGGER_ERROR_LOG_MAX_LENGTH) {
                error_message = error_message.substring(0, BILOGGER_ERROR_LOG_MAX_LENGTH);
            }

            BiLogger.log(DEFAULT_CATEGORY)
                    .addData(ERROR_LOG_KEY_APPID, sDefaultAppId)
                    .addData(ERROR_LOG_KEY_TYPE, error_type)
                    .addData(ERROR_LOG_KEY_MESSAGE, error_message)
                    ._send(true, false, sDefaultAppId, flush);
        } else {
            DebugLog.e(TAG, "sendError: Not initialized yet.");
        }
    }

    public static void setEnvironment(String environment) {
        DebugLog.d(TAG, "setEnvironment(" + environment + ")");
        if (TextUtils.isEmpty(environment)) {
            DebugLog.e(TAG, "Environment string cannot be null or zero length.");
        } else {
            sEnvironment = environment;
        }
    }

    /**
     * @deprecated There is no need to call setHashingMethod directly, as it is set to SHA3 as default.
     */
    @Deprecated
    public static EHash setHashingMethod(EHash hashingMethod) {
        EHash ori_hash = mHash;
        mHash = hashingMethod;

        return ori_hash;
    }

    public static void flush_all() {
        flushAll();
    }

    /**
     * Does the same as flush(): uses JobScheduler when Utils.useJobScheduler says so, otherwise
     * starts the legacy service.
     */
    public static void flushAll() {
        if (!isInit()) {
            DebugLog.e(TAG, "flush: Not initialized yet.");
            return;
        }

        DebugLog.d(TAG, "flushAll");

        if (Utils.useJobScheduler()) {
            BiJobService.scheduleFlush(applicationContext, true);
        } else {
            BiLegacyService.startFlush(applicationContext);
        }
    }

    public static void flush() {
        if (!isInit()) {
            DebugLog.e(TAG, "flush: Not initialized yet.");
            return;
        }

        DebugLog.d(TAG, "flush");

        if (Utils.useJobScheduler()) {
            BiJobService.scheduleFlush(applicationContext, true);
        } else {
            BiLegacyService.startFlush(applicationContext);
        }
    }

    public static boolean getAccountLogin() {
        return true;
    }

    public static void setAccountLogin(boolean login) {
    }

    /**
     * Returns false without queuing when not initialized, when either enabled check fails, when
     * the event is null or when any check below fails; returns true only after the event is queued
     * as its JSON string.
     */
    public static boolean addTwitterEvent(JSONObject twitterEvent) {
        if (!isInit()) {
            DebugLog.e(TAG, "addTwitterEvent: Not initialized yet.");
            return false;
        }
        if (!Utils.isTwitterEventEnabled(applicationContext)) {
            DebugLog.localDebug(TAG, "addTwitterEvent: Not enabled");
            return false;

        } else {
            DebugLog.d(TAG, "addTwitterEvent");

            if (!isInit() || (null == twitterEvent) || !TwitterEventHelper.isTwitterEventEnabled(applicationContext)) {
                return false;
            }
        }

        boolean bRet = true;

        String[] checkList = new String[]{"id", "entity_id",
                "entity_type", "event_type", "application_type", "timestamp"};

        // Every missing field is logged rather than stopping at the first, so one call reports all
        // gaps.
        for (String field : checkList) {
            if (!twitterEvent.has(field)) {
                DebugLog.w(TAG, "Twitter event syntax error: missing field \"" + field + "\"");
                bRet = false;
            }
        }

        if (twitterEvent.has("timestamp")) {
            try {
                String timestamp = twitterEvent.getString("timestamp");
                // The timestamp must be exactly 13 digits: "1234567890123" passes, while
                // "123456789012" or "12345678901a" fails.
                if (timestamp.length() != 13 || !TextUtils.isDigitsOnly(timestamp)) {
                    DebugLog.w(TAG, "Twitter event syntax error: timestamp should be numeric and its length should be 13.");
                    DebugLog.d(TAG, "Timestamp = " + timestamp);
                    bRet = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                DebugLog.e(TAG, "addTwitterEvent: bad object", e);
                return false;
            }
        }

        if (bRet) {
            BiLogQueue.addTwitterEvent(twitterEvent.toString());
        }

        return bRet;
    }

    // Returns 0 on success, or a positive error code identifying the failed check
    @SuppressWarnings("unused")
    public static int importAndSend(String log) {
        int ret = 0;
        JSONObject clone_json = null;

        // Filter out invalid input
        try {
            clone_json = new JSONObject(log);
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSON exception at importAndSend() checking input string:", e);
            return 1;
        }

        int length;
        // Check category
        try {
            length = clone_json.getString(KEY_CATEGORY).length();
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSON exception at importAndSend() checking category", e);
            return 2;
        }
        if (length <= 0) {
            return 2;
        }

        // Check timestamp
        try {
            // tms may be a number or numeric string; its textual length decides the unit.
            long ts_cand = clone_json.getLong(KEY_TIMESTAMP_MS);
            String ori_ts = clone_json.getString(KEY_TIMESTAMP_MS);
            // Ten digits are taken as seconds: tms 1234567890 sets timestamp 1234567890 and tms
            // 1234567890000; thirteen digits are taken as milliseconds and timestamp becomes tms /
            // 1000.
            if (ts_cand >= 0L && ori_ts.length() == 10) {
                // The timestamp in seconds is acceptable, and we should correct it.
                clone_json.put(KEY_TIMESTAMP, ts_cand);
                clone_json.put(KEY_TIMESTAMP_MS, ts_cand * 1000L);
            }
            else if (ts_cand >= 0L && ori_ts.length() == 13) {
                clone_json.put(KEY_TIMESTAMP, ts_cand / 1000);
            } else {
                return 3;
            }
        } catch (JSONException e) {
            DebugLog.e(TAG, "JSON exception at importAndSend() checking timestamp", e);
            return 3;
        }

        // Check timezone
        if (clone_json.optInt(KEY_TIMEOFFSET, Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            try {
                clone_json.put(KEY_TIMEOFFSET, TimeZone.getDefault().getRawOffset());
            } catch (JSONException e) {
                DebugLog.e(TAG, "JSON exception at importAndSend() checking timezone", e);
                return 4;
            }
        }

        if (!isInit()) {
            DebugLog.e(TAG, "importAndSend: Not initialized yet.");
            return ret;
        }

        // Add mandatory fields
        try {
            clone_json.put(KEY_VERSION, sLogVersion);
            clone_json.put(KEY_APPID, sDefaultAppId);
            clone_json.put(KEY_ENVIRONMENT, sEnvironment);
            clone_json.put(KEY_SERIAL_NUM, hash_sn(Utils.getDeviceSN(), true));
            clone_json.put(KEY_MANUFACTURER, Build.MANUFACTURER);

            clone_json.put(KEY_LOCALE, applicationContext.getResources()
                    .getConfiguration().locale.toString());
            clone_json.put(KEY_ANDROID_VERSION, Build.VERSION.SDK_INT);
            clone_json.put(KEY_MODEL, Build.MODEL);
            clone_json.put(KEY_BRAND, Build.BRAND);
            clone_json.put(KEY_DEVICE, Build.DEVICE);
            clone_json.put(KEY_ANDROID_ID, hash_androidId(Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID), true));
            clone_json.put(KEY_APPVERSION, applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName);
        } catch (JSONException jx) {
            DebugLog.e(TAG, "JSON exception at importAndSend() adding mandatory fields:", jx);
        } catch (PackageManager.NameNotFoundException nnfe) {
            DebugLog.e(TAG, "NameNotFoundException at importAndSend() adding app versioin:", nnfe);
        }

        // Send the imported log
        DebugLog.d(TAG, "BI log import successfully");
        BiLogger biLogger = new BiLogger(clone_json);
        // isImportedBi true keeps the imported category and timestamps instead of replacing them
        // with the current ones.
        biLogger._send(false, true, sDefaultAppId, true);

        return ret;
    }

    public static void log(BiLogger biLogger) {
        biLogger.send();
    }

    public static BiLogger obtain() {
        return log(DEFAULT_CATEGORY);
    }

    private BiLogger(String category) {
        mLogContent = new JsonObjEx();

        mCategory = category;
        mAppId = sDefaultAppId;
    }

    /**
     * Used only for imports; mCategory stays null, which is harmless because imported logs skip
     * writing the category.
     */
    private BiLogger(JSONObject json) {
        try {
            mLogContent = new JsonObjEx(json);
            mAppId = sDefaultAppId;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void recycle() {

    }

    public static boolean isInit() {
        return sIsInited;
    }


    public static BiLogger log(String category) {
        BiLogger biLogger = new BiLogger(category);

        return biLogger;
    }

    public BiLogger addData(String key, CharSequence value)
            throws DataConflictException {
        return addDataInner(key, value);
    }

    @Deprecated
    public BiLogger addData(String key, Object value) throws DataConflictException {
        return addDataInner(key, value);
    }

    // Shared implementation of the addData overloads.
    public BiLogger addDataInner(String key, Object value) throws DataConflictException {
        try {
            mLogContent.put(key, value);
        } catch (JSONException exception) {
            DebugLog.e(TAG, "JSON exception at addData()", exception);
        }

        return this;
    }

    public BiLogger addData(String key, int value) throws DataConflictException {
        return addDataInner(key, value);
    }

    public BiLogger addData(String key, long value) throws DataConflictException {
        return addDataInner(key, value);
    }

    public BiLogger addData(String key, boolean value)
            throws DataConflictException {
        return addDataInner(key, value);
    }

    public BiLogger addData(String key, double value)
            throws DataConflictException {
        return addDataInner(key, value);
    }

    public void send() {
        _send(false, false, mAppId, true);
    }

    public void sendWithAppId(String appId) {
        _send(false, false, appId, true);
    }

    public void send(boolean sync) {
        _send(false, false, mAppId, sync);
    }

    /**
     * Runs the init and enabled checks, adds the standard fields, picks a size limit and queues
     * the serialized log. Any exception while adding fields, such as the package lookup failing,
     * drops the log without queuing. A timestamp set with setTimestamp is written unchanged to
     * both timestamp and tms, while the default is current seconds and milliseconds respectively.
     */
    private void _send(boolean isError, boolean isImportedBi, String app_id, boolean sync) {
        if (!isInit()) {
            DebugLog.e(TAG, "send: Not initialized yet.");
            return;
        }

        if (!Utils.isBiEnabled(applicationContext)) {
            DebugLog.localDebug(TAG, "send: Not enabled");
            return;
        }

        try {
            if (!isImportedBi) {
                mLogContent.put(KEY_CATEGORY, mCategory);
                mLogContent.put(KEY_TIMESTAMP, mTimestamp >= 0 ? mTimestamp : System.currentTimeMillis() / 1000);
                mLogContent.put(KEY_TIMESTAMP_MS, mTimestamp >= 0 ? mTimestamp : System.currentTimeMillis());
            }
            // Time zone and the fields below are written for imported logs too, overriding their
            // values.
            mLogContent.put(KEY_TIMEOFFSET, TimeZone.getDefault().getRawOffset());
            mLogContent.put(KEY_VERSION, sLogVersion);
            if (isError) {
                mLogContent.put(KEY_APPID, ERROR_LOG_APP_ID);
            } else {
                mLogContent.put(KEY_APPID, app_id);
            }
            mLogContent.put(KEY_ENVIRONMENT, sEnvironment);
            mLogContent.put(KEY_SERIAL_NUM, hash_sn(Utils.getDeviceSN(), true));
            mLogContent.put(KEY_MANUFACTURER, Build.MANUFACTURER);

            mLogContent.put(KEY_LOCALE, applicationContext.getResources()
                    .getConfiguration().locale.toString());
            mLogContent.put(KEY_ANDROID_VERSION, Build.VERSION.SDK_INT);
            mLogContent.put(KEY_MODEL, Build.MODEL);
            mLogContent.put(KEY_BRAND, Build.BRAND);
            mLogContent.put(KEY_DEVICE, Build.DEVICE);
            mLogContent.put(KEY_ANDROID_ID, hash_androidId(Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID), true));
            mLogContent.put(KEY_APPVERSION, applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName);
            mLogContent.put(KEY_BI_LIB_VERSION, "v" + (VERSION / 10.0));
            mLogContent.put(KEY_BI_LIB_PLATFORM, VALUE_BI_LIB_PLATFORM_ANDROID);

        } catch (Exception ex) {
            DebugLog.e(TAG, "Failed to send log", ex);
            return;
        }

        int maxLength;
        if (isError) {
            maxLength = MAX_LENGTH_ERROR_LOG;
        } else if (Utils.isHugeLogApp(applicationContext)) {
            maxLength = MAX_LENGTH_HUGE_LOG;
        } else {
            maxLength = MAX_LENGTH_NORMAL_LOG;
        }
        String logString = mLogContent.toString();
        // Logs longer than the limit are dropped with a warning, not truncated; for example a
        // 25000-character normal log is discarded against the 20000 limit.
        if (logString.length() <= maxLength) {
            BiLogQueue.addBiLog(sEnvironment, logString);
        } else {
            DebugLog.w(TAG, "Log size exceeds limitation: "
                    + logString.length() + " >= " + maxLength);
        }
    }

    public BiLogger setAppId(String appId) {
        mAppId = appId;
        return this;
    }

    public JsonObjEx addArrayElement(String key) throws DataConflictException {
        return mLogContent.addArrayElement(key);
    }

    public BiLogger setCategory(String category) {
        this.mCategory = category;
        return this;
    }

    public BiLogger setTimestamp(long timestamp) {
        mTimestamp = timestamp;
        return this;
    }

    /**
     * With ignore_magic_str true the plain serial is hashed; otherwise the stored salt string is
     * appended first, and each variant has its own cache.
     */
    private static String hash_sn(String sn, boolean ignore_magic_str) {
        String res = sn;
        if (!EHash.NONE.equals(mHash)) {
            if (ignore_magic_str) {
                if (!EHash.NONE.equals(mHash) && hashed_sn == null) {
                    hashed_sn = hash(mHash, sn);
                }
                res = hashed_sn;
            } else {
                if (!EHash.NONE.equals(mHash) && hashed_sn_with_random == null) {
                    hashed_sn_with_random = hash(mHash, sn
                            + getBiMagicStr(applicationContext));
                }
                res = hashed_sn_with_random;
            }

        }
        return res;
    }

    /**
     * A null input gives an empty string; NONE returns the input unchanged. The input and result
     * are printed only when the security debug flag is on.
     */
    private static String hash(EHash hash, String input) {
        String res = "";
        if (null == input) {
            return "";
        }

        switch (hash) {
            case SHA3_224:
                res = Utils.hash_SHA3_224(input);
                break;
            case SHA_256:
                res = Utils.hash_SHA256(input);
                break;
            default:
                res = null == input ? res : input;
                break;
        }
        DebugLog.secure(TAG, hash.name() + ":"
                + (null != input ? "\"" + input + "\"" : "null") + " >> \""
                + res + "\"");

        return res;
    }

    /**
     * Same caching scheme as hash_sn, applied to the Android ID read from Settings.Secure.
     */
    private static String hash_androidId(String androidId,
                                         boolean ignore_magic_str) {
        String res = androidId;
        if (!EHash.NONE.equals(mHash)) {
            if (ignore_magic_str) {
                if (!EHash.NONE.equals(mHash) && hashed_android == null) {
                    hashed_android = hash(mHash, androidId);
                }
                res = hashed_android;
            } else {
                if (!EHash.NONE.equals(mHash)
                        && hashed_android_with_random == null) {
                    hashed_android_with_random = hash(mHash,
                            androidId + getBiMagicStr(applicationContext));
                }
                res = hashed_android_with_random;
            }

        }
        return res;
    }

    /**
     * Draws each of length characters independently from 62 letters and digits with SecureRandom;
     * a length of 0 or less gives an empty string.
     */
    public static String generateSessionKey(int length) {
        String alphabet = new String("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        int n = alphabet.length();

        String result = new String();
        SecureRandom r = new SecureRandom();

        for (int i = 0; i < length; i++)
            result = result + alphabet.charAt(r.nextInt(n));

        return result;
    }

    /**
     * Returns the salt used by the with-random hash variants: first from the static cache, then
     * from shared preferences, otherwise a new 10-character key that is stored with commit() so it
     * is written before returning and reused on later runs.
     */
    private static String getBiMagicStr(Context context) {
        if (TextUtils.isEmpty(MAGIC_STR)) {
            // load from sp
            MAGIC_STR = context.getSharedPreferences(
                    "com.htc.vr.bilog", 0).getString(
                    BiLogger.BI_MAGIC_STR, "");
        }
        if (TextUtils.isEmpty(MAGIC_STR)) {
            // sp not exist, create magic string and store to sp
            MAGIC_STR = generateSessionKey(10);
            context.getSharedPreferences("com.htc.vr.bilog", 0).edit()
                    .putString(BiLogger.BI_MAGIC_STR, MAGIC_STR)
                    .commit();
        }

        return MAGIC_STR;
    }
}
