/*
 * Pages through a cloud content list over HTTPS and merges each returned entry into a shared
 * content map keyed by package name, then tells an optional listener on completion. Init must run
 * before execute, because it sets the context, the two shared maps, the host and the GET method.
 * doInBackground first checks a feature flag, connectivity and flight mode, then loops. Each pass
 * calls getResponse, which rebuilds the page/limit parameters, sends the request, and stores the
 * body in mResponse and the status in mResponseStatus. On success parseResponse updates the maps
 * and sets bDataAvailable and mPage when another page should be fetched.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.CMSController;
import com.jalvera.portal.ContentData;
import com.jalvera.portal.ContentFetchResponse;
import com.jalvera.portal.ContentWTCJsonTranslateResult;
import com.jalvera.portal.ContentWTCJsonTranslator;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchCloudWTCContentTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "jalvera.portal.FetchCloudWTCContentTask";
    /**
     * Held weakly; getResponse, parseResponse and prepareParameters each re-read it and stop when
     * the context has been collected.
     */
    private WeakReference<Context> mWeakContext;
    private final CMSAPI mAPI = CMSAPI.REQUEST_CONTENTLIST_WTC;
    private HttpsMethodType mMethodType;
    private HashMap<String, String> mParameters;
    private String mHost;
    private String mResponse;
    private int mResponseStatus;
    /**
     * Shared map owned by the caller, keyed by package name; entries are updated in place, added,
     * or replaced by put.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataHashMap;
    /**
     * Receives newer cloud versions of entries the user is subscribed to, so the entry already in
     * the main map is left unchanged.
     */
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private boolean bLoginResult;
	private IContentFetchListener mListener;
	private final boolean bDebug = false;
	/**
	 * Starts true so the fetch loop runs at least once; each pass clears it, and only a full page
	 * in parseResponse sets it again.
	 */
	private boolean bDataAvailable;
    private String nErrorCode;
    /**
     * One-based page number sent as "page"; incremented after each full page.
     */
    private int mPage;
    /**
     * Used both as the "limit" query value and as the full-page threshold that decides whether to
     * fetch the next page.
     */
    private final int mMaxLimit = 50;

    public FetchCloudWTCContentTask(){
        mResponseStatus = 0;
        bDataAvailable = true;
        mPage = 1;
    }

    /**
     * doInBackground dereferences mWeakContext, so this must be called before execute; the request
     * method is always GET here, so the POST branch in getResponse runs only if mMethodType is
     * changed elsewhere.
     */
    public void Init(Context context, ConcurrentHashMap<String, ContentData> contentDataHashMap, ConcurrentHashMap<String, ContentData> updatingContentDataHashMap){
        mWeakContext = new WeakReference<Context>(context);
        mContentDataHashMap = contentDataHashMap;
        mUpdatingContentDataMap = updatingContentDataHashMap;
        mHost = Utils.getWTCHost();
        mMethodType = HttpsMethodType.HTTPS_GET;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().d(TAG, "doInBackground");
        // Any failed guard returns before a request is made, and onPostExecute still notifies the
        // listener.
        if (!Utils.isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_WTCCONTENT.getValue(), mWeakContext.get()))
            return null;
        if (Utils.isConnectionAvailable() != 1)
            return null;
        if (CMSController.mFlightMode == true)
            return null;

        // Example: with 120 cloud entries, page 1 returns 50 and page 2 returns 50, so both set
        // bDataAvailable; page 3 returns 20, which clears it and ends the loop.
        while (bDataAvailable) {
            try {
                // Cleared before the request, so a failed request, a caught exception or an empty
                // page ends the loop instead of retrying forever.
                bDataAvailable = false;
                ContentFetchResponse response = new ContentFetchResponse();
                if (getResponse())
                    parseResponse(response);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
		// Runs on the UI thread after the loop, whether or not any page succeeded.
		if (mListener != null)
			mListener.onContentFetchComplete(FetchType.FETCH_TYPE_CLOUDWTC);
	}

    /**
     * Returns true only for HTTP 200 or 204, leaving the body in mResponse; any other status
     * records a backend error code when one can be parsed and returns false.
     */
    private boolean getResponse() throws InterruptedException, JSONException, IOException {
        Logger.getInstance().d(TAG, "get response");
        Context context = mWeakContext.get();
        if (context == null)
            return false;

        prepareParameters();
        String requestUrl = mHost;
        // GET puts the parameters in the query string; POST uses the bare API path and sends the
        // parameters as a JSON body.
        if (mMethodType == HttpsMethodType.HTTPS_GET)
            requestUrl = generateRequest(requestUrl, mParameters);
        else
            requestUrl = requestUrl + mAPI;

        Logger.getInstance().d(TAG, "request:" + requestUrl);
        URL url = new URL(requestUrl);
        HttpURLConnection mHttpURLConnection = (HttpURLConnection) url.openConnection();
        try {
        // Both connect and read time out after 5000 ms; a timeout surfaces as an IOException
        // caught in doInBackground.
        mHttpURLConnection.setConnectTimeout(5000);
        mHttpURLConnection.setReadTimeout(5000);
        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            mHttpURLConnection.setRequestMethod("GET");
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            mHttpURLConnection.setRequestProperty("Accept", "application/json");
            // The auth token, organization id and default-locale language are sent on every GET.
            mHttpURLConnection.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());
            mHttpURLConnection.setRequestProperty("Vml-Org-Id", Utils.getoid(context));
            mHttpURLConnection.setRequestProperty("lang", Locale.getDefault().toString());
        } else if (mMethodType == HttpsMethodType.HTTPS_POST){
            mHttpURLConnection.setDoOutput(true);
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setUseCaches(false);
            mHttpURLConnection.setAllowUserInteraction(false);
            mHttpURLConnection.setRequestProperty("Content-Type", "application/json");
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.connect();

            // Every parameter is written as a string-valued JSON property, e.g.
            // {"page":"1","limit":"50"}.
            JSONObject jsonData = new JSONObject();
            for (Map.Entry<String, String> entry : mParameters.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                jsonData.put(key, value);
            }
            Logger.getInstance().d(TAG,  jsonData.toString());
            byte[] postData = jsonData.toString().getBytes();
            OutputStream os = mHttpURLConnection.getOutputStream();
            os.write(postData);
            os.flush();
            os.close();
        } else {
            Logger.getInstance().e(TAG,  "unknown method type!");
        }

        System.currentTimeMillis();
        int responseCode = mHttpURLConnection.getResponseCode();
        mResponseStatus = responseCode;
        String responseMessage = mHttpURLConnection.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:" + Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:" + responseMessage);
        System.currentTimeMillis();

        // A 204 is stored as an empty JSON object, so the translator still receives parseable
        // input.
        if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_NO_CONTENT)){
            if (responseCode == HttpURLConnection.HTTP_OK)
                mResponse = Utils.getStringFromInputStream(mHttpURLConnection.getInputStream());
            else
                mResponse = "{}";
            Logger.getInstance().d(TAG, mResponse);
            return true;
        } else if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE){
            // try get detail failure from inputstream
            try {
                // For error statuses HttpURLConnection's getInputStream throws, so the catch block
                // reads the same error detail from getErrorStream instead.
                String jstring = Utils.getStringFromInputStream(mHttpURLConnection.getInputStream());
                BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                BEErrorJsonTranslateResult result = translator.translate(jstring);
                if (result != null) {
                    if (result.getErrorCode() != null) {
                        Logger.getInstance().d(TAG, " get ErrorCode 1: " + result.getErrorCode());
                        // The code is stored both globally and in nErrorCode.
                        Utils.setErrorCode(result.getErrorCode());
                        nErrorCode = result.getErrorCode();
                    }
                }
            } catch (Exception e) {
                // try get detail failure from errorstream
                String jstring = Utils.getStringFromInputStream(mHttpURLConnection.getErrorStream());
                BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
                BEErrorJsonTranslateResult result = translator.translate(jstring);
                if (result != null) {
                    if (result.getErrorCode() != null) {
                        Logger.getInstance().d(TAG, " get ErrorCode 2: " + result.getErrorCode());
                        Utils.setErrorCode(result.getErrorCode());
                        nErrorCode = result.getErrorCode();
                    }
                }
            }
        }

        // Other 2xx codes and 1xx codes also fall through to false; the finally block disconnects
        // on every path, including exceptions.
        return false;
        } finally {
            mHttpURLConnection.disconnect();
        }
    }

    /**
     * Only reached after getResponse returned true, so mResponseStatus is 200 or 204 here.
     */
    private void parseResponse(ContentFetchResponse response){
        Context context = mWeakContext.get();
        if (context == null)
            return;

        if (mResponse == null)
            return;

        ContentWTCJsonTranslator translator = new ContentWTCJsonTranslator();
        ContentWTCJsonTranslateResult result = translator.translate(mResponse);

        // Before merging, each existing "WT" entry in state 0 is moved to 1. Entries found in this
        // page are then set to 2, and entries already at 2 from earlier pages are not touched.
        if ((HttpURLConnection.HTTP_OK <= mResponseStatus) && (HttpURLConnection.HTTP_MULT_CHOICE > mResponseStatus)) {
            Iterator it = mContentDataHashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ContentData content = (ContentData)pair.getValue();
                if (content.getComeFrom().equals("WT")) {
                    if (content.getCloudedState() == 0) {
                        content.setCloudedState(1);
                    }
                }
            }
        }

        response.setError(result.getError());
        Logger.getInstance().i(TAG, "ContentDatas count: " + result.getContentsCount());
        if (result.getContentsCount() > 0) {
            ArrayList<ContentData> contentDatas = result.getContentDatas();
            for (int i = 0; i < contentDatas.size(); ++i) {
                ContentData contentDataWTC = contentDatas.get(i);
                ContentData updatingContentData;
                String contentID;
                contentDataWTC.setComeFrom("WT");
                // The package name, not the content id, is the map key.
                contentID = contentDataWTC.getPackageName();
                Logger.getInstance().d(TAG, i + "th contentDataWTC ContentID = " + contentDataWTC.getPackageName() + " version code = " + contentDataWTC.getVersionCode());
                updatingContentData = mContentDataHashMap.get(contentID);
                if (updatingContentData != null) {
                    Logger.getInstance().d(TAG, "WTC set content memory alive " + updatingContentData.getPackageName());
                    updatingContentData.setCloudedState(2);
                    Logger.getInstance().d(TAG, "WTC update for last modifiedDate " + updatingContentData.getPackageName() + " " + updatingContentData.getLastModifiedDate() + ", " + contentDataWTC.getLastModifiedDate());
                    // Both dates are parsed as decimal longs, and the entry is refreshed only when
                    // the cloud date is strictly newer; equal dates keep the local data.
                    if (Long.valueOf(updatingContentData.getLastModifiedDate()) <
                            Long.valueOf(contentDataWTC.getLastModifiedDate())) {
                        Logger.getInstance().d(TAG, "WTC set updating " + updatingContentData.getPackageName());
                        // Unsubscribed entries are overwritten field by field in place, so the
                        // object already in the map keeps its identity.
                        if (!updatingContentData.getSubscribed()) {
                            Logger.getInstance().d(TAG, "WTC set updating not subscribed"+ updatingContentData.getPackageName());
                            updatingContentData.setLastModifiedDate(contentDataWTC.getLastModifiedDate());
                            updatingContentData.setContentBinaryPublishDate(contentDataWTC.getLastModifiedDate());
                            updatingContentData.setInstallSize(contentDataWTC.getInstallSize());
                            updatingContentData.setTitle(contentDataWTC.getTitle());
                            updatingContentData.setContentDesc(contentDataWTC.getContentDesc());
                            updatingContentData.setVersionName(contentDataWTC.getVersionName());
                            updatingContentData.setVersionCode(contentDataWTC.getVersionCode());
                            updatingContentData.setContentName1(contentDataWTC.getContentName1());
                            updatingContentData.setContentName2(contentDataWTC.getContentName2());
                            updatingContentData.setContentCategoryName(contentDataWTC.getContentCategoryName());
                            updatingContentData.setContentID(contentDataWTC.getContentID());
                            updatingContentData.setPackageName(contentDataWTC.getPackageName());
                            updatingContentData.setCloudedState(2);
                            updatingContentData.setAuthor(contentDataWTC.getAuthor());

                            // The square image has its own path; every other asset type copies the
                            // gallery path at index value - 1, e.g. a type with value 3 uses index
                            // 2.
                            for (AssetType assetType : AssetType.values()) {
                                if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                                    updatingContentData.setCloudSquareImagePath(contentDataWTC.getCloudSquareImagePath());
                                } else {
                                    updatingContentData.setGalleryCloudPath(assetType.getValue() - 1, contentDataWTC.getGalleryCloudPath(assetType.getValue() - 1));
                                }
                            }
                        }else{
                            // For a subscribed entry the newer cloud copy goes only into the
                            // updating map, and the main map keeps the existing object.
                            Logger.getInstance().d(TAG, "WTC set content cloud alive " + contentDataWTC.getContentID());
                            contentDataWTC.setCloudedState(2);
                            mUpdatingContentDataMap.put(contentID, contentDataWTC);
                        }
                    }
                } else {
                    // An entry not yet in the map is added as the cloud object itself.
                    Logger.getInstance().d(TAG, "CMS set content cloud alive " + contentDataWTC.getPackageName());
                    contentDataWTC.setCloudedState(2);
                    updatingContentData = contentDataWTC;
                }

                // Puts back either the existing object or the new cloud entry under the same
                // package-name key.
                mContentDataHashMap.put(contentID, updatingContentData);
            }

            // A page of exactly 50 also triggers another request, which may come back empty and
            // then stop the loop.
            if (result.getContentsCount() >= mMaxLimit) {
                bDataAvailable = true;
                mPage++;
            } else {
                bDataAvailable = false;
            }
        }
    }

    /**
     * Rebuilds the map on each call so it reflects the current mPage; if the context is gone, the
     * previous map is kept.
     */
    private void prepareParameters(){
        Context context = mWeakContext.get();
        if (context == null)
            return;

        mParameters = new HashMap<String, String>();
        mParameters.put("page", String.valueOf(mPage));
        mParameters.put("limit", String.valueOf(mMaxLimit));
    }

    /**
     * Builds host + API string + "?" + key=value pairs, e.g. "...?page=2&limit=50". Pair order
     * follows HashMap iteration. An empty map returns the input unchanged.
     */
    private String generateRequest(String request, HashMap<String, String> actionsSet){
        if (actionsSet != null && actionsSet.isEmpty()) {
            Logger.getInstance().w(TAG, "no parameter!");
            return request;
        }

        request += mAPI;
        request += "?";

        if (actionsSet != null) {
            Iterator it = actionsSet.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                String key = pair.getKey().toString();
                String value = pair.getValue().toString();
                Logger.getInstance().d(TAG, key + " : " + value);
                // "pid" is left out of the query string
                if (key != "pid" ){
                        //encode
                    try {
                        // Values are URL-encoded as UTF-8; if encoding fails, "NA" is sent for
                        // that key.
                        String encodedStr = URLEncoder.encode(value, "UTF-8");
                        value = encodedStr;
                    }catch (Exception ex){
                        Logger.getInstance().e(TAG, "URLEncode Failed on " + value);
                        value = "NA";
                    }
                    // "&" is appended only while more entries remain, so the last written pair has
                    // no trailing separator.
                    if (it.hasNext())
                        request = request + key + "=" + value + "&";
                    else
                        request = request + key + "=" + value;
                }
            }
        }

        return request;
    }

    /**
     * Set this before execute; with no listener, completion is silent.
     */
    public void setListener(IContentFetchListener listener) {
        mListener = listener;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
