/*
 * Holds the outcome of ContentWTCJsonTranslator.translate: an error state that stays UNKNOWN until
 * the translator sets it, and the list of ContentData items in the order they were appended.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.ArrayList;

public class ContentWTCJsonTranslateResult
{
	private static final String TAG = "jalvera.portal.ContentWTCJsonTranslateResult";
	private ContentFetcherErrorType mError;
	private ArrayList<ContentData> mContentDatas;

	public ContentWTCJsonTranslateResult()
	{
		Logger.getInstance().i(TAG, "ContentWTCJsonTranslateResult");
		mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
		mContentDatas = new ArrayList<ContentData>();
	}

	public ContentFetcherErrorType getError()
	{
		return mError;
	}

	public int getContentsCount()
	{
		return mContentDatas.size();
	}

	public ArrayList<ContentData> getContentDatas()
	{
		return mContentDatas;
	}

	void setError(ContentFetcherErrorType error)
	{
		this.mError = error;
	}

	/**
	 * Null items are ignored, so the count reflects only real entries.
	 */
	void appendContentData(ContentData contentData)
	{
		if (contentData == null)
		{
			return;
		}

		mContentDatas.add(contentData);
	}
}
