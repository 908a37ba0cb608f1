/*
 * Packs stored event rows into a {"events":[...]} JSON body and posts it to Twitter's partner
 * event endpoint, using an app-only bearer token. setTwitterAuthInfo() stores the Base64 of
 * "key:secret" in shared preferences. getTwitterToken() exchanges that value for a token through
 * the OAuth2 client-credentials call, and postTwitterEvent() sends a package's bytes with the
 * token and returns the HTTP status. The pack methods return a FlushWorker.LogPackage that keeps
 * the queried log entries alongside the encoded bytes. Debug flags swap the network calls for
 * sleeps with random simulated failures.
 */
package com.htc.vr.bilog.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.DebugFlags;
import com.htc.vr.bilog.utils.SharedPrefHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TwitterEventHelper {
    private static final String TAG = "[VrBi 272][" + TwitterEventHelper.class.getSimpleName() + "]";

    /**
     * Batch limit for packMultiEvents: 5 under the short-schedule debug flag, 20 otherwise.
     */
    private static final int MAX_EVENTS_PER_POST = DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE ? 5 : 20;

    /**
     * Preferences key under which the Base64 credential pair is kept; isTwitterInitialized() only
     * checks that it is non-empty.
     */
    private static final String TWITTER_AUTH_INFO = "tid";

    private static final int HTTPS_CONN_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int HTTPS_TRANSFER_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(10);

    /**
     * Only one fixed launcher package is enabled in normal builds; two test packages are enabled
     * as well when local debug or logging is on.
     */
    public static boolean isTwitterEventEnabled(Context context) {
        String pkg = context.getPackageName();
        if (DebugFlags.LOCAL_DEBUG || DebugLog.LOG_FLAG) {
            if ("com.htc.testapp".equals(pkg) || "com.htc.CSBIClientDemo".equals(pkg)) {
                return true;
            }
        }

        return "com.htc.launcher".equals(pkg);
    }

    /**
     * NO_WRAP keeps the Base64 output free of line breaks so it can go straight into an
     * Authorization header; key "k" and secret "s" give "k:s", which encodes to "azpz".
     */
    static void setTwitterAuthInfo(Context context, String apiKey, String apiSecret) {
        String twitterAuthInfo = Base64.encodeToString((apiKey + ":" + apiSecret).getBytes(), Base64.NO_WRAP);
        SharedPreferences sp = SharedPrefHelper.get(context);
        sp.edit().putString(TWITTER_AUTH_INFO, twitterAuthInfo).apply();
    }

    static boolean isTwitterInitialized(Context context) {
        return !TextUtils.isEmpty(SharedPrefHelper.get(context).getString(TWITTER_AUTH_INFO, null));
    }

    /**
     * Returns null when no events are queued; otherwise returns up to MAX_EVENTS_PER_POST entries
     * joined into one JSON body.
     */
    static FlushWorker.LogPackage packMultiEvents(BiDBHelper dbHelper) {

        List<BiDBHelper.LogEntry> logs = dbHelper.queryTwitterEventContent(MAX_EVENTS_PER_POST);
        if (logs.isEmpty()) {
            return null;
        }

        String s = packEvents(logs);
        DebugLog.localDebug(TAG, "Packed content = " + s);

        FlushWorker.LogPackage lp = new FlushWorker.LogPackage();
        lp.data = s.getBytes();
        lp.logs = logs;
        return lp;
    }

    /**
     * Wraps only the first returned entry in the events envelope, even if the query yields more;
     * in that case a local debug build logs an error.
     */
    static FlushWorker.LogPackage packSingleEvent(BiDBHelper dbHelper) {
        List<BiDBHelper.LogEntry> logs = dbHelper.queryTwitterEventContent(1);
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        if (DebugFlags.LOCAL_DEBUG && logs.size() > 1) {
            DebugLog.e(TAG, "Single event expected but " + logs.size() + " retrieved");
        }

        String s = "{\"events\":[" + logs.get(0).content + "]}";
        DebugLog.localDebug(TAG, "Packed content = " + s);

        FlushWorker.LogPackage lp = new FlushWorker.LogPackage();
        lp.data = s.getBytes();
        lp.logs = logs;

        return lp;
    }

    /**
     * Returns null when credentials are missing, the status is not 200, or anything throws. If the
     * JSON has no access_token, optString yields an empty string, which is logged and returned.
     */
    static String getTwitterToken(Context context) {
        // In fake-upload mode it sleeps 5 s and returns null about one time in ten to exercise
        // retry paths.
        if (DebugFlags.LOCAL_DEBUG_FAKE_UPLOADING) {
            DebugLog.d(TAG, "Ignore twitter token for local test");
            SystemClock.sleep(TimeUnit.SECONDS.toMillis(5));
            if (new Random().nextInt(10) == 0) {
                DebugLog.d(TAG, "Simulate error");
                return null;
            } else {
                return "ThisIsAFakeToken";
            }
        }

        String authInfo = SharedPrefHelper.get(context).getString(TWITTER_AUTH_INFO, null);
        if (TextUtils.isEmpty(authInfo)) {
            DebugLog.d(TAG, "Twitter API key/secret is not set, unable to send event.");
            return null;
        }

        Scanner scanner = null;
        try {
            String urlParameters = "grant_type=client_credentials";

            URL url = new URL("https://api.twitter.com/oauth2/token");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(urlParameters.getBytes().length);
            // The stored Base64 pair is sent as HTTP Basic credentials, which is what the
            // client-credentials grant expects.
            connection.setRequestProperty("Authorization", "Basic " + authInfo);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setConnectTimeout(HTTPS_CONN_TIMEOUT);
            connection.setReadTimeout(HTTPS_TRANSFER_TIMEOUT);

            // Send request
            BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(urlParameters.getBytes());
            out.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                DebugLog.d(TAG, "Fail to get Bearer Token from Twitter, response code = " + connection.getResponseCode());
                connection.disconnect();
                return null;
            }

            StringBuilder sb = new StringBuilder(1024);
            scanner = new Scanner(connection.getInputStream());
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine());
            }
            scanner.close();
            scanner = null;

            String response = sb.toString();
            DebugLog.secure(TAG, "response length = " + response.length());

            JSONObject jo = new JSONObject(response);
            String token = jo.optString("access_token");

            if (TextUtils.isEmpty(token)) {
                DebugLog.d(TAG, "Retrieved invalid twitter token.");
            }

            return token;

        } catch (Exception e) {
            DebugLog.e(TAG, "Exception happen when requesting bearer token.", e);
            return null;
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
    }

    /**
     * Returns the HTTP status code, or -1 when an IOException occurs; the connection is always
     * disconnected in finally.
     */
    static int postTwitterEvent(String token, byte[] content) {
        // Fake mode sleeps 12 s and returns 400 about one time in ten, otherwise 200.
        if (DebugFlags.LOCAL_DEBUG_FAKE_UPLOADING) {
            DebugLog.d(TAG, "Ignore uploading for local test");
            SystemClock.sleep(TimeUnit.SECONDS.toMillis(12));
            if (new Random().nextInt(10) == 0) {
                return HttpURLConnection.HTTP_BAD_REQUEST;
            } else {
                return HttpURLConnection.HTTP_OK;
            }
        } else {

            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://api.twitter.com/1.1/jot/partner_event");
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(content.length);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setConnectTimeout(HTTPS_CONN_TIMEOUT);
                connection.setReadTimeout(HTTPS_TRANSFER_TIMEOUT);

                // Send request
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(content);
                out.close();

                return connection.getResponseCode();
            } catch (IOException e) {
                DebugLog.e(TAG, "Exception happen when sending twitter event.", e);
                return -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Each entry's content is inserted verbatim, so it must already be JSON text; {"a":1} and
     * {"b":2} give {"events":[{"a":1},{"b":2}]}.
     */
    private static String packEvents(List<BiDBHelper.LogEntry> logs) {
        StringBuffer sb = new StringBuffer("{\"events\":[");

        DebugLog.d(TAG, "Pack events : " + logs.size());

        boolean first = true;
        for (BiDBHelper.LogEntry log : logs) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(log.content);
        }

        return sb.append("]}").toString();
    }
}
