/*
 * Holds one media element's ID plus two maps from a type label to a download URL: sub-media links
 * such as original or thumbnail, and model file links. Adding a label that already exists replaces
 * its URL.
 */
package com.jalvera.portal;

import java.util.HashMap;
import java.util.Map;

public class ContentWTCMediaData {
	private String mMediaID;
	private HashMap<String, String> mSubMediaMap;
	private HashMap<String, String> mModelMap;

	public ContentWTCMediaData() {
		mSubMediaMap = new HashMap<String, String>();
		mModelMap = new HashMap<String, String>();
	}

	public void setMediaID(String mediaId) {
		this.mMediaID = mediaId;
	}

	public String getMediaID() {
		return mMediaID;
	}

	public void addMediaSubType(String subMedia, String url) {
		mSubMediaMap.put(subMedia, url);
	}

	public HashMap<String, String> getSubMediaMap() {
		return mSubMediaMap;
	}

	/**
	 * Lists sub-media entries, then model entries, each in map iteration order; an unset ID prints
	 * as null.
	 */
	@Override
	public String toString() {
		String result = "";
		for (Map.Entry<String, String> entry : mSubMediaMap.entrySet()) {
			result += " subType = " + entry.getKey() + " URL = " + entry.getValue();
		}

		for (Map.Entry<String, String> entry : mModelMap.entrySet()) {
			result += " subType = " + entry.getKey() + " URL = " + entry.getValue();
		}

		return " MediaID = " + mMediaID + result;
	}

	/**
	 * Looks only at sub-media labels and never checks model types, so contain("catalog.json") is
	 * false even when that model link is stored.
	 */
	public boolean contain(String type) {
		for (Map.Entry<String, String> entry : mSubMediaMap.entrySet()) {
			if (entry.getKey().equals(type)) {
				return true;
			}
		}
		return false;
	}

	public void addModelType(String modelType, String url) {
		mModelMap.put(modelType, url);
	}

	public HashMap<String, String> getModelMap() {
		return mModelMap;
	}
}
