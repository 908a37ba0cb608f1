/*
 * Callbacks carrying updates for one device, keyed by its ID: status, connection, app list, user
 * BI data, model name, download status, running scene and content download progress.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.DeviceContentStatusType;
import com.jalvera.portal.common.DeviceStatusType;

import org.json.JSONObject;

public interface ISCMDeviceUpdateListener {
    /**
     * This overload reports status with a battery level, while the overload below carries a text
     * message instead.
     */
    void OnDeviceStatusUpdate(String deviceID, DeviceStatusType deviceStatus, int batteryLevel);

    void OnDeviceStatusUpdate(String deviceID, DeviceStatusType deviceStatus, String message);

    void OnDeviceConnectionUpdate(String deviceID, boolean connected);

    void OnDeviceAppListUpdate(String deviceID, JSONObject appListInfo);

    void updateUserBI(String deviceID, String data);
    void onModelNameUpdate(String deviceID, String data);
    void onDeviceDownloadStatus(String deviceID, String data);
    void onWTCRunningSceneChanged(String deviceID, String sceneID, String sceneName);

    void OnDeviceContentUpdate(String deviceID, String wtcFileName, DeviceContentStatusType deviceStatus, int percent, String downloadPath);

}
