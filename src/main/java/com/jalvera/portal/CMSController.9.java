package com.jalvera.portal;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import com.jalvera.portal.asynctasks.CheckNetworkConnectionTask;
import com.jalvera.portal.asynctasks.HouseCleaningTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingStateActions;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Drives content start and stop, device readiness checks and live streaming on connected devices.
 * Several streaming calls cast mContext to Activity, so the context given to this class must be an
 * Activity or those calls throw ClassCastException.
 */
public class CMSController {

    // monitors the streaming connection
    private StreamingMonitorThread streamingMonitorThread;

    /**
     * Static, so every instance shares one streaming state machine. It is volatile because
     * StreamingStatesHandler can run on different threads (it logs the thread id), and each read
     * must see the latest state.
     */
    private static volatile StreamingStates mStreamingState = StreamingStates.Init;

    // dummy job for identifying the case without content to push
    private PushContentJob mDummyPushContentJob;

    // current step of running push content job
    private PushContentJob mCurrentPushJob;

    // push job for interrupted by start streaming
    private PushContentJob mSuspendPushJob;

    // all device map
    private ConcurrentHashMap<String, DeviceData> mDeviceMap;

    // all content data map
    private ConcurrentHashMap<String, ContentData> mContentDataMap;

    /**
     * Pending updates keyed by package name. They take precedence over mContentDataMap for install
     * size and forced downloads.
     */
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;

    /**
     * Start time of the current content in milliseconds, used by stopContent for the run duration.
     */
    private long dateTimeStartContent;

    Messenger mForegroundServiceMessenger;

    // data
    private Context mContext;
    private String TAG = "jalvera.portal.CMSController";
    private String mCurrentContentPackageName, mCandidateContentPackageName = null;
    private String mCurrentWTCSceneID = "defaultslide";
    /**
     * Set while an update waits for the running content to stop; stopContent always clears it.
     */
    private boolean bPendingUpdating = false;
    private String mLiveStreamingSelectedDeviceID = "";
    private String mLiveStreamingCandidatedDeviceID = "";
    private String mLiveStreamingViewingDeviceID = "";
    private boolean mLiveStreamingSuspended = false;
    private long startStreamingTime = 0;
    private String mStrDraftContentID;

    private void reArrangePriorDownloadTask(String packagename) {
        // message 53 asks the foreground service to reorder the prior download tasks
        Message msg = Message.obtain(null, 53, null);
        msg.obj = packagename;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startContent(String packageName) {
        Logger.getInstance().d(TAG, "startContent " + packageName);

        // Kiosk mode is turned on before validation, so it is enabled even when the content is
        // rejected.
        setKioskMode(true);

        if (mContentDataMap == null || isCMSNotValid(packageName))
            return;

        ContentData data = mContentDataMap.get(packageName);

        // Content with clouded state 3 is neither recorded nor started.
        if (data.getCloudedState() == 3)
            return;

        // get current time to record last run date to data base
        Date dateTimeStart = new Date();
        dateTimeStartContent = dateTimeStart.getTime();
        data.setLastRunDate(dateTimeStart.getTime());
        mContentDataMap.put(packageName, data);

        WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
        writeDBSingleContentDataTask.Init(data, mContext);
        // The last-run date is written through the priority task queue rather than on this thread.
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask));

        mCurrentContentPackageName = data.getPackageName();
        // The candidate makes forceContentUpdate use the prior download type for this package.
        mCandidateContentPackageName = mCurrentContentPackageName;

        // WT content is queued for download once up front, whatever the device states are.
        if (data.getComeFrom().equals("WT"))
            startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);

        for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
            DeviceData deviceData = entry.getValue();
            if (deviceData.isConnected()) {
                // WT content is versioned by last modified date, other content by version code.
                // getDeviceContentReady uses the same rule.
                if (deviceData.isInstalled(packageName, data.getComeFrom().equals("WT") ? data.getLastModifiedDate() : data.getVersionCode()))
                    if (data.getComeFrom().equals("WT"))
                        ServerConnectionManager.getInstance(mContext).startWTCContent(deviceData.getID(), packageName, "", data.getLastModifiedDate(), mCurrentWTCSceneID);
                    else
                        ServerConnectionManager.getInstance(mContext).startActivity(deviceData.getID(), packageName, "");
                else {

                    if (data.getComeFrom().equals("WT"))
                        startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                    else {
                        startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR, data.getComeFrom(), data.getContentID(), packageName, data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                    }

                    // Sent once for each connected device that lacks the content, moving the
                    // candidate's downloads forward.
                    reArrangePriorDownloadTask(mCandidateContentPackageName);
                }
            }
        }
    }

    public void stopContent() {
        if (mCurrentContentPackageName != null) {
            Date dateTimeEnd = new Date();
            // Run time in milliseconds since startContent, e.g. start 1,000,000 and end 1,090,000
            // report "90000".
            String strup_time = String.valueOf((dateTimeEnd.getTime() - dateTimeStartContent));
            // report content run duration
            ContentData current_content = mContentDataMap.get(mCurrentContentPackageName);
            if(current_content!=null) {
                BiLoggerHelper.GetInstance(mContext).SendBIContentEnd(current_content.getTitle(), current_content.getVersionCode(), current_content.getPackageName(), strup_time);
            }

        }

        // A pending update for the running content is downloaded only once that content stops.
        if (bPendingUpdating && mCurrentContentPackageName != null) {
            ContentData data = mUpdatingContentDataMap.get(mCurrentContentPackageName);
            if (data != null) {
                if (data.getCloudedState()!=3) {
                    if (data.getComeFrom().equals("WT"))
                        startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getLastModifiedDate(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                    else
                        startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                }
            }
        }

        // Cleared only after the lookup above, which depends on mCurrentContentPackageName.
        bPendingUpdating = false;
        mCurrentContentPackageName = null;
        mCurrentWTCSceneID = "defaultslide";
        mCandidateContentPackageName = null;

        for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
            DeviceData deviceData = entry.getValue();
            if (deviceData.isConnected()) {
                // Every connected device returns to the default scene, with its own name passed as
                // the argument.
                ServerConnectionManager.getInstance(mContext).startActivity(deviceData.getID(), "com.jalvera.defaultscene", deviceData.getName());
            }
        }
    }

    public int getClientMinFreeSapce() {
        int size = Utils.getMinimunClientStorageSpace(mContext);
        Logger.getInstance().v(TAG, "getClientMinFreeSapce " + size);
        return size;
    }

    public int getControllerMinFreeSapce() {
        return Utils.getAvailableInternalMemorySize();
    }

    public int getContentStatus(String packagename) {
        // Returns -1 when the map is missing or the content is not valid.
        if (mContentDataMap != null && !isCMSNotValid(packagename))
            return mContentDataMap.get(packagename).getContentStatus().getValue();
        else
            return -1;
    }

    public boolean getDeviceContentReady(String packageName, String strDeviceID) {
        Logger.getInstance().d(TAG, "getDeviceContentReady for content: " + packageName + " and Device: " + strDeviceID);
        boolean bIsInstalled = false;
        if (mContentDataMap != null) {
            // Mini launcher and default scene modules are checked against the version downloaded
            // for the device's model, not against mContentDataMap. They still need that map to be
            // non-null.
            if (isClientMiniLauncherModule(packageName)) {
                DeviceData data = mDeviceMap.get(strDeviceID);
                if (data == null)
                    return bIsInstalled;
                int versionCode = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.minilauncher", data.getModelName());
                bIsInstalled = data.isAcceptable("com.jalvera.minilauncher", String.valueOf(versionCode));
            } else if (isClientDefaultSceneModule(packageName)) {
                DeviceData data = mDeviceMap.get(strDeviceID);
                if (data == null)
                    return bIsInstalled;
                int versionCode = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.defaultscene", data.getModelName());
                bIsInstalled = data.isAcceptable("com.jalvera.defaultscene", String.valueOf(versionCode));
            } else {
                // Returns false for invalid content, an invalid device ID or a device missing from
                // the map.
                if (!isCMSNotValid(packageName) && !isDeviceIdNotValid(strDeviceID)) {
                    ContentData data = mContentDataMap.get(packageName);
                    String version = data.getComeFrom().equals("WT") ? data.getLastModifiedDate() : data.getVersionCode();
                    DeviceData SpecificDevice = mDeviceMap.get(strDeviceID);
                    if (SpecificDevice == null)
                        return bIsInstalled;
                    bIsInstalled = SpecificDevice.isInstalled(packageName, version);
                }
            }
        }
        return bIsInstalled;
    }

    public boolean getDeviceContentReadyforStreaming(String packageName, String strDeviceID) {
        Logger.getInstance().d(TAG, "getDeviceContentReadyforStreaming for content: " + packageName + " and Device: " + strDeviceID);
        boolean bIsInstalled = false;
        // Returns false for a null package or content that is not in the map.
        if (packageName == null || mContentDataMap.get(packageName) == null) {
            return false;
        }
        if (!isDeviceIdNotValid(strDeviceID)) {
            ContentData data = mContentDataMap.get(packageName);
            String version = data.getComeFrom().equals("WT") ? data.getLastModifiedDate() : data.getVersionCode();
            bIsInstalled = mDeviceMap.get(strDeviceID).isInstalled(packageName, version);
            Logger.getInstance().d(TAG, "Content bIsInstalled " + packageName + " : " + bIsInstalled);
        }
        return bIsInstalled;
    }

    private boolean isClientDefaultSceneModule(String packageName) {
        if (packageName.equals("com.jalvera.defaultscene"))
            return true;
        else
            return false;
    }

    private boolean isClientMiniLauncherModule(String packageName) {
        if (packageName.equals("com.jalvera.minilauncher"))
            return true;
        else
            return false;
    }

    public void checkNetwork() {
        CheckNetworkConnectionTask checkNetworkTask = new CheckNetworkConnectionTask();
        checkNetworkTask.Init();
        checkNetworkTask.setListener(mNetworkConnectionCheckListener);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_CHECKNETWORKCONNTCTION, checkNetworkTask));
    }

    public String getUpdatingInstallSize(String packageName) {
        if (isCMSNotValid(packageName))
            return null;
        ContentData data = mContentDataMap.get(packageName);
        if (data == null)
            return null;
        // prefer the size of a pending update when there is one
        if (!mUpdatingContentDataMap.isEmpty()) {
            ContentData updatingData = mUpdatingContentDataMap.get(packageName);
            if (updatingData != null)
                return updatingData.getInstallSize();
        }
        return data.getInstallSize();
    }

    public void forceContentUpdate(String packageName) {
        if (isCMSNotValid(packageName))
            return;
        ContentData data = mContentDataMap.get(packageName);
        if (data == null)
            return;
        if (data.getCloudedState() == 3)
            return;

        setContentStatus(packageName, ContentStatusType.SYNC);

        // the content about to be started is downloaded first
        ControllerTaskType taskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
        // The content about to be started gets the prior download type so it is fetched first.
        if (mCandidateContentPackageName != null && mCandidateContentPackageName.equals(packageName))
            taskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;

        // download the pending update when there is one
        if (!mUpdatingContentDataMap.isEmpty()) {
            ContentData updatingData = mUpdatingContentDataMap.get(packageName);
            if (updatingData != null) {
                if (updatingData.getComeFrom().equals("WT"))
                    startDownloadContent(taskType, updatingData.getComeFrom(), updatingData.getContentID(), updatingData.getPackageName(), updatingData.getLastModifiedDate(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                else
                    startDownloadContent(taskType, updatingData.getComeFrom(), updatingData.getContentID(), updatingData.getPackageName(), updatingData.getVersionCode(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                // When an update is pending, only the update is downloaded, not the current
                // version.
                return;
            }
        }

        if (data.getComeFrom().equals("WT"))
            startDownloadContent(taskType, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
        else
            startDownloadContent(taskType, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
    }

    private void houseCleaning() {
        Logger.getInstance().d(TAG, "House Cleaning");
        HouseCleaningTask houseCleaningTask = new HouseCleaningTask();
        // The second argument is true only when there is no draft content ID.
        houseCleaningTask.Init(mContext, mStrDraftContentID == null, mContentDataMap);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_HOUSECLEANING, houseCleaningTask));
    }

    public int getDeviceContentLastError(String deviceID, String contentPackageName) {
        Logger.getInstance().d(TAG, "getDeviceContentLastError Device: " + deviceID + " Content: " + contentPackageName);
        // Returns 0 when either the device or the content is not valid.
        int lastError = 0;
        if (!isDeviceIdNotValid(deviceID) && !isCMSNotValid(contentPackageName))
            lastError = mDeviceMap.get(deviceID).getContentLastError(mContentDataMap.get(contentPackageName).getPackageName());
        return lastError;
    }

    public boolean getContentSideLoaded(String packageName) {
        if (isCMSNotValid(packageName)) {
            return false;
        } else {
            return mContentDataMap.get(packageName).getIsSideLoaded();
        }
    }

    public boolean getContentRemoved(String packageName) {
        if (isCMSNotValid(packageName)) {
            Logger.getInstance().d(TAG, "getContentRemoved false for invalid content");
            // Invalid content counts as removed.
            return true;
        }
        // side loaded content is never reported as removed
        if (!mContentDataMap.get(packageName).getIsSideLoaded() && (mContentDataMap.get(packageName).getCloudedState() == 1 || mContentDataMap.get(packageName).getCloudedState() == 3))
            return true;
        else
            return false;
    }

    public void InitStreamingView(int start_w, int start_h, int end_w, int end_h, int video_w, int video_h, int video_margin_x, int video_margin_y) {
        Logger.getInstance().d(TAG, "initStreamingView " + start_w + " " + start_h + " " + end_w + " " + end_h + " " + video_w + " " + video_h + " " + video_margin_x + " " + video_margin_y);
        StreamingUtils.getInstance().setViewParameters(start_w, start_h, end_w, end_h, video_w, video_h, video_margin_x, video_margin_y);

    }

    public void SetStreamingViewSize(int value) {
        Logger.getInstance().d(TAG, "SetStreamingViewSize mode = " + value);
        StreamingUtils.getInstance().setFullScreenMode((Activity) mContext, value, setStreamingViewSizeCallback);
    }

    public int GetStreamingViewSize() {
        // 1 means full screen, 0 means not.
        int mode = 0;
        if (StreamingUtils.getInstance().getFullScreenMode())
            mode = 1;
        Logger.getInstance().d(TAG, "GetStreamingViewSize mode = " + mode);
        return mode;
    }

    public void SetStreamingTarget(String deviceID) {
        Logger.getInstance().d(TAG, "SetStreamingTarget " + deviceID);
        if (isDeviceIdNotValid(deviceID))
            return;

        if (getDeviceConnected(deviceID)) {
            // device is connected, select it whether or not the streaming view is shown
            setSelectedDevice(deviceID);
        }
    }

    private void setSelectedDevice(String deviceID) {
        Logger.getInstance().d(TAG, "setSelectedDevice " + deviceID);
        // The selected ID is stored before the index update, so it stays set even if the name
        // cannot be parsed.
        mLiveStreamingSelectedDeviceID = deviceID;
        int id = -1;
        if (mDeviceMap.containsKey(deviceID)) {
            try {
                DeviceData data = mDeviceMap.get(deviceID);
                // The device name is read as a 1-based number, e.g. name "3" gives index 2. A
                // non-numeric name throws, and the index is left unchanged.
                id = Integer.parseInt(data.getName()) - 1;
                StreamingUtils.getInstance().setStreamUtilsSelectedIndex((Activity) mContext, id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            StreamingUtils.getInstance().setStreamUtilsSelectedIndex((Activity) mContext, id);
    }

    public String GetStreamingTarget() {
        return mLiveStreamingSelectedDeviceID;
    }

    public String GetStreamingViewingDevice() {
        return mLiveStreamingViewingDeviceID;
    }

    private void StartStreamingInternal() {
        Logger.getInstance().d(TAG, "StartStreamingInternal " + mLiveStreamingSelectedDeviceID + ", " + mLiveStreamingCandidatedDeviceID + ", " + mLiveStreamingViewingDeviceID);
        // With no selected device, report OnStartFailed so the state machine leaves Starting,
        // before any thread or view is created.
        if (mLiveStreamingSelectedDeviceID.equals("")) {
            Logger.getInstance().d(TAG, "selected is empty, do nothing");
            StreamingStatesHandler(StreamingStateActions.OnStartFailed);
            return;
        }

        // Only acts while Starting; StreamingStatesHandler calls this only after entering that
        // state.
        if (mStreamingState == StreamingStates.Starting) {
            // Copy the selection at this moment, so the IP and flop lookups below use one device
            // even if the selection changes later.
            mLiveStreamingCandidatedDeviceID = mLiveStreamingSelectedDeviceID;
            // start streaming view
            String deviceIP = ServerConnectionManager.getInstance(mContext).getDeviceIP(mLiveStreamingCandidatedDeviceID);
            Logger.getInstance().d(TAG, "StartStreamingInternal deviceIP = " + deviceIP);
            // start monitor streaming thread
            if (streamingMonitorThread != null) {
                Logger.getInstance().d(TAG, "streamingMonitorThread interrupt");
                // interrupt only sets the flag, so the thread may still be alive on the next
                // check; a live thread is kept and not duplicated.
                streamingMonitorThread.interrupt();
            }

            if (streamingMonitorThread == null || !streamingMonitorThread.isAlive()) {
                streamingMonitorThread = null;
                streamingMonitorThread = new StreamingMonitorThread();
                streamingMonitorThread.start();
            }

            if (StreamingUtils.getInstance().getFullScreenMode())
                StreamingUtils.getInstance().showLoadingHint((Activity) mContext, true);

            // record start time
            startStreamingTime = new Date().getTime();

            // A device's own flop setting wins. NA falls back to the model name, and a device
            // missing from the map passes NA through.
            DeviceData data = mDeviceMap.get(mLiveStreamingCandidatedDeviceID);
            StreamingFlopMode flop = StreamingFlopMode.NA;
            if (data != null) {
                flop = data.getStreamingFlopMode();
                if (flop == StreamingFlopMode.NA) {
                    if (data.getModelName().equals("VIVE-Focus-3"))
                        flop = StreamingFlopMode.FLOP;
                    else
                        flop = StreamingFlopMode.NOTFLOP;
                }
            }
            StreamingUtils.getInstance().displayStreamingView((Activity) mContext, deviceIP, flop, mStartStreamingCallback);
        }
    }

    private void StreamingStatesHandler(StreamingStateActions action)
    {
        Logger.getInstance().d(TAG, "StreamingStatesHandler current state " + mStreamingState + " action " + action + " thread id = " + Thread.currentThread().getId());
        // The state is replaced first, and the switch below then runs the entry work for the
        // resulting state, not the previous one.
        mStreamingState = mStreamingState.onAction(action);
        switch (mStreamingState) {
            case Init:
                StreamingUtils.getInstance().setDeviceListEnable((Activity) mContext, true);

                // On returning to Init, resume the push job that Starting suspended. If another
                // real job is running, queue the suspended one behind it; otherwise start it now.
                if (mSuspendPushJob != null && mSuspendPushJob != mDummyPushContentJob) {
                    Logger.getInstance().d(TAG, "mSuspendPushJob " + mSuspendPushJob);
                    if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                        Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob);
                        addPushContentJobQueue(mSuspendPushJob);
                    } else {
                        startPushJob(mSuspendPushJob);
                    }
                    // Reset to the dummy rather than null, so the resumed job is never resumed a
                    // second time.
                    mSuspendPushJob = mDummyPushContentJob;
                } else if (mCurrentPushJob == null || mCurrentPushJob == mDummyPushContentJob) {
                    Logger.getInstance().d(TAG, "mCurrentPushJob is nothing or dummy");
                    arrangeNextPushJob(null, null, null);
                }
                break;

            case Starting:
                StreamingUtils.getInstance().setDeviceListEnable((Activity) mContext, false);
                // Streaming takes priority over pushing. Cancel the device's download and remember
                // the job, so Init can resume it after streaming ends.
                if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                    ServerConnectionManager.getInstance(mContext).cancelDownload(mCurrentPushJob.getDeviceID());
                    mSuspendPushJob = mCurrentPushJob;
                }
                StartStreamingInternal();
                break;
            case Viewing:
                StreamingUtils.getInstance().setDeviceListEnable((Activity) mContext, true);
                break;
            case Stopping:
                StreamingUtils.getInstance().setDeviceListEnable((Activity) mContext, false);
                StopStreamingInternal();
                break;
        }
    }

    public void StartStreaming() {
        Logger.getInstance().d(TAG, "StartStreaming");
        // While suspended, a start request is ignored and the state is left untouched.
        if (mLiveStreamingSuspended) {
            Logger.getInstance().d(TAG, "Suspended, Do Nothing");
            return;
        } else {
            // Start only moves the state machine when the selected device is connected. The view
            // is hidden before entering Starting. Otherwise only a failure is reported and the
            // state stays as it is.
            if (getDeviceConnected(mLiveStreamingSelectedDeviceID)) {
                HideStreamingView();
                StreamingStatesHandler(StreamingStateActions.Start);
            } else {
                NotifyStreamingFailed();
            }
        }
    }
}
