/*
 * Fetches one content APK in the background: it asks the server for the download links of a
 * content ID, then streams the file from those links into a local asset folder. Init must run
 * before execute, because doInBackground reads the package name, origin and failed count that Init
 * stores. doInBackground goes through a chain of early exits before getResponse fills mResponse
 * and parseResponse downloads from it. The outcome travels through the fields bSuccess, bIgnore,
 * mFileSize and mBEErrorCode, which onPostExecute reads on the UI thread to call the listener.
 * Each download is written to a .tmp file, resumed with an HTTP Range header, and renamed to the
 * final name once it finishes.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.APKDownloadLinkJsonTranslator;
import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.IContentAPKDownloadListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get content APKs from BE server.
 * Parse response, and grab resources from download link.
 */
public class DownloadContentAPKTask extends AsyncTask<Void, Integer, Void> {
    static final String TAG = "jalvera.portal.DownloadContentAPKTask";

    private String mContentID = null;
    private String mPackageName = null;
    private String mVersionCode = null;
    private String mComeFrom = null;
    /**
     * Held weakly so the running task does not keep the context from being garbage collected;
     * every later get() may therefore return null.
     */
    private WeakReference<Context> mWeakContext = null;
    private String mHost = null ;
    //create content api

    private final CMSAPI mCMSDOWNLOADAPKAPI = CMSAPI.REQUEST_APKLINK ;
    /**
     * Init always sets GET, so the POST branch in getResponse runs only if this field is changed
     * elsewhere.
     */
    private HttpsMethodType mMethodType = null ;
    /**
     * Filled by prepareParameters with an empty map; it is read only to build the POST body, since
     * the GET path passes null to generateRequest.
     */
    private HashMap<String, String> mParameters = null ;
    /**
     * Set only when the link request answers 200; parseResponse treats null as a failed download.
     */
    private String mResponse = null ;
    /**
     * Byte length of the final APK file, set when the file already exists or when the temp file is
     * renamed into place.
     */
    private long mFileSize = 0L;
    /**
     * Failure count handed in by the caller; on failure it is passed back to the listener
     * unchanged.
     */
    private int mFailedTime = 0;
    private boolean bSuccess = false;
    /**
     * Set for the two hard-coded package names skipped in doInBackground, so onPostExecute calls
     * no listener at all.
     */
    private boolean bIgnore = false;

    /**
     * Error code parsed from a non-2xx/3xx link response; it is reported to the listener before
     * the completion callback.
     */
    private String mBEErrorCode = null;

    private IContentAPKDownloadListener mListener = null;

    /**
     * Initialize the task info and preparing variables.
     * @param context Context of Activity invoking this task.
     */
    public void Init(Context context, final String ComeFrom, final String contentID, final String packageName, final String versionCode, final int failedCount) {
        // Only stores the inputs and resolves the host; nothing touches the network until the task
        // is executed.
        Logger.getInstance().d(TAG, "Init for comeFrom = " + ComeFrom + " package name = " + packageName + " content id = " + contentID + " version code = "
                + versionCode + " failed time = " + failedCount);
        mContentID = contentID;
        mPackageName = packageName;
        mVersionCode = versionCode;
        mWeakContext = new WeakReference<>(context);
        mFailedTime = failedCount;
        mComeFrom = ComeFrom;

        // The host is read once here, so a later change to it does not affect a task that has
        // already been initialised.
        mHost = Utils.getHost(); // host

        mMethodType = HttpsMethodType.HTTPS_GET; // https method
    }

    /**
     * Builds a fresh task with the same inputs and listener, because an AsyncTask instance can
     * execute only once; the failed count is copied as it is, not incremented.
     */
    public DownloadContentAPKTask clone(Context context) {
        Logger.getInstance().d(TAG, "clone");
        DownloadContentAPKTask  downloadContentAPKTask = new DownloadContentAPKTask();
        downloadContentAPKTask.Init(context, mComeFrom, mContentID, mPackageName, mVersionCode, mFailedTime);
        downloadContentAPKTask.setListener(mListener);
        return downloadContentAPKTask ;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Logger.getInstance().d(TAG, "onCancelled");
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        // values[0] is a percentage from parseResponse, published in steps of at least 5 and
        // finally as 100.
        if (mListener != null) {
            Logger.getInstance().d(TAG, "onProgressUpdate " + values[0]);
            mListener.onAPKDownloadProgress(mPackageName, values[0]) ;
        }
        super.onProgressUpdate(values);
    }

    @Override
    public String toString() {
        return TAG+ " comeFrom = " + mComeFrom + " packagename = " + mPackageName + " VersionCode = " + mVersionCode + " ContentID = " + mContentID + " FailedTime = " + mFailedTime;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Logger.getInstance().d(TAG, "onPostExecute");
        // Skipped packages get no callback, so the listener never learns of them.
        if (bIgnore) {
            Logger.getInstance().d(TAG, "onPostExecute ignore for " + mPackageName);
            return;
        }
        if (mListener != null) {
            // A backend error is reported first, and the completion callback still follows it.
            if (mBEErrorCode != null)
                mListener.onBEError(mPackageName, mBEErrorCode);
            if (bSuccess) {
                mListener.onAPKDownloadCompleted(mPackageName, mComeFrom, mFileSize, mVersionCode, bSuccess, "Download Complete");
            } else {
                // On failure the failed count goes in the argument that carries the file size on
                // success.
                mListener.onAPKDownloadCompleted(mPackageName, mComeFrom, mFailedTime, mVersionCode, bSuccess, "Download Failed");
            }
        }
        super.onPostExecute(unused);
    }

    @Override
    protected Void doInBackground(Void... unused) {
        Logger.getInstance().d(TAG, "doInBackground");
        // These two packages are never downloaded; bIgnore tells onPostExecute to stay silent.
        if (mPackageName.equals("com.jalvera.defaultscene") || mPackageName.equals("com.jalvera.minilauncher")) {
            bIgnore = true;
            Logger.getInstance().d(TAG, "doInBackground ignore for " + mPackageName);
            return null;
        }
        // Same naming rule as in parseResponse: asset folder, then origin, an underscore, and the
        // formatted APK name built from package and version.
        String targetFileName = Utils.getFormatContentAssetFolder(mWeakContext.get()) + mComeFrom + "_" + Utils.getFormatedAPKFileName(mPackageName, mVersionCode);
        Logger.getInstance().d(TAG, " targetFileName " + targetFileName );
        File tFile = new File(targetFileName);
        // An APK that is already present counts as success with its current size, and no request
        // is made.
        if (tFile.exists()){
            mFileSize = tFile.length();
            Logger.getInstance().d(TAG, targetFileName + " is exist, do nothing");
            bSuccess = true;
            return null;
        }

        // 1st time failed, don't immediately try again, instead, keep it in download list with lower priority.
        if(mFailedTime == Consts.DownloadFirstTime) {
            // When the failed count equals Consts.DownloadFirstTime, the task reports failure
            // without any network access, so the caller can keep the item and retry later.
            Logger.getInstance().d(TAG, "Failed for 1st time; lower priority and check-download again next time");
            bSuccess = false;
            return null;
        }

        // Items whose origin is "SL" end with bSuccess still false, so the listener receives a
        // failed completion.
        if (mComeFrom.equals("SL")){
            return null; // no download for SL
        }

        // Only a return value of 1 counts as connected; any other value ends the task as a
        // failure.
        if(Utils.isConnectionAvailable() != 1) { // internet not available, no download.
            bSuccess = false;
            return null;
        }

        // Exceptions are only printed, so a failure here leaves bSuccess false and onPostExecute
        // reports "Download Failed".
        try {
            this.getResponse();
            parseResponse(); // parse the response, if any
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fire up network comm part, ask for download link (json formatted).
     * @return true if the server answered with code 200
     * @throws JSONException if the POST body cannot be built
     * @throws IOException on connection failure
     */
    private boolean getResponse() throws JSONException, IOException {
        Logger.getInstance().d(TAG, "DownloadAPKTask get response");
        // Rebuilds the parameter map on each call; the map is empty, so a POST would send "{}".
        prepareParameters();

        URL APKLinkUrl;
        String ParameterURL;
        // For GET the content ID is substituted into the API path; for POST the raw API string is
        // appended to the host and the parameters go in the body.
        if(HttpsMethodType.HTTPS_GET == mMethodType){
            ParameterURL = generateRequest(mHost, null);
        }else{
            ParameterURL = mHost + mCMSDOWNLOADAPKAPI ; // host api
        }

        Logger.getInstance().d(TAG, "DownloadAPKTask request:" + ParameterURL);
        APKLinkUrl = new URL(ParameterURL);

        HttpURLConnection conn = (HttpURLConnection) APKLinkUrl.openConnection();

        // Both timeouts are 5 seconds for this small JSON request, compared with 20 seconds for
        // the file download.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        if(HttpsMethodType.HTTPS_GET == mMethodType) {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            //设置期望的输出格式
            conn.setRequestProperty("Accept", "application/json");
            // The auth header is fetched fresh for each request through FetchAuthToken.getToken().
            conn.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken()); // get the API key
        }else if(HttpsMethodType.HTTPS_POST ==  mMethodType){
            // The POST branch connects before writing, then serialises every parameter as a string
            // value in one JSON object.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("Content-Type", "application/json");//设置请求输入
            conn.setRequestMethod("POST");
            conn.connect();
            OutputStream os ;
            JSONObject jsonObject = new JSONObject();
            Iterator<Map.Entry<String, String>> entries = mParameters.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                jsonObject.put(key, value);
            }

            Logger.getInstance().d(TAG, jsonObject.toString());
            // getBytes() without an argument uses the platform default charset.
            byte[] input = jsonObject.toString().getBytes();
            os = conn.getOutputStream();
            os.write(input);
            os.flush();
            os.close();
        }else{
            Logger.getInstance().e(TAG, "unknown method type!" );
        }

        int code;
        String msg;

        // getResponseCode sends the GET request here if it has not been sent yet.
        code = conn.getResponseCode();
        msg = conn.getResponseMessage();
        Logger.getInstance().d(TAG,"ResponseCode:" + Integer.toString(code));
        Logger.getInstance().d(TAG,"ResponseMessage:" + msg);

        // Only 200 stores a body; any other 2xx code falls through and returns false without
        // recording an error.
        if(code == 200){
            mResponse = Utils.getStringFromInputStream(conn.getInputStream());
            Logger.getInstance().d(TAG," DownloadAPKTask get Response: " + mResponse);
            return true ;
        }else{
            // For codes of 300 and above the input stream is tried first; if reading or parsing it
            // throws, the error stream is parsed instead.
            if (code >= 300) {//abnormal cases
                // read error stream
                try {
                    String ErrorStream = Utils.getStringFromInputStream(conn.getInputStream());
                    BEErrorJsonTranslateResult ErrorResult = new BEErrorJsonTranslator().translate(ErrorStream);
                    if (ErrorResult != null && ErrorResult.getErrorCode() != null) {
                        Logger.getInstance().d(TAG, " get ErrorCode 1: " + ErrorResult.getErrorCode());
                        // The error code is saved both globally through Utils and on this task for
                        // onPostExecute.
                        Utils.setErrorCode(ErrorResult.getErrorCode());
                        mBEErrorCode = ErrorResult.getErrorCode();
                    }
                } catch (Exception e) {
                    String ErrorStream = Utils.getStringFromInputStream(conn.getErrorStream());
                    BEErrorJsonTranslateResult ErrorResult = new BEErrorJsonTranslator().translate(ErrorStream);
                    if (ErrorResult !=null && ErrorResult.getErrorCode()!=null){
                        Logger.getInstance().d(TAG, " get ErrorCode 1: " + ErrorResult.getErrorCode());
                        Utils.setErrorCode(ErrorResult.getErrorCode());
                        mBEErrorCode = ErrorResult.getErrorCode();
                    }
                }
            }
            return false;
        }
    }

    /**
     * Parse json formatted server response and launch another http connection to get resources.
     */
    @SneakyThrows
    private void parseResponse() {
        // fetch from the response
        if(mResponse == null){
            // No response body means no links to try, so the task ends as a failure.
            bSuccess = false ;
            return ;
        }

        // Last percentage sent to the listener; it is shared across all links, so progress never
        // steps backwards within one run.
        int _LastPublish = 0;
        // Stays true once any link finishes streaming; the rename check below needs it together
        // with an existing temp file.
        boolean _DownloadFinished = false;

        // Links are tried in order; after one download is renamed into place, the next iteration
        // finds the target file and returns, so later links are not fetched.
        for (String downloadlink : new APKDownloadLinkJsonTranslator().translate(mResponse).getDownloadLinks()) {
            Logger.getInstance().d(TAG, "get downloadLink " +downloadlink);

            //download to local folder specified in Utils method.
            String targetFileName = Utils.getFormatContentAssetFolder(mWeakContext.get()) + mComeFrom + "_" + Utils.getFormatedAPKFileName(mPackageName, mVersionCode);
            File tFile = new File(targetFileName);
            // Rechecked on each link so a file completed by an earlier link stops the loop.
            if(tFile.exists()){
                mFileSize = tFile.length();
                Logger.getInstance().d(TAG, targetFileName + " is exist, do nothing");
                bSuccess = true;
                return ;
            }

            try {
                URL aFile = new URL(downloadlink); // access to the download link.
                HttpURLConnection conn = (HttpURLConnection) aFile.openConnection();
                // File downloads get 20 second connect and read timeouts.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                //need to check if file exists
                File tmpFile = new File(targetFileName + ".tmp");
                // A leftover temp file is resumed instead of restarted.
                if (tmpFile.exists()) {
                    // resume the partial download by appending to the temp file
                    Logger.getInstance().d(TAG, "temp target file existing = " + targetFileName + ".tmp");
                    Logger.getInstance().d(TAG, "Range = " + tmpFile.length());
                    // Asks for bytes from the current temp length onward; a temp file of 4,000,000
                    // bytes sends "bytes=4000000-".
                    conn.setRequestProperty("Range", "bytes=" + tmpFile.length() + "-");

                    // getResponseCode sends the request before the file is opened: a 206 reply
                    // appends to the temp file, while a plain 200 reply truncates it and writes
                    // from the start.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile, conn.getResponseCode() != HttpURLConnection.HTTP_OK))) {
                        conn.connect();
                        // getContentLength returns -1 when the server sends no length; for a 206
                        // reply it is only the remaining part.
                        long contentLength = conn.getContentLength();
                        // Expected full size is the remaining part plus what is already on disk,
                        // e.g. 6,000,000 + 4,000,000 = 10,000,000 bytes.
                        long nTotalLength = contentLength + tmpFile.length();
                        Logger.getInstance().d(TAG, "contentLength = " + contentLength);
                        Logger.getInstance().d(TAG, "nTotalLength = " + nTotalLength);
                        Logger.getInstance().d(TAG, "nTotalLength/Consts.MBFactor = " + nTotalLength / 1048576L);
                        Logger.getInstance().d(TAG, "Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                        Logger.getInstance().d(TAG, "nTotalLength/Consts.MBFactor = " + nTotalLength / 1048576L);
                        Logger.getInstance().d(TAG, "Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));
                        // A length of 0 skips the download entirely, while an unknown length (-1)
                        // still downloads.
                        if (contentLength == -1 || contentLength > 0) {
                            // The size in whole MB (10,000,000 / 1048576 = 9) must exceed both the
                            // available internal memory value and the minimum client storage value
                            // before the download is refused.
                            if (nTotalLength / 1048576L > Utils.getAvailableInternalMemorySize()
                                    && nTotalLength / 1048576L > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
                                Logger.getInstance().d(TAG, "no space for download apk for " +mPackageName);
                                bSuccess = false; // no enough memory, don't download
                                conn.disconnect();
                                // The resume branch also writes a C0005 entry to the error log
                                // with the available memory value and package:version.
                                ErrorLogHelper.appendErrorLog("C0005, " + Utils.getAvailableInternalMemorySize() + ", " + mPackageName + ":" + mVersionCode);
                                return;
                            }
                            try (InputStream is = new BufferedInputStream(conn.getInputStream())) {
                                byte data[] = new byte[8192];
                                int count;
                                // Streams 8 KB chunks until end of stream or until cancel() is
                                // called; a cancel leaves the partial temp file on disk for a
                                // later resume.
                                while ((count = is.read(data)) != -1 && !isCancelled()) {
                                    bos.write(data, 0, count);
                                    // publish progress in steps of 5 percent
                                    int CurrentPublish = (int) ((tmpFile.length() / (float) nTotalLength) * 100);
                                    // A new percentage is published only when it has risen by at
                                    // least 5; with 10,000,000 total and 5,200,000 on disk it is
                                    // 52, sent only if the last value was 47 or less.
                                    if(CurrentPublish >= _LastPublish + 5) {
                                        publishProgress(CurrentPublish);
                                        _LastPublish = CurrentPublish;
                                    }
                                }
                                // when in host calling cancel() or no download chunks
                                publishProgress(100);
                                // Set even when the loop ended because of cancellation; the
                                // isCancelled check below blocks the rename in that case.
                                _DownloadFinished = true;
                            } catch (Exception e) {
                                e.printStackTrace(); //when file download fails, try next.
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Fresh download: the temp file is created or overwritten, with no Range
                    // header.
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
                        conn.connect();
                        long contentLength = conn.getContentLength();
                        Logger.getInstance().d(TAG, "contentLength = " + contentLength);
                        Logger.getInstance().d(TAG, "contentLength/Consts.MBFactor = " + contentLength / 1048576L);
                        Logger.getInstance().d(TAG, "Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                        Logger.getInstance().d(TAG, "contentLength/Consts.MBFactor = " + contentLength / 1048576L);
                        Logger.getInstance().d(TAG, "Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));
                        // As in the resume branch, a zero length skips the download and an unknown
                        // length still proceeds.
                        if (contentLength == -1 || contentLength > 0) {
                            // The size check here uses only this response's length, and unlike the
                            // resume branch it writes no error log entry.
                            if (contentLength / 1048576L > Utils.getAvailableInternalMemorySize()
                                    && contentLength / 1048576L > Utils.getMinimunClientStorageSpace(mWeakContext.get())) { // limit the download size with the given value.
                                Logger.getInstance().d(TAG, "no space for download apk for " +mPackageName);
                                bSuccess = false; // no enough memory, don't download
                                conn.disconnect();
                                return;
                            }
                            try (InputStream is = new BufferedInputStream(conn.getInputStream())) {
                                byte data[] = new byte[8192];
                                int count;
                                while ((count = is.read(data)) != -1 && !isCancelled()) {
                                    bos.write(data, 0, count);
                                    // publish progress in steps of 5 percent
                                    int CurrentPublish = (int) ((tmpFile.length() / (float) contentLength) * 100);
                                    // Progress is the temp file's length over the content length,
                                    // published in steps of 5 as above.
                                    if(CurrentPublish >= _LastPublish + 5) {
                                        publishProgress(CurrentPublish);
                                        _LastPublish = CurrentPublish;
                                    }
                                }
                                // when in host calling cancel() or no download chunks
                                publishProgress(100);
                                _DownloadFinished = true;
                            } catch (Exception e) {
                                e.printStackTrace(); //when file download fails, try next.
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The temp file becomes the APK only when streaming finished, the file exists, and
                // the task was not cancelled.
                if(_DownloadFinished && tmpFile.exists() && !isCancelled()){ // when in host calling cancel() or no download chunks
                    bSuccess = true;
                    // Any existing target is deleted first so the rename can take its place; the
                    // size is read before the rename while the temp path still exists.
                    tFile.delete();
                    mFileSize = tmpFile.length() ;
                    tmpFile.renameTo(tFile);
                }
            } catch (Exception e) {
                Logger.getInstance().e(TAG,"exception raised: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * No parameter needed for single content id.
     */
    private void prepareParameters(){
        // Always empty, so a POST body carries no fields and the GET URL gets no query parameters.
        mParameters = new HashMap<String , String >();
    }

    /**
     * Append parameter info to the host address.
     */
    private String generateRequest(String host ,HashMap<String , String > parameters) {
        String request ;
        // null pointer exception check
        if((parameters != null ) && parameters.isEmpty()){
            // A non-null empty map returns the bare host without the API path; the GET path passes
            // null, which skips this return.
            Logger.getInstance().w(TAG, "no parameter!");
            return host ;
        }

        // The API string with its {contentId} placeholder replaced by this task's content ID,
        // appended directly after the host.
        request = host + mCMSDOWNLOADAPKAPI.toString().replace("{contentId}", mContentID);

        // append the parameters
        if(parameters != null) {
            for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> item = it.next();
                String key = item.getKey().toString();
                String value = item.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                // Entries keyed "pid" are left out of the URL.
                if (!"pid".equals(key)) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        Logger.getInstance().e(TAG, "URLEncode Failed on " + value);
                        // If encoding fails the value is sent as "NA" rather than dropping the
                        // key.
                        value = "NA";
                    }
                    // A separating "&" is added only while more entries remain, e.g. a=1&b=2.
                    if (it.hasNext()) {
                        request += key + "=" + value + "&";
                    } else {
                        request += key + "=" + value;
                    }
                }
            }
        }
        return request;
    }

    /**
     * The listener is called from onProgressUpdate and onPostExecute, so it should be set before
     * execute to receive every callback.
     */
    public void setListener(IContentAPKDownloadListener listener) {
        mListener = listener;
    }

    public String getPackageName() {
        return mPackageName;
    }
    public String getVersionCode() {
        return mVersionCode;
    }
}
