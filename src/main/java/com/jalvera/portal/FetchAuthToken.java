/*
 * Keeps one process-wide access token, its expiry and a refresh token in static fields, and hands
 * out a usable token on demand. setToken decodes the middle, base64url part of a dot-separated
 * token as JSON and stores its "exp" value in seconds. While the current time in seconds is below
 * that expiry, getToken returns the cached token. Otherwise, when the connectivity check passes,
 * it posts the refresh token and old token to the account host and stores the new token from the
 * reply through setToken. When the reply is empty or the request fails, it falls back to a relogin
 * through LoginTask.
 */
package com.jalvera.portal;

import android.util.Base64;

import com.jalvera.portal.asynctasks.LoginTask;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchAuthToken{
    private static final String TAG = "jalvera.portal.FetchAuthToken";
    /**
     * Holds the request body fields; prepareParameters rebuilds it for each refresh, and getToken
     * clears it again at its start.
     */
    private static HashMap<String, String> mParameters;
    private static String mToken;
    /**
     * Expiry in seconds, taken from the token payload: 0 when there is no token and -1 when the
     * payload or its "exp" can't be read, so either value fails the freshness check in getToken.
     */
    private static long mExpTime;
    private static String mRefreshToken;
    /**
     * Raw body of the last HTTP 200 refresh reply; getToken resets it to null before each request
     * so that a failed request can be told apart from an earlier reply.
     */
    private static String mResponseToken;

    public FetchAuthToken() {
    }

    /**
     * Stores the token and recomputes its expiry; passing null drops the expiry to 0, so the next
     * getToken refreshes.
     */
    public static void setToken(String token) {
        mToken = token;
        if (token == null) {
            mExpTime = 0;
        } else {
            String tokenDecoded = decodeTokenParts(token);
            mExpTime = parseExpTime(tokenDecoded);
            Logger.getInstance().w(TAG, "exp Time: " + mExpTime);  //we have to refresh token under "exp time" seconds.
        }
    }

    public static void setRefreshToken(String aRefreshToken) {
        mRefreshToken = aRefreshToken;
    }

    // decodes the payload (second part) of a JWT-style token
    private static String decodeTokenParts(String token) {
        // For example, "aaa.bbb.ccc" splits into three parts and "bbb" is decoded, while a token
        // with no dot gives one part and null.
        String[] total = token.split("\\.",0);
        if(total.length < 2) {
            return null;
        }
        byte[] decodeByte = Base64.decode(total[1], Base64.URL_SAFE|Base64.NO_PADDING);
        String tokenDecoded = new String(decodeByte, StandardCharsets.UTF_8);
        Logger.getInstance().w(TAG,"Decoded");
        return tokenDecoded;
    }

    //decoded json string, check "exp" time.
    private static long parseExpTime(String json) {
        // Stays -1 for null or empty input, for a missing "exp" key and for any parse failure
        // caught below.
        long expTime = -1;
        try {
            if (json == null || json.isEmpty()) {
                return expTime;
            }
            JSONObject jsonObjectROOT = new JSONObject(json);
            if (jsonObjectROOT.has("exp")) {
                expTime = Long.parseLong(jsonObjectROOT.getString("exp"));
            }
        } catch ( Exception e) {
            Logger.getInstance().e(e.toString());
        }
        return expTime;
    }

    public static String getRefreshToken() {
        return mRefreshToken;
    }

    public static String getToken() {
        Logger.getInstance().d(TAG, "getToken");
        if (mParameters != null) {
            mParameters.clear();
            mParameters = null;
        }
        // With mExpTime 1000, a time of 999 returns the cached token, while 1000 fails the strict
        // comparison and leads to a refresh.
        long current_time = new Date().getTime() /1000; //change to seconds
        Logger.getInstance().d(TAG, "time now: " + current_time);
        if (mToken != null && current_time < mExpTime) {
            Logger.getInstance().d(TAG, "getToken immediately");
            return mToken;
        } else {
            mExpTime = 0; //we don't trust this mToken, when check again it still under exp time.

        }

        // Any result other than 1 skips the network and returns the token as it stands, which may
        // be past its expiry.
        if(Utils.isConnectionAvailable() != 1) {
            return mToken; //not connected.
        }
        mResponseToken = null;
        try {
            // Exceptions are only printed here; mResponseToken then stays null and the relogin
            // branch runs.
            getResponse();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if( mResponseToken == null || mResponseToken.isEmpty()) {
            //retry login
            tryLogin();
        } else {
            parseResponseToken();
        }

        // Returns whatever mToken holds after the refresh or relogin attempt.
        return mToken;
    }
    /**
     * Posts the refresh request and stores the body of an HTTP 200 reply in mResponseToken. When
     * no refresh token is set, it returns false without sending any request.
     */
    private static boolean getResponse() throws JSONException, IOException {

        Logger.getInstance().w(TAG,"get response");
        if(mRefreshToken == null){
            return false;
        }
        // prepareParameters must run before mToken is cleared, because it copies the old token
        // into the request body.
        prepareParameters();
        // From here on, mToken stays null unless parseResponseToken later stores a new one.
        mToken = null;

        boolean isSuccess = false;
        String url = Utils.getHostToAccount() + CMSAPI.POST_REFRESHTOKEN;
        Logger.getInstance().w(TAG, "request:"+ url);
        URL object = new URL(url);
        HttpURLConnection connectionTmp;
        connectionTmp = (HttpURLConnection) object.openConnection();
        try {
        // Connecting and reading each give up after five seconds with an IOException, which
        // getToken catches.
        connectionTmp.setConnectTimeout(5000);
        connectionTmp.setReadTimeout(5000);
        connectionTmp.setDoOutput(true);
        connectionTmp.setDoInput(true);
        connectionTmp.setUseCaches(false);
        connectionTmp.setAllowUserInteraction(false);
        connectionTmp.setRequestProperty("Content-Type", "application/json");
        connectionTmp.setRequestMethod("POST");
        connectionTmp.connect();
        JSONObject jsonObject = new JSONObject();

        String key;
        String value;
        for(Map.Entry<String, String> entry : mParameters.entrySet()) {
            key = entry.getKey().toString();
            value = entry.getValue();
            Logger.getInstance().d(TAG,key);
            // org.json drops a key whose value is null, so a null token is left out of the body.
            jsonObject.put(key, value);
        }
        String jsonBodyString = jsonObject.toString();
        byte[] outputInBytes = jsonBodyString.getBytes();
        OutputStream os = connectionTmp.getOutputStream();
        try {
            os.write(outputInBytes);
            os.flush();
        } finally {
            os.close();
        }
        String tmpStr = null;
        int response = 0;
        System.currentTimeMillis();
        response = connectionTmp.getResponseCode();
        String resMessage = connectionTmp.getResponseMessage();
        Logger.getInstance().w(TAG, "ResponseCode:" + response);
        Logger.getInstance().w(TAG, "ResponseMessage:" + resMessage);
        System.currentTimeMillis();

        if(response == HttpURLConnection.HTTP_OK){
            isSuccess = true;
            InputStream responseInputStream = connectionTmp.getInputStream();
            mResponseToken = Utils.getStringFromInputStream(responseInputStream);
            Logger.getInstance().w(TAG," get Response");
        } else {
            // A code below 300 other than 200 reads nothing, keeps mResponseToken null and so also
            // leads to relogin.
            if (response >= 300) {
                ErrorLogHelper.appendErrorLog("C0003");
                try{
                    // For error codes HttpURLConnection throws from getInputStream, so the catch
                    // reads the error body instead; that body is only logged.
                    InputStream responseInputStream = connectionTmp.getInputStream();
                    tmpStr = Utils.getStringFromInputStream(responseInputStream);
                    Logger.getInstance().d(TAG, " get Response 1: " + tmpStr);
                }catch(Exception e){
                    InputStream responseInputStream = connectionTmp.getErrorStream();
                    tmpStr = Utils.getStringFromInputStream(responseInputStream);
                    Logger.getInstance().d(TAG, " get Response 2: " + tmpStr);
                }
                Logger.getInstance().w(TAG,"refressh token error, try login to get new token");
                isSuccess = false;
            }
        }
        } finally {
            // The disconnect runs even when writing or reading throws.
            connectionTmp.disconnect();
        }
        return isSuccess;
    }

    /**
     * Relogin fallback, used when no refresh reply was stored; a nonzero result is only logged.
     */
    private static void tryLogin() {
        LoginTask loginObject = new LoginTask();
        int error = loginObject.tokenGetReLogin();
        if(error!=0) {
            Logger.getInstance().w(TAG,"retry login error");
        }
    }

    /**
     * Parses the stored reply and passes its "token" field to setToken, which also updates the
     * expiry. A reply without that key, or one that isn't JSON, leaves mToken as getResponse left
     * it.
     */
    private static void parseResponseToken() {
        try {
            JSONObject obj = new JSONObject(mResponseToken);
            if(obj.has("token")){
                setToken(obj.getString("token"));
            }
        } catch (Exception ex) {
            Logger.getInstance().e(TAG, ex.toString());
        }
    }

    /**
     * Replaces the map with the two body fields, taking the current refresh token and token.
     */
    private static void prepareParameters() {
        if (mParameters != null) {
            mParameters.clear();
            mParameters = null;
        }
        mParameters = new HashMap<>();
        mParameters.put("refreshToken", mRefreshToken);
        mParameters.put("token", mToken);
    }

}
