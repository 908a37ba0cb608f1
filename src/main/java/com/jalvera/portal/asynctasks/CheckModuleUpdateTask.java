/*
 * Asks the backend, on a background thread, for this device's module download links, then tells a
 * listener whether any came back and whether an update is due. Init must run before execute to set
 * the host, the context and the GET method. doInBackground calls getResponse, which picks the API,
 * builds the request and stores the body in mResponse, and then parseResponse, which sets
 * bSuccess. onPostExecute reads bSuccess on the UI thread and passes it to the listener given to
 * setListener.
 */
package com.jalvera.portal.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvera.portal.BEErrorJsonTranslateResult;
import com.jalvera.portal.BEErrorJsonTranslator;
import com.jalvera.portal.FetchAuthToken;
import com.jalvera.portal.IModuleFetchListener;
import com.jalvera.portal.ModuleData;
import com.jalvera.portal.ModuleDownloadLinkJsonTranslator;
import com.jalvera.portal.Utils;
import com.jalvera.portal.common.CMSAPI;
import com.jalvera.portal.common.HttpsMethodType;
import com.jalvera.portal.common.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckModuleUpdateTask extends AsyncTask<Void, Integer, Void> {
	private static final String TAG = "jalvera.portal.CheckModuleUpdateTask";
	/**
	 * Held weakly so a pending task does not keep the context alive; each get() may return null
	 * once the context is collected.
	 */
	private WeakReference<Context> mWeakContext;
	private String mResponse;
	private String mHost;
	private HashMap<String, String> mParameters;
	private HttpsMethodType mMethodType;
	/**
	 * Replaced on every getResponse call according to the redeem flag, and also read by
	 * generateRequest to form the path.
	 */
	private CMSAPI mAPI = CMSAPI.REQUEST_Module_Redeem;
	private boolean bSuccess = false;
	private IModuleFetchListener mListener;

	public void Init(Context context) {
		Logger.getInstance().d(TAG, "CheckModuleUpdateTask Init");
		
		mHost = Utils.getHost();

		mWeakContext = new WeakReference<Context>(context);
		
		mMethodType = HttpsMethodType.HTTPS_GET;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (mListener != null ){
			// The && short-circuits, so needControllerModuleUpdate is consulted only after a
			// successful fetch; otherwise the update flag is false.
			mListener.onModuleFetchComplete("com.jalvera.ccs", bSuccess, bSuccess && Utils.needControllerModuleUpdate(mWeakContext.get()));//get file from the formal content folder.
		}
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Logger.getInstance().d(TAG, "CheckModuleUpdateTask doInBackground");
		// Any result other than 1 from the connection check skips the request and reports failure.
		if (Utils.isConnectionAvailable() != 1) {
			bSuccess = false;
			return null;
		}
		

		try {
			// parseResponse runs after getResponse whatever it returns, unless one of the caught
			// exceptions ends the block first, in which case bSuccess stays false.
			getResponse();

			parseResponse();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	private boolean getResponse() throws InterruptedException, JSONException,
			IOException {
		Logger.getInstance().d(TAG, "CheckModuleUpdateTask get response");
		
		// Devices flagged as needing redemption query the redeem endpoint, and all others query
		// the user endpoint.
		if (!Utils.getNeedRedeem(mWeakContext.get())) {
			mAPI = CMSAPI.REQUEST_Module_User;
		}else{
			mAPI = CMSAPI.REQUEST_Module_Redeem;
		}
		
		prepareParameters();
		
		URL url;
		// GET puts the parameters in the query string through generateRequest; POST uses the bare
		// endpoint and sends them as a JSON body instead.
		if (mMethodType == HttpsMethodType.HTTPS_GET)
			url = new URL(generateRequest(mHost, mParameters));
		else
			url = new URL(mHost + mAPI.toString());
		Logger.getInstance().d(TAG, "CheckModuleUpdateTask request:" + url);
		
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		try {
		// the connect timeout and read timeout
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(5000);
		if (mMethodType == HttpsMethodType.HTTPS_GET) {
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			urlConnection.setRequestProperty("Accept", "application/json");
			// The auth token and the redeem code travel as custom headers rather than query
			// parameters.
			urlConnection.setRequestProperty("Vml-Fa-Auth-Key", FetchAuthToken.getToken());
			urlConnection.setRequestProperty("Vml-Redeem-Code", Utils.getRedeemCode(mWeakContext.get()));
		} else if (mMethodType == HttpsMethodType.HTTPS_POST){
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false); // no cache
			urlConnection.setAllowUserInteraction(false);
			urlConnection.setRequestProperty("Content-Type",
					"application/json");
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();
			
			JSONObject param = new JSONObject();
			for (Map.Entry<String, String> entry : mParameters.entrySet()) {
				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				Logger.getInstance().d(TAG, key + " : " + value);
				param.put(key, value);
			}
			Logger.getInstance().d(TAG, param.toString());
			byte[] jsonData = param.toString().getBytes();
			
			OutputStream stm = urlConnection.getOutputStream();
			
			stm.write(jsonData);
			
			stm.flush();
			stm.close();
		} else {
			Logger.getInstance().e(TAG, "unknown method type!");
		}

		long startAt = System.currentTimeMillis();
		int responseCode = urlConnection.getResponseCode();

		String responseMessage = urlConnection.getResponseMessage();
		Logger.getInstance().d(TAG, "ResponseCode:" + responseCode);
		Logger.getInstance().d(TAG, "ResponseMessage:" + responseMessage);
		long endAt = System.currentTimeMillis();
		// Only HTTP 200 counts as a response: its body is kept in mResponse for parseResponse, and
		// true is returned.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			mResponse = Utils.getStringFromInputStream(urlConnection
					.getInputStream());
			Logger.getInstance().d(TAG,
					" CheckModuleUpdateTask get Response: " + mResponse);
			return true;
		} else {
			// For codes of 300 and up, the body is first read from the input stream.
			// HttpURLConnection throws there for codes of 400 and up, so the catch reads the error
			// stream instead, and any backend error code found is stored through
			// Utils.setErrorCode.
			if (responseCode >= 300) {
				try {
					String tempStr = Utils.getStringFromInputStream(urlConnection
							.getInputStream());
					BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
					BEErrorJsonTranslateResult result = translator
							.translate(tempStr);
					if (result != null) {
						if (result.getErrorCode() != null) {
							Logger.getInstance().d(TAG,
									" get ErrorCode 1: " + result.getErrorCode());
							Utils.setErrorCode(result.getErrorCode());
						}
					}
				} catch (Exception e) {
					String tempStr = Utils.getStringFromInputStream(urlConnection
							.getErrorStream());
					BEErrorJsonTranslator translator = new BEErrorJsonTranslator();
					BEErrorJsonTranslateResult result = translator
							.translate(tempStr);
					if (result != null) {
						if (result.getErrorCode() != null) {
							Logger.getInstance().d(TAG,
									" get ErrorCode 2: " + result.getErrorCode());
							Utils.setErrorCode(result.getErrorCode());
						}
					}
				}
			}
		}
		return false;
		} finally {
			// Runs on every path, including thrown exceptions, so the connection is always
			// released.
			urlConnection.disconnect();
		}
	}

	/**
	 * bSuccess becomes true when the translator yields at least one ModuleData; the links are only
	 * logged here.
	 */
	private void parseResponse() {
		ModuleDownloadLinkJsonTranslator translator = new ModuleDownloadLinkJsonTranslator();

		for (ModuleData data : translator.translate(mResponse,
				mWeakContext.get()).getModuleDatas()) {
			bSuccess = true;
			Logger.getInstance().d(TAG,
					"CheckModuleUpdateTask get downloadLink " + data.getDownloadURL());
		}
	}

	/**
	 * Builds a new map for each request, holding only the redeem device ID under deviceId.
	 */
	private void prepareParameters() {
		mParameters = new HashMap<String, String>();

		mParameters.put("deviceId", Utils.getRedeemDeviceID(mWeakContext.get()));
	}

	private String generateRequest(String host,
			HashMap<String, String> parameters) {
		// A non-null but empty map returns the host alone, without the API path.
		if (parameters != null && parameters.isEmpty()) {
		    Logger.getInstance().w(TAG, "no parameter!");
			return host;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(host);
		builder.append(mAPI.toString());
		builder.append("?");
		// Appends key=value pairs joined by "&", each value URL-encoded as UTF-8; for example
		// deviceId "a b" becomes "?deviceId=a+b".
		if (parameters != null) {
			Iterator<Map.Entry<String, String>> iterator = parameters.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();

				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				Logger.getInstance().d(TAG, key + " : " + value);
				if(key != "pid"){
					String encodeValue;
					try {
						encodeValue = URLEncoder.encode(value, "UTF-8");
					} catch (Exception e) {
						Logger.getInstance().e(TAG, "URLEncode Failed on " + value);
						// If encoding throws, the literal NA takes the value's place so the URL
						// can still be built.
						encodeValue = "NA";
					}
					if (iterator.hasNext()) {
						builder.append(key).append("=").append(encodeValue)
								.append("&");
					} else {
						builder.append(key).append("=").append(encodeValue);
					}
				}
			}
		}
		return builder.toString();
	}

	public void setListener(IModuleFetchListener listener) {
		mListener = listener;
	}
	
	public String toString(){
		return TAG;
	}

}
