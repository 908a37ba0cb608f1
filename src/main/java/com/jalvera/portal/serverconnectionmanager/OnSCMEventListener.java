/*
 * ClientMessageParser invokes this callback contract. Each method covers one kind of device
 * message and is keyed by the sending device's hash id.
 */
package com.jalvera.portal.serverconnectionmanager;

import org.json.JSONObject;

/*
    인터페이스만 제공. UI나 다른곳에서 받아서 처리가능토록.
*/

public interface OnSCMEventListener {
    /**
     * ClientMessageParser calls neither registerDevice nor unregisterDevice.
     */
    void registerDevice(String deviceHashId);
    void unregisterDevice(String deviceHashId);

    void downloadApkStatus(String deviceHashId, String apkName, int status, String packageName, String version);
    void installApkStatus(String deviceHashId, String apkName, int status, String packageName, String version);
    void uninstallPackageStatus(String deviceHashId, String package_name, int status);
    void numberChangeStatus(String deviceHashId, int status);
    void startActivityStatus(String deviceHashId, String package_name, int status);
    void stopActivityStatus(String deviceHashId, String package_name, int status);
    void onWTCSceneChanged(String deviceHashId, String wtcContentId, String wtcSceneId);

    /**
     * Controller levels arrive as -1 when the device did not report them.
     */
    void deviceInfoStatus(String deviceHashId, int battery, int storage, int controllerBatteryR, int controllerBatteryL);
    void batteryStatus(String deviceHashId, int status);
    void controllerBatteryStatus(String deviceHashId, int controllerBatteryR, int controllerBatteryL);
    void storageStatus(String deviceHashId, int status);
    /**
     * appList receives the nested map as an already parsed JSONObject.
     */
    void appList(String deviceHashId, JSONObject appList);
    /**
     * For an applist message that carries modelname, this is called just before appList.
     */
    void modelNameUpdate(String deviceHashId, String modelName);
    void updateUserBI(String deviceHashId, String bi);

    void downloadStatus(String deviceHashId, String downloadStatus);

}
