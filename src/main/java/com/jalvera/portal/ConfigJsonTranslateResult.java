/*
 * Holds settings parsed from a configuration JSON string together with an error status.
 * ConfigJsonTranslator creates one, sets each field whose key appears in the JSON, and sets the
 * error only when parsing cannot go on. Fields whose keys are absent keep the constructor
 * defaults: 0 for the numbers, true for CanPlayWTC and "Default" for the color name.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Logger;

public class ConfigJsonTranslateResult {
    private static final String TAG = "jalvera.portal.ConfigJsonTranslateResult";
    /**
     * ConfigJsonTranslator changes this only on empty input or a JSON exception, so a result
     * parsed without error still reports UNKNOWN.
     */
    private ContentFetcherErrorType mError = ContentFetcherErrorType.CONTENTFETCHER_ERROR_TYPE_UNKNOWN;
    private int mStorageConfig;
    private int mDeleteTTL;
    private int mConnectionTimeout;
    private int mStartStreamingBubble;
    private int mStopStreamingBubble;
    private int mMaxIdleUsedTime;
    private int mMaxRedeemOfflineUsedTime;
    private int mMaxAvailableDeviceListCount;
    private boolean mCanPlayWTC;
    private String mStrUIColorName;

    /**
     * mMaxRedeemOfflineUsedTime is not assigned here, but as an int field it still starts at 0
     * like the others.
     */
    public ConfigJsonTranslateResult(){
        mStorageConfig = 0;
        mDeleteTTL = 0;
        mConnectionTimeout = 0;
        mStartStreamingBubble = 0;
        mStopStreamingBubble = 0;
        mMaxIdleUsedTime = 0;
        mMaxAvailableDeviceListCount = 0;
        mCanPlayWTC = true;
        mStrUIColorName = "Default";
        Logger.getInstance().i(TAG, "ConfigJsonTranslateResult");
    }

    public ContentFetcherErrorType getError() {
        return mError;
    }

    /**
     * Package-private, so only code in com.jalvera.portal, such as ConfigJsonTranslator, can set
     * the error, while getError is public.
     */
    void setError(ContentFetcherErrorType error) {
        mError = error;
    }

    public void setStorage(int nStorage){ mStorageConfig = nStorage; }
    public int getStorage() { return mStorageConfig; }

    public void setDeleteTTL(int nTTL) { mDeleteTTL = nTTL; }
    public int getDeleteTTL(){ return mDeleteTTL; }

    public void setConnectTimeout(int nTimeOut) { mConnectionTimeout = nTimeOut; }
    public int getConnectionTimeout(){ return mConnectionTimeout; }

    public void setStartStreamingBubble(int nStart) { mStartStreamingBubble = nStart; }
    public int getStartStreamingBubble(){ return mStartStreamingBubble; }

    public void setStopStreamingBubble(int nStop) { mStopStreamingBubble = nStop; }
    public int getStopStreamingBubble(){ return mStopStreamingBubble; }

    public void setMaxIdleUsedTime(int nMaxIdleUsedTime) { mMaxIdleUsedTime = nMaxIdleUsedTime; }
    public int getMaxIdleUsedTime(){ return mMaxIdleUsedTime; }

    public int getMaxRedeemOfflineUsedTime() {
        return mMaxRedeemOfflineUsedTime;
    }

    /**
     * The parameter has the field's name, so this. is needed to assign the field rather than the
     * parameter to itself.
     */
    public void setMaxRedeemOfflineUsedTime(int mMaxRedeemOfflineUsedTime) {
        this.mMaxRedeemOfflineUsedTime = mMaxRedeemOfflineUsedTime;
    }

    public void setMaxAvailableDeviceListCount(int nMaxAvailableDeviceListCount) { mMaxAvailableDeviceListCount = nMaxAvailableDeviceListCount; }
    public int getMaxAvailableDeviceListCount(){ return mMaxAvailableDeviceListCount; }

    public void setCanPlayWTC(boolean bCanPlayWTC) { mCanPlayWTC = bCanPlayWTC; }
    public boolean getCanPlayWTC(){ return mCanPlayWTC; }

    public void setUIColorName(String strUIColorName) { mStrUIColorName = strUIColorName; }
    public String getUIColorName(){ return mStrUIColorName; }
}
