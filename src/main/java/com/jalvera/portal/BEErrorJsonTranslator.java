package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the error code from the body of a backend reply with status 300 or above. The body is
 * one JSON object whose "code" holds the code as text, e.g.
 * {"code":"B2201","message":"..."}; other keys are ignored. A null, empty or non-JSON body, or
 * one without "code", gives a result whose code is null.
 */
public class BEErrorJsonTranslator {

	private final static String TAG = "jalvera.portal.BEErrorJsonTranslator";

	public BEErrorJsonTranslator(){
		Logger.getInstance().i(TAG, "BEErrorJsonTranslator");
	}

	public BEErrorJsonTranslateResult translate(String jsonString){
		BEErrorJsonTranslateResult result = new BEErrorJsonTranslateResult();

		if(jsonString == null || jsonString.isEmpty()){
			return result;
		}

		try {
			JSONObject json = new JSONObject(jsonString);

			if(json.has("code") && !json.isNull("code")){
				result.setErrorCode(json.getString("code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
