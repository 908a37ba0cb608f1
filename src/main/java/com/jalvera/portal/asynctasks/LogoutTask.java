/*
 * Performs a logout on the server with the stored refresh token. Init clears the local tokens and
 * login state at once, so the local logout happens even if the network call never runs.
 * doInBackground then checks connectivity and the token, and getResponse builds the URL through
 * prepareParameters and generateRequest and sends it over HttpURLConnection. onPostExecute reports
 * the outcome to the listener on the main thread. Init must run before execute, and setListener
 * must run before the task completes.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.ILogoutListener;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG     =   "jalvera.portal.LogoutTask";
    private final boolean           bDebug;
    /**
     * Written on the background thread and read in onPostExecute on the main thread; AsyncTask
     * orders these two steps, so no extra synchronization is used.
     */
    private boolean                 bSuccess;
    /**
     * Concatenated directly after mHost in generateRequest to form the endpoint path.
     */
    private final CMSAPI            mAPI =   CMSAPI.REQUEST_LOGOUT;
    private String                  mHost;
    private WeakReference<Context>  mWeakContext;
    private ILogoutListener         mListener;
    private HttpsMethodType         mMethodType;
    private HashMap<String, String> mParameters;
    /**
     * Private copy of the refresh token taken in Init, because the shared stored copy is cleared
     * right after being read.
     */
    private String                  mRefreshToken;

    /**
     * Stays 0 until a response code is received.
     */
    private int                     mResponseStatus;
    private String                  mResponse;
    private int                     mErrorCode;


    public LogoutTask() {
        bDebug = false;
        mResponseStatus = 0;
    }

    /**
     * Token capture has to come before the clearing calls below; reversed, mRefreshToken would be
     * null and doInBackground would skip the request.
     */
    public void Init(Context context) {
        mWeakContext = new WeakReference<>(context);
        mHost = Utils.getHostToAccount();
        mRefreshToken = FetchAuthToken.getRefreshToken();
        mMethodType = HttpsMethodType.HTTPS_POST;
        bSuccess = false;

        FetchAuthToken.setRefreshToken(null);
        FetchAuthToken.setToken(null);
        LoginTask.resetALL();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Logger.getInstance().w(TAG, "doInBackground");
        // Only the value 1 counts as connected; any other value leaves bSuccess false, so the
        // listener gets onError.
        if (Utils.isConnectionAvailable() != 1)
            return null;

        // Also null when Init was never called, or when no token was stored at login.
        if (mRefreshToken == null)
            return null;

        // Checked exceptions are only printed; bSuccess keeps its false default, which
        // onPostExecute turns into onError.
        try {
            bSuccess = getResponse();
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
        mRefreshToken = null;
        // Without a listener the result is dropped silently.
        if (mListener != null) {
            if (bSuccess)
                mListener.onLogoutComplete(FetchType.FETCH_TYPE_CLOUD);
            else
                mListener.onError();
        }
    }

    /**
     * Returns true only for HTTP 200. For example, a 204 is under 300, so no body is read and the
     * method returns false. Connect and read timeouts are 5000 ms each.
     */
    private boolean getResponse() throws InterruptedException, JSONException, IOException {
        Logger.getInstance().w(TAG, "LogoutTask get response");

        // If the Context has been collected, mParameters stays null and the URL becomes host +
        // endpoint + "?" with no token.
        prepareParameters();

        String sRequest = generateRequest(mHost, mParameters);
        // the query string carries the refresh token, so only the endpoint is logged
        Logger.getInstance().w(TAG, "request:" + mHost + mAPI);

        HttpURLConnection mConn = (HttpURLConnection) new URL(sRequest).openConnection();
        mConn.setConnectTimeout(5000);
        mConn.setReadTimeout(5000);
        if (mMethodType == HttpsMethodType.HTTPS_GET) {
            mConn.setRequestMethod("GET");
            mConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            mConn.setRequestProperty("Accept", "application/json");
        } else if (mMethodType == HttpsMethodType.HTTPS_POST) {
            // The token travels in the query string, and no request body is written even though
            // output is enabled.
            mConn.setDoOutput(true);
            mConn.setDoInput(true);

            mConn.setUseCaches(false);
            mConn.setAllowUserInteraction(false);

            mConn.setRequestProperty("Content-Type", "application/json");
            mConn.setRequestMethod("POST");
            mConn.connect();
        } else {
            Logger.getInstance().w(TAG, "unknown method type!");
        }

        long tAccStartTime = System.currentTimeMillis();
        // Sends the request if it has not been sent yet, and blocks for up to the timeouts.
        int nResponseStatus = mConn.getResponseCode();
        mResponseStatus = nResponseStatus;
        String sResponseMsg = mConn.getResponseMessage();
        Logger.getInstance().w(TAG, "ResponseCode:" + Integer.toString(nResponseStatus));
        Logger.getInstance().w(TAG, "ResponseMessage:" + sResponseMsg);
        long tAccEndTime = System.currentTimeMillis();

        if (nResponseStatus == 200) {

            mResponse = Utils.getStringFromInputStream(mConn.getInputStream());
            Logger.getInstance().w(TAG, mResponse);

            return true;
        } else if (nResponseStatus >= 300) {
            try {
                String sErrorMsg = Utils.getStringFromInputStream(mConn.getInputStream());
                Logger.getInstance().w(TAG, sErrorMsg);
            }catch (Exception e){
                String sErrorMsg = Utils.getStringFromInputStream(mConn.getErrorStream());
                Logger.getInstance().w(TAG, sErrorMsg);
            }
        }

        return false;
    }

    /**
     * The Context is used only to check that the caller is still alive; the map holds a single
     * refreshToken entry.
     */
    private void prepareParameters() {
        Context context = mWeakContext.get();
        if (context == null) {
            return;
        }

        mParameters = new HashMap<String, String>();
        mParameters.put("refreshToken", mRefreshToken);

    }

    /**
     * Builds host + endpoint + "?" + key=value pairs. For example, refreshToken "a b" yields
     * "...?refreshToken=a+b", because URLEncoder encodes a space as "+". An empty map returns the
     * bare host with no endpoint.
     */
    private String generateRequest(String sCmsServerIPAddr, HashMap<String, String> parameters)
    {
        if((parameters != null) && (parameters.isEmpty())) {
            Logger.getInstance().w(TAG, "no parameter!");
            return sCmsServerIPAddr;
        }
        String sRequestString = new String(sCmsServerIPAddr + mAPI + "?");

        if (parameters != null) {
            Iterator<Map.Entry<String, String>> paramIt = parameters.entrySet().iterator();
            while (paramIt.hasNext()) {
                Map.Entry<String, String> pairs = paramIt.next();
                String k = pairs.getKey().toString();
                // The value is non-null here because doInBackground returns early when the token
                // is null.
                String v = pairs.getValue().toString();
                Logger.getInstance().d(TAG, k);

                // the "pid" parameter is left out of the query
                if (k != "pid")
                {
                    try {
                        v = URLEncoder.encode(v, "UTF-8");
                    } catch (Exception e) {
                        Logger.getInstance().e(TAG,"URLEncode Failed on " + k);
                        // If encoding fails, "NA" is sent as the value, so the request still goes
                        // out.
                        v = "NA";
                    }
                    // The "&" separator goes after every appended pair except the last one the
                    // iterator yields.
                    if (paramIt.hasNext())
                        sRequestString += k + "=" + v + "&";
                    else
                        sRequestString += k + "=" + v;
                }
            }
        }

        return sRequestString;
    }

    public void setListener(ILogoutListener listener) {
        mListener = listener;
    }

    @Override
    public String toString() {
        return TAG;
    }
}
