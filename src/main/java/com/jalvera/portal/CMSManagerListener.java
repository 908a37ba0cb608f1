/*
 * Callback contract for reporting device, module update, download and progress, streaming, error,
 * login, logout, account-list, redeem-code, network and content events. Every method returns void,
 * so an implementer only receives the values passed in and returns nothing to the caller.
 */
package com.jalvera.portal;

public interface CMSManagerListener {
    void OnDeviceUpdate(String account, String deviceName, int nUseablePersent, String strSaveFilePath);
    void OnModuleUpdated(String strModuleName, boolean bUpdated, boolean bOffline, String strSaveFilePath);
    void OnModuleDownloaded(String strModuleName, boolean bDownloaded, String strSaveFilePath);
    void OnModuleDownloadProgress(String strModuleName, int nPercent);
    void OnStreamingEvent(int type, String msg);
    void OnErrorUpdate(int errorCode, String msg);
    void OnLogin(String account, boolean bSuccess, int errorCode);
    void OnLogout(boolean bSuccess, int errorCode);
    void OnAccountListUpdate(int nCurCount);
    void OnRedeemCodeVerified(boolean bSuccess, int errorCode);
    void OnNetworkStatusUpdate(boolean bOnline);
    void OnContentUpdated(String account, int nStatus, String strContentID);
 }
