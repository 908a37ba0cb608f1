/*
 * Collects the devices read from a JSON response together with an error value that starts as
 * unknown. Package code fills it through setError and appendDevicesData, and callers read the
 * error, the count and the list.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import java.util.ArrayList;

public class DeviceJsonTranslateResult {
	private static final String TAG = "jalvera.portal.DeviceJsonTranslateResult";

	private ContentFetcherErrorType mError;
	private ArrayList<DeviceData> mDevicesDatas;

	public DeviceJsonTranslateResult() {
		mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
		Logger.getInstance().i(TAG, "DeviceJsonTranslateResult");
		mDevicesDatas = new ArrayList<DeviceData>();
	}

	public ContentFetcherErrorType getError() {
		return mError;
	}

	public int getDevicesCount() {
		return mDevicesDatas.size();
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in the count.
	 */
	public ArrayList<DeviceData> getContentDatas() {
		return mDevicesDatas;
	}

	void setError(ContentFetcherErrorType error) {
		mError = error;
	}

	/**
	 * Null entries are dropped, so the count only includes real devices.
	 */
	void appendDevicesData(DeviceData deviceData) {
		if (deviceData == null)
			return;
		mDevicesDatas.add(deviceData);
	}
}
