/*
 * Collects, in array order, the links that APKDownloadLinkJsonTranslator reads from a reply; the
 * translator fills the list through appendDownloadLink and callers read it through
 * getDownloadLinks.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.ArrayList;

public class APKDownloadLinkJsonTranslateResult {
	private final static String TAG = "jalvera.portal.APKDownloadLinkJsonTranslateResult";
	private ArrayList<String> mDownloadLinks;

	public APKDownloadLinkJsonTranslateResult(){
		Logger.getInstance().i(TAG, "APKDownloadLinkJsonTranslateResult");
		mDownloadLinks = new ArrayList<String>();
	}

	/**
	 * Never null; empty when the body held no link.
	 */
	public ArrayList<String> getDownloadLinks(){
		return mDownloadLinks;
	}

	void appendDownloadLink(String link){
		// Null and empty entries are skipped, so an array of ["", "x"] gives the single link "x".
		if(link != null && !link.isEmpty())
			mDownloadLinks.add(link);
	}
}
