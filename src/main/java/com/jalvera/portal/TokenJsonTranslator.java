/*
 * Parses a JSON token response into a TokenJsonTranslateResult, marking missing input as
 * NOContents and a completed parse as OK.
 */
package com.jalvera.portal;

import android.content.Context;

import com.jalvera.portal.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenJsonTranslator {

	private static final String TAG = "jalvera.portal.TokenJsonTranslator";

	public TokenJsonTranslator() {
		Logger.getInstance().i(TAG, "TokenJsonTranslator");
	}

	public TokenJsonTranslateResult translate(String json, Context context) {
		TokenJsonTranslateResult result = new TokenJsonTranslateResult();

		if (context == null) {
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);

			return result;
		}
		if (json == null || json.isEmpty()) {
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
			return result;
		}

		try {
			JSONObject jsonRootObject = new JSONObject(json);

			// Both keys are optional: {"accessToken":"x"} yields token x, expiration 0 and status
			// OK.
			if (jsonRootObject.has("accessToken")) {
				result.setAccessToken(jsonRootObject.getString("accessToken"));
			}
			if (jsonRootObject.has("expiration")) {
				result.setExpiration(jsonRootObject.getLong("expiration"));
			}
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);

		} catch (JSONException e) {
			// A parse error, or a non-numeric expiration, leaves the status at the default
			// UNKNOWN, though a token read before the failure stays set.
			e.printStackTrace();
		}

		return result;
	}
}
