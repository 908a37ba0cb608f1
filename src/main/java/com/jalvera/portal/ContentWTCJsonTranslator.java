/*
 * Converts a JSON catalogue response with an items array into a ContentWTCJsonTranslateResult.
 * translate parses the text, maps each item to a ContentData through parseWTCContentData, filters
 * nulls with isValid, and sets the result's error from what it found. Null or empty text and an
 * empty items array yield NOContents; a missing items key or any JSON error yields FAILED.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentWTCJsonTranslator
{
	private static final String TAG = "jalvera.portal.ContentWTCJsonTranslator";

	public ContentWTCJsonTranslator()
	{
		Logger.getInstance().i(TAG, "ContentWTCJsonTranslator" );
	}

	/**
	 * A JSONException thrown while parsing any item ends the loop in the catch below, so items
	 * already appended stay in the result even though the error becomes FAILED.
	 */
	public ContentWTCJsonTranslateResult translate(String responseText)
	{
		Logger.getInstance().d(TAG, "json = " + responseText);
		ContentWTCJsonTranslateResult translateResult = new ContentWTCJsonTranslateResult();
		if (responseText == null || responseText.isEmpty())
		{
			translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
			return translateResult;
		}

		try
		{
			JSONObject jsonObject = new JSONObject(responseText);
			if (jsonObject.has("items"))
			{
				JSONArray jsonArray = jsonObject.getJSONArray("items");

				if (jsonArray.length() == 0)
				{
					Logger.getInstance().e(TAG, "no content!");
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
					return translateResult;
				}

				for (int i = 0; i < jsonArray.length(); i++)
				{
					ContentData contentData = parseWTCContentData(jsonArray.getJSONObject(i));
					if (isValid(contentData))
					{
						translateResult.appendContentData(contentData);
					}
				}
				if (translateResult.getContentsCount() > 0)
				{
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
				}
				else
				{
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
				}
			}
			else
			{
				Logger.getInstance().e(TAG, "no Contents object!");
				translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
			}

		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
		}

		return translateResult;

	}

	private ContentData parseWTCContentData(JSONObject jsonObject) throws JSONException
	{
		ContentData contentData = new ContentData();
		// The package name defaults to a fixed scene name and is replaced by the id when one is
		// present, so items with an id use it as both content ID and package name.
		contentData.setPackageName("com.jalvera.defaultscene");
		if(jsonObject.has("id")) {
			String darID = jsonObject.getString("id");
			contentData.setContentID(darID);
			contentData.setPackageName(darID);
		}
		if(jsonObject.has("title")) {
			contentData.setTitle(jsonObject.getString("title"));
		}
		if(jsonObject.has("desc")) {
			contentData.setContentDesc(jsonObject.getString("desc"));
		}
		// Both filesize and fileSize are read; when both exist, the fileSize value, set later,
		// wins.
		if(jsonObject.has("filesize")) {
			contentData.setInstallSize(jsonObject.getString("filesize"));
		}
		// Only author is checked for JSON null; the other string fields are read as given.
		if(jsonObject.has("author") && !jsonObject.isNull("author")) {
			contentData.setAuthor(jsonObject.getString("author"));
		}

		// Items without a category fall into Others.
		if (jsonObject.has("category")) {
			contentData.setContentCategoryName(jsonObject.getString("category"));
		} else {
			contentData.setContentCategoryName("Others");
		}


		// The version is read as a number and stored as text for both code and name, so 7 becomes
		// "7" in each.
		if (jsonObject.has("version")) {
			long version = jsonObject.getLong("version");
			contentData.setVersionCode(Long.toString(version));
			contentData.setVersionName(Long.toString(version));
		}

		if (jsonObject.has("subcategory")) {
			contentData.setContentName1(jsonObject.getString("subcategory"));
		}

		if (jsonObject.has("eName2")) {
			contentData.setContentName2(jsonObject.getString("eName2"));
		}

		// The published time is read as a long and copied into both the last-modified and the
		// binary-publish dates.
		if (jsonObject.has("published_time")) {
			String mLastModifiedTimeStr = String.valueOf(jsonObject.getLong("published_time"));
			contentData.setLastModifiedDate(mLastModifiedTimeStr);
			contentData.setContentBinaryPublishDate(mLastModifiedTimeStr);
		}

		if (jsonObject.has("fileSize")) {
			contentData.setInstallSize(jsonObject.getString("fileSize"));
		}

		if (jsonObject.has("thumbnail_url")) {
			contentData.setCloudSquareImagePath(jsonObject.getString("thumbnail_url"));
		}

		return contentData;
	}

	private boolean isValid(ContentData contentData)
	{
		if (contentData == null)
		{
			Logger.getInstance().e(TAG, "invalid contentData!");
			return false;
		}

		return true;
	}
}
