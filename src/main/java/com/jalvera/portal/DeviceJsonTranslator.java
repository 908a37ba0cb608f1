/*
 * Turns a JSON reply listing devices into a DeviceJsonTranslateResult that holds one DeviceData
 * per entry plus a status code. translate checks the input string, reads the root "devices" array
 * and builds each entry through parseDeviceData. It appends each entry that passes the DeviceData
 * check, then sets OK when at least one device was added and FAILED otherwise.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceJsonTranslator {
    private final static String TAG = "jalvera.portal.DeviceJsonTranslator";

    public DeviceJsonTranslator() {
        Logger.getInstance().i(TAG, "DeviceJsonTranslator");
    }

    /**
     * Null or empty input and an empty "devices" array give NOContents, while a missing "devices"
     * key or malformed JSON gives FAILED. For example, {"devices":[{"name":"A","sn":"7"}]} yields
     * one device named A with ID 7 and status OK.
     */
    public DeviceJsonTranslateResult translate(String json) {
        DeviceJsonTranslateResult result = new DeviceJsonTranslateResult();
        JSONArray jsonArray;
        if (!isValid(json)) {
            result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
            return result;
        }

        try {
            JSONObject jsonObjectROOT = new JSONObject(json);
            if (!jsonObjectROOT.has("devices")) {
                Logger.getInstance().e(TAG, "no Contents object!");
                result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
            } else {
                jsonArray = jsonObjectROOT.getJSONArray("devices");
                if ( jsonArray.length() == 0) {
                    Logger.getInstance().e(TAG, "no content!");
                    result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
                } else {
                    // A JSONException thrown partway through the loop keeps the devices already
                    // appended, but the catch below sets FAILED.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        DeviceData deviceData = parseDeviceData(obj);
                        if (isValid(deviceData)) {
                            result.appendDevicesData(deviceData);
                        }
                    }

                    if (result.getDevicesCount() > 0) {
                        result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_OK);
                    } else {
                        result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
        }

        return result;
    }
    /**
     * Copies "name" and also "sn", which is stored as the ID, when each is present; a missing key
     * leaves that setter uncalled.
     */
    private DeviceData parseDeviceData(JSONObject obj) throws JSONException {
        DeviceData deviceData = new DeviceData();
        if(obj.has("name")) {
            deviceData.setName(obj.getString("name"));
        }
        if(obj.has("sn")) {
            deviceData.setID(obj.getString("sn"));
        }
        return deviceData;
    }
    private boolean isValid(DeviceData aDevData) {
        if(aDevData == null) {
            Logger.getInstance().e(TAG, "invalid contentData!");
            return false;
        }
        return true;
    }
    /**
     * Only null and zero-length strings are rejected here; whitespace-only input passes and is
     * left to the JSON parser.
     */
    private boolean isValid(String json) {
        return json != null && !json.isEmpty();
    }
}
