package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

public class BEErrorJsonTranslateResult {
	private final static String TAG = "jalvera.portal.BEErrorJsonTranslateResult";
	private String mErrorCode;

	public BEErrorJsonTranslateResult(){
		Logger.getInstance().i(TAG, "BEErrorJsonTranslateResult");
	}

	/**
	 * The backend's code, e.g. "B2201", or null when the body carried none.
	 */
	public String getErrorCode(){
		return mErrorCode;
	}

	void setErrorCode(String errorCode){
		mErrorCode = errorCode;
	}
}
