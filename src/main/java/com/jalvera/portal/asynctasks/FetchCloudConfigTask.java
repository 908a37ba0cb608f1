/*
 * Fetches a configuration JSON document from the CMS over HTTP in the background and saves its
 * values through Utils setters. Init sets the weak context, host and GET method before execute.
 * doInBackground checks the network, then getResponse builds the request URL from
 * prepareParameters and generateRequest and fills mResponse. parseResponse then translates that
 * body and persists each setting. On an error status, getResponse stores the backend's error code
 * through Utils.setErrorCode instead. onPostExecute does nothing beyond the base call.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.ConfigJsonTranslateResult;
import com.jalvera.portal.ConfigJsonTranslator;
import com.jalvera.portal.ContentFetchResponse;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchCloudConfigTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "jalvera.portal.FetchCloudConfigTask";
    /**
     * Its string form is the URL path template, whose "{oid}" placeholder generateRequest fills.
     */
    private final com.jalvera.portal.common.CMSAPI mAPI = CMSAPI.REQUEST_CONFIG;

    private WeakReference<Context> mWeakContext;
    /**
     * Raw body of a 200 response, handed from getResponse to parseResponse; it stays null
     * otherwise, so parsing is skipped.
     */
    private String mResponse;

    private HttpsMethodType mMethodType;
    private String mHost;
    /**
     * prepareParameters rebuilds this as an empty map on each request, so neither the query string
     * nor a POST body carries any parameters.
     */
    private HashMap<String, String> mParameters;
    private ConcurrentHashMap<String, Integer> mCategoryIndexHashMap;

    /**
     * Must run before execute, since generateRequest and parseResponse reach the context through
     * mWeakContext; GET is the method selected here.
     */
    public void Init(Context context) {
        mWeakContext = new WeakReference<>(context);
        mHost = Utils.getHost();
        mMethodType = HttpsMethodType.HTTPS_GET;
    }


    protected Void doInBackground(Void... params) {
        Logger.getInstance().d(TAG, "doInBackground");
        // Any value other than 1 means no network, and the task ends without sending a request.
        int r=Utils.isConnectionAvailable();
        if(r!=1)
        {
            return null;
        }

        Logger.getInstance().d(TAG, "network status = " + Utils.isConnectionAvailable());
        // This response object is local, so the error parseResponse copies into it is not seen
        // outside this method.
        ContentFetchResponse response = new ContentFetchResponse();

        try {
            // parseResponse runs even when getResponse returned false and then returns at once
            // because mResponse is null.
            getResponse();
            parseResponse(response);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // This is in the UI thread, so we can mess with the UI
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }

    /**
     * Probes reachability with a 10-second connect timeout, returning true only for status 200 and
     * false for any other status or an I/O failure.
     */
    public static boolean connectGoogle() {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("http://www.google.com");

            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            // Asks the server not to keep the socket open; the disconnect in finally releases it
            // either way.
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(10 * 1000);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            Logger.getInstance().d(TAG, "IOException in connectGoogle())");
            return false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
    }


    /**
     * Returns true only for status 200, after storing the body in mResponse. Every other status
     * returns false, and statuses of 300 or more also try to record the backend error code.
     */
    private boolean getResponse() throws InterruptedException, JSONException, IOException {
        Logger.getInstance().d(TAG, "FetchCloudConfigTask get response");
        prepareParameters();

        String urlStr = null;
        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            // GET carries parameters in the URL, while POST uses the bare host and sends them as a
            // JSON body.
            urlStr = generateRequest(mHost, mParameters);
        } else {
            urlStr = mHost;
        }
        Logger.getInstance().d(TAG, "request:" + urlStr);
        URL url = new URL(urlStr);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        try {
        // Both connecting and reading are capped at 5 seconds.
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(5000);

        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
        } else if (mMethodType == HttpsMethodType.HTTPS_POST) {
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            // The connection opens before the body is written; the parameters become a flat JSON
            // object of string values, such as {"a":"1"}.
            urlConnection.connect();
            //for the post ,add some data in json format
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> entry : mParameters.entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                Logger.getInstance().d(TAG,key + " : " + value);
                data.put(key, value);
            }
            Logger.getInstance().d(TAG,data.toString());
            byte[] outputInBytes = data.toString().getBytes();
            OutputStream os = urlConnection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();
        } else {
            Logger.getInstance().e(TAG, "unknown method type!");
        }

        long startTime = System.currentTimeMillis();
        // For GET, which never connects explicitly, this call sends the request.
        int responseCode = urlConnection.getResponseCode();
        String responseMsg = urlConnection.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:" + Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:" + responseMsg);
        long endTime = System.currentTimeMillis();
        if (responseCode == 200) {
            InputStream content = urlConnection.getInputStream();
            mResponse = Utils.getStringFromInputStream(content);
            Logger.getInstance().d(TAG, mResponse);
            return true;
        } else if (responseCode >= 300) {
            try {
                // For statuses of 400 and above, getInputStream throws, so the catch reads the
                // same error JSON from getErrorStream; the catch also receives any translator
                // exception.
                InputStream content = urlConnection.getInputStream();
                String response = Utils.getStringFromInputStream(content);
                BEErrorJsonTranslateResult result = new BEErrorJsonTranslator().translate(response);
                // Only a translated result with a non-null code overwrites the stored error code.
                if(result!=null&&result.getErrorCode()!=null){
                    Logger.getInstance().d(TAG, " get ErrorCode 1: " + result.getErrorCode());
                    Utils.setErrorCode(result.getErrorCode());
                }

            } catch (Exception e) {

                InputStream content = urlConnection.getErrorStream();
                String response = Utils.getStringFromInputStream(content);
                BEErrorJsonTranslateResult result = new BEErrorJsonTranslator().translate(response);
                if(result!=null&&result.getErrorCode()!=null){
                    Logger.getInstance().d(TAG, " get ErrorCode 2: " + result.getErrorCode());
                    Utils.setErrorCode(result.getErrorCode());
                }

            }
        }
        return false;
        } finally {
            // Runs on every exit path, including the early returns and thrown exceptions.
            urlConnection.disconnect();
        }
    }

    // using mResponse
    private void parseResponse(ContentFetchResponse response){
        // Nothing is stored once the context has been collected or when no 200 body was read.
        Context context = mWeakContext.get();
        if (context == null || mResponse==null)
            return ;

        ConfigJsonTranslator translator = new ConfigJsonTranslator();
        ConfigJsonTranslateResult jsonresult = translator.translate(mResponse);
        // The translated error is copied into the caller's response object, and the settings below
        // are saved regardless of it.
        response.setError(jsonresult.getError());

        Utils.setConfigStorage(context,jsonresult.getStorage());
        Utils.setConfigDeleteTTL(context,jsonresult.getDeleteTTL());
        Utils.setConfigConnectionTimeout(context,jsonresult.getConnectionTimeout());
        Utils.setConfigStartStreamingBubble(context,jsonresult.getStartStreamingBubble());
        Utils.setConfigStopStreaminbBubble(context,jsonresult.getStopStreamingBubble());
        Utils.setConfigMaxIdleUsedTime(context,jsonresult.getMaxIdleUsedTime());
        Utils.setMaxRedeemOffLineUsedTime(context,jsonresult.getMaxRedeemOfflineUsedTime());
        Utils.setMaxAvailableDeviceListCount(context,jsonresult.getMaxAvailableDeviceListCount());
        Utils.setCanPlayWTC(context,jsonresult.getCanPlayWTC());
        Utils.setUIColorName(context,jsonresult.getUIColorName());
    }

    private void prepareParameters() {
        Context context = mWeakContext.get();
        if (context == null)
            return;

        // Skipped when the context is gone, which leaves mParameters unchanged (null on a first
        // call).
        mParameters = new HashMap<String, String>();
    }

    // assume context is not null
    private String generateRequest(String host, HashMap<String, String> parameters) {
        // Needs a live context because the oid comes from it; an oid of 42 turns "/{oid}/" in the
        // template into "/42/".
        String urlString = host + mAPI.toString().replace("{oid}",Utils.getoid(mWeakContext.get()));

        if (parameters != null) {
            // "pid" parameters are left out of the query string
            Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                Logger.getInstance().d(TAG,key + " : " + value);
                // Values other than "pid" are URL-encoded in UTF-8, so "a b" becomes "a+b"; an
                // encoding failure substitutes "NA".
                if (!"pid".equals(key)) {
                    try {
                        value = URLEncoder.encode(value, "UTF-8");
                    } catch (Exception e) {
                        Logger.getInstance().e(TAG, "URLEncode Failed on " + value);
                        value = "NA";
                    }
                    // An "&" is added only when another entry follows, so two entries give
                    // "k1=v1&k2=v2". Their order is the HashMap's iteration order, not insertion
                    // order.
                    if (iterator.hasNext()) {
                        urlString += key + "=" + value + "&";
                    } else {
                        urlString += key + "=" + value;
                    }
                }
            }
        }

        return urlString;
    }

    public String toString() {
        return TAG;
    }
}
