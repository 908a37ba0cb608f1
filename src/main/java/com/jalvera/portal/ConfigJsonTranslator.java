/*
 * Turns a configuration JSON string into a ConfigJsonTranslateResult. translate first rejects null
 * or empty input, then parses the text as one JSON object and copies each recognized key into its
 * setter. Keys that are absent leave the defaults, and other keys are ignored. A parse or type
 * failure marks the result as failed, but the result is still returned.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonTranslator {
    private static final String TAG = "jalvera.portal.ConfigJsonTranslator";
    public ConfigJsonTranslator(){
        Logger.getInstance().i(TAG, "ConfigJsonTranslator");
    }

    public ConfigJsonTranslateResult translate(String strJson){
        // The whole input string is logged at debug level before any check.
        Logger.getInstance().d(TAG, "json = " + strJson);
        ConfigJsonTranslateResult result = new ConfigJsonTranslateResult();

        // Null and empty input return before a JSONObject is built, with NOContents rather than
        // FAILED.
        if(strJson == null || strJson.isEmpty()){
            result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_NOContents);
            return result;
        }
        try {
            // Text that is not a JSON object throws JSONException here, and the catch below turns
            // it into FAILED with every field at its default.
            JSONObject objects = new JSONObject(strJson);


            if(objects.has("aStorage"))
            {
                // getInt throws JSONException when the value cannot be read as an int. Keys are
                // read in order, so settings read before the bad key stay set. For example,
                // {"aStorage":2,"bDelete":"x"} returns storage 2, delete TTL 0 and error FAILED.
                int nStorage = objects.getInt("aStorage");
                result.setStorage(nStorage);
            }

            if(objects.has("bDelete"))
            {
                int nDelete = objects.getInt("bDelete");
                result.setDeleteTTL(nDelete);
            }

            if(objects.has("cConnect"))
            {
                int nConnect = objects.getInt("cConnect");
                result.setConnectTimeout(nConnect);
            }

            if(objects.has("dStartBubble"))
            {
                int nStart = objects.getInt("dStartBubble");
                result.setStartStreamingBubble(nStart);
            }

            if(objects.has("eStopBubble"))
            {
                int nStop = objects.getInt("eStopBubble");
                result.setStopStreamingBubble(nStop);
            }

            if(objects.has("gMaxIdleUsedTime"))
            {
                int nMaxIdleUsedTime = objects.getInt("gMaxIdleUsedTime");
                result.setMaxIdleUsedTime(nMaxIdleUsedTime);
            }

            if(objects.has("fMaxRedeemOffLineUsedTime"))
            {
                int nMaxRedeemOffLineTime = objects.getInt("fMaxRedeemOffLineUsedTime");
                result.setMaxRedeemOfflineUsedTime(nMaxRedeemOffLineTime);
            }

            if(objects.has("hMaxAvailableDeviceListCount"))
            {
                int nMaxAvailableDeviceListCount = objects.getInt("hMaxAvailableDeviceListCount");
                result.setMaxAvailableDeviceListCount(nMaxAvailableDeviceListCount);
            }

            if(objects.has("CanPlayWTC"))
            {
                boolean bCanPlayWTC = objects.getBoolean("CanPlayWTC");
                result.setCanPlayWTC(bCanPlayWTC);
            }

            if(objects.has("UIColorName"))
            {
                String strUIColorName = "";
                strUIColorName = objects.getString("UIColorName");

                result.setUIColorName(strUIColorName);
            }
        }catch (JSONException e){
            e.printStackTrace();
            result.setError(ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_FAILED);
        }

        return result;
    }

}
