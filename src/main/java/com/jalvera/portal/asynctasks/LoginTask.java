/*
 * Logs a user in on a background thread, either offline against a locally stored account or online
 * against the account server, and reports the outcome to a listener as one integer error code.
 * Init must run before execute: it stores the trimmed account and password in static fields that
 * the static getters also read, picks the host and resets the code to -1. Online, doInBackground
 * posts the credentials, stores the returned tokens in FetchAuthToken, then checks the
 * organisation list and the redeem status in turn, each step overwriting mErrorCode. onPostExecute
 * then hands that code to the listener on the main thread.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.AccountData;
import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.CMSController;
import com.jalvera.portal.ContentFetcherErrorType;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.ILoginListener;
import com.jalvera.portal.LocalAccountHelper;
import com.jalvera.portal.LoginJsonTranslateResult;
import com.jalvera.portal.LoginJsonTranslator;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three Void type arguments mean execute takes no input and returns nothing, so every outcome
 * travels through fields, chiefly mErrorCode.
 */
public class LoginTask extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = "jalvera.portal.LoginTask";
    /**
     * Held weakly so a pending task does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> mWeakContext;

    /**
     * Static, so the value Init and tokenGetReLogin read from Utils.getApplicationID() is shared
     * by every instance.
     */
    private static String mApplicationID = "YOUR_APPLICATION_ID";

    private String mHost;
    /**
     * Not reassigned anywhere in this class, so getResponse takes its POST branch.
     */
    private HttpsMethodType mMethodType = HttpsMethodType.HTTPS_POST;
    private HashMap<String, String> mParameters;
    private final CMSAPI mAPI = CMSAPI.POST_LOGIN;

    private final CMSAPI mGetIsNeedRedeemAPI = CMSAPI.GET_IS_NEED_REDEEM;
    private final CMSAPI mGetHasOrgAPI = CMSAPI.GET_HAS_ORG_LIST;
    private String mResponse;

    /**
     * These static fields are shared by all instances and by the static getters, which turn null
     * into an empty string; Init overwrites them and resetALL nulls them.
     */
    private static String mCurrentAccount;
    private static String mCurrentAccountEncrypted;
    private static String mCurrentPassword;
    private static String mUserName = "VIVE";
    private static String mAccountId = "";
    private static boolean bNeedRedeem = true;
    private ILoginListener mListener;
    private boolean bPassByLocal;

    public void Init(Context context, String account, String password) {
        this.mWeakContext = new WeakReference<>(context);
        mCurrentAccount = account.trim().toLowerCase(Locale.ROOT);
        mCurrentAccountEncrypted = null;
        mCurrentPassword = password.trim();
        mHost = Utils.getHostToAccount();
        mErrorCode=-1;
        this.mApplicationID = Utils.getApplicationID();
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        Logger.getInstance().d(TAG, "doInBackground");

        // 如果沒網，走離線帳號登入
        int connectStatus = Utils.isConnectionAvailable();

        // 離線登入
        if (connectStatus != 1 || CMSController.mFlightMode) {
            // Any status other than 1, or flight mode, takes the offline path, whose result is
            // left in mErrorCode with no network request.
            bPassByLocal = true;
            loginByLocal(mCurrentAccount, mCurrentPassword);
            return null;
        }

        bPassByLocal = false;
        // 有網，線上登入
        try {
            // Each step may overwrite mErrorCode, and the later checks run only while it is 0. A
            // network or JSON exception caught below sets it to -1, which onPostExecute then
            // reports.
            getResponse();
            parseResponse();
            if(mErrorCode == 0){
                // Runs only after parseResponse has stored the token, because the request sends
                // FetchAuthToken.getToken(). For example, an empty refresh token sets code 10 and
                // skips both later calls.
                GetHasOrgResponse();
            }

            if(mErrorCode == 0) {
                // Reached only when the organisation step left 0, that is exactly one entry in
                // "org" or no "org" key at all; zero entries give 10 and two or more give 11.
                GetIsNeedRedeemResponse();
            }
            
        } catch (UnknownHostException uhe) {
            Logger.getInstance().e(TAG, "UnknownHostException Error: " + uhe.toString());
            mErrorCode = -1;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
            mErrorCode = -1;
        } catch (IOException e) {
            e.printStackTrace();
            mErrorCode = -1;
        }

        return null;
    }

    /**
     * Runs on the main thread after doInBackground; with no listener set the result is dropped.
     * Any non-zero code, such as 4 from a redeem account mismatch, is passed through unchanged.
     */
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if (mListener == null) return;
        if (mErrorCode == 0) {
            mListener.onLoginComplete(FetchType.FETCH_TYPE_CLOUD);
        }
        else {
            mListener.onError(mErrorCode);
        }
    }
    //--------------------------------------------------------------------------------
    // Get Current Account ID
    //--------------------------------------------------------------------------------
    public static String getCurrentAccount() {
        return (mCurrentAccount == null)? "":mCurrentAccount;
    }

    /**
     * The context is used only on the call that computes the encrypted value; later calls return
     * the stored result and ignore it.
     */
    public static String getCurrentAccountEncrypted(Context context){
        if(mCurrentAccount == null)
            return "";

        // The encrypted form is computed on first use and reused until Init or resetALL clears it.
        if(mCurrentAccountEncrypted==null)
            mCurrentAccountEncrypted = Utils.encryptAccountAES(context, mCurrentAccount);

        return mCurrentAccountEncrypted;
    }

    public static String getCurrentPassword() {
        return (mCurrentPassword == null)? "":mCurrentPassword;
    }

    public static String getAccountId() {
        return (mAccountId == null)? "":mAccountId;
    }
    /**
     * mUserName is not cleared here, so getUserName keeps returning the last name after a reset.
     */
    public static void resetALL(){
        mCurrentAccount = null;
        mCurrentAccountEncrypted = null;
        mCurrentPassword = null;
        mAccountId = null;
    }
    /**
     * Values set in this class: -1 initial or generic failure, 0 success, 1 for a login status of
     * 300 or more or local helper code -3, 4 for a redeem state mismatch, 6 for an expired local
     * redeem period, 9 for local helper code -2, 10 for HTTP 202, an empty refresh token or an
     * empty org list, 11 for several orgs.
     */
    private int mErrorCode=-1;
    /**
     * Overwritten by each of the three requests, so it holds the status of the last one made.
     */
    private int mResponseStatus=0;
    private final boolean bDebug=false;
    /**
     * Callers ignore the boolean; the outcome is carried by mErrorCode and by mResponse, which is
     * set only on HTTP 200.
     */
    private boolean getResponse() throws InterruptedException, JSONException, IOException
    {
        Logger.getInstance().d(TAG, "LoginTask get response");
        prepareParameters();

        // Concatenation uses the CMSAPI value's toString() as the path appended to the account
        // host.
        String urlString = mHost + mAPI;
        Logger.getInstance().d(TAG,"request:"+urlString);
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A connect or read taking more than 5000 ms throws SocketTimeoutException, an
        // IOException, which doInBackground turns into -1.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);

        if(mMethodType == HttpsMethodType.HTTPS_GET)
        {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
        }

        else if(mMethodType == HttpsMethodType.HTTPS_POST)
        {
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.connect();

            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : mParameters.entrySet())
            {
                jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
            }

            // getBytes() uses the platform default charset, which on Android is UTF-8.
            byte[] outputInBytes = jsonObject.toString().getBytes();
            OutputStream os = connection.getOutputStream();
            os.write(outputInBytes);
            os.flush();
            os.close();
        }
        else
            Logger.getInstance().d(TAG, "unknown method type!");

        int status = connection.getResponseCode();
        mResponseStatus=status;
        String responseMessage = connection.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:" + Integer.toString(status));
        Logger.getInstance().d(TAG, "ResponseMessage:" + responseMessage);

        if(status == HttpURLConnection.HTTP_OK)
        {
            String responseString = Utils.getStringFromInputStream(connection.getInputStream());
            // the login response carries the auth tokens, so only its size is logged
            Logger.getInstance().d(TAG, "login response length: " + (responseString == null ? 0 : responseString.length()));
            mResponse = responseString;
            mErrorCode=0;
            return true;
        }

        // HTTP 202 yields code 10; the body is read only for logging, falling back to the error
        // stream when the input stream throws.
        if(status == HttpURLConnection.HTTP_ACCEPTED){
            String errorMessage;
            try {
                errorMessage = Utils.getStringFromInputStream(connection.getInputStream());
                Logger.getInstance().d(TAG,errorMessage);

            }catch (Exception ex){
                errorMessage = Utils.getStringFromInputStream(connection.getErrorStream());
                Logger.getInstance().d(TAG, errorMessage);
            }

            mErrorCode=10;
            return false;
        }
        // Statuses from 300 up yield 1. A 2xx status other than 200 or 202 matches no branch and
        // leaves mErrorCode as it was, -1 after Init.
        if(status>=300) {
            mErrorCode=1;
            String errorMessage = null;
            try {
                errorMessage = Utils.getStringFromInputStream(connection.getInputStream());
                Logger.getInstance().d(TAG,errorMessage);
            }catch (Exception ex){
                errorMessage = Utils.getStringFromInputStream(connection.getErrorStream());
                Logger.getInstance().d(TAG, errorMessage);
            }
        }
        return false;
    }

    /**
     * With no stored body, the code from getResponse stands. On a successful translation the
     * tokens are stored even when the refresh token is empty, and only then is the code set to 10;
     * a failed translation gives -1.
     */
    private void parseResponse()
    {
        if (mResponse == null)
            return;
        LoginJsonTranslator taskTranslator = new LoginJsonTranslator();
        LoginJsonTranslateResult result = taskTranslator.translate(mResponse);

        if (result.getError() == ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK) {
            String refreshToken = result.getRefreshToken();
            FetchAuthToken.setRefreshToken(refreshToken);
            FetchAuthToken.setToken(result.getToken());
            mUserName   = result.getUserName();
            mAccountId  = result.getAccountId();
            if(refreshToken == null||refreshToken.isEmpty()){
                mErrorCode=10;
            }

        }else{
            mErrorCode = -1;
        }
    }

    /**
     * Sends an MD5 hash of the current account plus the auth token. HTTP 200 means no redeem is
     * needed and the body is taken as the organisation id, while 300 or more means a redeem is
     * needed. Each answer is compared with the redeem state already stored through Utils.
     */
    private boolean GetIsNeedRedeemResponse() throws UnknownHostException, InterruptedException, JSONException,
            IOException {

        Logger.getInstance().d(TAG, "GetIsNeedRedeemResponse for edu");

        String urlString = Utils.getHost() + mGetIsNeedRedeemAPI;
        Logger.getInstance().d(TAG,"request:"+urlString);
        Context context = this.mWeakContext.get();
        String userHash = LocalAccountHelper.md5Hash(mCurrentAccount);
        Logger.getInstance().d(TAG, "userHash:" + userHash);

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("user-hash", userHash);
        connection.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());

        int status = connection.getResponseCode();
        mResponseStatus=status;
        String responseMessage = connection.getResponseMessage();
        Logger.getInstance().d(TAG, "GetIsNeedRedeemResponse:" + status);
        Logger.getInstance().d(TAG, "GetIsNeedRedeemResponseMessage:" + responseMessage);


        if(status == HttpURLConnection.HTTP_OK)
        {//don't need redeem
            String oidResponseString = Utils.getStringFromInputStream(connection.getInputStream());
            Logger.getInstance().d(TAG, "oid: " + oidResponseString);

            String oid = oidResponseString;

            // A stored state exists only when isRedeemValid is true. Example: stored oid "A" and
            // response "B" give code 4, and the stored values stay unchanged.
            if(Utils.getIsRedeemValid(context)){
                //need redeem mode
                if(Utils.getNeedRedeem(context)){
                    Logger.getInstance().d(TAG,"not need redeem account login to need redeem Mode, return");
                    mErrorCode = 4;
                    return false;
                }
                //not the same account
                if(!oid.equals(Utils.getoid(context))){
                    Logger.getInstance().d(TAG,"oid not equal, return");
                    mErrorCode = 4;//account_error
                    return false;
                }
            }

            // Reached on a first check or a matching account; it records this oid and the
            // not-redeem state for later logins.
            Utils.setoid(context,oid);
            Utils.setNeedRedeem(context,false);
            Utils.setIsRedeemValid(context,true);
            mErrorCode=0;
            return true;
        }

        // Code 4 is set only when the stored state says no redeem was needed. Otherwise the flag
        // is set to true and mErrorCode keeps the 0 it entered with, so the login still reports
        // success.
        if(status>=300) {//need redeem
            if(Utils.getIsRedeemValid(context)) {
                if(!Utils.getNeedRedeem(context)){//from redeem to not need redeem
                    Logger.getInstance().d(TAG,"need redeem account login to not need redeem Mode, return");
                    mErrorCode = 4;//account_error
                    return false;
                }
            }

            Utils.setNeedRedeem(context,true);
            String errorMessage="";
            try {
                errorMessage = Utils.getStringFromInputStream(connection.getInputStream());

            }catch (Exception ex){
                errorMessage = Utils.getStringFromInputStream(connection.getErrorStream());
                Logger.getInstance().w(TAG, " get ErrorCode 2: \n" + errorMessage);
            }
            // A 403 body is translated as a backend error and its code saved through
            // Utils.setErrorCode; translation failures are only logged.
            if(status == 403){
                try {
                    BEErrorJsonTranslator errorTranslator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult result = errorTranslator.translate(errorMessage);
                    if(result!=null&&result.getErrorCode()!=null) {
                        Logger.getInstance().w(TAG, " get ErrorCode: " + result.getErrorCode());
                        Utils.setErrorCode(result.getErrorCode());
                        result.getErrorCode();
                    }
                }
                catch (Exception ex){
                    //parse field or invalid json to convert
                    Logger.getInstance().e(TAG,ex.toString());
                }
            }

        }
        return false;
    }

    /**
     * A 200 body that is not valid JSON throws JSONException, which doInBackground turns into -1.
     * A response without an "org" key leaves the code at 0.
     */
    private boolean GetHasOrgResponse() throws UnknownHostException, InterruptedException, JSONException,
            IOException {

        String urlString = Utils.getHost() + mGetHasOrgAPI;
        Logger.getInstance().d(TAG,"GetHasOrgResponse request:"+urlString);
        Context context = this.mWeakContext.get();

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());

        int status = connection.getResponseCode();
        mResponseStatus=status;
        String responseMessage = connection.getResponseMessage();
        Logger.getInstance().d(TAG, "GetHasOrgResponse:" + status);
        Logger.getInstance().d(TAG, "GetHasOrgResponseMessage:" + responseMessage);


        if(status == HttpURLConnection.HTTP_OK)
        {
            String OrgListResponse = Utils.getStringFromInputStream(connection.getInputStream());
            Logger.getInstance().d(TAG, "OrgList: " + OrgListResponse);

            JSONObject obj = new JSONObject(OrgListResponse);

            if(obj.has("org")) {
                JSONArray array = obj.getJSONArray("org");
                int cnt= array.length();
                if (cnt == 1) {
                    mErrorCode=0;
                } else if (cnt < 1) {
                    mErrorCode=10;
                }else {
                    mErrorCode=11;
                }
            }
            return  true;
        }
        // Any status from 300 up fails the login with -1, and a 403 body is additionally saved as
        // a backend error code.
        if(status>=300) {
            mErrorCode=-1;
            String errorMessage="";
            try {
                errorMessage = Utils.getStringFromInputStream(connection.getInputStream());

            }catch (Exception ex){
                errorMessage = Utils.getStringFromInputStream(connection.getErrorStream());
                Logger.getInstance().w(TAG, "GetHasOrgResponse get ErrorCode 5: \n" + errorMessage);

            }
            if(status == 403){
                try {
                    BEErrorJsonTranslator errorTranslator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult result = errorTranslator.translate(errorMessage);
                    if(result!=null&&result.getErrorCode()!=null) {
                        Logger.getInstance().w(TAG, "GetHasOrgResponse get ErrorCode: 6" + result.getErrorCode());
                        Utils.setErrorCode(result.getErrorCode());
                    }
                }
                catch (Exception ex){
                    //parse field or invalid json to convert
                    Logger.getInstance().e(TAG,ex.toString());
                }
            }

        }
        return false;
    }

    /**
     * Repeats only the credential post and token parse, synchronously on the caller's thread, so
     * it makes blocking network calls. It uses the static credentials from the last Init and
     * returns -1 without a request after resetALL. UnknownHostException is an IOException and
     * lands in that catch.
     */
    public int tokenGetReLogin(){
        try{
            mHost = Utils.getHostToAccount();
            this.mApplicationID = Utils.getApplicationID();
            mErrorCode=-1;
            if(mCurrentAccount==null){
                return -1;
            }
            getResponse();
            parseResponse();
            return mErrorCode;
        }catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mErrorCode;
    }

    /**
     * Rebuilt on every call, so each request sends the current static credentials and application
     * id.
     */
    private void prepareParameters()
    {
        mParameters = new HashMap<>();
        mParameters.put("loginId", mCurrentAccount);
        mParameters.put("password", mCurrentPassword);
        mParameters.put("applicationId", mApplicationID);
    }

    /**
     * Reads the static credentials rather than its arguments. The return value is ignored by
     * doInBackground; the outcome is left in mErrorCode.
     */
    private Boolean loginByLocal(String userName, String psw) {
        // 是否登入成功
        Boolean bResult = false;

        // 離線登入，需讀取已登入過該帳密的會員資料
        AccountData accountData =
                LocalAccountHelper. doLocalLogin_Sync(this.mWeakContext.get(), mCurrentAccount, mCurrentPassword);

        //如果accountData為null就是離線登入失敗
        if (accountData == null) {
            // 紀錄錯誤代碼
            int nRet = LocalAccountHelper.getERROR_CODE();
            Logger.getInstance().w("offline login fail:" + nRet);
            // Helper codes other than -3, -2 and -1 leave mErrorCode unchanged, which is -1 after
            // Init.
            switch (nRet) {
                // 密碼輸入錯誤
                case -3:
                    mErrorCode = 1;
                    break;
                // 查無帳號資料
                case -2:
                    mErrorCode = 9;
                    break;
                // 其它失敗
                case -1:
                    mErrorCode = -1;
                    break;
                default:
                    break;
            }
            return bResult;
        }
        // Even with matching local credentials, a remaining redeem life of zero days or less gives
        // code 6 and loads no tokens.
        if (RedeemTask.getRedeemLifeDay(this.mWeakContext.get()) <= 0) {
            mErrorCode = 6;
            return bResult;
        }

        // 離線登入成功
        mErrorCode = 0;
        Logger.getInstance().d("offline login success");
        mUserName   = accountData.getName();
        mAccountId  = accountData.getAccountID();
        // Loading the stored tokens lets later requests authenticate as after an online login.
        FetchAuthToken.setToken(accountData.getToken());
        FetchAuthToken.setRefreshToken(accountData.getRefreshToken());
        saveLoginToLocal(accountData);

        bResult = true;

        return bResult;
    }

    public static String getUserName() {
        return (mUserName == null)? "":mUserName;
    }

    public void setListener(ILoginListener listener) {
        mListener = listener;
    }

    /**
     * Writes the current credentials, name and account id together with the account's tokens back
     * to local storage through the helper.
     */
    private void saveLoginToLocal(AccountData accountData) {
        String token =accountData.getToken();
        String refreshToken = accountData.getRefreshToken();

        LocalAccountHelper.updateLocalAccount_Sync(
                this.mWeakContext.get(),
                mCurrentAccount,
                mCurrentPassword,
                mUserName,
                token,
                refreshToken,
                mAccountId
        );
    }

    @Override
    public String toString()
    {
        // Returns the log tag rather than any login state.
        return  TAG;
    }
}
