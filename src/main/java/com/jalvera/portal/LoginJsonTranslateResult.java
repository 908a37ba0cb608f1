/*
 * Holds the outcome of LoginJsonTranslator.translate: an error status plus the tokens and user
 * fields pulled from a login response. The status starts as UNKNOWN and can be set only from this
 * package, since setError is package-private; the other fields stay null unless the response
 * carried them.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

public class LoginJsonTranslateResult {
	private final static String TAG = "jalvera.portal.LoginJsonTranslatorResult";
	private ContentFetcherErrorType mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
	private String mRefreshToken;
	private String mToken;
	private String mUserName;	
	private String mUser;
	private String mAccountId;
	
	public LoginJsonTranslateResult(){
		Logger.getInstance().i(TAG, "LoginJsonTranslatorResult");
	}
	
	public ContentFetcherErrorType getError(){
		return mError;
	}

	void setError(ContentFetcherErrorType type){
		mError = type;
	}
	
	public void setRefreshToken(String refreshToken)
	{
		mRefreshToken = refreshToken;
	}
	public String getRefreshToken()
	{
		return mRefreshToken;
	}

	public void setToken(String token)
	{
		mToken = token;
	}
	public String getToken()
	{
		return mToken;
	}
	public void setUserName(String userName)
	{
		mUserName = userName;
	}
	public String getUserName()
	{
		return mUserName;
	}
	/**
	 * Raw JSON text of the response's user value, which the translator parses again for the name
	 * and id.
	 */
	public String getUser() {
		return mUser;
	}
	public void setUser(String mUser) {
		this.mUser = mUser;
	}

	public String getAccountId() {
		return mAccountId;
	}
	public void setAccountId(String mAccountId) {
		this.mAccountId = mAccountId;
	}	
}
