/*
 * Turns a JSON response with an "apps" array into a ContentJsonTranslateResult. translate checks
 * the top level and picks the error code. parseContentData maps one array element onto a new
 * ContentData, and the small parse helpers pull a single string out of a nested object, returning
 * null when its key is absent. Nothing is kept between calls, so one instance can translate many
 * responses.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentJsonTranslator {
	private static final String TAG = "jalvera.portal.ContentJsonTranslator";

	public ContentJsonTranslator() {
		Logger.getInstance().i(TAG,"ContentJsonTranslator");
	}

	/**
	 * Error codes by case: null or empty text gives NOContents, and a missing "apps" key gives
	 * FAILED. An empty "apps" array gives NOContents, and one or more parsed items give OK.
	 * Malformed JSON, or a field of the wrong type in any element, raises JSONException and gives
	 * FAILED.
	 */
	public ContentJsonTranslateResult translate(String json) {
		Logger.getInstance().d(TAG, "json = " + json);
		ContentJsonTranslateResult jsonResult = new ContentJsonTranslateResult();
		if (json == null || json.isEmpty()) {
			jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
			return jsonResult;
		}

		try {
			JSONObject contentsObj = new JSONObject(json);
			if (contentsObj.has("apps")) {
				JSONArray contentArr = contentsObj.getJSONArray("apps");
				if (contentArr.length() == 0) {
					Logger.getInstance().e(TAG,"no content!");
					jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
					return jsonResult;
				}

				// An exception partway through stops the loop, so items parsed before it stay in
				// the result even though the error becomes FAILED. For example, a bad third
				// element leaves two items with FAILED.
				for (int i=0; i<contentArr.length(); i++) {
					ContentData cData = parseContentData(contentArr.getJSONObject(i));
					if (isValid(cData)) {
						jsonResult.appendContentData(cData);
					}
				}

				if ( jsonResult.getContentsCount() > 0 ) {
					jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
				} else {
					jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
				}
			}else{
				Logger.getInstance().e(TAG,"no Contents object!");
				jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			jsonResult.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
		}

		return jsonResult;
	}

	/**
	 * Absent keys leave the ContentData defaults in place. A present key of the wrong type, such
	 * as a plain string under "title", throws JSONException and fails the whole translate call.
	 */
	private ContentData parseContentData(JSONObject jsonContent) throws JSONException {
		ContentData cData = new ContentData();
		
		if(jsonContent.has("id")) {
			cData.setContentID(jsonContent.getString("id"));
		}

		if(jsonContent.has("package_name")) {
			cData.setPackageName(jsonContent.getString("package_name"));
		}
		
		if (jsonContent.has("title")) {
			// title and desc must be JSON objects keyed by locale, not plain strings.
			cData.setTitle(parseContentLanguageValue(jsonContent.getJSONObject("title"), null));
		}

		if (jsonContent.has("desc")) {
			cData.setContentDesc(parseContentLanguageValue(jsonContent.getJSONObject("desc"), null));
		}

		if (jsonContent.has("eClassification")) {
			String category = jsonContent.getString("eClassification");

			cData.setContentCategoryName(category);
		}else{
			// An item without eClassification is filed under "Others" rather than left null.
			cData.setContentCategoryName("Others");
		}

		if(jsonContent.has("version_name")) {
			cData.setVersionName(jsonContent.getString("version_name"));
		}

		if(jsonContent.has("version_code")) {
			// version_code must be numeric here and is stored as decimal text, so 42 becomes "42".
			// The two times below are handled the same way.
			cData.setVersionCode(Long.toString(jsonContent.getLong("version_code")));
		}


		if(jsonContent.has("eName1")){
			cData.setContentName1(jsonContent.getString("eName1"));
		}

		if(jsonContent.has("eName2")){
			cData.setContentName2(jsonContent.getString("eName2"));
		}

		if(jsonContent.has("update_time")) {
			cData.setLastModifiedDate(String.valueOf(jsonContent.getLong("update_time")));
		}


		if(jsonContent.has("binary_latest_publish_time")) {
			cData.setContentBinaryPublishDate(String.valueOf(jsonContent.getLong("binary_latest_publish_time")));
		}


		if(jsonContent.has("fileSize")) {
			cData.setInstallSize(jsonContent.getString("fileSize"));

		}

		if (jsonContent.has("thumbnails")) {
			JSONObject thumbnailsObj = jsonContent.getJSONObject("thumbnails");

			if (thumbnailsObj.has("square")) {
				String squareThumbnailPath = parseContentImage(thumbnailsObj.getJSONObject("square"));

				cData.setCloudSquareImagePath(squareThumbnailPath);
			}

		}


		{
			if (jsonContent.has("gallery")) {
				JSONArray gallarysArr = jsonContent.getJSONArray("gallery");
				Logger.getInstance().d(TAG, "gallarysArr.length() " + gallarysArr.length());
				// Each element supplies both the cloud URL and the caption for slot i. ContentData
				// drops slots from 8 upward and setGalleryCount clamps to 8, so a 10-entry gallery
				// keeps entries 0 to 7 with a count of 8.
				for (int i=0; i<gallarysArr.length(); i++) {
					String cloudPath = parseGalleryImage(gallarysArr.getJSONObject(i));

					cData.setGalleryCloudPath(i, cloudPath);

					String desc = parseGalleryTitle(gallarysArr.getJSONObject(i));
					cData.setGalleryTitle(i, desc);
				}

				cData.setGalleryCount(gallarysArr.length());

			}
		}


		return cData;
	}

	/**
	 * parseContentData calls this with a null locale, so the lookup key is "en_us", and an object
	 * without that key yields null.
	 */
	private String parseContentLanguageValue(JSONObject jsonObj, String locale) throws JSONException {
		Logger.getInstance().d(TAG, "parseContentLanguageValue");
		String field = "";
		String str = null;

		if(locale == null){
			field = "en_us";
		}

		if (jsonObj.has(field)) {
			str = jsonObj.getString(field);
			Logger.getInstance().d(TAG, str);
		}

		return str;
	}

	private String parseGalleryTitle(JSONObject jsonObj) throws JSONException {
		Logger.getInstance().d(TAG, "parseGalleryTitle "+  jsonObj);
		String str = null;

		if(jsonObj.has("eTitle")){
			str = jsonObj.getString("eTitle");
			Logger.getInstance().d(TAG, str);
		}

		return str;
	}

	private String parseGalleryImage(JSONObject jsonObj) throws JSONException {
		Logger.getInstance().d(TAG, "parseGalleryImage " + jsonObj);
		String str = null;

		if(jsonObj.has("url")){
			str = jsonObj.getString("url");
			Logger.getInstance().d(TAG, str);
		}

		return str;
	}

	/**
	 * Reads the url of the square thumbnail. Like the gallery helpers, it returns null when the
	 * key is absent.
	 */
	private String parseContentImage(JSONObject jsonObj) throws JSONException {
		Logger.getInstance().d(TAG, "parseContentImage");
		String str = null;

		if(jsonObj.has("url")){
			str = jsonObj.getString("url");
			Logger.getInstance().d(TAG, str);
		}

		return str;
	}

	private boolean isValid(String str) {
		return (str == null || str.isEmpty())? false:true;
	}

	private boolean isValid(ContentData contentData) {
		if(contentData == null)  {
			Logger.getInstance().e(TAG,"invalid contentData!");
			return false;
		}
		return true;
	}
}
