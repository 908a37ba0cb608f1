/*
 * Collects the ModuleData entries accepted by ModuleDownloadLinkJsonTranslator together with an
 * error status that starts as UNKNOWN. appendModule ignores null, so getDownloadLinkCount counts
 * only real modules, and getModuleDatas returns the live list rather than a copy.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.ArrayList;

public class ModuleDownloadLinkJsonTranslateResult {
	
	private final static String TAG = "jalvera.portal.ModuleDownloadLinkJsonTranslateResult";
	private ArrayList<ModuleData> mModuleDatas;
	private ContentFetcherErrorType mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;

	public ModuleDownloadLinkJsonTranslateResult(){
		Logger.getInstance().i(TAG, "ModuleDownloadLinkJsonTranslateResult");
		mModuleDatas = new ArrayList<ModuleData>();
	}	
	
	public ContentFetcherErrorType getError(){
		return mError;
	}
	
	public int getDownloadLinkCount(){
		return mModuleDatas.size();
	}
	
	public ArrayList<ModuleData> getModuleDatas(){
		return mModuleDatas;
	}
	
	void setError(ContentFetcherErrorType err){
		mError = err;
	}
	
	void appendModule(ModuleData module){
		if(module != null)
			mModuleDatas.add(module);
	}	
	
}
