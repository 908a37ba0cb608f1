/*
 * Holds the outcome of parsing a token response: an error status, the access token and its
 * expiration.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

public class TokenJsonTranslateResult {
	private static final String TAG = "jalvera.portal.TokenJsonTranslateResult";
	/**
	 * Stays UNKNOWN until a caller in the same package, such as the translator, sets it, because
	 * setError is package-private.
	 */
	private ContentFetcherErrorType mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
	private String mAccessToken;
	/**
	 * Remains 0 when no expiration was parsed.
	 */
	private long lExpiration = 0;

	public TokenJsonTranslateResult() {
		Logger.getInstance().i(TAG, "TokenJsonTranslateResult");
	}

	public ContentFetcherErrorType getError() {
		return mError;
	}

	void setError(ContentFetcherErrorType error) {
		mError = error;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setExpiration(long expiration) {
		lExpiration = expiration;
	}

	public long getExpiration() {
		return lExpiration;
	}

}
