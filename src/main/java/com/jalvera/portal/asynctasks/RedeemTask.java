/*
 * Redeems an access code for the signed-in account in the background and reports the outcome to a
 * listener on the UI thread. After Init and setListener, execute runs doInBackground. Unless
 * replacing, it first queries the redeem status, then posts a bind when replacing or when the
 * status says "available", and on success fetches the end time and stores it. Each step reads and
 * overwrites the shared mErrorCode, which starts negative and becomes 0 on success. The static
 * code, plan id and end time fields carry values between instances and into onPostExecute.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.IRedeemListener;
import com.jalvera.portal.LocalAccountHelper;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init must run before execute, because doInBackground dereferences mWeakContext and the helpers
 * read the fields it sets.
 */
public class RedeemTask extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = "jalvera.portal.RedeemTask";
    private final boolean bDebug = false;

    private WeakReference<Context> mWeakContext;
    private boolean bReplace;
    private boolean bBindRedeem;

    /**
     * Static, so these values are shared by every RedeemTask and outlive a single run; mEndTime
     * keeps its last value when a later info response has no endTime.
     */
    private static String mRedeemCode;
    private static long mEndTime;
    private static String mPlanId;
    private static long mPeriod;

    private String mAndroidId;
    private String mHost;
    private String mToken;
    /**
     * 0 means success; any other value is passed to IRedeemListener.onError unchanged.
     */
    private int mErrorCode;
    private String mRedeemStatus;
    private String mResponseGetRedeemStatus;
    private String mResponseBind;
    private String mResponseGetRdInfo;
    /**
     * Rebuilt by prepareParameters before each request that uses it; holds only the deviceId
     * entry.
     */
    private HashMap<String, String> mParameters;
	private final CMSAPI mGetStatusAPI = CMSAPI.GET_REDEEM_STATUS;
	private final CMSAPI mBindAPI = CMSAPI.POST_BIND_REDEEM;
	private final CMSAPI mGetRdInfoAPI = CMSAPI.Get_Redeem_Info;
    private IRedeemListener mListener;
	
    /**
     * The redeem code is trimmed before it is stored, so surrounding spaces never reach the
     * request headers.
     */
    public void Init(Context _context, String _redeemCode, boolean _replace)
    {
        mWeakContext = new WeakReference<Context>(_context);
        mRedeemCode = _redeemCode.trim();
        bReplace = _replace;
        mHost = Utils.getHostToRedeem();
        // The starting error code depends on mode: -2 when replacing and -3 otherwise. It stands
        // unless a request or parse step overwrites it.
        if(bReplace)
            mErrorCode = -2;
        else
            mErrorCode = -3;
        mAndroidId = Utils.getRedeemDeviceID(_context);
        Logger.getInstance().d(TAG, " redeem: "+ mRedeemCode+ " androidId: "+ mAndroidId);
    }

    /**
     * Runs the status, bind and info requests one after another on the worker thread. Exceptions
     * other than the caught ones are not handled here.
     */
    @Override
    protected Void doInBackground(Void... params)
    {
        Logger.getInstance().d(TAG, "doInBackground");
        Context tempContext = mWeakContext.get();

        // When offline, no request is made; the error becomes 8 (replace) or 7 only if no valid
        // redeem is stored, otherwise the starting -2/-3 stays.
        if (Utils.isConnectionAvailable() != 1)
        {
            Logger.getInstance().w(TAG, "disconnection Return");
            if(!Utils.getIsRedeemValid(tempContext))
            {
                if(bReplace)
                    mErrorCode = 8;
                else
                    mErrorCode = 7;
            }
            return null;
        }

        try
        {
            // if redeem register then bind redeem
            // if not, check redeem and then bind redeem
            if(!bReplace)
            {
                bBindRedeem = false;
                getRedeemStatusResponse();
                parseRedeemStatusResponse();
            }

            // bBindRedeem is set only by parseRedeemStatusResponse on an "available" status, so a
            // registered or unavailable code is never bound again.
            if ( bReplace || bBindRedeem) {
                getBindRedeemResponse();
                parseBindRedeemResponse();
            }

            // A 200 from the last request sets mErrorCode to 0, and a later parse may still
            // override it, as with "unavailable" giving 2 or 5.
            if(mErrorCode == 0)
            {

                // When no redeem input is needed, the end time is set to Long.MAX_VALUE, which
                // getRedeemLifeDay turns into a very large day count.
                if(Utils.getNeedRedeem(tempContext))
                {
                    getRedeemInfoResponse();
                    parseRedeemInfoResponse();
                }
                else
                {
                    mEndTime = Long.MAX_VALUE;
                }
                // The info request can overwrite mErrorCode, but this line still runs; it stores
                // whatever mEndTime holds, possibly a value left from an earlier task.
                Utils.setRedeemEndTime(tempContext, mEndTime);
            }
        }
        catch (UnknownHostException e)
        {
            Logger.getInstance().e(TAG, "UnknownHostException Error: " + e.toString());
            // An unresolvable host is handled like the offline case above.
            if(!Utils.getIsRedeemValid(tempContext))
            {
                if(bReplace)
                    mErrorCode = 8;
                else
                    mErrorCode = 7;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Local account data is written only after full success, and still on the worker thread.
        if(mErrorCode == 0)
        {
            saveLoginToLocal();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. The plan id is persisted only on success, from
     * the static mPlanId set while parsing the status.
     */
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        if (mListener != null)
        {
            if(mErrorCode == 0)
            {
                Utils.setPlanId( mWeakContext.get(), mPlanId);
                mListener.onRedeemComplete(FetchType.FETCH_TYPE_CLOUD);
            }
            else
                mListener.onError(mErrorCode);
        }
    }

    // Get Redeem Status
    private boolean getRedeemStatusResponse() throws UnknownHostException, InterruptedException, JSONException, IOException
    {
        // GETs the status with deviceId in the query, the auth token and, when needed, the redeem
        // code as headers. The body goes to mResponseGetRedeemStatus on 200.
        Logger.getInstance().d(TAG, "getRedeemStatusResponse");
        prepareParameters();
        String request = generateRequest(mHost, mParameters);
        Logger.getInstance().d(TAG, "request:"+request);
        final Context tempContext = mWeakContext.get();
        mToken = FetchAuthToken.getToken();
        URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Both connect and read time out after 5 seconds and throw, which ends the whole
        // doInBackground try block.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Vml-Fa-Auth-Key", mToken);
        // Only when a redeem input is needed is the code sent; otherwise the device alone is
        // checked.
        if(Utils.getNeedRedeem(tempContext))
        {
            Logger.getInstance().d(TAG, "case general: need Redeem Input");
            conn.setRequestProperty("Vml-Redeem-Code",mRedeemCode);
        }
        else
        {
            Logger.getInstance().d(TAG, "case edu: not need Redeem Input");
        }

        int responseCode = conn.getResponseCode();
        String responseMessage = conn.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:"+Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:"+responseMessage);

        if (responseCode == 200)
        {
            InputStream inputStream = conn.getInputStream();
            mResponseGetRedeemStatus = Utils.getStringFromInputStream(inputStream);
            Logger.getInstance().d(TAG, mResponseGetRedeemStatus);
            // A 200 marks success here, before the body is parsed; parseRedeemStatusResponse may
            // still replace this value.
            mErrorCode = 0;
            return true;
        }
        else if (responseCode >= 300)
        {
            String responseRedeemError;
            // HttpURLConnection throws from getInputStream on error statuses, so the error body is
            // read from getErrorStream instead.
            try {
                responseRedeemError = Utils.getStringFromInputStream(conn.getInputStream());
                Logger.getInstance().w(TAG, "getRedeemStatusResponse get ErrorCode 1: \n"+responseRedeemError);
            } catch (Exception e) {
                responseRedeemError = Utils.getStringFromInputStream(conn.getErrorStream());
                Logger.getInstance().w(TAG, "getRedeemStatusResponse get ErrorCode 2: \n"+responseRedeemError);
            }

            // Only a 403 is translated into a specific error. Other statuses of 300 and above, and
            // 2xx codes other than 200, leave mErrorCode unchanged.
            if (responseCode == 403) {
                try {
                    BEErrorJsonTranslator besimpletranslator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult besimpletranslatorResult = besimpletranslator.translate(responseRedeemError);
                    String curErrorCode = "";
                    if (besimpletranslatorResult != null && besimpletranslatorResult.getErrorCode() != null) {
                        Logger.getInstance().w(TAG, " get ErrorCode: " + besimpletranslatorResult.getErrorCode());
                        Utils.setErrorCode(besimpletranslatorResult.getErrorCode());
                        curErrorCode = besimpletranslatorResult.getErrorCode();
                    }
                    // An empty code, when the translator gives nothing, matches no case in
                    // mapErroCode, so mErrorCode is kept.
                    mapErroCode(curErrorCode);
                } catch (Exception e) {
                    Logger.getInstance().e(TAG, e.toString());
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Maps backend error strings to listener codes: B2201→3, B2202 and B2101→4, B2203→6. Any other
     * string, or null, leaves mErrorCode as it was.
     */
    private void mapErroCode(String errorStatus)
    {
        if(errorStatus == null )
            return;

        switch(errorStatus)
        {
            case "B2201":
                mErrorCode =  3;
                break;
            case "B2202":
                mErrorCode =  4;
                break;
            case "B2101":
                mErrorCode =  4;
                break;
            case "B2203":
                mErrorCode =  6;
                break;
         }
    }

    private void parseRedeemStatusResponse()
    {
        try
        {
            // A missing body, when the GET was not 200, leaves all state untouched.
            if (mResponseGetRedeemStatus == null)
                return;
            JSONObject json = new JSONObject(mResponseGetRedeemStatus);

            if (json.has("status")) {
                mRedeemStatus = json.getString("status");
            }
            if (json.has("planId")) {
                mPlanId = json.getString("planId");
            }
            Logger.getInstance().d(TAG, "parseRedeemStatusResponse() status: " + mRedeemStatus + " planId: "+mPlanId);

            // If the response has no status, mRedeemStatus is null; the equals call then throws,
            // and the catch below only logs it, so mErrorCode keeps the 0 set by the GET.
            if(mRedeemStatus.equals("unavailable"))
            {
                if(Utils.getIsRedeemValid(mWeakContext.get()))
                    mErrorCode = 2;
                else
                    mErrorCode = 5;
            }
            else if(mRedeemStatus.equals("registered"))
            {
                if(bDebug)
                {
                    mErrorCode = 0;
                }
                else
                    mErrorCode = 0;
            }
            else if(mRedeemStatus.equals("available"))
            {
                // Leaves mErrorCode at the 0 from the GET; the bind that follows decides the final
                // value.
                bBindRedeem = true;
            }
            else if(mRedeemCode.equals("legacy"))
            {
                mErrorCode = 0;
            }

        }
        catch(Exception e)
        {
	        Logger.getInstance().e(TAG, e.toString());
        }
    }
	

	// Send BIND Redeem Request
	private boolean getBindRedeemResponse() throws InterruptedException, JSONException, IOException
	{
        // POSTs {"deviceId": ...} as JSON with the redeem code and auth token as headers. On 200
        // the code is saved as valid.
        Logger.getInstance().d(TAG, "getBindRedeemResponse");
        prepareParameters();
        // Unlike the status request, the URL carries no query; the parameters go in the body.
        String request = mHost + mBindAPI;
        Logger.getInstance().d (TAG, "request:"+request);
        final Context tempContext = mWeakContext.get();
        mToken = FetchAuthToken.getToken();
        URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // setDoOutput is required before getOutputStream so the JSON body can be written.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Vml-Fa-Auth-Key", mToken);
        conn.setRequestProperty("Vml-Redeem-Code",mRedeemCode);
        conn.setRequestMethod("POST");
        conn.connect();
        JSONObject jobj = new JSONObject();
        // Each parameter becomes a string property of the body; with only deviceId present this
        // yields {"deviceId":"<id>"}.
        for (Map.Entry<String, String> listIterator : mParameters.entrySet()) {
            String keyKey = listIterator.getKey().toString();
            String keyValue = listIterator.getValue().toString();
            Logger.getInstance().d(TAG, keyKey + " : " + keyValue);
            jobj.put(keyKey, keyValue);
        }
        Logger.getInstance().d(TAG, jobj.toString());
        byte[] outputBytes = jobj.toString().getBytes();
        OutputStream os = conn.getOutputStream();
        os.write(outputBytes);
        os.flush();
        os.close();

        int responseCode = conn.getResponseCode();
        String responseMessage = conn.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:"+Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:"+responseMessage);

        if (responseCode == 200)
        {
            InputStream inputStream = conn.getInputStream();
            mResponseBind = Utils.getStringFromInputStream(inputStream);
            Logger.getInstance().d(TAG, mResponseBind);
            mErrorCode = 0;
            // Only a successful bind stores the code and the valid flag that the offline and
            // unavailable branches check later.
            Utils.setIsRedeemValid(tempContext, true);
            Utils.setRedeemCode( tempContext, mRedeemCode);
            return true;
        }
        else if (responseCode >= 300) {
            String responseRedeemError;
            try {
                responseRedeemError = Utils.getStringFromInputStream(conn.getInputStream());
                Logger.getInstance().w(TAG, "getBindRedeemResponse get ErrorCode 1: \n"+responseRedeemError);
            } catch (Exception e) {
                responseRedeemError = Utils.getStringFromInputStream(conn.getErrorStream());
                Logger.getInstance().w(TAG, "getBindRedeemResponse get ErrorCode 2: \n"+responseRedeemError);
            }

            if (responseCode == 403) {
                try {
                    BEErrorJsonTranslator besimpletranslator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult besimpletranslatorResult = besimpletranslator.translate(responseRedeemError);
                    String curErrorCode = "";
                    if (besimpletranslatorResult != null && besimpletranslatorResult.getErrorCode() != null) {
                        Logger.getInstance().w(TAG, " get ErrorCode: " + besimpletranslatorResult.getErrorCode());
                        Utils.setErrorCode(besimpletranslatorResult.getErrorCode());
                        curErrorCode = besimpletranslatorResult.getErrorCode();
                    }
                    mapErroCode(curErrorCode);
                } catch (Exception e) {
                    Logger.getInstance().w(TAG, e.toString());
                }
                return false;
            }
        }
        return false;
	}
	

    private void parseBindRedeemResponse()
    {
        try
        {
            // Reads orgId from the bind body and stores it through Utils.setoid; a body without
            // orgId stores nothing.
            if (mResponseBind == null)
                return;
            Context tempContext =  mWeakContext.get();
            JSONObject json = new JSONObject(mResponseBind);
            String curOid = "";
            if (json.has("orgId")) {
                curOid = json.getString("orgId");
                Utils.setoid(tempContext, curOid);
            }
            Logger.getInstance().d(TAG, "parseRedeemStatusResponse() orgId: "+curOid);
        }
        catch(Exception e)
        {
            Logger.getInstance().e(TAG, e.toString());
        }
    }

    // Send Get Redeem Info Request
	private boolean getRedeemInfoResponse() throws UnknownHostException, InterruptedException, JSONException, IOException
	{
        // GETs the redeem info with the code header; no query parameters are added, so mParameters
        // is not rebuilt here.
        Logger.getInstance().d(TAG, "getRedeemInfoResponse");
        String request = mHost+ mGetRdInfoAPI;
        Logger.getInstance().d(TAG, "request:"+request);
        final Context tempContext = mWeakContext.get();
        mToken = FetchAuthToken.getToken();
        URL url = new URL(request);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Vml-Fa-Auth-Key", mToken);
        conn.setRequestProperty("Vml-Redeem-Code",mRedeemCode);

        int responseCode = conn.getResponseCode();
        String responseMessage = conn.getResponseMessage();
        Logger.getInstance().d(TAG, "ResponseCode:"+Integer.toString(responseCode));
        Logger.getInstance().d(TAG, "ResponseMessage:"+responseMessage);

        if (responseCode == 200)
        {
            InputStream inputStream = conn.getInputStream();
            mResponseGetRdInfo = Utils.getStringFromInputStream(inputStream);
            Logger.getInstance().w(TAG, mResponseGetRdInfo);
            // On 200 the body is kept for parseRedeemInfoResponse; a 403 maps the backend code
            // just as the other two requests do.
            mErrorCode = 0;
            return true;
        }
        else if (responseCode >= 300)
        {
            String responseRedeemError;
            try {
                responseRedeemError = Utils.getStringFromInputStream(conn.getInputStream());
                Logger.getInstance().w(TAG, "getRedeemInfoResponse get ErrorCode 1: \n"+responseRedeemError);
            } catch (Exception e) {
                responseRedeemError = Utils.getStringFromInputStream(conn.getErrorStream());
                Logger.getInstance().w(TAG, "getRedeemInfoResponse get ErrorCode 2: \n"+responseRedeemError);
            }

            if (responseCode == 403) {
                try {
                    BEErrorJsonTranslator besimpletranslator = new BEErrorJsonTranslator();
                    BEErrorJsonTranslateResult besimpletranslatorResult = besimpletranslator.translate(responseRedeemError);
                    String curErrorCode = "";
                    if (besimpletranslatorResult != null && besimpletranslatorResult.getErrorCode() != null) {
                        Logger.getInstance().w(TAG, " get ErrorCode: " + besimpletranslatorResult.getErrorCode());
                        Utils.setErrorCode(besimpletranslatorResult.getErrorCode());
                        curErrorCode = besimpletranslatorResult.getErrorCode();
                    }
                    mapErroCode(curErrorCode);
                } catch (Exception e) {
                    Logger.getInstance().e(TAG, e.toString());
                }
                return false;
            }
        }
        return false;
	}
	
	private void parseRedeemInfoResponse()
    {
        try
        {
            if (mResponseGetRdInfo == null)
                return;

            JSONObject json = new JSONObject(mResponseGetRdInfo);

            // endTime is read as a long into the static mEndTime, which doInBackground then
            // persists with Utils.setRedeemEndTime.
            if (json.has("endTime")) {
                mEndTime = json.getLong("endTime");
            }
            Logger.getInstance().d(TAG, "parseRedeemInfoResponse() endTime: "+mEndTime);
        }
        catch(Exception e)
        {
            Logger.getInstance().e(TAG, "parseRedeemInfoResponse: " + e.toString());
        }
	}

	/**
	 * If the context has been collected, the method returns early and mParameters keeps its
	 * previous value, or null before any earlier call.
	 */
	private void prepareParameters() 
	{
		final Context context = mWeakContext.get();
	    if (context == null) {
	        return;
        }
	    mParameters = new HashMap<String, String>();
	    mParameters.put("deviceId", mAndroidId);
	}
	
	/**
	 * Builds host + status API + "?" + key=value pairs joined by "&", with values URL-encoded as
	 * UTF-8. For example, {deviceId: "ab c"} gives "<host><api>?deviceId=ab+c". A non-null empty
	 * map returns the bare host.
	 */
	private String generateRequest(String servName, HashMap<String, String> parameters) {
        // an empty parameter map yields the bare host
        if (parameters != null && parameters.isEmpty()) {
            Logger.getInstance().w(TAG, "no parameter!");
            return servName;
        }
        
        String request = servName + mGetStatusAPI + "?";
        if (parameters != null) {
            for (Iterator<Map.Entry<String, String>> listIterator = parameters.entrySet().iterator(); listIterator.hasNext();) {
                Map.Entry<String,String> entry = listIterator.next();
                String keyKey = entry.getKey().toString();
                String keyValue = entry.getValue().toString();

                Logger.getInstance().d(TAG, keyKey + " : " + keyValue);

                if(keyKey != "pid"){
                    // A value that fails to encode is sent as "NA" rather than dropping the pair.
                    try {
                        //make sure the code to redeem can be parased
                        keyValue = URLEncoder.encode(keyValue.toString(), "UTF-8");
                    }catch (Exception e) {
                        Logger.getInstance().e(TAG, "URLEncode Failed on "+keyValue);
                        keyValue = "NA";
                    }
                    // The "&" goes after every pair but the last, so the URL has no trailing
                    // separator.
                    if (listIterator.hasNext())
                        request = request + keyKey + "=" + keyValue + "&";
                    else
                        request = request + keyKey + "=" + keyValue;
                }
            }
        }
        return request;
    }

    /**
     * Must be set before execute for onPostExecute to report anything; a null listener silences
     * the result.
     */
    public void setListener(IRedeemListener _listener) {
        mListener = _listener;
    }	


    /**
     * Copies the current account, password, name and account id from LoginTask, plus both tokens,
     * into local account storage in one synchronous call.
     */
    private void saveLoginToLocal() {
        String accountPlane = LoginTask.getCurrentAccount();
        String passwordPlane = LoginTask.getCurrentPassword();
        String oid = LoginTask.getAccountId();
        String displayName = LoginTask.getUserName();
        String token = FetchAuthToken.getToken();
        String refreshToken = FetchAuthToken.getRefreshToken();
        LocalAccountHelper.updateLocalAccount_Sync(mWeakContext.get(), accountPlane, passwordPlane, displayName,
                token, refreshToken, oid);
    }

    /**
     * Returns whole days left until the stored end time, rounded up, or -1 once it has passed. For
     * example, 1 ms left gives (0)/86400000+1 = 1; exactly 86400000 ms gives 1; and 86400001 ms
     * gives 2.
     */
    static public long getRedeemLifeDay(Context vcontext)
    {
        long currentTimeMillis = System.currentTimeMillis();
        long endTime = Utils.getRedeemEndTime(vcontext);
        Logger.getInstance().w(TAG, "getRedeemLifeDay() endTime: "+ mEndTime+
                "currentTimeMillis: "+currentTimeMillis +
                "tempTime: "+(endTime - currentTimeMillis));
        // Subtracting 1 before the division and adding 1 after makes this a ceiling division for
        // any positive remainder.
        long tempTime =  endTime - currentTimeMillis;
        if(tempTime <= 0)
            return -1;
        else
            return (tempTime -1)/(1000*60*60*24) +1;
    }

    /**
     * Returns the tag, so logs and debuggers show the task by name.
     */
    @Override
    public String toString()
    {
        return TAG;
    }

}
