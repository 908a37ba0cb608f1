package com.jalvera.portal;
import android.content.Context;
import com.jalvera.portal.asynctasks.DeleteContentAPKTask;
import com.jalvera.portal.asynctasks.DeleteContentAssetTask;
import com.jalvera.portal.asynctasks.DeleteContentWTCMediaTask;
import com.jalvera.portal.asynctasks.DeleteDBSingleContentDataTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingStates;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds content records keyed by package name and device records keyed by device ID, and turns
 * subscribe, download and delete requests into PriorityControllerTask entries on the controller
 * queue.
 */
public class CMSController {
    private String TAG = "jalvera.portal.CMSController";

    /**
     * Static, so one listener is shared by every instance; every callback into it is preceded by a
     * null check.
     */
    private static CMSManagerListener mListener;

    private Context mContext;

    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    private String mCandidateContentPackageName = null;
    /**
     * While this is anything but Init, startPushJob puts jobs back into the queue instead of
     * starting them.
     */
    private static volatile StreamingStates mStreamingState = StreamingStates.Init;
    /**
     * Compared by reference with mCurrentPushJob; when the two are the same object, no push job is
     * counted as running.
     */
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;

    /**
     * Subscribing marks the content subscribed, saves it and may start the APK download.
     * Unsubscribing deletes the APK or media, cancels a matching running push and uninstalls from
     * each connected device.
     */
    public void setSubscribe(String packageName, boolean subscribed) {
        Logger.getInstance().d(TAG, "setSubscribe " + packageName + "th " + subscribed);
        // Unknown or null package names return without any listener callback.
        if(mContentDataMap == null || isCMSNotValid(packageName)) return;

        ContentData data = mContentDataMap.get(packageName);
        // Content in clouded state 3 is ignored for both subscribe and unsubscribe.
        if(data.getCloudedState() == 3 /*Removed*/)
            return;

        // For biLog
        BiLoggerHelper.GetInstance(mContext).SendBIContentSubscribeChanged(String.valueOf(Utils.getAvailableInternalMemorySize()),
                getFormattedSubscribedList(), data.getTitle(), data.getVersionCode(), data.getPackageName(), subscribed);

        if(subscribed) {
            // Subscribe time in milliseconds since the epoch; unsubscribing resets it to 0.
            data.setLastRunDate(new Date().getTime()); /* Update SubscribeStatusLastDate */
            data.setSubscribed(1);
            mContentDataMap.put(data.getPackageName(), data); /* Update Map Data */
            // Update Database
            WriteDBSingleContentDataTask dbTask = new WriteDBSingleContentDataTask();
            dbTask.Init(data, mContext);
            PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE,
                    dbTask);
            // The database write is only queued here; the map already holds the new state before
            // it is saved.
            addPriorityTaskQueue(task);

            // Auto-Start Content APK download
            boolean startDownload = checkSpaceReadyForAPKDownload(Long.parseLong(data.getInstallSize()) / (1024 * 1024));
            if (startDownload) {
                // WT content is versioned by last modified date and CL content by version code;
                // other origins get no automatic download.
                if (data.getComeFrom().equals("WT")) {
                    startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK,
                            data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                } else if (data.getComeFrom().equals("CL")) {
                    startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK,
                            data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);

                }
            }

            if (mListener != null) {
                mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_SUBSCRIBE.getValue(), "Success");
                if(startDownload == true)
                    setContentStatus(data.getPackageName(), ContentStatusType.SYNC); /* Update Memory Data */
                else
                    setContentStatus(data.getPackageName(), ContentStatusType.EXPIRED); /* Update Memory Data */
            }
            // Clears this content's error code on every device, connected or not, so a failure
            // from before the subscribe does not linger.
            resetDeviceLastError(data.getPackageName());
        } else {
            // Prevent the user from un-subscribing local content
            if (data.getIsSideLoaded()) {
                Logger.getInstance().d(TAG, "Content " + packageName + " is side load and can't be un-subscribed");
                // Side-loaded content leaves before any listener callback, deletion or uninstall.
                return;
            }

            if (mListener != null) {
                mListener.OnContentUpdated(packageName, EventType.EVENT_TYPE_CONTENT_UNSUBSCRIBE.getValue(), "Success");
            }

            // Clouded state 1 means full removal: assets and the database row are deleted.
            if(data.getCloudedState() == 1 /*CL protocal for Remove*/) {
                // One delete task per AssetType. The square image has its own path; every other
                // type maps to gallery index value - 1, so value 1 is gallery index 0.
                for (AssetType assetType : AssetType.values()) {
                    // Delete the content's assets
                    if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        DeleteContentAssetTask assetTask = new DeleteContentAssetTask();
                        assetTask.Init(mContext, packageName, data.getLocalSquareImagePath());
                        PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET,
                                assetTask);
                        addPriorityTaskQueue(task);
                    } else {
                        DeleteContentAssetTask assetTask = new DeleteContentAssetTask();
                        assetTask.Init(mContext, packageName, data.getGalleryLocalPath(assetType.getValue() - 1));
                        PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET,
                                assetTask);
                        addPriorityTaskQueue(task);
                    }
                }


                // Update Database
                DeleteDBSingleContentDataTask dbTask = new DeleteDBSingleContentDataTask();
                dbTask.Init(data, mContext);
                PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEDATABASE_SINGLE,
                        dbTask);
                addPriorityTaskQueue(task);


                // The map entry is kept after the database row is deleted and is set to state 3,
                // so later setSubscribe and setCandidateContent calls return early.
                ContentData updatedata = mContentDataMap.get(packageName);
                if (updatedata != null) {
                    updatedata.setLastRunDate(0L);
                    updatedata.setSubscribed(0);
                    updatedata.setCloudedState(3 /*Removed*/);
                    mContentDataMap.put(packageName, updatedata);
                }
                setContentRemoved(packageName);

            } else {
                data.setLastRunDate(0L); /* Update SubscribeStatusLastDate */
                data.setSubscribed(0); /* Update Map Data */
                // The APK is deleted below, so the downloaded flag is cleared together with the
                // subscription.
                data.setAPKDownloaded(false);
                mContentDataMap.put(data.getPackageName(), data);
                // The status change can also be pushed to headsets; see setContentStatus for which
                // contents qualify.
                setContentStatus(data.getPackageName(), ContentStatusType.EXPIRED);
                WriteDBSingleContentDataTask dbTask = new WriteDBSingleContentDataTask();
                dbTask.Init(data, mContext);
                PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE,
                        dbTask);
                addPriorityTaskQueue(task);
            }

            // WT content is removed through the media delete task and any other origin by package
            // name and version code. Both report to the same delete listener.
            if(data.getComeFrom().equals("WT")) {
                DeleteContentWTCMediaTask deleteTask = new DeleteContentWTCMediaTask();
                deleteTask.Init(mContext, null, data);
                deleteTask.setListener(mContentAPKDeleteListener);
                PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK,
                        deleteTask);
                addPriorityTaskQueue(task);
            } else {
                // Delete the content APK
                DeleteContentAPKTask deleteTask = new DeleteContentAPKTask();
                deleteTask.Init(mContext, data.getComeFrom(), data.getPackageName(), data.getVersionCode());
                deleteTask.setListener(mContentAPKDeleteListener);
                PriorityControllerTask task = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK,
                        deleteTask);
                addPriorityTaskQueue(task);
            }

            // Disconnected devices are skipped entirely: no progress reset, no cancel and no
            // uninstall.
            for(Map.Entry<String, DeviceData> device : mDeviceMap.entrySet()) {
                DeviceData deviceData = device.getValue();
                if(!deviceData.isConnected()) continue;
                setDeviceDownloadProgress(deviceData.getID(), data.getPackageName(), 0);

                boolean updateCurrentTask = false;

                // Cancel the running push job of this content on this device (if any)
                synchronized (mCurrentPushJob) {
                    // A running push is cancelled only when it targets this same device and
                    // package.
                    if(mCurrentPushJob != mDummyPushContentJob) {
                        if (mCurrentPushJob.getDeviceID().equals(deviceData.getID()) && mCurrentPushJob.getPackageName().equals(data.getPackageName())) {
                            if (data.getComeFrom().equals("WT")) {
                                ServerConnectionManager.getInstance(mContext).cancelWTCDownload(deviceData.getID());
                            } else {
                                ServerConnectionManager.getInstance(mContext).cancelDownload(deviceData.getID());
                            }
                            updateCurrentTask = true;
                        }
                    }
                }

                // Try to run next task!
                if(updateCurrentTask){
                    // Reached only after a cancel, so the next queued push can start.
                    this.arrangeNextPushJob(null, null, null);
                }

                // Finally, uninstall the content from the device (except for Minilauncher and DefaultScene)
                String contentName = data.getPackageName();
                // The mini launcher and default scene packages are never uninstalled from devices.
                if(contentName == null || contentName.equals("com.jalvera.minilauncher") || contentName.equals("com.jalvera.defaultscene")) {
                    continue;
                }
                if(data.getComeFrom().equals("WT")) {
                    // WT uninstalls name the version by last modified date, like WT downloads.
                    ServerConnectionManager.getInstance(mContext).uninstallWTCContent(deviceData.getID(), contentName, data.getLastModifiedDate());
                } else {
                    ServerConnectionManager.getInstance(mContext).uninstallPackage(deviceData.getID(), contentName);
                }
            }
        }
    }

    // Get value from HashMap data
    public boolean getSubscribe(String packageName) {
        Logger.getInstance().d(TAG, "getSubscribe " + packageName);
        if(mContentDataMap != null && !isCMSNotValid(packageName))
            return mContentDataMap.get(packageName).getSubscribed();
        else
            return false;
    }

    public String getContentName1(String packageName) {
        Logger.getInstance().d(TAG, "getContentName1 " + packageName);
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getContentName1();
    }

    public String getContentName2(String packageName) {
        Logger.getInstance().d(TAG, "getContentName2 " + packageName);
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getContentName2();
    }

    public int getGalleryCount(String packageName) {
        if(isCMSNotValid(packageName))
            return 0;
        else
            return mContentDataMap.get(packageName).getGalleryCount();
    }

    public String getContentGalleryTitle(String packageName, int index) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getGalleryTitle(index);
    }

    /**
     * Returns true for a null or unknown package name. mContentDataMap must already be set; only
     * some callers check it for null first.
     */
    private boolean isCMSNotValid(String packageName) {
        return ((packageName == null)||(mContentDataMap.get(packageName) == null));
    }

    /**
     * deviceId must not be null, because ConcurrentHashMap.get(null) throws NullPointerException.
     */
    private boolean isDeviceIdNotValid(String deviceId) {
        return ((mDeviceMap == null)||(mDeviceMap.get(deviceId) == null));
    }

    public String getVersionName(String packageName) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getVersionName();
    }

    public String getVersionCode(String packageName) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getVersionCode();
    }

    public String getVersionDate(String packageName) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return String.valueOf(mContentDataMap.get(packageName).getContentBinaryPublishDate());
    }

    public String getCategoryName(String packageName) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getContentCategoryName();
    }

    public String getInstallSize(String packageName) {
        if(isCMSNotValid(packageName))
            return null;
        else
            return mContentDataMap.get(packageName).getInstallSize();
    }

    public String getDeviceName(String deviceId) {
        Logger.getInstance().d(TAG, "getDeviceName " + deviceId);
        if(isDeviceIdNotValid(deviceId))
            return null;
        else
            return mDeviceMap.get(deviceId).getName();
    }

    /**
     * -1 means the device is unknown.
     */
    public int getDeviceBatteryLevel(String deviceId) {
        if(isDeviceIdNotValid(deviceId))
            return -1;
        else
            return mDeviceMap.get(deviceId).getBatteryLevel();
    }

    public int getDeviceFreeSpace(String deviceId) {
        if(isDeviceIdNotValid(deviceId))
            return -1;
        else
            return mDeviceMap.get(deviceId).getAvailableSpace();
    }

    /**
     * "-1,-1" means the device is unknown.
     */
    public String getDeviceControllerBatteryLevel(String deviceId) {
        if(isDeviceIdNotValid(deviceId))
            return "-1,-1";
        else
            return mDeviceMap.get(deviceId).getControllerBatteryLevel();
    }

    public boolean getDeviceConnected(String deviceId) {
        if(isDeviceIdNotValid(deviceId))
            return false;
        else
            return mDeviceMap.get(deviceId).isConnected();
    }

    /**
     * An empty string means the device is unknown.
     */
    public String getDeviceConnectionStatus(String deviceId) {
        if(isDeviceIdNotValid(deviceId))
            return "";
        else
            return mDeviceMap.get(deviceId).getConnectionStatus();
    }

    /**
     * Tells all headsets this one package is now Notsubscribed.
     */
    private void setContentRemoved(String contentName) {
        HashMap<String, String> contentStatus = new HashMap<>();
        contentStatus.put(contentName, Consts.Notsubscribed);
        notifyFewContentStatusAllHMD(contentStatus);
    }

    /**
     * Does nothing when the status is unchanged or the package is unknown. mContentDataMap must
     * not be null.
     */
    private void setContentStatus(String packageName, ContentStatusType contentStatus) {
        Logger.getInstance().d(TAG, "setContentStatus 1" + packageName + ", " + contentStatus.toString());
        if(mContentDataMap.isEmpty())
            return;

        ContentData data = mContentDataMap.get(packageName);
        if (data != null) {
            ContentStatusType currentStatus = data.getContentStatus();
            Logger.getInstance().d(TAG, "setContentStatus 2 " + packageName + ", " + contentStatus.toString() + " , " + currentStatus.toString());
            if (currentStatus != contentStatus) {
                data.setContentStatus(contentStatus);

                // Headsets hear only READY, EXPIRED and SYNC changes, and only for non-draft,
                // non-WT content other than the default scene and mini launcher.
                if ((contentStatus == ContentStatusType.READY || contentStatus == ContentStatusType.EXPIRED || contentStatus == ContentStatusType.SYNC) && !data.getIsDraft()
                        && !data.getComeFrom().equals("WT")
                        && !packageName.equals("com.jalvera.defaultscene") && !packageName.equals("com.jalvera.minilauncher")) {
                    HashMap<String, String> contentStatusMap = new HashMap<>();

                    // Headsets get Notsubscribed when unsubscribed, CloudRemoved in clouded state
                    // 1, and the status name otherwise. The listener gets the numeric status
                    // value.
                    if (!data.getSubscribed())
                        contentStatusMap.put(packageName, Consts.Notsubscribed);
                    else if (data.getCloudedState() == 1)
                        contentStatusMap.put(packageName, "CloudRemoved");
                    else
                        contentStatusMap.put(packageName, contentStatus.toString());

                    notifyFewContentStatusAllHMD(contentStatusMap);
                }

                mContentDataMap.put(packageName, data);

                if (mListener != null)
                    mListener.OnContentUpdated(packageName, EventType.EVENT_TYPE_CONTENT_STATUS_UPDATE.getValue(), String.valueOf(contentStatus.getValue()));
            }
        }
    }

    private void setDownloadProgress(String packageName, int progress) {
        if(mListener == null)
            return;

        // Unknown packages are skipped, with no callback.
        ContentData contentData = mContentDataMap.get(packageName);
        if (contentData != null) {
            contentData.setDownloadProgress(progress);
            mContentDataMap.put(packageName, contentData);

            mListener.OnContentUpdated(packageName, EventType.EVENT_TYPE_CONTENT_DOWNLOADPROGRESS_UPDATE.getValue(), String.valueOf(progress));
        }
    }

    private void setAllDeviceLastError(String contentName, String versionCode, int errorCode) {
        for (Map.Entry<String, DeviceData> device : mDeviceMap.entrySet()) {
            DeviceData deviceData = device.getValue();
            // Skips missing or disconnected devices and those that already have this version
            // installed.
            if(deviceData == null || !deviceData.isConnected() || deviceData.isInstalled(contentName, versionCode)) continue;

            setDeviceLastError(deviceData.getID(), contentName, errorCode);
        }
    }

    /**
     * installsize is in the units the caller passes (MiB from setSubscribe). It must be strictly
     * below both the available internal memory and the configured minimum client storage. For
     * example, 50 passes only if both values exceed 50.
     */
    private boolean checkSpaceReadyForAPKDownload(long installsize) {
        boolean isSpaceEnough = false;
        Logger.getInstance().d(TAG, "checkSpaceReadyForAPKDownload Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
        isSpaceEnough = installsize < Utils.getAvailableInternalMemorySize();
        Logger.getInstance().d(TAG, "checkSpaceReadyForAPKDownload Utils.getMinimunClientStorageSpace(mContext) = " + Utils.getMinimunClientStorageSpace(mContext));
        isSpaceEnough = (installsize < Utils.getMinimunClientStorageSpace(mContext)) && isSpaceEnough;
        Logger.getInstance().d(TAG, "checkSpaceReadyForAPKDownload installsize = " + installsize);
        return isSpaceEnough;
    }


    /**
     * Checks only against available internal memory, without the configured minimum.
     */
    private boolean checkSpaceReadyForAPKDownloadVCCPOnly(int installsize) {
        boolean isSpaceEnough = false;
        Logger.getInstance().d(TAG, "checkSpaceReadyForAPKDownloadVCCPOnly Utils.getAvailableInternalMemorySize() = " + Utils.getAvailableInternalMemorySize());
        isSpaceEnough = installsize < Utils.getAvailableInternalMemorySize();
        Logger.getInstance().d(TAG, "checkSpaceReadyForAPKDownloadVCCPOnly installsize = " + installsize);
        return isSpaceEnough;
    }

    private void startPushJob(PushContentJob task) {
        Logger.getInstance().d(TAG, "startPushJob " + task);
        // Nothing else happens while streaming; the job is just queued again.
        if(mStreamingState != StreamingStates.Init) {
            Logger.getInstance().d(TAG, "startPushJob ignore for Streaming and put the job back into the queue");
            addPushContentJobQueue(task);
            return;
        }

        DeviceData device = mDeviceMap.get(task.getDeviceID());
        ContentData content = mContentDataMap.get(task.getPackageName());
        if(device != null && content != null) {
            try {
                // This check only writes a C0006 error log line, and the download still starts.
                // For example, 40 free against "52428800" (50) logs "C0006, 40,
                // <package>:<version>". A parse failure is caught and the push goes ahead.
                if(device.getAvailableSpace() < (Long.parseLong(content.getInstallSize())/(1024*1024))) {
                    String errorMessage = "C0006, " + device.getAvailableSpace() + ", " + content.getPackageName() + ":" + content.getVersionCode();
                    ErrorLogHelper.appendErrorLog(errorMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        // Set before the download request, so a cancel in setSubscribe can match this job by
        // device and package.
        mCurrentPushJob = task;
        // WT jobs download media by package and version; any other origin downloads an APK by file
        // name and size.
        if(task.getComeFrom().equals("WT")) {
            ServerConnectionManager.getInstance(mContext).downloadWTCMedia(task.getDeviceID(), task.getPackageName(), task.getVersionCode());
        } else {
            ServerConnectionManager.getInstance(mContext).downloadApk(task.getDeviceID(), task.getFileName(), task.getFileSize(), task.getPackageName(), task.getVersionCode());
        }
    }

    private void resetDeviceLastError(String contentName) {
        Logger.getInstance().d(TAG, "resetDeviceLastError " + contentName);
        if(contentName == null) return;

        // Clear the error code of this content on every device
        for(Map.Entry<String, DeviceData> device : mDeviceMap.entrySet()) {
            DeviceData deviceData = device.getValue();
            setDeviceLastError(deviceData.getID(), contentName, 0);
        }
    }

    public int getConfigStorage() {
        return Utils.getConfigStorage(mContext);
    }
    public int getConfigConnectionTimeout() {return Utils.getConfigConnectionTimeout(mContext);}
    public int getConfigStartStreamingBubble() {
        return Utils.getConfigStartStreamingBubble(mContext);
    }
    public int getConfigStopStreamingBubble() {
        return Utils.getConfigStopStreamingBubble(mContext);
    }
    public int getConfigMaxIdleUsedTime() {
        return Utils.getConfigMaxIdleUsedTime(mContext);
    }
    /**
     * Remembers the package as the candidate and asks for prior-type downloads. WT content asks
     * once before the device loop.
     */
    public void setCandidateContent(String packageName) {
        Logger.getInstance().d(TAG, "setCandidateContent " + packageName);
        if(mContentDataMap == null || isCMSNotValid(packageName))
            return;
        ContentData data = mContentDataMap.get(packageName);
        if(data.getCloudedState() == 3 /*Removed*/)
            return;

        mCandidateContentPackageName = data.getPackageName();
        // Start download Content APK
        if (data.getComeFrom().equals("WT")) {
            startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR,
                    data.getComeFrom(), data.getContentID(), data.getPackageName(),
                    data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
        }
        for(Map.Entry<String, DeviceData> device : mDeviceMap.entrySet()) {
            DeviceData deviceData = device.getValue();
            String versionID;
            // The installed version is compared by last modified date for WT and by version code
            // otherwise.
            if (data.getComeFrom().equals("WT"))
                versionID = data.getLastModifiedDate();
            else
                versionID = data.getVersionCode();

            if (!deviceData.isInstalled(data.getPackageName(), versionID)) {
                if (data.getComeFrom().equals("WT")) {
                    startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR, data.getComeFrom(), data.getContentID(), data.getPackageName(),
                            data.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                } else {
                    startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR,
                            data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                }
                // Runs once for each device that lacks this version, each time after a prior-type
                // download is queued for it.
                reArrangePriorDownloadTask(mCandidateContentPackageName);
            }
        }
    }
}
