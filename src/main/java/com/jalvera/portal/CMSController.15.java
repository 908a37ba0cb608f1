package com.jalvera.portal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingUtils;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("WeakerAccess")
public class CMSController{
    private String TAG = "jalvera.portal.CMSController";

    @Deprecated
    private static volatile CMSController instance = null;
    private static int mStreamingMonitorTimeout = 10; // in unit of seconds

    private Context mContext;
    private ControllerTaskType mControllerTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DEFAULT;

    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private CopyOnWriteArrayList<DeviceData> mLocalDeviceList;
    private PushContentJob mCurrentPushJob;
    private PushContentJob mDummyPushContentJob;
    private String mLiveStreamingSelectedDeviceID = "";
    private String mLiveStreamingCandidatedDeviceID = "";
    private boolean mLiveStreamingSuspended = false;
    private long     startStreamingTime = 0;
    private Set<String> DeviceIDSet = null;

    private static CMSManagerListener mListener;

    /**
     * Reconciles mDeviceMap with comma-separated lists of names, IDs and flop modes, where entries
     * at the same position belong to the same device. Devices no longer listed are disconnected
     * and dropped, new IDs get fresh DeviceData, and the UI and listener get the sorted list.
     */
    private class refreshDeviceMapRunnable implements Runnable
    {
        private String strNameList;
        private String strDeviceIDList;
        private String strFlopModeList;

        public refreshDeviceMapRunnable(String strNameList, String strDeviceIDList, String strFlopModeList)
        {
            this.strNameList = strNameList;
            this.strDeviceIDList = strDeviceIDList;
            this.strFlopModeList = strFlopModeList;
        }

        public void run()
        {
            Logger.getInstance().d(TAG, "refreshDeviceMapRunnable run");

            StreamingUtils.getInstance().enableFullScreenButton((Activity)mContext, false);


            String[] name_split = strNameList.split(",");
            String[] deviceID_split = strDeviceIDList.split(",");
            String[] flop_split = strFlopModeList.split(",");

            Logger.getInstance().d(TAG, "input name " + name_split.length + " deviceId = " + deviceID_split.length);
            // On a length mismatch nothing in the map changes, but the listener is still told the
            // whole list updated. The full-screen button disabled above is not turned back on
            // along this path.
            if(name_split.length != deviceID_split.length)
            {
                Logger.getInstance().d(TAG, "error in input name " + name_split.length + " deviceId = " + deviceID_split.length);
                if (mListener != null) {
                    mListener.OnDeviceUpdate("", "",EventType.EVENT_TYPE_DEVICE_UPDATE_ALL.getValue(), "Device List Update");
                }
                return;
            }

            // An empty entry such as the middle of "a,,b" becomes "", so "" is removed from every
            // set used for tracking. An empty input string splits to one "" and therefore removes
            // every known device.
            Set<String> new_set = new HashSet<>(Arrays.asList(deviceID_split));
            Set<String> union_set;
            if(DeviceIDSet == null) {
                union_set = new HashSet<>(new_set);
                union_set.remove("");
            } else {
                union_set = new HashSet<>(DeviceIDSet);
                union_set.addAll(new_set);
                union_set.remove("");
            }

            for(String s: union_set){
                Logger.getInstance().d(TAG, "union " + s);
            }

            //getRemoved
            Set<String> removed_set = new HashSet<>(union_set);
            // Example: previous {1,2} and new {2,3} give union {1,2,3}, removed {1} and added {3}.
            removed_set.removeAll(new_set);
            for(String s: removed_set){
                Logger.getInstance().d(TAG, "removed " + s);
                DeviceData deviceData = mDeviceMap.get(s);
                if(deviceData != null)
                {
                    // A connected device that leaves the list is told it is disconnected and is
                    // sent back to a scene: the special device-ID package in free mode, the
                    // default scene otherwise.
                    if(deviceData.isConnected())
                    {
                        ServerConnectionManager.getInstance(mContext).sendIsConnected(deviceData.getID(), false);
                        String mode;
                        if(getPlayingMode() == Consts.PlayingModeFree)
                            mode = Consts.SpecialPackageName_DeviceID;
                        else
                            mode = "com.jalvera.defaultscene";
                        ServerConnectionManager.getInstance(mContext).startActivity(deviceData.getID(), mode, "-1");
                    }
                }
                boolean bRundNext = false;
                synchronized(mCurrentPushJob) {
                    // The dummy job stands for "no real job", so only a real job aimed at the
                    // removed device is cancelled.
                    if (mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob != null && mCurrentPushJob.getDeviceID().equals(s)) {
                        ServerConnectionManager.getInstance(mContext).cancelDownload(s);
                        bRundNext = true;
                    }
                }

                // The next push job is arranged only after the lock above is released.
                if(bRundNext)
                    arrangeNextPushJob(null, null, null);

                mDeviceMap.remove(s);
                enableDeviceConnection( s, false);
            }

            //getAdded
            Set<String> addedIds = new HashSet<>(union_set);
            // On the first refresh DeviceIDSet is null, so every listed ID counts as new.
            if(DeviceIDSet != null) {
                addedIds.removeAll(DeviceIDSet);
            }
            for(String s: addedIds){
                if(s.equals(""))
                {
                    Logger.getInstance().d(TAG, "add empty, skip");
                    continue;
                }
                Logger.getInstance().d(TAG, "add " + s);
                DeviceData dData = new DeviceData();
                // The listener and timeout are set before the device goes into the map.
                dData.setConnectionStatusListener(
                        mDeviceConnectionStatusListener,
                        Utils.getConfigConnectionTimeout(mContext)
                );
                dData.setID(s);
                mDeviceMap.put(s, dData);

                enableDeviceConnection( s, true);
            }

            //update names
            for(int i = 0; i < deviceID_split.length; ++i)
            {
                // Names are matched to IDs by position, which the length check above guarantees.
                // The flop list may be shorter: with IDs "A,B" and flop "x", only A gets a new
                // flop mode and B keeps its old one.
                DeviceData dData = mDeviceMap.get(deviceID_split[i]);
                if(dData != null){
                    dData.setName(name_split[i]);
                    if (flop_split.length > i)
                        dData.setStreamingFlopMode(flop_split[i]);
                    mDeviceMap.put(deviceID_split[i], dData);
                    // Only connected devices are sent their new name.
                    if(dData.isConnected()){
                        ServerConnectionManager.getInstance(mContext).numberChange(dData.getID(), dData.getName());
                    }

                    Logger.getInstance().d(TAG, "put " + deviceID_split[i]);
                }
            }

            // This set, without "", becomes the baseline for the next diff.
            DeviceIDSet = new_set;
            DeviceIDSet.remove("");
            for(String s: DeviceIDSet){
                Logger.getInstance().d(TAG, "Device ID " + s);
            }

            for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
                Logger.getInstance().d(TAG, "device map " + entry.getValue().getName() + " " + entry.getValue().getID());
            }

            //sort the device list before handing it to the UI and the listener
            mLocalDeviceList = new CopyOnWriteArrayList<>(mDeviceMap.values());
            // Arrays.sort on Object[] uses natural ordering, so DeviceData must be Comparable, and
            // its compareTo decides the UI order.
            Object[] arr = mLocalDeviceList.toArray();
            Arrays.sort(arr);
            for(int i = 0; i < arr.length; ++i)
            {
                mLocalDeviceList.set(i, (DeviceData)arr[i]);
            }

            for(DeviceData dData: mLocalDeviceList)
            {
                Logger.getInstance().d(TAG, "sorted list " + dData.getName() + " " + dData.getID());
            }

            try {
                if(mDeviceMap.containsKey(mLiveStreamingSelectedDeviceID) && !mLiveStreamingSelectedDeviceID.equals("")) {
                    // The selected index comes from the device name read as a number: name "3"
                    // gives index 2. A name that is not a number throws, is caught below, and
                    // leaves the index unchanged.
                    StreamingUtils.getInstance().setStreamUtilsSelectedIndex((Activity) mContext, Integer.parseInt(mDeviceMap.get(mLiveStreamingSelectedDeviceID).getName()) - 1);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            StreamingUtils.getInstance().setDeviceList((Activity)mContext, mLocalDeviceList);
            StreamingUtils.getInstance().enableFullScreenButton((Activity)mContext, true);

            if (mListener != null) {
                mListener.OnDeviceUpdate("", "",EventType.EVENT_TYPE_DEVICE_UPDATE_ALL.getValue(), "Device List Update");
            }
            // Streaming stops after the listener is notified, and only when the selected device is
            // gone from the map.
            if(!mDeviceMap.containsKey(mLiveStreamingSelectedDeviceID) && !mLiveStreamingSelectedDeviceID.equals(""))
                StopStreaming();

            Logger.getInstance().d(TAG, "refreshDeviceMapRunnable end");
        }
    }

    /**
     * Waits mStreamingMonitorTimeout seconds and then treats the start of streaming as failed. An
     * interrupt that lands during sleep throws and skips all of the failure handling below.
     */
    class StreamingMonitorThread extends Thread {
        public void run() {
            Logger.getInstance().d(TAG, "StreamingMonitorThread start timeout = " + mStreamingMonitorTimeout);
            try {
                // This writes the static field, so once the debug flag is set every later monitor
                // also waits 30 seconds.
                if(Consts.DeviceConnectedDebug)
                    mStreamingMonitorTimeout = 30;
                // The countdown uses a local copy so the shared timeout stays as it is.
                int nTimeOut = mStreamingMonitorTimeout;
                while(!Thread.currentThread().isInterrupted()) {
                    if(nTimeOut < 1)
                        break;

                    Thread.sleep(1 * 1000);
                    --nTimeOut;
                    Logger.getInstance().d(TAG, "StreamingMonitorThread Thread.sleep " + nTimeOut);
                }
                Logger.getInstance().d(TAG, "StreamingMonitorThread set Failed");
                //Handle failure


                final long timediff  = (new Date()).getTime() - startStreamingTime;

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    public void run() {
                        Logger.getInstance().d(TAG, "Failed Streaming for " + timediff );
                    }
                });

                // An empty ID means no device is selected.
                if(!mLiveStreamingSelectedDeviceID.equals("")) {
                    DeviceData deviceData = mDeviceMap.get(mLiveStreamingSelectedDeviceID);
                    if(deviceData != null)
                        ErrorLogHelper.appendErrorLog("Start Streaming Failed on " + deviceData.getID() + " : Response Timeout");
                }
                // While streaming is suspended, the timeout is logged but no event is sent and no
                // hint is shown.
                if(!mLiveStreamingSuspended && CMSController.this.mListener != null) {

                    if (mLiveStreamingSelectedDeviceID == mLiveStreamingCandidatedDeviceID && !StreamingUtils.getInstance().getFullScreenMode())
                        CMSController.this.mListener.OnStreamingEvent(EventType.EVENT_TYPE_STARTSTREAM_RESULT.getValue(), "0");
                    // In full screen the loading hint is replaced by the error hint.
                    if(StreamingUtils.getInstance().getFullScreenMode()) {
                        StreamingUtils.getInstance().showLoadingHint((Activity)mContext, false);
                        StreamingUtils.getInstance().showErrorHint((Activity)mContext, true, 0);
                    }


                }
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }


    }
    /**
     * Polls the download status of the current real push job once a minute. The first poll happens
     * at once, and the loop ends on interrupt.
     */
    class PushJobMonitorThread extends Thread {
        public void run() {
            Logger.getInstance().d(TAG, "PushJobMonitorThread run");
            try {
                while(!Thread.currentThread().isInterrupted()) {
                    if(mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                        ServerConnectionManager.getInstance(mContext).getDownloadStatus(mCurrentPushJob.getDeviceID());
                    }
                    Thread.sleep(60 * 1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class CMSControllerMessengerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Logger.getInstance().v(TAG, "CMSNotifyHandler CurrentControllerTask " + mControllerTaskType + " handleMessage get " + msg.what);
            // Every task type goes through the same branch, so behavior does not depend on
            // mControllerTaskType here.
            switch(mControllerTaskType) {
                case CONTROLLER_TASK_TYPE_DEFAULT:
                default:
                {
                    switch(msg.what) {
                        // network status update
                        case 198:
                        {
                            try {
                                // msg.obj must be a Boolean. Any other object, or null, throws
                                // here, and the catch then skips both recording the status and
                                // notifying the listener.
                                boolean currentInternetStatus = (boolean) msg.obj;
                                Logger.getInstance().v(TAG, "get NetworkStatus " + currentInternetStatus);
                                // This runs only when offline is reported while
                                // Utils.isConnectionAvailable() still returns 1. Because
                                // setNetworkConnection is called after this block, the check sees
                                // the state from before this update.
                                if(Utils.isConnectionAvailable() == 1 && !currentInternetStatus) {
                                    Logger.getInstance().d(TAG, "no network first time");
                                    if(mUpdatingContentDataMap != null && mContentDataMap != null) {
                                        for (Map.Entry<String, ContentData> entry : mUpdatingContentDataMap.entrySet()) {
                                            ContentData updatingData = entry.getValue();
                                            ContentData matchingData = mContentDataMap.get(updatingData.getPackageName());
                                            if (matchingData != null && matchingData.getSubscribed()) {
                                                //previously downloaded content falls back to ready
                                                if (matchingData.getAPKDownloaded() == 1) {
                                                    setContentStatus(matchingData.getPackageName(), ContentStatusType.READY);
                                                    // WT content is identified by its last-modified
                                                    // date, other content by its version code.
                                                    String downloadID = matchingData.getComeFrom().equals("WT") ? matchingData.getLastModifiedDate() : matchingData.getVersionCode();

                                                    setAllDeviceLastError(matchingData.getPackageName(), downloadID, -3);

                                                }
                                            }
                                        }
                                    }
                                    for (Map.Entry<String, ContentData> entry : mContentDataMap.entrySet()) {
                                        final ContentData targetContentData = entry.getValue();
                                        if (targetContentData == null || !targetContentData.getSubscribed())
                                            continue;

                                        // Subscribed content still in SYNC cannot finish offline,
                                        // so it becomes EXPIRED and every device gets -3.
                                        if (targetContentData.getContentStatus() == ContentStatusType.SYNC) {
                                            setContentStatus(targetContentData.getPackageName(), ContentStatusType.EXPIRED);
                                            String downloadID = targetContentData.getComeFrom().equals("WT") ? targetContentData.getLastModifiedDate() : targetContentData.getVersionCode();
                                            setAllDeviceLastError(targetContentData.getPackageName(), downloadID, -3);
                                            continue;
                                        }
                                        if (targetContentData.getContentStatus() == ContentStatusType.READY) {
                                            // Each READY item gets its own thread for the file
                                            // checks, so the handler returns without waiting on
                                            // file-system access.
                                            Thread fileCheckThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (targetContentData.getComeFrom().equals("WT")) {
                                                        HashMap<String, ContentWTCMediaData> inputMediaMap = targetContentData.getWTCMediaMap();
                                                        // A null media map means no files are checked and no
                                                        // error is set.
                                                        if (inputMediaMap != null) {
                                                            String packageName = targetContentData.getPackageName();
                                                            boolean bReady = true;
                                                            // Every sub-media file and every model file must
                                                            // exist. Any single missing file marks the whole
                                                            // package not ready.
                                                            for (Map.Entry<String, ContentWTCMediaData> entry : inputMediaMap.entrySet()) {
                                                                String targetFileName;
                                                                ContentWTCMediaData mediaData = entry.getValue();
                                                                for (Map.Entry<String, String> subMediaSubEntry : mediaData.getSubMediaMap().entrySet()) {
                                                                    String fileType = subMediaSubEntry.getKey();
                                                                    targetFileName = Utils.getFormatContentAssetFolder(mContext) + targetContentData.getComeFrom() + "_" + Utils.getFormatedWTCMEDIAFileName(packageName, mediaData.getMediaID(), fileType);
                                                                    if (!new File(targetFileName).exists()) {
                                                                        Logger.getInstance().d(TAG, "targetFileName " + targetFileName + " is not existing");
                                                                        //It's not Ready
                                                                        bReady = false;
                                                                    }
                                                                }

                                                                for (Map.Entry<String, String> subEntry : mediaData.getModelMap().entrySet()) {
                                                                    String rotationType = subEntry.getKey();
                                                                    // Model file names carry no source prefix, unlike
                                                                    // the sub-media names above.
                                                                    targetFileName = Utils.getFormatContentAssetFolder(mContext) + Utils.getFormatedWTCModelFileName(packageName, mediaData.getMediaID(), rotationType);

                                                                    if (!new File(targetFileName).exists()) {
                                                                        Logger.getInstance().d(TAG, "targetFileName " + targetFileName + " is not existing");
                                                                        //It's not Ready
                                                                        bReady = false;
                                                                    }
                                                                }
                                                            }

                                                            if(!bReady)
                                                            {
                                                                Logger.getInstance().d(TAG, " targetFileName " + packageName + "Not Ready");
                                                                setAllDeviceLastError(targetContentData.getPackageName(), targetContentData.getVersionCode(), -3);

                                                            }
                                                        }
                                                    } else {
                                                        // Non-WT content is a single APK file whose name is
                                                        // built from the source, the package name and the
                                                        // version code.
                                                        String targetFileName = Utils.getFormatContentAssetFolder(mContext) + targetContentData.getComeFrom() + "_" + Utils.getFormatedAPKFileName(targetContentData.getPackageName(), targetContentData.getVersionCode());

                                                        if (!new File(targetFileName).exists()) {
                                                            Logger.getInstance().d(TAG, " targetFileName " + targetFileName + " not Ready");
                                                            setAllDeviceLastError(targetContentData.getPackageName(), targetContentData.getVersionCode(), -3);
                                                        }
                                                    }
                                                }
                                            });
                                            fileCheckThread.start();
                                        }
                                    }
                                }

                                // The new status is stored only after the offline handling above
                                // has compared against the old one.
                                Utils.setNetworkConnection(currentInternetStatus);

                                if(mListener != null) {
                                    mListener.OnNetworkStatusUpdate(currentInternetStatus);
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // dump the content list
                        case 114:
                        {

                            // Logs only and changes no state.
                            for (Map.Entry<String, ContentData> entry : mContentDataMap.entrySet()) {
                                ContentData data = entry.getValue();
                                Logger.getInstance().d(TAG, "mContentDataMap PackageName: " + data.getPackageName());
                                Logger.getInstance().d(TAG, "mContentDataMap Square Local Path: " + data.getLocalSquareImagePath());
                                Logger.getInstance().d(TAG, "mContentDataMap Name2: " + data.getContentName2());
                            }
                        }
                        break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
                break;
            }
        }
    }

}
