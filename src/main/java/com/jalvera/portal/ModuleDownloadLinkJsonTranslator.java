/*
 * Turns a server list of apps into the modules that need downloading, and records settings along
 * the way. For each entry in the apps array it reads the download URL, package name, model list
 * and version code. It stores the force-update flag when the package is com.jalvera.ccs, passes
 * the model names to Utils.updateMaxModelNameList, and keeps the entry only if isValid accepts it.
 * The final status is OK when at least one module was kept. It is FAILED when none were kept, when
 * apps is missing or when the JSON can't be read, and NOContents for a null ctx, empty input or an
 * empty apps array.
 */
package com.jalvera.portal;

import android.content.Context;

import com.jalvera.portal.common.Logger;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModuleDownloadLinkJsonTranslator {
	private final static String TAG = "jalvera.portal.ModuleDownloadLinkJsonTranslator";	

	public ModuleDownloadLinkJsonTranslator(){
		Logger.getInstance().i(TAG, "ModuleDownloadLinkJsonTranslator");		
	}
		
	public ModuleDownloadLinkJsonTranslateResult translate(String jsonString, Context ctx){
		ModuleDownloadLinkJsonTranslateResult result = new ModuleDownloadLinkJsonTranslateResult();
		
		if(ctx == null)
		{
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
			return result;
		}	
		
		if(jsonString == null || jsonString.isEmpty() ){
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);			
			return result;
		}
		
		try {			
			JSONObject json =  new JSONObject(jsonString);
						
			if(json.has("apps")){
				JSONArray apps = json.getJSONArray("apps");
						
				//empty
				if(apps.length() == 0){
					Logger.getInstance().e(TAG, "no content!");
					result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
					
					return result;
				}				

				for(int i = 0; i < apps.length(); i++)
				{
					ModuleData mdl = new ModuleData();
										
					// Each apps element is fetched as an object once per field, and a non-object
					// element throws JSONException. That ends the whole loop with FAILED, though
					// modules and settings from earlier entries remain.
					String downloadLink = parseDownloadLink(apps.getJSONObject(i));
					String packageName = parsePackageName(apps.getJSONObject(i));
					HashSet<String> modelNames = parseModelMap(apps.getJSONObject(i));
					if (modelNames != null) {
						for (String modelName: modelNames) {
							Logger.getInstance().d(TAG, packageName + ", " + modelName);
						}
					}
					if ("com.jalvera.ccs".equals(packageName)) {
						boolean forceUpdate = parseForceUpdate(apps.getJSONObject(i));
						Utils.setControllerPrefsForceUpdate(ctx, forceUpdate);
					}
					
					long versionCode = parseVersionCode(apps.getJSONObject(i));
					
					// This runs for every entry, including ones isValid rejects and ones whose
					// model set is null.
					Utils.updateMaxModelNameList(ctx, modelNames);

					if(isValid(ctx, downloadLink, packageName, versionCode, modelNames)){
						mdl.setPackageName(packageName);
						mdl.setDownloaURL(downloadLink);
						mdl.setVersionCode(versionCode);
						result.appendModule(mdl);
					}			
				}
				
                if(result.getDownloadLinkCount() > 0){
                	result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
                }else{
                	result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
                }			

			}else{
				Logger.getInstance().e(TAG, "no Contents object!");
				result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);		
			}
								
		} catch (JSONException e) {
			e.printStackTrace();
			result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);		
		}
		
		return result;
	}
	
	/**
	 * Returns the normalised model names, or null when models is missing or any element can't be
	 * read. For example, " Model_A 1 " is trimmed to "Model_A 1" and becomes "Model-A-1", and
	 * names equal after normalising collapse into one set entry.
	 */
	private HashSet<String> parseModelMap(JSONObject object) {
		HashSet<String> modelMap = null;
		
		if(object.has("models")) {
			try {
				JSONArray models = object.getJSONArray("models");
				modelMap = new HashSet<String>();				
				for (int i = 0; i < models.length(); i++) {
					String modelName = models.getString(i);
					modelName = modelName.trim().replace("_", "-").replace(" ", "-");
					modelMap.add(modelName);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				modelMap = null;
			}
		}
		return modelMap;
	}

	private String parseDownloadLink(JSONObject object) throws JSONException{
		String url = null;
		
		if(object.has("downloadUrl")){
			url = object.getString("downloadUrl");
		}
		
		return url;
	}
	
	private String parsePackageName(JSONObject object) throws JSONException{
		String packname = null;
		
		if(object.has("packageName")){
			packname = object.getString("packageName");
		}
		
		return packname;
	}
	
	/**
	 * A missing versionCode yields 0, which still passes the non-negative check in isValid.
	 */
	private long parseVersionCode(JSONObject object) throws JSONException{
		long vCode = 0;
		
		if(object.has("versionCode")){
			vCode = object.getLong("versionCode");
		}
		
		return vCode;
	}
	
	private boolean parseForceUpdate(JSONObject object) throws JSONException {
		boolean forceUpdate = false;
		if (object.has("forceUpdate")) {
			forceUpdate = object.getBoolean("forceUpdate");
		}
		return forceUpdate;
	}
	
	/**
	 * Accepts an entry only with a non-empty URL and package name, a version code of at least 0,
	 * and Utils.needModuleUpdate returning true for it.
	 */
	private boolean isValid(Context ctx, String downloadURL, String packageName, long versionCode, HashSet<String> maxModelName){				
		if(ctx == null)
			return false;
		else if((downloadURL != null) && (!downloadURL.isEmpty()) &&
					(packageName != null) && (!packageName.isEmpty()) &&
					(versionCode >= 0) ){
				if(Utils.needModuleUpdate(ctx, downloadURL, packageName, versionCode, maxModelName))
				  return true;
		}				
		
		return false;		
	}
}
