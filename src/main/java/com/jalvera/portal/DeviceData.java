/*
 * Holds the state of one connected device: name, model, installed packages with their version
 * codes, per-package download progress and last error, running scene per package, and battery and
 * storage values. Connection changes go through setConnectionStatus, which notifies the listener
 * set by setConnectionStatusListener and, on a drop, starts a DeviceConnectingThread that counts
 * down the timeout before reporting the device disconnected. A reconnect before the countdown ends
 * interrupts that thread and clears the per-package state. setConnectionStatusListener must be
 * called before any status change, since every transition calls the listener without a null check.
 */
package com.jalvera.portal;

import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.DeviceConnectionStatus;
import com.jalvera.portal.common.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances sort by name ignoring case; compareTo needs mName to be set on the receiving object.
 */
public class DeviceData implements Comparable<DeviceData> {
	private static final String TAG = "jalvera.portal.DeviceData";
    private String mName;
    private String mDeviceID;
    private String mModelName;
    private DeviceConnectionStatus mConnectionStatus;
    private StreamingFlopMode flopMode;
    private DeviceConnectingThread deviceConnectingThread;
    private int mAvailableSpace;
    private String mRunningContentPackageName;

    public void setConnection(boolean bConnection) {
        if (bConnection == true) {
            setConnectionStatus(DeviceConnectionStatus.CONNECTED);
        }
        else {
            setConnectionStatus(DeviceConnectionStatus.DISCONNECTED);
        }
    }

    /**
     * When Consts.DeviceConnectedDebug is set, this and getConnectionStatus report connected
     * whatever the stored status is.
     */
    public boolean isConnected() {
        if (Consts.DeviceConnectedDebug) {
            return true;
        } else {
            return (mConnectionStatus == DeviceConnectionStatus.CONNECTED);
        }
    }

    /**
     * The timeout is in seconds and is read by the connecting thread when it starts, so it must be
     * set before a disconnect can happen.
     */
    public void setConnectionStatusListener(
            DeviceConnectionStatusListener listener,
            int nTimeout_sec) {
        mListener = listener;
        mConnectionTimeout = nTimeout_sec;
    }

    @Override
    public int compareTo(DeviceData deviceData) {
        return mName.compareToIgnoreCase(deviceData.getName());
    }

    public String getName() {
	    return mName;
    }

    public void setName(String name){
	    mName = name;
    }

    public void setID(String ID) {
        mDeviceID = ID;
    }

    public String getID() {
        return mDeviceID;
    }

    /**
     * Maps a package name to the scene last reported as running for it; cleared each time the
     * device becomes connected.
     */
    private HashMap<String, String> mWTCSceneStatusMap = new HashMap<>();

    public void setWTCRunningScene(String packageName, String sceneName) {
        mWTCSceneStatusMap.put(packageName, sceneName);
    }

    /**
     * Returns null when no scene has been recorded for the package.
     */
    public String getWTCRunningScene(String packageName) {
        String sceneName = null;

        if(mWTCSceneStatusMap.containsKey(packageName)) {
            sceneName = mWTCSceneStatusMap.get(packageName);
        }

        return sceneName;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        // Null or empty input keeps the previous name, which starts as Consts.DefaultModelName;
        // otherwise the name is trimmed and underscores and spaces become hyphens, so " Model X_2
        // " is stored as "Model-X-2".
        if (modelName != null && modelName.isEmpty() == false){
            mModelName = modelName.trim().replace("_","-");
            mModelName = mModelName.replace(" ","-");
            Logger.getInstance().d(TAG, "setModelName " + mModelName);
        }
    }

    public void setStreamingFlopMode(String strMode) {
        flopMode = StreamingFlopMode.convertFlopMode(strMode);
    }

    public StreamingFlopMode getStreamingFlopMode() {
        Logger.getInstance().d(TAG, "getStreamingFlopMode " + mDeviceID + " " + flopMode);
        return flopMode;
    }

    /**
     * Only two transitions do anything: any status other than CONNECTED moving to CONNECTED, and
     * CONNECTED moving to DISCONNECTED; a DISCONNECTED while already connecting or disconnected, a
     * repeated CONNECTED, or any other status passed in is ignored.
     */
    public void setConnectionStatus(DeviceConnectionStatus status) {
        Logger.getInstance().d(TAG, "setConnectionStatus " + mDeviceID + ": " + status + ", " + mConnectionStatus);
        if (status == DeviceConnectionStatus.CONNECTED
                && mConnectionStatus != status) {
            // Progress, errors and scenes recorded before the reconnect are dropped, so the
            // getters return their defaults until the device reports again.
            resetContentDownloadProgress();
            resetContentLastError();
            resetWTCRunningScene();
            if (deviceConnectingThread != null) {
                Logger.getInstance().d(TAG, "deviceConnectingThread interrupt");
                // Stopping the countdown here keeps the timed-out thread from later overwriting
                // the new CONNECTED status with DISCONNECTED.
                deviceConnectingThread.interrupt();
                deviceConnectingThread = null;
            }
            mConnectionStatus = status;
            mListener.OnConnectionStatusUpdate(mDeviceID, mConnectionStatus.toString());
        }
        else if (status == DeviceConnectionStatus.DISCONNECTED
                && mConnectionStatus == DeviceConnectionStatus.CONNECTED) {
            // A drop from CONNECTED is first reported as CONNECTING, and DISCONNECTED is only
            // reported once the thread's timeout runs out.
            mConnectionStatus = DeviceConnectionStatus.CONNECTING;
            mListener.OnConnectionStatusUpdate(mDeviceID, mConnectionStatus.toString());
            // A countdown that is still running keeps going instead of being restarted, so
            // repeated drops do not extend the timeout.
            if (deviceConnectingThread == null || deviceConnectingThread.isAlive() == false) {
                deviceConnectingThread = null;
                deviceConnectingThread = new DeviceConnectingThread();
                deviceConnectingThread.start();
            }
        }
    }

    private void resetWTCRunningScene() {
        mWTCSceneStatusMap.clear();
    }

    /**
     * -1 until the device reports a level.
     */
    private int mDeviceBatteryLevel = -1;

    public void setBatteryLevel(int level) {
        mDeviceBatteryLevel = level;
    }

    public int getBatteryLevel() { return mDeviceBatteryLevel; }

    /**
     * Two comma-separated levels in one string, both -1 until reported.
     */
    private String mControllerBatteryLevel = "-1,-1";

    public void setControllerBatteryLevel(String bothTrackedLevel) { mControllerBatteryLevel = bothTrackedLevel; }

    public String getControllerBatteryLevel() { return mControllerBatteryLevel; }

    public void setAvailableSpace(int availableSpace) { mAvailableSpace = availableSpace; }

    public int getAvailableSpace() { return mAvailableSpace; }
    private ConcurrentHashMap<String, String> mInstalledPackageMap;
    private ConcurrentHashMap<String, Integer> mContentLastError;
    private ConcurrentHashMap<String, Integer> mContentDownloadProgress;
    private DeviceConnectionStatusListener mListener;
    private int mConnectionTimeout;


    /**
     * Defaults: disconnected, available space -1, flop mode NA and the default model name; the
     * listener and timeout stay unset until setConnectionStatusListener.
     */
    public DeviceData()
    {
        mInstalledPackageMap = new ConcurrentHashMap<>();
        mContentLastError = new ConcurrentHashMap<>();
        mContentDownloadProgress = new ConcurrentHashMap<>();
        mConnectionStatus = DeviceConnectionStatus.DISCONNECTED;

        mAvailableSpace = -1;
        flopMode = StreamingFlopMode.NA;

        mModelName = Consts.DefaultModelName;

        mWTCSceneStatusMap = new HashMap<>();
    }

    public ConcurrentHashMap<String, String> getInstalledPackageMap() {
        return mInstalledPackageMap;
    }

    public void setAppList(JSONObject appList)
    {
        Logger.getInstance().d(TAG,"set AppList for " + mDeviceID + " " + appList);
        // The package map is replaced rather than merged, so packages missing from the new list
        // are no longer reported as installed.
        mInstalledPackageMap.clear();
        Iterator<?> keys = appList.keys();
        while( keys.hasNext() ) {
            String key = (String)keys.next();
            try {
                Logger.getInstance().d(TAG, "setAppList " + key + ", " + appList.getString(key));
                mInstalledPackageMap.put(key, appList.getString(key));
            } catch (JSONException e) {
                // A key whose value cannot be read as a string is skipped and the remaining keys
                // are still copied.
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches exact version strings: with {"p": "12"} stored, baseVer "12" or "-1" gives true and
     * "11" gives false; a null pkg or an empty map gives false.
     */
    public boolean isInstalled(String pkg, String baseVer)
    {
        if ((pkg != null) &&
                !mInstalledPackageMap.isEmpty()) {
            if (mInstalledPackageMap.containsKey(pkg)) {
                if (baseVer.equals("-1") ||
                        baseVer.equals(mInstalledPackageMap.get(pkg)))
                    return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean isAcceptable(String pkg, String baseVer)
    {
        if ((pkg != null) &&
                !mInstalledPackageMap.isEmpty()) {
            if (mInstalledPackageMap.containsKey(pkg)) {
                if (baseVer.equals("-1")) {
                    return true;
                } else {
                    // Compares versions as numbers, so with "12" installed a baseVer of "10" or
                    // "12" is acceptable and "13" is not; both strings must parse as long values.
                    if (Long.valueOf(baseVer) <= Long.valueOf(mInstalledPackageMap.get(pkg)))
                        return true;
                    else
                        return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Only checks that the package is present, whatever its version.
     */
    public boolean isRunnable(String pkg)
    {
        if ((pkg != null) &&
                !mInstalledPackageMap.isEmpty()) {
            return mInstalledPackageMap.containsKey(pkg);
        } else {
            return false;
        }
    }

    /**
     * Returns "0" when the package has no recorded version, including when no app list has been
     * received.
     */
    public String getContentVersionCode(String pkg) {
        Logger.getInstance().d(TAG, "getContentVersionCode " + mDeviceID + " " + pkg);
        if (!mInstalledPackageMap.isEmpty() && mInstalledPackageMap.get(pkg) != null) {
            return mInstalledPackageMap.get(pkg);
        } else {
            return "0";
        }
    }

    public String getConnectionStatus() {
        if (Consts.DeviceConnectedDebug) {
            return DeviceConnectionStatus.CONNECTED.toString();
        }
        else {
            Logger.getInstance().d(TAG, "ConnectionStatus getConnectionStatus for " + getID() + " " + mConnectionStatus.toString());
            return mConnectionStatus.toString();
        }
    }

    private void resetContentLastError() {
        mContentLastError.clear();
    }

    public void setContentLastError(String pkg, int lastErrorCode) {
        Logger.getInstance().d(TAG, "setContentLastError " + mDeviceID + " " + pkg + " " + lastErrorCode);
        mContentLastError.put(pkg, lastErrorCode);
    }

    /**
     * Returns 0 when no error has been recorded for the package since the last reconnect.
     */
    public int getContentLastError(String pkg) {
        Logger.getInstance().d(TAG, "getContentLastError " + mDeviceID + " " + pkg);
        if (mContentLastError.get(pkg) != null) {
            return mContentLastError.get(pkg);
        } else {
            return 0;
        }
    }

    private void resetContentDownloadProgress() {
        mContentDownloadProgress.clear();
    }

    /**
     * Returns -1 when no progress has been recorded for the package since the last reconnect.
     */
    public int getContentDownloadProgress(String pkg) {
        Logger.getInstance().d(TAG, "getContentDownloadProgress " + pkg);
        if (mContentDownloadProgress.get(pkg) != null) {
            return mContentDownloadProgress.get(pkg);
        } else {
            return -1;
        }
    }

    public void setContentDownloadProgress(String pkg, int progress) {
        Logger.getInstance().d(TAG, "setContentDownloadProgress " + pkg + " " + progress);
        mContentDownloadProgress.put(pkg, progress);
    }

    // Waits up to mConnectionTimeout seconds, then marks the device disconnected unless interrupted.
    class DeviceConnectingThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().d(TAG, "DeviceConnectingThread run timeout = " + mConnectionTimeout);
            try {
                int remain = mConnectionTimeout;
                // A timeout of 0 or less skips the wait and marks the device disconnected at once;
                // a timeout of 3 sleeps about three seconds before reporting.
                while (!Thread.currentThread().isInterrupted() && remain > 0) {
                    Thread.sleep(1000);
                    remain--;
                    Logger.getInstance().d(TAG, "DeviceConnectingThread Thread.sleep");
                }

                // An interrupt arriving between sleeps is caught here, while one arriving during a
                // sleep ends up in the catch below; either way the status is left unchanged.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                Logger.getInstance().d(TAG, "DeviceConnectingThread set Disconnected");
                // Written from this background thread, after which the listener is called on this
                // thread rather than the caller's.
                mConnectionStatus = DeviceConnectionStatus.DISCONNECTED;
                mListener.OnConnectionStatusUpdate(mDeviceID, mConnectionStatus.toString());
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
