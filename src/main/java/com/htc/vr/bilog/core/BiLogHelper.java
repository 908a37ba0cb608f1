/*
 * Packs stored log rows for one app into a single request body, optionally gzip-compressed, and
 * posts that body over HTTPS. packLogContent reads up to the configured number of rows from
 * BiDBHelper and writes an optional default line first. It then appends rows until the character
 * budget would be exceeded, and returns the bytes together with the rows they contain.
 * postLogPackage sends such bytes to the address built by getLogUrl, where the method suffix
 * selects the endpoint path, and reports success only for HTTP 200. LogContent is the in-memory
 * buffer the packing step fills and then seals.
 */
package com.htc.vr.bilog.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.vr.bilog.DebugLog;
import com.htc.vr.bilog.utils.Consts;
import com.htc.vr.bilog.utils.DebugFlags;
import com.htc.vr.bilog.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;

/**
 * Store necessary methods to make flush logic clear.
 */

public class BiLogHelper {
    /**
     * Path suffixes that getLogUrl appends last; callers pass one of them as the method argument.
     */
    static final String METHOD_SEND = "s/";
    static final String METHOD_FLUSH = "f/";

    private static final String TAG = "[VrBi 272][" + BiLogHelper.class.getSimpleName() + "]";

    private static final String PRODUCTION_URL = "https://vrbi.viveport.com";
    private static final String DEV_URL = "https://vrbi-stage-usw2.viveport.com";

    private static final String API_LOG = "/api/vrbi/v1/log/";
    /**
     * Allows 15 s to connect and 20 s to read the response, converted to the milliseconds
     * HttpURLConnection expects.
     */
    private static final int HTTPS_CONN_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int HTTPS_TRANSFER_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(20);

    /**
     * Size limit for a huge-log app
     */
    private static final int HUGE_LOG_PACKAGE_SIZE = 100 * 1024;

    // This is a helper to hold content between compressed and uncompressed types
    private static class LogContent {
        /**
         * Collects the final bytes; mOut wraps it with either gzip or plain buffering, chosen once
         * in the constructor.
         */
        private ByteArrayOutputStream mOutBytes = null;
        private OutputStream mOut = null;
        /**
         * Counts characters passed to write (String.length), including the newline each caller
         * appends, so it measures uncompressed text rather than output bytes.
         */
        int mRowLength;

        LogContent(boolean compressed) throws IOException {
            mOutBytes = new ByteArrayOutputStream(2 * 1024);
            mOut = compressed ? (new GZIPOutputStream(mOutBytes)) : (new BufferedOutputStream(mOutBytes));
        }

        void write(String content) throws IOException {
            mOut.write(content.getBytes());
            mRowLength += content.length();
        }

        int getRowLength() {
            return mRowLength;
        }

        /**
         * Flushing and closing writes the gzip trailer, so the array is complete only after this
         * call. Setting mOut to null tells finalize there is nothing left to close, and no write
         * may follow.
         */
        byte[] commit() throws IOException {
            mOut.flush();
            mOut.close();
            mOut = null;
            return mOutBytes.toByteArray();
        }

        @Override
        protected void finalize() {
            if (mOut != null) {
                try {
                    mOut.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }
    }

    static FlushWorker.LogPackage packLogContent(
            Context context,
            BiDBHelper biDBHelper,
            String appId,
            boolean isCompressed,
            String defaultContent,
            boolean isOldestFirst) throws IOException {
        // Huge-log apps get a fixed budget of 102400 characters instead of the config's
        // packageSize; the row count still comes from packageLine.
        final ServerConfig config = ServerConfig.get(appId);
        final int sizeLimit;
        if (Utils.isHugeLogApp(context)) {
            sizeLimit = HUGE_LOG_PACKAGE_SIZE;
        } else {
            sizeLimit = config.packageSize();
        }
        int rowLimit = config.packageLine();

        // Debug scheduling halves the row count with integer division, e.g. 50 or 51 both become
        // 25.
        if (DebugFlags.LOCAL_DEBUG_SHORT_SCHEDULE) {
            rowLimit /= 2;
        }

        // Request each BiLog
        List<BiDBHelper.LogEntry> logs = biDBHelper.queryBiLogContent(
                appId,
                // Reduce one row if it has default content
                TextUtils.isEmpty(defaultContent) ? rowLimit : (rowLimit - 1),
                isOldestFirst);
        // When default content exists, one row fewer was queried so the total stays within the
        // limit, e.g. 50 gives 49 rows plus the default line. No rows means no package, even with
        // default content.
        if (logs == null || logs.isEmpty()) {
            return null;
        }

        final LogContent logContent = new LogContent(isCompressed);

        // Write default content first
        if (!TextUtils.isEmpty(defaultContent)) {
            // The default line is written before any row and counts toward the character budget
            // the loop checks.
            logContent.write(defaultContent + "\n");
            if (DebugFlags.LOCAL_DEBUG_MORE_CONTENT) {
                DebugLog.localDebug(TAG, "Packed content = " + defaultContent);
            }
        }

        // Write log records and remove oversize top logs
        final ArrayList<BiDBHelper.LogEntry> acceptedLogs = new ArrayList<>();
        // Rows with empty content are not written but still join acceptedLogs. With sizeLimit
        // 1000, a lone 1200-char row is deleted from the database and skipped. With 900 chars
        // already written, a 150-char row ends the loop, leaving it and all later rows stored for
        // a later package.
        for (BiDBHelper.LogEntry log : logs) {
            if (!TextUtils.isEmpty(log.content)) {
                if (log.content.length() > sizeLimit) {
                    DebugLog.d(TAG, "Drop an oversize log");
                    biDBHelper.deleteBiLog(log);
                    continue;
                } else if (logContent.getRowLength() + log.content.length() > sizeLimit) {
                    break;
                } else {
                    if (DebugFlags.LOCAL_DEBUG_MORE_CONTENT) {
                        String content = log.content;
                        if (content.length() > 500) {
                            content = content.substring(0, 500) + "...";
                        }
                        DebugLog.localDebug(TAG, "Packed content = " + content);
                    }
                    logContent.write(log.content + "\n");
                }
            }

            acceptedLogs.add(log);
        }
        final byte[] content = logContent.commit();
        if (content != null && content.length != 0) {
            DebugLog.d(TAG, "Packed " + acceptedLogs.size() + " row(s) for "
                    + appId + ", len = " + logContent.getRowLength()
                    + ", out = " + content.length + (isCompressed ? " compressed" : " uncompressed"));

            // The package pairs the bytes with exactly the rows they hold, plus skipped empty
            // rows; deleted or unreached rows are left out.
            FlushWorker.LogPackage logPackage = new FlushWorker.LogPackage();
            logPackage.data = content;
            logPackage.logs = acceptedLogs;
            return logPackage;
        }

        DebugLog.w(TAG, "Packed " + acceptedLogs.size() + " rows but nothing is generated");
        return null;
    }

    static boolean postLogPackage(Context context, String appId, byte[] content,
                               boolean isCompressed, String method) throws IOException, JSONException {
        DebugLog.secure(TAG, "Try to upload " + content.length + " bytes for " + context.getPackageName());

        // The debug path skips the network: it logs the URL it would use, sleeps 12 s, and returns
        // false when nextInt(10) is 0, about one call in ten.
        if (DebugFlags.LOCAL_DEBUG_FAKE_UPLOADING) {
            // Fake process to verify whole flow
            DebugLog.d(TAG, "Ignore uploading for local test");
            final String url = getLogUrl(context, appId, method);
            DebugLog.d(TAG, "Expected URL: " + url);

            SystemClock.sleep(TimeUnit.SECONDS.toMillis(12));

            Random r = new Random();
            if (r.nextInt(10) == 0) {
                DebugLog.d(TAG, "Simulate error");
                return false;
            } else {
                return true;
            }
        }

        final String URL_CONTENT_TYPE = "application/gzip";
        final String GENERAL_CONTENT_TYPE = "application/x-www-form-urlencoded";
        // Compressed bodies are labelled gzip and others form-urlencoded; an IOException from
        // connecting or writing reaches the caller.
        HttpURLConnection conn = httpsPost(getLogUrl(context, appId, method),
                isCompressed ? URL_CONTENT_TYPE : GENERAL_CONTENT_TYPE, content);
        try {
            int resCode = conn.getResponseCode();
            // Only status 200 counts as success; any other code is logged and yields false, and
            // finally disconnects in both cases.
            if (resCode == 200) {
                DebugLog.d(TAG, "Response Code when posting log package : " + resCode);
                return true;
            } else {
                DebugLog.d(TAG, "Response error code (" + resCode + "), with message \"" + conn.getResponseMessage()
                        + "\", setUnsatisfied sending");
            }
            return false;
        } finally {
            conn.disconnect();
        }
    }

    public static String getLogUrl(Context context, String appId, String method) throws JSONException {
        final String url;
        ServerConfig config = ServerConfig.get(appId);
        final String configUrl = config.getUrl();
        // A configured URL is used as is, with only the method appended. Otherwise the
        // system-property server, or the dev or production host chosen by isDev, gets API_LOG and
        // then the method, e.g. host + "/api/vrbi/v1/log/" + "s/".
        if (configUrl != null) {
            url = configUrl;
        } else {
            String server = System.getProperty(Consts.SERVER_SETTING);
            url = (server != null ? server : config.isDev(context.getPackageName()) ? DEV_URL : PRODUCTION_URL)+ API_LOG;

        }
        return url + method;
    }


    private static HttpURLConnection httpsPost(String urlString, String contentType, byte[] content) throws IOException {
        DebugLog.secure(TAG, "Https post to : " + urlString);
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        // Fixed-length streaming sends exactly content.length bytes without buffering the whole
        // body. The body is written and its stream closed here, and the caller then reads the
        // response.
        conn.setFixedLengthStreamingMode(content.length);
        conn.setRequestProperty("Content-Type", contentType);
        conn.setConnectTimeout(HTTPS_CONN_TIMEOUT);
        conn.setReadTimeout(HTTPS_TRANSFER_TIMEOUT);

        BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
        outputStream.write(content);
        outputStream.close();
        return conn;
    }
}
