/*
 * Downloads the media and model files listed in the detail JSON for one content item, caching the
 * JSON and each file under the content asset folder. doInBackground first calls checkLocalFile,
 * which reads any cached JSON and checks whether every listed file is already on disk. Only when
 * that check asks for a download, and a connection is available, does getResponse fetch the JSON
 * (and cache it with writeFile) and parseResponse download each missing file through a ".tmp" file
 * that can be resumed with an HTTP Range request. The fields bSuccess, mResponse, mDetailDataMap
 * and mBEErrorCode carry the outcome from these steps to onPostExecute, which reports it to the
 * listener. Init must run before execution, because it sets the host, method and file-name inputs
 * that every later step reads.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.ContentWTCDetailJsonTranslateResult;
import com.jalvera.portal.ContentWTCDetailJsonTranslator;
import com.jalvera.portal.ContentWTCMediaData;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWTCContentMediaTask extends DownloadContentAPKTask {
    static final String TAG = "jalvera.portal.DownloadWTCContentMediaTask";
    /**
     * JSON body of the detail request, set either from the cached file by checkLocalFile or from
     * the server by getResponse; writeFile and parseResponse both read it from here.
     */
    private String mResponse;
    /**
     * Used as the version part of the cached JSON file name and handed to the listener as the
     * version; the logs label it "version code".
     */
    private String mLastModifiedDate;
    private long mFileSize = 0;
    /**
     * Retry count supplied by the caller; when it equals Consts.DownloadFirstTime, checkLocalFile
     * declines to download and reports failure instead.
     */
    private int mFailedTime = 0;
    private String mHost;
    /**
     * Held weakly so the task does not keep the context alive; get() can return null, and ReadFile
     * then returns null.
     */
    private WeakReference<Context> mWeakContext;
    private HttpsMethodType mMethodType;
    private HashMap<String,String> mParameters;
    private String mPackageName;
    private String mComeFrom;
    /**
     * Its string form carries a "{contentId}" placeholder, which generateRequest replaces with
     * mPackageName to build the request path.
     */
    private final CMSAPI mCMSDOWNLOADAPKAPI = CMSAPI.REQUEST_WTCDETAIL;
    /**
     * Media ID map from the translated detail JSON, filled by checkLocalFile or parseResponse and
     * passed to the listener on success.
     */
    private HashMap<String,ContentWTCMediaData> mDetailDataMap;
    /**
     * Shared outcome flag: checkLocalFile and parseResponse set it, the download loops stop as
     * soon as it turns false, and onPostExecute picks the listener call from it.
     */
    private boolean bSuccess = false;
    private boolean bIgnore = false;
    /**
     * Set by getResponse only when a non-success reply carries a backend error code; onPostExecute
     * forwards it before the completion callback.
     */
    private String mBEErrorCode;
    private IContentAPKDownloadListener mListener;

    @Override
    public void Init(Context context, final String comefrom, final String contentkey, String packagename, String lastmodifieddate, int failedtime) {
        Logger.getInstance().d(TAG, "WTC Init for comeFrom = " + comefrom +
                " packagename = " + packagename +
                " version code = " + lastmodifieddate +
                " failed time = " + failedtime);
        this.mPackageName =packagename;
        this.mLastModifiedDate = lastmodifieddate;
        mWeakContext = new WeakReference<>(context);

        mFailedTime = failedtime;
        mComeFrom = comefrom;
        mHost = Utils.getWTCHost();
        mMethodType = HttpsMethodType.HTTPS_GET;
    }

    /**
     * Builds a new task from this one's stored inputs and listener so the same item can be run
     * again. The package name is passed for both the content key and the package name arguments.
     */
    public DownloadWTCContentMediaTask clone(Context context)
    {
        Logger.getInstance().d(TAG, "clone");
        final DownloadWTCContentMediaTask task = new DownloadWTCContentMediaTask();
        task.Init(context, this.mComeFrom, this.mPackageName, mPackageName, mLastModifiedDate, mFailedTime);
        task.setListener(mListener);
        return task;
    }
    protected void onCancelled() {
        super.onCancelled();

        Logger.getInstance().d(TAG, "onCancelled");
    }

    /**
     * values[0] is the percentage that parseResponse publishes after each media entry, forwarded
     * under this task's package name.
     */
    protected void onProgressUpdate(Integer... values) {
        if (mListener != null) {
            mListener.onAPKDownloadProgress(mPackageName, values[0]);
        }
        super.onProgressUpdate(values);
    }


    public String toString()
    {
        return TAG + " comeFrom = " + mComeFrom + " VersionCode = " + mLastModifiedDate + " package name = " + mPackageName  + " FailedTime = " + mFailedTime;
    }

    /**
     * Reports in a fixed order: any backend error code first, then, on success, the parsed map
     * followed by the completion call. A backend error is therefore always followed by a failed
     * completion call, because getResponse leaves mResponse null in that case.
     */
    @Override
    protected void onPostExecute(final Void result) {

        Logger.getInstance().d(TAG, "onPostExecute");

        if (bIgnore) {
            Logger.getInstance().d(TAG, "onPostExecute ignore for " + mPackageName);
            return;
        }

        if (mListener != null) {
            if (mBEErrorCode != null) {
                mListener.onBEError(mPackageName, mBEErrorCode);
            }

            if (bSuccess) {
                // A null map is only logged and is still passed to onWTCMediaMapParsed, so the
                // listener must accept null.
                if (mDetailDataMap == null) {
                    Logger.getInstance().d(TAG, "mDetailDataMap is null");

                }
                mListener.onWTCMediaMapParsed(mPackageName, mDetailDataMap);

                mListener.onAPKDownloadCompleted(mPackageName, mComeFrom, mFileSize, mLastModifiedDate, bSuccess, "Download Complete");

            } else {
                mListener.onAPKDownloadCompleted(mPackageName, mComeFrom, mFailedTime, mLastModifiedDate, bSuccess, "Download Failed");
            }
        }
        super.onPostExecute(result);
    }

    /**
     * Returns true when a network download is needed and false when the task should finish without
     * one. It also sets bSuccess for the no-download paths: true when the cached JSON and every
     * file it lists exist, false when a missing file is met on the first attempt (mFailedTime
     * equal to Consts.DownloadFirstTime). On the first attempt a missing file therefore ends as a
     * reported failure rather than a download.
     */
    private boolean checkLocalFile()
    {

        // Cached JSON path: asset folder, then mComeFrom and "_", then the name built from the
        // package name and mLastModifiedDate. writeFile writes the same path.
        String targetMediaFile = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                mComeFrom + "_" + Utils.getFormatedWTCJSONFileName(mPackageName, mLastModifiedDate);

        Logger.getInstance().d(TAG, "checkLocalFile targetFileName " + targetMediaFile);
        File targetFile = new File(targetMediaFile);

        if (targetFile.exists()){
            mResponse = ReadFile(targetFile);
            ContentWTCDetailJsonTranslator translator = new ContentWTCDetailJsonTranslator();

            ContentWTCDetailJsonTranslateResult translateResult = translator.translate(mResponse);
            // When the cached JSON holds no contents, control skips to the final return true, so
            // the JSON is fetched again.
            if (translateResult.getContentsCount() > 0 )
            {
                mDetailDataMap = translateResult.getContentWTCMediaDataMap();
                // mDetailDataMap is kept even if the check then returns early, but onPostExecute
                // uses it only when bSuccess is true.
                Iterator it = mDetailDataMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ContentWTCMediaData> contentWTC = (Map.Entry<String,ContentWTCMediaData>) it.next();
                    ContentWTCMediaData mediaData = contentWTC.getValue();
                    String strMediaId = mediaData.getMediaID();
                    // Each sub-media key is a MIME type; the file name joins the package, media ID
                    // and that type. The first missing file ends the whole check.
                    Iterator iterator = mediaData.getSubMediaMap().entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, String> subMedia = (Map.Entry<String, String>) iterator.next();
                        String strMiMeType = subMedia.getKey();

                        targetMediaFile = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                                mComeFrom + "_" + Utils.getFormatedWTCMEDIAFileName(mPackageName,strMediaId,strMiMeType);
                        File targetMediaKey = new File(targetMediaFile);
                        if (targetMediaKey.exists()){
                            bSuccess = true;
                            Logger.getInstance().d(TAG, targetMediaFile + "  is exist, do nothing");
                            continue;
                        }
                        else {
                            bSuccess = false;

                            if (mFailedTime == Consts.DownloadFirstTime) {
                                Logger.getInstance().d(TAG, "Failed for 1st time; lower priority and check-download again next time");
                                return false;
                            }
                            else {
                                return true;
                            }
                        }
                    }
                    // Model files are named without the mComeFrom prefix, unlike sub-media files,
                    // and parseResponse uses the same layout when it saves them.
                    Iterator model_iterator = mediaData.getModelMap().entrySet().iterator();

                    while (model_iterator.hasNext()) {
                        Map.Entry<String, String> modelElement = (Map.Entry<String, String>) model_iterator.next();
                        String strModelType = modelElement.getKey();

                        targetMediaFile = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                                Utils.getFormatedWTCModelFileName(mPackageName,strMediaId,strModelType);
                        File targetMediaKey = new File(targetMediaFile);
                        if (targetMediaKey.exists()){
                            bSuccess = true;
                            Logger.getInstance().d(TAG, targetMediaFile + "  is exist, do nothing");
                            continue;
                        }
                        else {
                            bSuccess = false;

                            if (mFailedTime == Consts.DownloadFirstTime) {
                                Logger.getInstance().d(TAG, "Failed for 1st time; lower priority and check-download again next time");
                                return false;
                            }
                            else {
                                return true;
                            }
                        }
                    }
                }
                // bSuccess is true here only if at least one file was checked and all of them
                // existed. For entries with empty sub-media and model maps it stays false, and the
                // method falls through to return true.
                if (bSuccess)
                {
                    Logger.getInstance().d(TAG, "all media files are exist, do nothing");
                    return false;
                }
            }
        }
        else {
            // No cached JSON: on the first attempt, give up and report failure; on later attempts,
            // download.
            if (mFailedTime == Consts.DownloadFirstTime) {
                Logger.getInstance().d(TAG, "Failed for 1st time; lower priority and check-download again next time");
                bSuccess = false;
                return false;
            }
            else
                return true;
        }
        return true;
    }
    @Override
    protected Void doInBackground(final Void... voids) {
        Logger.getInstance().d(TAG, "doInBackground");

        if (checkLocalFile()) {

                // Utils.isConnectionAvailable() must return 1 for the fetch to run; any other
                // value marks the task failed.
                if (Utils.isConnectionAvailable() == 1) {
                    try {
                        getResponse();
                        parseResponse();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    bSuccess = false;
                }
            }
        return null;
    }
    /**
     * Reads the whole file through a read-only memory map and decodes it with the platform default
     * charset. It returns null when the context has been collected, the file is missing, or
     * reading fails.
     */
    String ReadFile(File file)
    {
        Logger.getInstance().d(TAG, "ReadFile " + file.getPath());

        final Context context = mWeakContext.get();

        if (context == null) return null;

        String result = null;
        if (file != null && file.exists())
        {
            try {
                FileInputStream fis = new FileInputStream(file);

                try {
                    FileChannel fc = fis.getChannel();

                    // Maps the full length reported by the channel, so the file is decoded in one
                    // piece rather than in chunks.
                    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

                    result = Charset.defaultCharset().decode(bb).toString();
                } catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally {
                    fis.close();
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Fetches the detail JSON and, on HTTP 200, stores it in mResponse and caches it to disk. Any
     * other status leaves mResponse null, which parseResponse turns into a failure. For status 300
     * and above, a backend error code is extracted when one can be read.
     */
    private boolean getResponse() throws JSONException, IOException {

        final Context context = mWeakContext.get();

        Logger.getInstance().d(TAG,"get response");
        // Resets mParameters to an empty map; the GET path ignores it and builds its URL from null
        // parameters.
        prepareParameters();
        mResponse = null;
        String strRequest;


        // With null parameters, generateRequest returns the host plus the API path with the
        // content ID filled in and no query string.
        if (mMethodType == HttpsMethodType.HTTPS_GET) {

            HashMap<String, String> params_wo_api = null;
            strRequest = generateRequest(mHost, params_wo_api);
        }

        else
            strRequest = mHost + mCMSDOWNLOADAPKAPI;

        Logger.getInstance().d(TAG, "request:" + strRequest);

        URL url = new URL(strRequest);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Five-second connect and read limits keep the detail request short; the media downloads
        // below allow twenty seconds.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        if(mMethodType == HttpsMethodType.HTTPS_GET){
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // Authentication is sent as headers: the token from FetchAuthToken, the organization
            // ID for this context, and the package name as content_id.
            connection.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());
            connection.setRequestProperty("Vml-Org-Id", Utils.getoid(context));
            connection.setRequestProperty("content_id", mPackageName);
        }
        else if(mMethodType == HttpsMethodType.HTTPS_POST){
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.connect();

            JSONObject jsonParameters = new JSONObject();
            Iterator it = mParameters.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<String, String> p = (Map.Entry<String, String>)it.next();
                String key = p.getKey().toString();
                String value = p.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                jsonParameters.put(key, value);
            }

            Logger.getInstance().d(TAG, jsonParameters.toString());
            byte[] outputInBytes = jsonParameters.toString().getBytes();

            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            os.flush();

            os.close();
        }else{
            Logger.getInstance().e(TAG, "unknown method type!");
        }

        long responseTime = System.currentTimeMillis();
        // getResponseCode sends the request if it has not been sent yet and waits for the status
        // line.
        int responseCode = connection.getResponseCode();
        String msg = connection.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:" + Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:" + msg);
        responseTime = System.currentTimeMillis() - responseTime;

        // The body is cached to disk right after it is read, so a later run can satisfy
        // checkLocalFile without a network call.
        if (responseCode == 200) {
            mResponse = Utils.getStringFromInputStream(connection.getInputStream());
            writeFile();
            Logger.getInstance().v(TAG," DownloadWTCMediaTaska get Response: " + mResponse);
            return true;
        }
        else if (responseCode >= 300){
            try {
                String errJson = Utils.getStringFromInputStream(connection.getInputStream());
                BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                BEErrorJsonTranslateResult result = translator.translate(errJson);
                if (result != null && result.getErrorCode() != null) {
                    Logger.getInstance().d(TAG, " get ErrorCode 1: " + result.getErrorCode());
                    Utils.setErrorCode(result.getErrorCode());
                    mBEErrorCode = result.getErrorCode();
                }
            }
            catch (Exception e)
            {
                String errJson = Utils.getStringFromInputStream(connection.getErrorStream());
                BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                BEErrorJsonTranslateResult result = translator.translate(errJson);
                if (result != null && result.getErrorCode() != null) {
                    Logger.getInstance().d(TAG, " get ErrorCode 1: " + result.getErrorCode());
                    Utils.setErrorCode(result.getErrorCode());
                    mBEErrorCode = result.getErrorCode();
                }
            }
        }
        return false;
    }
    /**
     * Caches mResponse at the same path checkLocalFile reads, deleting any older copy first so a
     * stale file cannot remain if the write fails partway.
     */
    private void writeFile()
    {
        if (mResponse == null){
            Logger.getInstance().d(TAG, "writeFile mResponse null");
            return;
        }
        String targetFileName = Utils.getFormatContentAssetFolder(mWeakContext.get()) + mComeFrom + "_"+ Utils.getFormatedWTCJSONFileName(mPackageName, mLastModifiedDate);
        Logger.getInstance().d(TAG, "writeFile targetFileName " + targetFileName);
        Utils.forceDeleteFile(targetFileName);

        final File wtcFile = new File(targetFileName);

        try {
            try(final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(wtcFile))) {
                // Encoded as UTF-8, while ReadFile decodes with the platform default charset.
                bos.write(mResponse.getBytes(StandardCharsets.UTF_8));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "exception raised: " + e);
            e.printStackTrace();
        }
    }
    /**
     * Downloads every file listed in the JSON that is not yet on disk. bSuccess starts true and
     * each loop runs only while it stays true, so the first failure skips all remaining files,
     * although the outer loop still advances. Each download writes to "<target>.tmp" and is
     * renamed to the target only when complete.
     */
    private void parseResponse()
    {
        if (mResponse == null) {
            bSuccess = false;
            return;
        } else {
            bSuccess = true;
            ContentWTCDetailJsonTranslator translator = new ContentWTCDetailJsonTranslator();
            ContentWTCDetailJsonTranslateResult translateResult = translator.translate(mResponse);

            if (translateResult.getContentsCount() > 0) {

                mDetailDataMap = translateResult.getContentWTCMediaDataMap();

                // Floats keep the percentage from being truncated by integer division: with 4
                // entries, after the first one 1/4*100 gives 25.
                float totalItems = mDetailDataMap.size();
                float currentItem = 0;

                for (HashMap.Entry<String, ContentWTCMediaData> contentWTC : mDetailDataMap.entrySet()) {

                    ContentWTCMediaData mediaData = contentWTC.getValue();

                    String strMediaId = mediaData.getMediaID();
                    Iterator iterator = mediaData.getSubMediaMap().entrySet().iterator();

                    // Sub-media downloads for one media ID; the key is the MIME type used in the
                    // file name, and the value is the URL to fetch.
                    while (iterator.hasNext() && bSuccess) {

                        Map.Entry<String, String> subMedia = (Map.Entry<String, String>) iterator.next();
                        String strMiMeType = subMedia.getKey();
                        String strMiUrl = subMedia.getValue();

                        String targetMediaFile = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                                mComeFrom + "_" + Utils.getFormatedWTCMEDIAFileName(mPackageName,strMediaId,strMiMeType);
                        Logger.getInstance().d(TAG, "targetMediaFile = " + targetMediaFile);

                        File targetMediaKey = new File(targetMediaFile);

                        // An existing target counts as done, which also lets an interrupted run
                        // skip files it already finished.
                        if (targetMediaKey.exists()) {
                            bSuccess = true;
                        }
                        else {
                            try {
                                boolean bTempComplete = false;
                                HttpURLConnection con = (HttpURLConnection) new URL(strMiUrl).openConnection();
                                // Each file download gets 20-second connect and read timeouts.
                                con.setConnectTimeout(20 * 1000);
                                con.setReadTimeout(20 * 1000);
                                long nTotalLength;

                                // A leftover ".tmp" from an interrupted run means part of the file
                                // is already present, so only the rest is requested.
                                File tempMediaKey = new File(targetMediaFile + ".tmp");
                                if (tempMediaKey.exists()) {
                                    Logger.getInstance().d(TAG, "temp target file existing = " + targetMediaFile + ".tmp");
                                    long downloadedFileSize = tempMediaKey.length();
                                    Logger.getInstance().d(TAG, "Range = " + downloadedFileSize);
                                    // Asks for the bytes after the partial file: with 1000 bytes
                                    // already saved, the header is "bytes=1000-".
                                    con.setRequestProperty("Range", "bytes=" + downloadedFileSize + "-");

                                    // getResponseCode sends the Range request before the file is
                                    // opened. If the server ignores the range and answers 200, the
                                    // temp file is overwritten from the start; any other status
                                    // (such as 206) appends to it.
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMediaKey,con.getResponseCode() != HttpURLConnection.HTTP_OK))) {
                                        con.connect();

                                        long contentLength = con.getContentLength();
                                        // Expected final size, meaning the bytes still to fetch
                                        // plus the bytes already saved; the space check uses this
                                        // figure.
                                        nTotalLength = contentLength + tempMediaKey.length();
                                        Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                                        Logger.getInstance().d(TAG,"nTotalLength = " + nTotalLength);
                                        Logger.getInstance().d(TAG,"nTotalLength/Consts.MBFactor = " +(nTotalLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                                        Logger.getInstance().d(TAG,"nTotalLength/Consts.MBFactor = " +(nTotalLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));

                                        // A length of -1 means the server sent none. It still
                                        // downloads, and -1 / 1048576 is 0 in Java integer
                                        // division, so the space check passes.
                                        if (contentLength == -1 || contentLength > 0) {
                                            // The download is abandoned only if the size in whole
                                            // MiB exceeds both
                                            // Utils.getAvailableInternalMemorySize() and
                                            // Utils.getMinimunClientStorageSpace. For example, a
                                            // 300 MiB file is refused when those return 200 and
                                            // 100, and allowed when the first returns 400.
                                            // Returning here ends parseResponse for all remaining
                                            // items.
                                            if ((nTotalLength / 1048576L) > Utils.getAvailableInternalMemorySize()) {
                                                if (nTotalLength / 1048576L > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
                                                    Logger.getInstance().d(TAG, "no space for download media for " + mPackageName + ", " + mediaData.getMediaID());
                                                    bSuccess = false;
                                                    con.disconnect();
                                                    ErrorLogHelper.appendErrorLog("C0005, " + Utils.getAvailableInternalMemorySize() + ", "
                                                            + mPackageName + ":" + mLastModifiedDate);
                                                    return;
                                                }
                                            }
                                            try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) {
                                                byte[] data = new byte[8192];
                                                int count = 0;
                                                // Stops copying once the task is cancelled; the
                                                // partial ".tmp" stays on disk so a later run can
                                                // resume it.
                                                while ((count = bis.read(data)) != -1 && !isCancelled()) {

                                                    bos.write(data, 0, count);
                                                }
                                                // Set even when the copy stopped because of
                                                // cancellation, which is why the rename below also
                                                // checks isCancelled.
                                                bTempComplete = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                bSuccess = false;
                                            }
                                        } else if (contentLength == 0) {
                                            // nothing left to fetch, the temp file is already complete
                                            bTempComplete = true;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bSuccess = false;
                                    }
                                }
                                else {
                                    // No partial file, so a new ".tmp" is created and filled from
                                    // the start of the response.
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMediaKey))) {
                                        con.connect();

                                        long contentLength = con.getContentLength();
                                        nTotalLength = contentLength;
                                        Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                                        Logger.getInstance().d(TAG,"contentLength/Consts.MBFactor = " +(contentLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                                        Logger.getInstance().d(TAG,"contentLength/Consts.MBFactor = " +(contentLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));
                                        // Here a zero length downloads nothing and leaves
                                        // bTempComplete false, so the empty ".tmp" is not renamed.
                                        // A later run then takes the resume branch for that file.
                                        if (contentLength == -1 || contentLength > 0) {
                                            if ((contentLength / 1048576L) > Utils.getAvailableInternalMemorySize()) {
                                                if (nTotalLength / 1048576L > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
                                                    Logger.getInstance().d(TAG, "no space for download media for " + mPackageName + ", " + mediaData.getMediaID());
                                                    bSuccess = false;
                                                    con.disconnect();
                                                    return;
                                                }
                                            }
                                            try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) {
                                                byte[] data = new byte[8192];
                                                int count = 0;
                                                while ((count = bis.read(data)) != -1 && !isCancelled()) {

                                                    bos.write(data, 0, count);
                                                }
                                                bTempComplete = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                bSuccess = false;
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bSuccess = false;
                                    }
                                }
                                // The rename happens only after a complete, uncancelled,
                                // error-free copy, so a target file is never left half-written
                                // under its final name.
                                if (bSuccess && bTempComplete && tempMediaKey.exists() && !isCancelled()) {
                                    /* delete previous files first */
                                    if (targetMediaKey.exists())
                                        targetMediaKey.delete();

                                    tempMediaKey.renameTo(targetMediaKey);
                                }
                            } catch (Exception e) {
                                Logger.getInstance().e(TAG, "exception raised: " + e);
                                e.printStackTrace();
                                bSuccess = false;
                            }
                        }
                    }
                    // Model files are fetched the same way, but only while bSuccess is still true
                    // after the sub-media loop.
                    Iterator model_iterator = mediaData.getModelMap().entrySet().iterator();

                    while (model_iterator.hasNext() && bSuccess) {
                        Map.Entry<String, String> modelElement = (Map.Entry<String, String>) model_iterator.next();
                        String strModelType = modelElement.getKey();
                        String strModelUrl = modelElement.getValue();

                        String targetMediaFile = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                                Utils.getFormatedWTCModelFileName(mPackageName,strMediaId,strModelType);
                        Logger.getInstance().d(TAG, "targetMediaFile = " + targetMediaFile);

                        File targetMediaKey = new File(targetMediaFile);

                        // Creates the model folder for this package and media ID before any check
                        // or download; mkdirs leaves an existing folder unchanged.
                        String targetMediaFolder = Utils.getFormatContentAssetFolder(mWeakContext.get()) +
                        Utils.getFormatedWTCModelFolderName(mPackageName,strMediaId,true);
                        Logger.getInstance().d(TAG, "create targetMediaFolder " + targetMediaFolder);

                        File targetFolder = new File(targetMediaFolder);
                        targetFolder.mkdirs();
                        if (targetMediaKey.exists()) {
                            bSuccess = true;
                        }
                        else {
                            try {
                                boolean bTempComplete = false;
                                HttpURLConnection con = (HttpURLConnection) new URL(strModelUrl).openConnection();
                                con.setConnectTimeout(20 * 1000);
                                con.setReadTimeout(20 * 1000);

                                long nTotalLength;

                                File tempMediaKey = new File(targetMediaFile + ".tmp");

                                if (tempMediaKey.exists()) {
                                    Logger.getInstance().d(TAG, "temp target file existing = " + targetMediaFile + ".tmp");
                                    long downloadedFileSize = tempMediaKey.length();
                                    Logger.getInstance().d(TAG, "Range = " + downloadedFileSize);
                                    con.setRequestProperty("Range", "bytes=" + downloadedFileSize + "-");

                                    // As in the sub-media branch, this status read sends the Range
                                    // request and decides whether to append or overwrite.
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMediaKey,con.getResponseCode() != HttpURLConnection.HTTP_OK))) {
                                        con.connect();

                                        long contentLength = con.getContentLength();
                                        nTotalLength = contentLength + tempMediaKey.length();

                                        Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                                        Logger.getInstance().d(TAG,"nTotalLength = " + nTotalLength);
                                        Logger.getInstance().d(TAG,"nTotalLength/Consts.MBFactor = " + (nTotalLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                                        Logger.getInstance().d(TAG,"nTotalLength/Consts.MBFactor = " + (nTotalLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));

                                        if (contentLength == -1 || contentLength > 0) {
                                            if ((nTotalLength / 1048576L) > Utils.getAvailableInternalMemorySize()) {
                                                if ((nTotalLength / 1048576L) > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
                                                    Logger.getInstance().d(TAG, "no space for download media for " + mPackageName + ", " + mediaData.getMediaID());
                                                    bSuccess = false;
                                                    con.disconnect();
                                                    ErrorLogHelper.appendErrorLog("C0005, " + Utils.getAvailableInternalMemorySize() + ", "
                                                            + mPackageName + ":" + mLastModifiedDate);
                                                    return;
                                                }
                                            }
                                            try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) {
                                                byte[] data = new byte[8192];
                                                int count = 0;
                                                while ((count = bis.read(data)) != -1 && !isCancelled()) {

                                                    bos.write(data, 0, count);
                                                }
                                                bTempComplete = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                bSuccess = false;
                                            }
                                        } else if (contentLength == 0) {
                                            // nothing left to fetch, the temp file is already complete
                                            bTempComplete = true;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bSuccess = false;
                                    }
                                }
                                else {
                                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMediaKey))) {
                                        con.connect();

                                        long contentLength = con.getContentLength();
                                        nTotalLength = contentLength;

                                        Logger.getInstance().d(TAG,"contentLength = " + contentLength);
                                        Logger.getInstance().d(TAG,"contentLength/Consts.MBFactor = " + (contentLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
                                        Logger.getInstance().d(TAG,"contentLength/Consts.MBFactor = " + (contentLength/1048576L));
                                        Logger.getInstance().d(TAG,"Utils.getMinimunClientStorageSpace(mWeakContext.get() = " + Utils.getMinimunClientStorageSpace(mWeakContext.get()));

                                        if (contentLength == -1 || contentLength > 0) {
                                            // Both limits must be exceeded for the download to be
                                            // refused, matching the nested checks in the other
                                            // branches.
                                            if ((contentLength / 1048576L) > Utils.getAvailableInternalMemorySize() &&
                                                    (nTotalLength / 1048576L) > Utils.getMinimunClientStorageSpace(mWeakContext.get())) {
                                                Logger.getInstance().d(TAG, "no space for download media for " + mPackageName + ", " + mediaData.getMediaID());
                                                bSuccess = false;
                                                con.disconnect();
                                                return;
                                            }
                                            try (BufferedInputStream bis = new BufferedInputStream(con.getInputStream())) {
                                                byte[] data = new byte[8192];
                                                int count = 0;
                                                while ((count = bis.read(data)) != -1 && !isCancelled()) {

                                                    bos.write(data, 0, count);
                                                }
                                                bTempComplete = true;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                bSuccess = false;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        bSuccess = false;
                                    }
                                }
                                if (bSuccess && bTempComplete && tempMediaKey.exists() && !isCancelled()) {
                                    /* delete previous files first */
                                    if (targetMediaKey.exists())
                                        targetMediaKey.delete();

                                    tempMediaKey.renameTo(targetMediaKey);
                                }
                            } catch (Exception e) {
                                Logger.getInstance().e(TAG, "exception raised: " + e);
                                e.printStackTrace();
                                bSuccess = false;
                            }
                        }
                    }
                    // Progress counts media entries, not bytes, and is published only while no
                    // download has failed.
                    currentItem++;
                    if (bSuccess && totalItems>0) {
                        publishProgress((int) ((currentItem / totalItems) * 100));
                    }
                }
            }
        }
    }
    private void prepareParameters() {
        mParameters = new HashMap<String, String>();
    }

    /**
     * Builds the request URL: host, then the API path with "{contentId}" replaced by the package
     * name, then "key=value" pairs joined by "&". Null parameters give just host plus path. An
     * empty but non-null map returns the host alone, without the API path.
     */
    private String generateRequest(final String host, HashMap<String, String> params){
        if(params != null && params.isEmpty()){
            Logger.getInstance().w(TAG, "no parameter!");

            return host;
        }

        String strAPI = host + mCMSDOWNLOADAPKAPI.toString().replace("{contentId}",this.mPackageName);

        if(params != null){

            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            while(it.hasNext()){
                Map.Entry<String, String> p = it.next();
                String key = p.getKey().toString();
                String value = p.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);

                // Entries whose key is "pid" are left out of the query; every other value is
                // URL-encoded as UTF-8, and "NA" is used if encoding fails.
                if(key != "pid"){
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        Logger.getInstance().e(TAG, "URLEncode Failed on "+value);
                        value = "NA";
                    }

                    // The separator is added only when another entry follows, so the query never
                    // ends with "&".
                    if(it.hasNext()){
                        strAPI += key + "=" + value + "&";
                    }else{
                        strAPI += key + "=" + value;
                    }
                }
            }
        }

        return strAPI;
    }

    /**
     * The listener is called from onProgressUpdate and onPostExecute; a null listener turns every
     * report into a no-op.
     */
    public void setListener(final IContentAPKDownloadListener listener) {
        mListener = listener;
    }

    public String getPackageName() {return mPackageName;}

    /**
     * Returns the last-modified date passed to Init, which this task uses as its version.
     */
    public String getVersionCode() {return mLastModifiedDate;}
}
