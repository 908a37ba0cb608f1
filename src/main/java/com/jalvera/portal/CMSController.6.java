package com.jalvera.portal;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.DeviceStatusType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

public class CMSController {
    private String TAG = "jalvera.portal.CMSController";
    private Context mContext;

    /**
     * Static
     */
    @Deprecated
    private volatile static CMSController instance = null;
    private static CMSManagerListener mListener;

    private volatile static StreamingStates mStreamingState = StreamingStates.Init;

    boolean mBound;
    Messenger mForegroundServiceMessenger;
    private Messenger mCMSControllerMessenger;

    /**
     * Message Handling
     */
    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private String mCurrentContentPackageName = null;
    private String mCandidateContentPackageName = null;
    private String mCurrentWTCSceneID = "defaultslide";

    private ConcurrentHashMap<String, ContentData> mContentDataMap;

    private CopyOnWriteArrayList<ContentData> mContentList;
    private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;
    private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;

    private boolean bClientStorageReset = true;
    private boolean bPendingUpdating = false;
    private boolean bClientConnected = false;
    private static boolean bForegroundServiceEnabled = false;
    private boolean bSCMServerStarted = false;
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private PriorityBlockingQueue<PushContentJob> mPushContentJobQueue;
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;
    private PushContentJob mSuspendPushJob;
    private long datetimeStart;

    private CopyOnWriteArrayList<String> mAccountList;

    private PushJobMonitorThread mPushJobMonitorThread;
    private Set<String> DeviceIDSet = null;

    private String mStrDraftContentID;

    /**
     * Polls the server for the download status of the device in the current push job.
     */
    class PushJobMonitorThread extends Thread{
        public void run(){
            Logger.getInstance().d(TAG, "PushJobMonitorThread run");
            try {
                while(!Thread.currentThread().isInterrupted()) {

                    // The dummy job is the idle marker that releaseAll() sets, so only a real
                    // current push job triggers a download-status request.
                    if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                        //Send Request for Download Status
                        ServerConnectionManager serverConnectionManager = ServerConnectionManager.getInstance(mContext);
                        serverConnectionManager.getDownloadStatus(mCurrentPushJob.getDeviceID());
                    }
                    // The thread polls once every 60 seconds. An interrupt during the sleep
                    // throws, which ends run() through the catch below, because the loop's own
                    // interrupt check would miss it.
                    Thread.sleep((60) * 1000); //60sec
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setDeviceLastError(String deviceID, String packageName, int nLastError) {
        // While a push job is suspended for streaming, errors for that same device and package are
        // dropped, so the suspended job does not show up as failed.
        if (mSuspendPushJob != null &&
                mSuspendPushJob.getDeviceID().equals(deviceID) &&
                mSuspendPushJob.getPackageName().equals(packageName)
                ) {
            Logger.getInstance().d(TAG, "setDeviceLastError skip for Streaming Suspend ");
            return;
        }

        if (mDeviceMap.isEmpty() || mDeviceMap.get(deviceID) == null)
            return;
        mDeviceMap.get(deviceID).setContentLastError(packageName, nLastError);

        // A null package or an error of 0 still updates the device record, but the listener only
        // hears about non-zero errors on a named package.
        if (packageName != null) {
            if (mListener != null && nLastError != 0) {
                mListener.OnDeviceUpdate(deviceID, packageName, EventType.EVENT_TYPE_ERROR_DEVICE_CONTENT_UPDATE.getValue(), String.valueOf(nLastError));
            }
        }
    }

    /**
     * Handles the integer-valued statuses. Controller battery arrives as a string and is handled
     * by the other overload.
     */
    private void updateDeviceInfoStatus(String deviceID, DeviceStatusType deviceStatusType, int nValue) {

        Logger.getInstance().d(TAG, "updateDeviceInfoStatus deviceID "+ deviceID + " type " + deviceStatusType.name() +  " value "+ nValue);
        if (mDeviceMap == null)
            return;

        if (mDeviceMap.get(deviceID) == null)
            return;
        DeviceData deviceData = mDeviceMap.get(deviceID);

        switch (deviceStatusType) {
            case DEVICE_STATUS_TYPE_CLIENTBATTERY:
                deviceData.setBatteryLevel(nValue);
                mDeviceMap.put(deviceData.getID(), deviceData);
                if (mListener != null) {
                    mListener.OnDeviceUpdate(deviceID, "", EventType.EVENT_TYPE_DEVICE_BATTERYLEVEL_UPDATE.getValue(), String.valueOf(nValue));
                }
                break;
            case DEVICE_STATUS_TYPE_AVAILABLESTORAGE:
                deviceData.setAvailableSpace(nValue);
                mDeviceMap.put(deviceData.getID(), deviceData);
                // The first storage report after a reset becomes the minimum as it is. Later
                // reports recompute the minimum over all connected devices, e.g. devices with 500
                // and 300 give 300.
                if (bClientStorageReset) {
                    bClientStorageReset = false;
                    Utils.resetMinimunClientStorageSpace(mContext, nValue);
                } else {
                    int nMinimunSpace = -1;

                    Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
                    while (it.hasNext()) {
                        DeviceData cd = null;
                        Map.Entry<String, DeviceData> pair = it.next();
                        cd = pair.getValue();
                        if (cd != null && cd.isConnected()) {
                            int nDeviceSpace = cd.getAvailableSpace();
                            Logger.getInstance().d(TAG, cd.getID() + "nMinimunSpace = "+nMinimunSpace + " nDeviceSpace "+ nDeviceSpace);
                            // -1 means no connected device has been seen yet. If none is
                            // connected, -1 is what gets passed on.
                            if (nMinimunSpace == -1 || nMinimunSpace > nDeviceSpace)
                                nMinimunSpace = nDeviceSpace;
                        }
                    }
                    Utils.resetMinimunClientStorageSpace(mContext, nMinimunSpace);
                }
                if (mListener != null) {
                    mListener.OnDeviceUpdate(deviceID, "", EventType.EVENT_TYPE_DEVICE_CLIENTAVAILABLESAPCE_UPDATE.getValue(), String.valueOf(nValue));
                }
                break;
            case DEVICE_STATUS_TYPE_CONTROLLERBATTERY:

                break;
        }
    }

    /**
     * Only controller battery is handled here. The integer statuses go through the other overload.
     */
    private void updateDeviceInfoStatus(String deviceID, DeviceStatusType deviceStatusType, String strValue) {

        Logger.getInstance().d(TAG, "updateDeviceInfoStatus deviceID "+ deviceID + " type " + deviceStatusType.name() +  " value "+ strValue);
        if (mDeviceMap == null)
            return;
        if (mDeviceMap.get(deviceID) == null)
            return;
        DeviceData deviceData = mDeviceMap.get(deviceID);

        switch (deviceStatusType) {
            case DEVICE_STATUS_TYPE_CLIENTBATTERY:
                break;
            case DEVICE_STATUS_TYPE_AVAILABLESTORAGE:
                break;
            case DEVICE_STATUS_TYPE_CONTROLLERBATTERY:
                deviceData.setControllerBatteryLevel(strValue);
                mDeviceMap.put(deviceData.getID(), deviceData);
                if (mListener != null) {
                    mListener.OnDeviceUpdate(deviceID, "", EventType.EVENT_TYPE_DEVICE_CONTROLLERBATTERYLEVEL_UPDATE.getValue(), strValue);
                }
                break;
        }
    }

    private void queryDeviceBatteryLevelStatus(String strDeviceID) {
        // 24: ask the foreground service for the device battery level
        Message msg = Message.obtain(null, 24, strDeviceID);
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startCheckNetwork() {
        Logger.getInstance().d(TAG, "startCheckNetwork mBound = "+ mBound);
        if (!mBound)
            return;
        // 198: ask the foreground service to check the network
        Message msg = Message.obtain(null, 198);
        // replyTo lets the foreground service answer this controller's messenger.
        msg.replyTo = mCMSControllerMessenger;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addContent() {
        Logger.getInstance().d(TAG, "addContent mBound = "+ mBound);
        if (!mBound)
            return;
        // 14: hand the content list to the foreground service
        Message msg = Message.obtain(null, 14, mContentDataMap);
        msg.replyTo = mCMSControllerMessenger;
        msg.obj = mContentDataMap;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopContent() runs before any state is cleared. The push jobs are reset to the dummy job
     * rather than null, so the monitor's dummy check still holds. instance is cleared last, so the
     * next use builds a fresh controller.
     */
    private void releaseAll() {
        stopContent();
        mStrDraftContentID = null;
        if (mPushJobMonitorThread!=null)
            mPushJobMonitorThread.interrupt();
        Utils.clearFeatures();
        bClientStorageReset = true;
        bPendingUpdating = false;
        mCurrentContentPackageName = null;
        mCandidateContentPackageName = null;
        mCurrentWTCSceneID = "defaultslide";
        if (mPushContentJobQueue != null)
            mPushContentJobQueue.clear();
        mCurrentPushJob = mDummyPushContentJob;
        mSuspendPushJob = mDummyPushContentJob;

        if (mDeviceMap != null)
            mDeviceMap.clear();
        if (DeviceIDSet != null) {
            DeviceIDSet.clear();
            DeviceIDSet = null;
        }
        if (mContentDataMap != null)
            mContentDataMap.clear();
        if (mUpdatingContentDataMap != null)
            mUpdatingContentDataMap.clear();
        if (mContentList != null) {
            mContentList.clear();
        }
        if (mCMSCategoryList != null) {
            mCMSCategoryList.clear();
        }
        if (mCMSCategoryMap != null) {
            mCMSCategoryMap.clear();
        }
        instance = null;
    }

    /**
     * Application Lifecycle Calls
     */
    public void StopCMSController() {
        Logger.getInstance().d(TAG, "StopCMSController");
        if (bSCMServerStarted) {
            stopSCMServer();
        }
        bSCMServerStarted = false;

        //Send End App BI
        long now = new Date().getTime();
        // Elapsed milliseconds since datetimeStart.
        String usagetime = String.valueOf(now-datetimeStart);
        String litems = getFormattedSubscribedList();
        String available_int_memory = String.valueOf(Utils.getAvailableInternalMemorySize());
        BiLoggerHelper.GetInstance(mContext).SendBIAppEnd(bClientConnected, usagetime, available_int_memory, litems);

        StopStreaming();

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // only runs while mBound is set.
        if (mBound) {
            Logger.getInstance().d(TAG, "unbindService");
            mContext.getApplicationContext().unbindService(mServiceConnection);
            bForegroundServiceEnabled = false;
            mBound = false;
        }

        // A started service that is also bound keeps running until it is both stopped and unbound,
        // which is why this comes after the unbind.
        Intent foregroundService = new Intent(mContext, ForegroundService.class);
        mContext.getApplicationContext().stopService(foregroundService);

        mStreamingState = StreamingStates.Init;
        StreamingUtils.getInstance().releaseAll();

        releaseAll();
    }

    /**
     * Joins subscribed items as "title##version" with "$$" between them, e.g. "A##3$$B##5".
     * Returns null when the map is null and "" when nothing is subscribed.
     */
    private String getFormattedSubscribedList() {
        if (mContentDataMap == null) {
            return null;
        }
        String strLItems = "";
        Iterator<Map.Entry<String, ContentData>> it = mContentDataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ContentData> pair = it.next();
            ContentData cd = pair.getValue();
            if (cd.getSubscribed() == true) {
                if (strLItems != "") {
                    strLItems += "$$";
                }
                strLItems += cd.getTitle() + "##" + cd.getVersionCode();
            }
        }
        return strLItems;
    }

    /**
     * Keys are looked up in mContentDataMap, and keys with no entry there are left out. The map's
     * value is used as the version, in the same "title##version$$..." form.
     */
    private String getFormattedInstalledList(ConcurrentHashMap<String, String> device_installed_content) {

        if (device_installed_content == null) {
            return null;
        }

        String strLItems = "";
        Iterator<Map.Entry<String, String>> it = device_installed_content.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            ContentData cd = mContentDataMap.get(pair.getKey());
            if (cd != null) {
                if (strLItems != "") {
                    strLItems += "$$";
                }
                strLItems += cd.getTitle() + "##" + pair.getValue();
            }
        }
        return strLItems;
    }

    /**
     * The list is cleared on the caller's thread and filled on a new thread. OnAccountListUpdate
     * is called from that worker thread, with 0 when no account list comes back.
     */
    private void prepareAccountList() {
        if (mAccountList != null) {
            mAccountList.clear();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] accoutns = LocalAccountHelper.getLoginAccountList_Sync(mContext);
                if (accoutns == null) {
                    if (mListener != null) {
                        mListener.OnAccountListUpdate(0);
                    }
                } else {
                    for (String account : accoutns) {
                        mAccountList.add(account);
                    }
                    if (mListener != null) {
                        mListener.OnAccountListUpdate(mAccountList.size());
                    }
                }
            }
        }).start();
    }

}
