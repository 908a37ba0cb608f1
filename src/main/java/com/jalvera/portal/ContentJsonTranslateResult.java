/*
 * Carries the outcome of one ContentJsonTranslator.translate call: the ContentData items parsed
 * from JSON and an error code that starts as UNKNOWN. Its setters are package-private, so only
 * code in this package fills it, and null items are skipped.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.ArrayList;

public class ContentJsonTranslateResult {
	private static final String TAG = "jalvera.portal.ContentJsonTranslateResult";
	
	private ContentFetcherErrorType mError;
	private ArrayList<ContentData> mContentDatas;	
	public ContentJsonTranslateResult() {
		Logger.getInstance().i(TAG,"ContentJsonTranslateResult");
		mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
		mContentDatas = new ArrayList<ContentData>();
	}
	
	public ContentFetcherErrorType getError() {
		return mError;
	}
	
	public int getContentsCount() {
		return mContentDatas.size();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<ContentData> getContentDatas() {
		return mContentDatas;
	}
	
	void setError(ContentFetcherErrorType error) {
		mError = error;
	}
	
	void appendContentData(ContentData contentData) {
		if(contentData == null)
			return;
		
		mContentDatas.add(contentData);
	}
}
