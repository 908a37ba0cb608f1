/*
 * Collects the ContentWTCMediaData entries parsed from a detail response, keyed by each entry's
 * media ID, together with an error code that starts as UNKNOWN. The package-private setters let
 * only code in this package fill it, and null entries are ignored.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.HashMap;
import java.util.Map;

public class ContentWTCDetailJsonTranslateResult {
	private static final String TAG = "jalvera.portal.ContentWTCDetailJsonTranslateResult";

	private ContentFetcherErrorType mError;
	private HashMap<String, ContentWTCMediaData> mContentWTCMediaDataMap;

	public ContentWTCDetailJsonTranslateResult() {
		Logger.getInstance().i(TAG,"ContentWTCDetailJsonTranslateResult");
		mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
		mContentWTCMediaDataMap = new HashMap<String, ContentWTCMediaData>();
	}

	public ContentFetcherErrorType getError() {
		return mError;
	}

	public int getContentsCount() {
		Logger.getInstance().d(TAG,"getWTCDetailContentsCount " +mContentWTCMediaDataMap.size());
		return mContentWTCMediaDataMap.size();
	}

	/**
	 * Logs each value, then returns the live map itself, so changes by the caller show up here.
	 */
	public HashMap<String, ContentWTCMediaData> getContentWTCMediaDataMap() {
		Logger.getInstance().d(TAG,"getContentWTCMediaDataMap ");
		if(mContentWTCMediaDataMap != null) {
			for (Map.Entry<String, ContentWTCMediaData> entry : mContentWTCMediaDataMap.entrySet()) {
				ContentWTCMediaData WTCMediaData = entry.getValue();
				Logger.getInstance().d(TAG, "getContentWTCMediaDataMap " + WTCMediaData);
			}
		}
		return mContentWTCMediaDataMap;
	}

	void setError(ContentFetcherErrorType error) {
		mError = error;
	}

	void appendContentData(ContentWTCMediaData contentData) {
		if(contentData == null)
			return;
		Logger.getInstance().d(TAG,"appendContentData" + contentData);
		// A repeated media ID replaces the earlier entry, so three appends with two distinct IDs
		// give a count of 2.
		mContentWTCMediaDataMap.put(contentData.getMediaID(), contentData);
	}

}
