/*
 * Downloads content metadata from a cloud endpoint on a background thread and merges it into a
 * caller-owned map of ContentData keyed by package name, then tells a listener on the UI thread
 * that the cloud fetch finished. Init must run before execute to supply the context, both shared
 * maps and the host, and setListener should be called before the task completes. doInBackground
 * stops early unless the content feature block is enabled, a connection is available and flight
 * mode is off. Otherwise getResponse stores the HTTP status and body in fields, and parseResponse
 * reads those fields to update the maps. When a local item is subscribed and the cloud copy is
 * newer, the cloud copy goes into the updating map and the local item is left unchanged.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.CMSController;
import com.jalvera.portal.ContentData;
import com.jalvera.portal.ContentFetchResponse;
import com.jalvera.portal.ContentJsonTranslateResult;
import com.jalvera.portal.ContentJsonTranslator;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.IContentFetchListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class FetchCloudContentTask
 * * fetch content from cloud
 * * parse returned json
 * * update contentData list
 */
public class FetchCloudContentTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "jalvera.portal.FetchCloudContentTask";

    /**
     * Concatenated after mHost to form the request path in both the GET and POST branches.
     */
    private final CMSAPI mAPI = CMSAPI.REQUEST_Content;
    private final boolean bDebug = false;
    private String mHost;
    private String mResponse;
    /**
     * Starts at 0, which is outside the 200–299 range that parseResponse checks, until getResponse
     * records a real status.
     */
    private int mResponseStatus = 0;
    private boolean bLoginResult;
    /**
     * Held weakly so the task does not keep the Context alive; each user checks or tolerates a
     * null get().
     */
    private WeakReference<Context> mWeakContext;
    private int nErrorCode;
    private String mBEErrorCode;
    private HashMap<String, String> mParameters;//hashmap keep name-value pare
    private HttpsMethodType mMethodType;
    /**
     * Owned by the caller and updated in place; the ConcurrentHashMap type allows other threads to
     * read it while the task writes.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataHashMap; //key is packagename
    /**
     * Receives the cloud copies of subscribed items so that the live entries in the main map are
     * not overwritten.
     */
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private IContentFetchListener mListener;

    public FetchCloudContentTask() {
    }

    /**
     * Call before execute. It sets the method to GET, so the query-string path of generateRequest
     * is the one used unless mMethodType is changed.
     */
    public void Init(Context context, ConcurrentHashMap<String, ContentData> pContentMap, ConcurrentHashMap<String, ContentData> pUpdateContentMap) {
        mWeakContext = new WeakReference<>(context);
        mContentDataHashMap = pContentMap;
        mUpdatingContentDataMap = pUpdateContentMap;
        mHost = Utils.getHost();
        mMethodType = HttpsMethodType.HTTPS_GET;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG, "doInBackground");

        if (false == Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_CMSCONTENT.getValue(), mWeakContext.get())) {
            return null;
        }
        // Only a return value of exactly 1 counts as connected; any other value skips the fetch.
        if (Utils.isConnectionAvailable() != 1) {
            return null;
        }
        if (CMSController.mFlightMode) {
            return null;
        }

        // Receives the translator's error in parseResponse.
        ContentFetchResponse fetchRspn = new ContentFetchResponse();

        //connection available and feature block enabled
        try {
            //get response
            getResponse();
            //parse response
            parseResponse(fetchRspn);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // This runs on the UI thread after doInBackground returns, including the early returns.
        if (mListener != null) {
            mListener.onContentFetchComplete(FetchType.FETCH_TYPE_CLOUD);
        }
    }

    /**
     * Returns true only for 200 or 204, the two cases that set mResponse. On any other status
     * mResponse stays null, so parseResponse does nothing.
     */
    private boolean getResponse() throws InterruptedException, JSONException, IOException {
        Logger.getInstance().d(TAG, "FetchCloudContentTask get response");
        String specificHost;
        prepareParameters();
        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            specificHost = generateRequest(mHost, mParameters);
        } else { //HTTP_POST
            specificHost = mHost + mAPI;
        }

        Logger.getInstance().d(TAG, "request:" + specificHost);

        URL url = new URL(specificHost);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {

        // Both limits are 5000 ms. A timeout raises an IOException, which doInBackground catches.
        urlConn.setConnectTimeout(5000);
        urlConn.setReadTimeout(5000);

        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            urlConn.setRequestMethod("GET");
            urlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConn.setRequestProperty("Accept", "application/json");
            // The auth key header is added only in the GET branch.
            urlConn.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());
        } else if (mMethodType == HttpsMethodType.HTTPS_POST) {
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);   // means don't use cached date, need the latest response
            urlConn.setAllowUserInteraction(false); //not allow users to interact with, and by default the value of this field is the value of the setDefaultAllowUserInteraction method.
            urlConn.setRequestProperty("Content-Type", "application/json");
            urlConn.setRequestMethod("POST");
            // The connection is opened before the body is written. Each parameter becomes a string
            // property of one JSON object, for example {"oid":"..."}.
            urlConn.connect();

            JSONObject paramObject = new JSONObject();
            Iterator it = mParameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry) it.next();
                // pairs.getKey() is parameter name, pairs.getValue() is value
                String key = pairs.getKey().toString();
                String value = pairs.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                paramObject.put(key, value);
            }
            Logger.getInstance().d(TAG, paramObject.toString());
            byte[] data = paramObject.toString().getBytes();
            OutputStream outputStream = urlConn.getOutputStream();

            outputStream.write(data);

            outputStream.flush();
            outputStream.close();

        } else {
            Logger.getInstance().e(TAG, "unknown method type!");
        }

        long requestStart = System.currentTimeMillis();

        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status line arrives.
        int responseCode = urlConn.getResponseCode();
        mResponseStatus = responseCode;
        String responseMessage = urlConn.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:" + Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:" + responseMessage);
        long requestEnd = System.currentTimeMillis();

        // handle cases.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
            // succeed,read the response
            if (responseCode == HttpURLConnection.HTTP_OK) {
                mResponse = Utils.getStringFromInputStream(urlConn.getInputStream());
            } else {
                // A 204 has no body, so an empty JSON object is given to the translator instead of
                // an empty string.
                mResponse = "{}";
            }
            Logger.getInstance().d(TAG, mResponse);

        } else {
            // Statuses from 201 to 299 other than 204, and any below 200, return false without
            // reading a body or recording an error code.
            if (responseCode >= 300) {
                // For error statuses HttpURLConnection.getInputStream throws an IOException, so
                // the catch block usually does the work and reads getErrorStream instead.
                try {
                    String response = Utils.getStringFromInputStream(urlConn.getInputStream());
                    BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult result = translator.translate(response);
                    if (result != null && result.getErrorCode() != null) {
                        Logger.getInstance().d(TAG, " get ErrorCode 1: " + result.getErrorCode());
                        // keep error code for diagnose
                        Utils.setErrorCode(result.getErrorCode());
                        // The error code is kept both globally through Utils and on this task.
                        mBEErrorCode = result.getErrorCode();
                    }
                } catch (Exception e) {
                    String response = Utils.getStringFromInputStream(urlConn.getErrorStream());
                    BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult result = translator.translate(response);
                    if (result != null && result.getErrorCode() != null) {
                        Logger.getInstance().d(TAG, " get ErrorCode 2: " + result.getErrorCode());
                        Utils.setErrorCode(result.getErrorCode());
                        mBEErrorCode = result.getErrorCode();
                    }
                }
            }
            return false;
        }
        return true;
        } finally {
            // Runs on every return and on any exception thrown after the connection was opened.
            urlConn.disconnect();
        }
    }

    private void parseResponse(ContentFetchResponse fetchRspn) {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        // A null response means the request failed or was never made, and the maps are left
        // untouched.
        if (mResponse == null) {
            return;
        }

        ContentJsonTranslator translator = new ContentJsonTranslator();
        ContentJsonTranslateResult result = translator.translate(mResponse);

        // Cloud-origin entries move from state 0 to 1 here. Items found in this response are
        // raised to 2 below, so an entry still at 1 after the loop was not present in the cloud
        // reply.
        if (mResponseStatus >= HttpURLConnection.HTTP_OK && mResponseStatus < 300) {
            for (Map.Entry<String, ContentData> entry : mContentDataHashMap.entrySet()) {
                ContentData data = entry.getValue();
                // cloud-origin data still in its initial sync state is marked as synced
                if (data.getComeFrom().equals("CL") && data.getCloudedState() == 0) {
                    data.setCloudedState(1);
                }
            }
        }

        fetchRspn.setError(result.getError());

        Logger.getInstance().i(TAG, "ContentDatas count: " + result.getContentsCount());
        // With zero items, only the state change above and the error are applied.
        if (result.getContentsCount() > 0) {
            ArrayList<ContentData> contentDataArrayList = result.getContentDatas();

            for (int i = 0; i < contentDataArrayList.size(); i++) {
                ContentData contentDataCloud = contentDataArrayList.get(i);
                // Marking each item as "CL" makes it eligible for the state check above on later
                // fetches.
                contentDataCloud.setComeFrom("CL");

                String keyName = contentDataCloud.getPackageName();
                Logger.getInstance().d(TAG, i + "th contentDataCloud PackageName = " + keyName + " version code = " + contentDataCloud.getVersionCode());

                ContentData contentData = mContentDataHashMap.get(keyName);
                if (contentData != null) {
                    Logger.getInstance().d(TAG, "CMS set content memory alive " + contentData.getPackageName());
                    // State 2 is set on every matched local entry, even when its date is not older
                    // and no fields are copied.
                    contentData.setCloudedState(2);

                    // Dates are compared as numeric strings. For example, local "100" and cloud
                    // "200" update the entry, while equal values copy nothing. A value that is not
                    // numeric throws NumberFormatException, which doInBackground does not catch.
                    if (Long.valueOf(contentData.getLastModifiedDate()) < Long.valueOf(contentDataCloud.getLastModifiedDate())) {
                        // Entries that are not subscribed are overwritten in place, so every
                        // holder of the same ContentData object sees the new fields.
                        if (!contentData.getSubscribed()) {
                            //set content detail
                            contentData.setLastModifiedDate(contentDataCloud.getLastModifiedDate());
                            contentData.setContentBinaryPublishDate(contentDataCloud.getContentBinaryPublishDate());
                            contentData.setInstallSize(contentDataCloud.getInstallSize());
                            contentData.setTitle(contentDataCloud.getTitle());
                            contentData.setContentDesc(contentDataCloud.getContentDesc());
                            contentData.setVersionName(contentDataCloud.getVersionName());
                            contentData.setVersionCode(contentDataCloud.getVersionCode());
                            contentData.setContentName1(contentDataCloud.getContentName1());
                            contentData.setContentName2(contentDataCloud.getContentName2());
                            contentData.setContentCategoryName(contentDataCloud.getContentCategoryName());
                            contentData.setGalleryCount(contentDataCloud.getGalleryCount());
                            //set content detail
                            contentData.setContentID(contentDataCloud.getContentID());

                            //set cloud state
                            contentData.setCloudedState(2);
                            
                            // The square image has its own field. Every other asset type fills a
                            // gallery slot at its value minus one, so a type whose value is 1
                            // writes slot 0.
                            for (AssetType assetType : AssetType.values()) {
                                if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                                    contentData.setCloudSquareImagePath(contentDataCloud.getCloudSquareImagePath());
                                } else {
                                    contentData.setGalleryCloudPath(assetType.getValue() - 1, contentDataCloud.getGalleryCloudPath(assetType.getValue() - 1));
                                    contentData.setGalleryTitle(assetType.getValue() - 1, contentDataCloud.getGalleryTitle(assetType.getValue() - 1));
                                }
                            }
                        } else { //subscribed content: keep the cloud data in the updating map
                            Logger.getInstance().d(TAG, "CMS set content cloud alive " + contentDataCloud.getPackageName());
                            contentDataCloud.setCloudedState(2);
                            // The main map keeps the subscribed local object, and the newer cloud
                            // copy waits in the updating map under the same package name.
                            mUpdatingContentDataMap.put(keyName, contentDataCloud);
                        }
                    }
                } else { // contentData is null, it is new data
                    Logger.getInstance().d(TAG, "CMS set content cloud alive " + contentDataCloud.getPackageName());
                    contentDataCloud.setCloudedState(2);
                    contentData = contentDataCloud;
                }
                // An existing entry is put back as the same object, and a new package adds the
                // cloud object itself.
                mContentDataHashMap.put(keyName, contentData);
            }
        }
    }

    /**
     * A new map is built on each call with the single "oid" entry. If the context has been
     * collected, it returns early and mParameters is not replaced.
     */
    private void prepareParameters() {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        mParameters = new HashMap<String, String>();
        String oidValue = Utils.getoid(mWeakContext.get());
        mParameters.put("oid", oidValue);
    }

    /**
     * Builds host + mAPI + "?" followed by the encoded pairs. For example, oid "ab c" gives
     * "...?oid=ab+c", because URLEncoder turns a space into '+'. An empty map returns the bare
     * host with no API path. A null map yields the path ending in "?".
     */
    private String generateRequest(String host, HashMap<String, String> parameters) {
        if (parameters != null && parameters.isEmpty()) {
            Logger.getInstance().w(TAG, "no parameter!");
            return host;
        }
        String newHost = host + mAPI;
        newHost += "?";
        if (parameters != null) {
            Iterator paramIter = parameters.entrySet().iterator();
            while (paramIter.hasNext()) {
                Map.Entry<String, String> pairs = (Map.Entry<String, String>) paramIter.next();
                // pairs.getKey() is parameter name, pairs.getValue() is value
                String key = pairs.getKey().toString();
                String value = pairs.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                String encodedValue = null;
                if (key == "pid") {
                    encodedValue = value;
                } else {
                    try {
                        encodedValue = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        Logger.getInstance().e(TAG, "URLEncode Failed on " + value);
                        // If encoding fails, "NA" is sent in place of the value, so the request
                        // still goes out.
                        encodedValue = "NA";
                    }
                    // "&" is added only when another entry follows, so a single oid produces no
                    // separator.
                    if (paramIter.hasNext()) {
                        newHost += key + "=" + encodedValue + "&";
                    } else {
                        newHost += key + "=" + encodedValue;

                    }
                }
            }
        }
        return newHost;
    }

    /**
     * The listener is called once, from onPostExecute, with FETCH_TYPE_CLOUD.
     */
    public void setListener(IContentFetchListener listener) {
        mListener = listener;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
