package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the download links of one content APK from the reply to its downLinkMethod request. The
 * body is one JSON object whose "downloadLinks" array holds the links as text, best first, e.g.
 * {"downloadLinks":["https://.../a.apk","https://.../mirror/a.apk"]}; other keys are ignored.
 * A null, empty or non-JSON body, or one without the array, gives no links.
 */
public class APKDownloadLinkJsonTranslator {
	private final static String TAG = "jalvera.portal.APKDownloadLinkJsonTranslator";

	public APKDownloadLinkJsonTranslator(){
		Logger.getInstance().i(TAG, "APKDownloadLinkJsonTranslator");
	}

	public APKDownloadLinkJsonTranslateResult translate(String jsonString){
		APKDownloadLinkJsonTranslateResult result = new APKDownloadLinkJsonTranslateResult();

		if(jsonString == null || jsonString.isEmpty()){
			return result;
		}

		try {
			JSONObject json = new JSONObject(jsonString);

			if(json.has("downloadLinks")){
				JSONArray links = json.getJSONArray("downloadLinks");

				for(int i = 0; i < links.length(); i++){
					result.appendDownloadLink(links.getString(i));
				}
			}else{
				Logger.getInstance().e(TAG, "no downloadLinks array!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
