/*
 * Turns a JSON detail response into a ContentWTCDetailJsonTranslateResult of ContentWTCMediaData
 * entries. translate parses the text once and runs handleMedia on six media-type arrays in a fixed
 * order: video360, video2d, image360, image2d, scene_thumb, model3d. All six passes feed the same
 * result object. handleMedia calls parseWTCMediaData for each array element, which fills sub-media
 * links from a media array and model file links from a fileList array, and isValid drops elements
 * that came back null. Contents accumulate across the six passes, but each pass overwrites the
 * error, so the returned error is the one set by the model3d pass.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentWTCDetailJsonTranslator
{
	private static final String TAG = "jalvera.portal.ContentWTCDetailJsonTranslator";

	public ContentWTCDetailJsonTranslator()
	{
		Logger.getInstance().i(TAG, "ContentWTCDetailJsonTranslator" );
	}

	/**
	 * Adds every parsable element of the array under mediaType to translateResult and sets its
	 * error. An empty array gives NOContents, and a missing key or malformed JSON gives FAILED.
	 * Otherwise the error is OK or FAILED depending on whether the result holds any contents at
	 * all, counting those added by earlier passes. A JSONException from any element stops the
	 * loop, and elements already appended are kept.
	 */
	private ContentWTCDetailJsonTranslateResult handleMedia(ContentWTCDetailJsonTranslateResult translateResult,
																   JSONObject jsonObject, final String mediaType) {
		try {
			if (jsonObject.has(mediaType)) {
				JSONArray jsonArray = jsonObject.getJSONArray(mediaType);
				if (jsonArray.length() == 0) {
					Logger.getInstance().e(TAG, "no content!");
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
					return translateResult;
				}

				// Only the two video types keep thumbnail links; image, scene_thumb and model3d
				// elements keep just the original link.
				boolean isVideo = mediaType.equals("video360") || mediaType.equals("video2d");
				for (int i = 0; i < jsonArray.length(); i++) {
					ContentWTCMediaData contentWTCDetailData = parseWTCMediaData(jsonArray.getJSONObject(i), isVideo);
					if (contentWTCDetailData != null) {
						Logger.getInstance().d(TAG, contentWTCDetailData.toString());
					}
					if (isValid(contentWTCDetailData)) {
						translateResult.appendContentData(contentWTCDetailData);
					}
				}
				// The count is cumulative, so a pass whose elements all parse to null still
				// reports OK when an earlier media type added contents.
				if (translateResult.getContentsCount() > 0) {
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
				} else {
					translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
				}
			} else {
				Logger.getInstance().e(TAG, "no Contents object!");
				translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
		}
		Logger.getInstance().d(TAG, "translateResult " + translateResult.getContentsCount());
		return translateResult;
	}

	public ContentWTCDetailJsonTranslateResult translate(String responseText)
	{
		Logger.getInstance().d(TAG, "json = " + responseText);
		ContentWTCDetailJsonTranslateResult translateResult = new ContentWTCDetailJsonTranslateResult();
		// Null or empty text yields NOContents without running any pass.
		if (responseText == null || responseText.isEmpty()) {
			translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
			return translateResult;
		}

		try
		{
			// Only a failure to parse the top-level object reaches the catch below, because
			// handleMedia catches its own JSONExceptions.
			JSONObject jsonObject = new JSONObject(responseText);
			// check video360 first
			translateResult = handleMedia(translateResult, jsonObject, "video360");
			Logger.getInstance().d(TAG, "translateResult video360 " + translateResult.getContentsCount());

			// check video2d
			translateResult = handleMedia(translateResult, jsonObject, "video2d");
			Logger.getInstance().d(TAG, "translateResult video2d " + translateResult.getContentsCount());

			// check image360
			translateResult = handleMedia(translateResult, jsonObject, "image360");
			Logger.getInstance().d(TAG, "translateResult image360 " + translateResult.getContentsCount());
			// check image2d
			translateResult = handleMedia(translateResult, jsonObject, "image2d");
			Logger.getInstance().d(TAG, "translateResult image2d " + translateResult.getContentsCount());

			// check scene_thumb
			translateResult = handleMedia(translateResult, jsonObject, "scene_thumb");
			Logger.getInstance().d(TAG, "translateResult scene_thumb " + translateResult.getContentsCount());

			// check model3d
			translateResult = handleMedia(translateResult, jsonObject, "model3d");
			Logger.getInstance().d(TAG, "translateResult model3d " + translateResult.getContentsCount());
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			translateResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
		}

		Logger.getInstance().d(TAG, "translateResult " + translateResult.getContentsCount());
		return translateResult;

	}

	/**
	 * Returns null when a media or fileList array is present but empty; otherwise it returns the
	 * object, which may hold no links when neither key exists.
	 */
	private ContentWTCMediaData parseWTCMediaData(JSONObject jsonObject, boolean isVideo) throws JSONException
	{
		Logger.getInstance().d(TAG, "parseWTCMediaData " + jsonObject);
		ContentWTCMediaData contentWTCDetailData = new ContentWTCMediaData();
		if (jsonObject.has("mediaId"))
			contentWTCDetailData.setMediaID(jsonObject.getString("mediaId"));

		if (jsonObject.has("media")) {
			JSONArray media_jsonArray = jsonObject.getJSONArray("media");

			if (media_jsonArray.length() == 0) {
				Logger.getInstance().e(TAG, "no content!");
				return null;
			}

			Logger.getInstance().d(TAG,"sub media length = " + media_jsonArray.length());
			for (int i = 0; i < media_jsonArray.length(); i++) {
				JSONObject submedia_jsonObject = media_jsonArray.getJSONObject(i);
				// Entries lacking either field are skipped rather than failing the element; a
				// repeated subMediaType replaces the earlier link in the map.
				if (!submedia_jsonObject.has("subMediaType") || !submedia_jsonObject.has("downLink")) {
					continue;
				}
				String subMediaType = submedia_jsonObject.getString("subMediaType");
				if (subMediaType.equals("original")) {
					contentWTCDetailData.addMediaSubType(subMediaType, submedia_jsonObject.getString
							("downLink"));
				} else if (isVideo && subMediaType.equals("thumbnail")) {
					contentWTCDetailData.addMediaSubType(subMediaType, submedia_jsonObject.getString
							("downLink"));
	}
			}
		}

		if (jsonObject.has("fileList")) {
			JSONArray media_jsonArray = jsonObject.getJSONArray("fileList");

			if (media_jsonArray.length() == 0) {
				Logger.getInstance().e(TAG, "no content!");
				return null;
			}

			Logger.getInstance().d(TAG,"file list length = " + media_jsonArray.length());
			for (int i = 0; i < media_jsonArray.length(); i++) {
				String fileUrl = media_jsonArray.getString(i);
				Logger.getInstance().d(TAG,"file list " + i + "th " + fileUrl);
				if (fileUrl != null)
				{
					// Checks run in this order and the first substring match wins, so a URL
					// containing both assets_all and catalog.json is stored under assets_all; URLs
					// matching none are ignored.
					if (fileUrl.contains("assets_all")) {
						contentWTCDetailData.addModelType("assets_all", fileUrl);
					} else if (fileUrl.contains("unitybuiltinshaders")) {
						contentWTCDetailData.addModelType("unitybuiltinshaders", fileUrl);
					} else if (fileUrl.contains("catalog.hash")) {
						contentWTCDetailData.addModelType("catalog.hash", fileUrl);
					} else if (fileUrl.contains("catalog.json")) {
						contentWTCDetailData.addModelType("catalog.json", fileUrl);
					}
				}
			}
		}

		return contentWTCDetailData;
	}

	private boolean isValid(ContentWTCMediaData contentWTCDetailData)
	{
		if (contentWTCDetailData == null)
		{
			Logger.getInstance().e(TAG, "invalid contentWTCDetailData!");
			return false;
		}

		return true;
	}
}
