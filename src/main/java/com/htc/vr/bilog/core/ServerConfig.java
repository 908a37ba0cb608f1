/*
 * Fetches a per-environment upload configuration from a server, caches it in memory and in a
 * private SharedPreferences file, and exposes its values through package-private getters. get()
 * hands out one shared instance per environment name, and callers run validate() to make sure a
 * fresh config is loaded before they read the getters. validate() first restores the last saved
 * response, then checks it against an expiry window, and otherwise calls downloadConfigLocked().
 * That method posts to the init endpoint, parses the reply with parseResponseLocked() and persists
 * it. On failure it calls resetConfig(), which zeroes the timestamps so the next validate() tries
 * again.
 */
package com.htc.vr.bilog.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Consts;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class ServerConfig {
    private static final String PRODUCTION_URL = "https://vrbi.example";

    /**
     * Path appended to the server base URL; downloadConfigLocked adds the environment's stored log
     * count and a trailing slash after it.
     */
    private static final String API_INIT = "/api/vrbi/v1/init/";

    /**
     * JSON keys that parseResponseLocked reads from the server's init response.
     */
    private static final String CONFIG_EXPIRE_TIME = "expire_time";
    private static final String CONFIG_URL = "url";
    private static final String CONFIG_COMPRESS = "compress";
    private static final String CONFIG_PACKAGE_SIZE = "package_size";
    private static final String CONFIG_PACKAGE_LINE = "package_line";
    private static final String CONFIG_SCREEN_OFF_ONLY = "screen_off_only";
    private static final String CONFIG_WIFI_ONLY = "wifi_only";
    private static final String CONFIG_DISABLE_ALARM = "disable_alarm";
    private static final String CONFIG_DEV_APPID = "dev_app_id";
    private static final String CONFIG_VERSION = "version";

    /**
     * Each environment uses its own preferences file, named by this prefix plus the environment
     * name, so saved configs for different environments never overwrite each other.
     */
    private static final String PREF_NAME_SERVER_CONFIG_PREFIX = "com.htc.vr.bilog.config.";
    private static final String PREF_KEY_UPDATE_TIME = "updateTime";
    private static final String PREF_KEY_EXPIRE_TIME = "expireTime";
    private static final String PREF_KEY_SERVER_RESPONSE = "response";

    private static final int HTTPS_CONN_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);
    private static final int HTTPS_TRANSFER_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);

    private static final String TAG = "[VrBi 272][" + ServerConfig.class.getSimpleName() + "]";

    private final String mEnv;
    private final String PREF_NAME_SERVER_CONFIG;

    /**
     * Holds one instance per environment name; get() is synchronized on the class, so concurrent
     * first calls for the same env create only one instance.
     */
    private static ArrayMap<String, ServerConfig> sConfigs = new ArrayMap<>();

    static synchronized ServerConfig get(String env) {
        ServerConfig sc = sConfigs.get(env);
        if (sc == null) {
            sc = new ServerConfig(env);

            sConfigs.put(env, sc);
        }

        return sc;
    }


    private ServerConfig(String env) {
        mEnv = env;
        PREF_NAME_SERVER_CONFIG = PREF_NAME_SERVER_CONFIG_PREFIX + mEnv;
    }

    String environment() {
        return mEnv;
    }

    boolean shouldCompress() {
        return mShouldCompress;
    }

    int packageSize() {
        return mPackageSize;
    }

    int packageLine() {
        return mPackageLine;
    }

    @Deprecated
    boolean screenOffOnly() {
        return mScreenOffOnly;
    }

    @Deprecated
    boolean wifiOnly() {
        return mWifiOnly;
    }

    @Deprecated
    boolean disableAlarm() {
        return mDisableAlarm;
    }

    /**
     * Responses whose version is below 272 (including those with no version, parsed as 0) make
     * every app count as dev; otherwise only app ids listed under dev_app_id do.
     */
    boolean isDev(String appId) {
        DebugLog.localDebug(TAG, "Version = " + mServerVersion + "/272");

        if (mServerVersion < 272) {
            return true;
        }

        return mDevAppIds.contains(appId);
    }

    @Deprecated
    String getUrl(String env) { return mEnvUrlMap.get(env); }

    /**
     * Returns null when the last parsed response had no URL entry for this environment, or before
     * any config has been loaded.
     */
    String getUrl() { return mEnvUrlMap.get(mEnv); }

    /**
     * A zero timestamp means nothing is in memory yet, either at startup or after resetConfig().
     * In that case the saved response is re-parsed first, and any missing, unparsable or throwing
     * saved state falls back to a download.
     */
    synchronized boolean validate(Context context, BiDBHelper dbHelper) {
        if (mUpdateTime == 0 || mExpireTime == 0) {
            // Try to load saved config
            try {
                SharedPreferences sp = context.getSharedPreferences(PREF_NAME_SERVER_CONFIG, Context.MODE_PRIVATE);
                mUpdateTime = sp.getLong(PREF_KEY_UPDATE_TIME, 0);
                mExpireTime = sp.getLong(PREF_KEY_EXPIRE_TIME, 0);
                String lastResponse = sp.getString(PREF_KEY_SERVER_RESPONSE, "");

                if (mUpdateTime == 0 || mExpireTime == 0 || lastResponse.isEmpty()) {
                    return downloadConfigLocked(context, dbHelper);
                }

                if (!parseResponseLocked(lastResponse)) {
                    return downloadConfigLocked(context, dbHelper);
                }
            } catch (Exception e) {
                return downloadConfigLocked(context, dbHelper);
            }
        }

        // The config counts as valid within expireTime on either side of updateTime. For example,
        // updateTime 10,000,000 ms with an expire_time of 3600 s gives 6,400,000 <= now <
        // 13,600,000. The lower bound forces a refresh if the clock has moved back too far.
        long now = System.currentTimeMillis();
        if (now < mUpdateTime + mExpireTime
                && now >= mUpdateTime - mExpireTime) {
            return true;
        }

        return downloadConfigLocked(context, dbHelper);
    }

    private synchronized void resetConfig(Context context) {
        mUpdateTime = 0;
        mExpireTime = 0;
        mEnvUrlMap.clear();
        mDevAppIds.clear();

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME_SERVER_CONFIG, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }

    /**
     * Called only from validate(), so it runs under this object's lock. Any non-200 status,
     * unparsable body or exception ends in resetConfig() and a false return.
     */
    private boolean downloadConfigLocked(Context context, BiDBHelper dbHelper) {
        DebugLog.d(TAG, "Try to update config");

        Scanner scanner = null;
        HttpURLConnection httpsConnection = null;
        try {
            StringBuilder sb = new StringBuilder(1024);
            String server = System.getProperty(Consts.SERVER_SETTING);
            // The system property can redirect requests to another server. With a log count of 42,
            // the request goes to <base>/api/vrbi/v1/init/42/, and the body is the environment
            // name's bytes.
            httpsConnection = httpsPost((server != null ? server : PRODUCTION_URL) + API_INIT + dbHelper.getBiLogCount(mEnv) + "/", mEnv.getBytes());
            if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                scanner = new Scanner(httpsConnection.getInputStream());
                while (scanner.hasNextLine()) {
                    sb.append(scanner.nextLine());
                }
                scanner.close();
                scanner = null;

                String response = sb.toString();
                // updateTime is stamped only after a successful parse. The preferences are cleared
                // before the new values are written, so no stale keys survive.
                if (parseResponseLocked(response)) {
                    mUpdateTime = System.currentTimeMillis();
                    DebugLog.d(TAG, "Config will be expired at = " + Consts.LOG_DATE_FORMAT.format(mUpdateTime + mExpireTime));

                    context.getSharedPreferences(PREF_NAME_SERVER_CONFIG, Context.MODE_PRIVATE)
                            .edit().clear()
                            .putLong(PREF_KEY_UPDATE_TIME, mUpdateTime)
                            .putLong(PREF_KEY_EXPIRE_TIME, mExpireTime)
                            .putString(PREF_KEY_SERVER_RESPONSE, response)
                            .apply();
                    return true;
                }

            } else {
                DebugLog.d(TAG, "response code = " + httpsConnection.getResponseCode());
            }

            // Reached both for non-200 codes and for bodies that fail to parse.
            resetConfig(context);
            return false;
        } catch (Exception e) {
            DebugLog.w(TAG, "Unable to update config", e);
            resetConfig(context);
            return false;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
            if (httpsConnection != null) {
                httpsConnection.disconnect();
            }
        }
    }

    /**
     * Absent keys keep the current field values, except expire_time and version, which fall back
     * to 0. A missing expire_time therefore yields a zero window, and every validate() downloads
     * again. Fields are assigned as parsing goes, so a false return can leave some of them already
     * updated.
     */
    private boolean parseResponseLocked(String response) {
        DebugLog.secure(TAG, "config = " + response);

        try {
            JSONObject jo = new JSONObject(response);

            mExpireTime = jo.optLong(CONFIG_EXPIRE_TIME) * 1000;
            mShouldCompress = jo.optBoolean(CONFIG_COMPRESS, mShouldCompress);
            mPackageSize = jo.optInt(CONFIG_PACKAGE_SIZE, mPackageSize);
            mPackageLine = jo.optInt(CONFIG_PACKAGE_LINE, mPackageLine);

            mScreenOffOnly = jo.optBoolean(CONFIG_SCREEN_OFF_ONLY, mScreenOffOnly);
            mWifiOnly = jo.optBoolean(CONFIG_WIFI_ONLY, mWifiOnly);
            mDisableAlarm = jo.optBoolean(CONFIG_DISABLE_ALARM, mDisableAlarm);
            mServerVersion = jo.optInt(CONFIG_VERSION, 0);

            // The dev id list is rebuilt from scratch on every parse, and empty ids are dropped.
            mDevAppIds.clear();
            JSONArray ja = jo.optJSONArray(CONFIG_DEV_APPID);
            if (ja != null) {
                for (int i = 0, max = ja.length(); i < max; ++i) {
                    String appId = ja.getString(i);
                    if (appId != null && !appId.isEmpty()) {

                        DebugLog.d(TAG, "Dev app: " + appId);
                        mDevAppIds.add(appId);
                    }
                }
            }

            mEnvUrlMap.clear();
            JSONObject url = jo.optJSONObject(CONFIG_URL);
            // A response with no "url" object is rejected, even though the fields above were
            // already assigned.
            if (url == null) {
                return false;
            }

            for (Iterator<String> iterator = url.keys(); iterator.hasNext(); ) {
                String env = iterator.next();
                String url2 = url.getString(env);

                // Entries with an empty environment name or empty URL are skipped instead of being
                // stored.
                if (env.isEmpty() || url2.isEmpty()) {
                    continue;
                }

                if (DebugLog.SECURE_LOG_FLAG) {
                    DebugLog.secure(TAG, "env " + env + " = " + url2);
                }
                mEnvUrlMap.put(env, url2);
            }

            return true;

        } catch (Exception e) {
            DebugLog.w(TAG, "Unable to parse response", e);
            return false;
        }
    }

    /**
     * setDoOutput(true) makes HttpURLConnection send a POST. The body is written here, so the
     * request goes out before the caller reads the response code.
     */
    private HttpURLConnection httpsPost(String uri, byte[] content) throws IOException {
        DebugLog.secure(TAG, "Https post to : " + uri);

        URL url = new URL(uri);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(content.length);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setConnectTimeout(HTTPS_CONN_TIMEOUT);
        connection.setReadTimeout(HTTPS_TRANSFER_TIMEOUT);

        BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
        out.write(content);
        out.close();

        return connection;
    }

    /**
     * Defaults used until a server response overrides them.
     */
    private boolean mShouldCompress = true;
    private int mPackageSize = 20 * 1024;   // 20K
    private int mPackageLine = 20;

    private boolean mScreenOffOnly = true;
    private boolean mWifiOnly = true;

    private boolean mDisableAlarm = false;
    private int mServerVersion = 0;

    private long mUpdateTime = 0;
    private long mExpireTime = 0;
    private ArrayMap<String, String> mEnvUrlMap = new ArrayMap<>(3);
    private List<String> mDevAppIds = new ArrayList<>(10);

}
