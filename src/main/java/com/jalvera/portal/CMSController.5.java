package com.jalvera.portal;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.jalvera.portal.asynctasks.DownloadClientModuleAPKTask;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.DeviceContentStatusType;
import com.jalvera.portal.common.DeviceStatusType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * Keeps the known devices (by device id) and content (by package name), turns device events from
 * the SCM service into UI updates, and pushes APKs to devices one job at a time.
 */
public class CMSController
{
    // UI Listener
    private static CMSManagerListener mListener = null;

    //Messenger interface
    Messenger mForegroundServiceMessenger;
    boolean mBound;

    private ISCMDeviceUpdateListener mSCMDeviceUpdateListener;
    private String TAG = "jalvera.portal.CMSController";
    private Context mContext = null;

    // device list
    private ConcurrentHashMap<String, DeviceData> mDeviceMap = null;  // String: device id, DeviceData: Device data

    // content list
    private ConcurrentHashMap<String, ContentData> mContentDataMap = null;  // String: package name, ContentData: Content data

    private PushContentJob mCurrentPushJob = null;
    /**
     * mDummyPushContentJob marks "no push running". mCurrentPushJob is compared to it by
     * reference, so it must stay the same instance. Every code path that finishes a push sets
     * mCurrentPushJob back to it.
     */
    private PushContentJob mDummyPushContentJob = null;

    private String mCurrentContentPackageName = null;
    private String mCandidateContentPackageName = null;
    /**
     * Scene id passed to startWTCContent when a device replays the current WT content.
     */
    private String mCurrentWTCSceneID = "defaultslide";

    /**
     * Registers the device event listener with the foreground service. Nothing happens, and no
     * listener is created, unless the service messenger is bound.
     */
    private void startSCMServer()
    {
        Logger.getInstance().d(TAG, "start SCM Server");

        if (!mBound) return;
        Message msg = Message.obtain(null, 17,
                0, 0);

        mSCMDeviceUpdateListener = new ISCMDeviceUpdateListener()
        {
            @Override
            public void OnDeviceConnectionUpdate(String deviceID, boolean isOnline)
            {
                Logger.getInstance().d(TAG, "OnDeviceConnectionUpdate " + deviceID + " " + isOnline);
                updateDeviceConnectionStatus(deviceID, isOnline);
            }

            @Override
            public void OnDeviceStatusUpdate(String deviceID, DeviceStatusType statusType, int value)
            {
                Logger.getInstance().d(TAG, "OnDeviceStatusUpdate " + deviceID + " " + statusType + " " + value);
                updateDeviceInfoStatus(deviceID, statusType, value);
            }

            @Override
            public void OnDeviceStatusUpdate(String deviceID, DeviceStatusType statusType, String value)
            {
                Logger.getInstance().d(TAG, "OnDeviceStatusUpdate " + deviceID + " " + statusType + " " + value);
                updateDeviceInfoStatus(deviceID, statusType, value);
            }

            @Override
            public void OnDeviceContentUpdate(String deviceID, String packageName, DeviceContentStatusType statusType, int value, String versionCode)
            {
                Logger.getInstance().d(TAG, "OnDeviceContentUpdate " + deviceID + " " + packageName + " type " + statusType + " value " + value + " versionCode "+versionCode);

                // Events for devices that are not in the device map are dropped.
                if (!mDeviceMap.isEmpty() && mDeviceMap.get(deviceID) != null)
                {
                    if (packageName != null && statusType == DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_DOWNLOAD)
                    {
                        // A value of 100 or more means the download finished. The current job goes
                        // back to the idle marker before anything else, so the next push can
                        // start. The error is also cleared before the subscription check, so even
                        // unknown or unsubscribed content loses its error here.
                        if (value >= 100)
                        {
                            // Download Completed
                            // Device download error notice - remove

                            mCurrentPushJob = mDummyPushContentJob;
                            ContentData data = mContentDataMap.get(packageName);
                            setDeviceLastError(deviceID, packageName, 0);

                            // Unknown or unsubscribed content stops here. No progress is shown, no
                            // install is started, and the queue is not advanced from this branch.
                            if(data==null || !data.getSubscribed())
                                return;

                            // Device progress view update - increase download percent
                            setDeviceDownloadProgress(deviceID, packageName, value);

                            // WT content has no APK to install. The download is treated as
                            // installed at once: install progress gets the same value, the queue
                            // moves on, and the app list is requested again to refresh the device
                            // state.
                            if (data.getComeFrom().equals("WT"))
                            {
                                setInstallProgress(deviceID, packageName, value);
                                setDeviceLastError(deviceID, packageName, 0);
                                arrangeNextPushJob(deviceID, packageName, versionCode);
                                ServerConnectionManager.getInstance(mContext).getAppList(deviceID);
                            }
                            else
                            {
                                // Start install APK
                                DeviceData deviceData = mDeviceMap.get(deviceID);
                                String fileName;
                                // Only the two client modules carry the model name in their file
                                // name. The name must match the one used when the file was stored,
                                // e.g. "CL_" plus the formatted name for a module.
                                if(packageName.equals("com.jalvera.defaultscene") || packageName.equals("com.jalvera.minilauncher"))
                                {
                                    fileName = data.getComeFrom() + "_"+ Utils.getFormatedAPKFileName(packageName, versionCode, deviceData.getModelName());
                                }
                                else
                                {
                                    fileName = data.getComeFrom() +"_"+ Utils.getFormatedAPKFileName(packageName, versionCode);
                                }
                                // After this, the queue moves on when the device reports install
                                // status (see the install branch below), not here.
                                ServerConnectionManager.getInstance(mContext).installApk(deviceID, fileName, versionCode, packageName);

                            }
                        }
                        else if (value == -1)
                        {
                            // Device download error notice - Add

                            if (mCurrentPushJob != null && mCurrentPushJob.getDeviceID().equals(deviceID))
                            {
                                // Reset Push Job
                                // Start next content
                                String curPackageName=packageName, curVersionCode = versionCode;
                                // An empty package name or version in a failure report falls back
                                // to the current job's values, so the error is charged to the job
                                // in flight. Failures are only handled when the reporting device
                                // owns the current job. Reports from other devices are ignored.
                                if(packageName.equals(""))
                                {
                                    curPackageName = mCurrentPushJob.getPackageName();
                                }
                                if(versionCode.equals(""))
                                {
                                    curVersionCode = mCurrentPushJob.getVersionCode();
                                }
                                ContentData data = mContentDataMap.get(curPackageName);
                                if(data != null && data.getSubscribed())
                                    setDeviceLastError(deviceID, curPackageName, -1);
                                arrangeNextPushJob(deviceID, curPackageName, curVersionCode);
                            }
                        }
                        else
                        {
                            // Progress between the two limits is recorded in DeviceData only when
                            // a listener is attached. With no listener it is not stored at all.
                            if (mListener != null)
                            {
                                ContentData data = mContentDataMap.get(packageName);
                                if(data != null && data.getSubscribed())
                                    setDeviceDownloadProgress(deviceID, packageName, value);
                            }
                        }
                    }

                    // The status checks are separate ifs, but statusType has a single value, so at
                    // most one of them runs per event.
                    if (packageName != null && statusType == DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_INSTALL)
                    {
                        // Device install progress view update
                        ContentData data = mContentDataMap.get(packageName);
                        if (data != null)
                        {
                            DeviceData deviceData = mDeviceMap.get(deviceID);

                            if(deviceData != null)
                            {
                                // The last argument is true for an install. The uninstall branch
                                // sends the same record with false.
                                BiLoggerHelper.GetInstance(mContext).SendBIClientInstallationChanged(deviceID,
                                        deviceData.getName(),
                                        deviceData.getModelName(),
                                        "HTC",
                                        String.valueOf(deviceData.getBatteryLevel()),
                                        deviceData.getControllerBatteryLevel(),
                                        "0",
                                        "0",
                                        String.valueOf(deviceData.getContentVersionCode("com.jalvera.minilauncher")),
                                        String.valueOf(deviceData.getContentVersionCode("com.jalvera.defaultscene")),
                                        String.valueOf(deviceData.getAvailableSpace()),
                                        getFormattedInstalledList(deviceData.getInstalledPackageMap()),
                                        data.getTitle(),
                                        data.getVersionCode(),
                                        data.getPackageName(),
                                        true);
                            }

                            setInstallProgress(deviceID, packageName, value);

                            // Device remove download message - remove
                            if (value != 0)
                            {
                                // An install value of 0 records error -2, and only for subscribed
                                // content. Any other value clears the error.
                                setDeviceLastError(deviceID, packageName, 0);
                            }
                            else
                            {
                                if(data.getSubscribed())
                                    setDeviceLastError(deviceID, packageName, -2);
                            }
                            // The queue moves on whatever the install result, so one failed
                            // install does not stall the other devices.
                            arrangeNextPushJob(deviceID, packageName, versionCode);
                        }
                    }

                    if (packageName != null && statusType == DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_UNINSTALL)
                    {
                        ContentData data = mContentDataMap.get(packageName);
                        // Uninstall events for unknown packages are ignored and do not move the
                        // push queue.
                        if (data != null)
                        {
                            DeviceData deviceData = mDeviceMap.get(deviceID);

                            if(deviceData != null)
                            {
                                BiLoggerHelper.GetInstance(mContext).SendBIClientInstallationChanged(deviceID,
                                        deviceData.getName(),
                                        deviceData.getModelName(),
                                        "HTC",
                                        String.valueOf(deviceData.getBatteryLevel()),
                                        deviceData.getControllerBatteryLevel(),
                                        "0",
                                        "0",
                                        String.valueOf(deviceData.getContentVersionCode("com.jalvera.minilauncher")),
                                        String.valueOf(deviceData.getContentVersionCode("com.jalvera.defaultscene")),
                                        String.valueOf(deviceData.getAvailableSpace()),
                                        getFormattedInstalledList(deviceData.getInstalledPackageMap()),
                                        data.getTitle(),
                                        data.getVersionCode(),
                                        data.getPackageName(),
                                        false);
                            }
                            // Device Content update
                            if (mListener != null)
                            {
                                mListener.OnDeviceUpdate(deviceID, data.getPackageName(), EventType.EVENT_TYPE_DEVICE_UNINSTALL_UPDATE.getValue(), String.valueOf(value));
                            }
                        }
                    }
                }
            }

            @Override
            public void OnDeviceAppListUpdate(String deviceID, JSONObject appList)
            {
                Logger.getInstance().d(TAG, "OnDeviceAppListUpdate " + deviceID);
                if(deviceID == null)
                    return;

                DeviceData deviceData = mDeviceMap.get(deviceID);
                String contentVersion;

                // 1. set AppList
                if (deviceData != null)
                {
                    deviceData.setAppList(appList);
                    // Writes back the same instance so the entry stays in the map.
                    mDeviceMap.put(deviceID, deviceData);

                    // 2. Re-play current package name
                    Logger.getInstance().d(TAG, "mCurrentContentPackageName = " + mCurrentContentPackageName);
                    ContentData data = null;
                    if(mCurrentContentPackageName != null)
                        data = mContentDataMap.get(mCurrentContentPackageName);
                    // WT content is versioned by its last-modified date, other content by version
                    // code. With no current content the version is "0".
                    if(data != null)
                    {
                        if (data.getComeFrom().equals("WT"))
                            contentVersion = data.getLastModifiedDate();
                        else
                            contentVersion = data.getVersionCode();
                    }
                    else
                    {
                        contentVersion = "0";
                    }

                    // A device that already has the current content at that version restarts it.
                    // Otherwise it starts the default scene, or in free playing mode the special
                    // device-ID package, with the device name as the argument.
                    if (mCurrentContentPackageName != null && data != null && deviceData.isInstalled(mCurrentContentPackageName, contentVersion))
                    {
                        Logger.getInstance().d(TAG, "try to start current content " + mCurrentContentPackageName + "  for " + deviceID);
                        if (data.getComeFrom().equals("WT"))
                        {
                            ServerConnectionManager.getInstance(mContext).startWTCContent(deviceID, mCurrentContentPackageName, "", data.getLastModifiedDate(), mCurrentWTCSceneID);
                        }
                        else
                        {
                            ServerConnectionManager.getInstance(mContext).startActivity(deviceID, mCurrentContentPackageName, "");
                        }
                    }
                    else
                    {
                        Logger.getInstance().d(TAG, "try to start current content null for " + deviceID);
                        String startPackageName = "com.jalvera.defaultscene";
                        if(getPlayingMode() == Consts.PlayingModeFree)
                        {
                            startPackageName = Consts.SpecialPackageName_DeviceID;
                        }
                        ServerConnectionManager.getInstance(mContext).startActivity(deviceID, startPackageName, deviceData.getName());
                    }

                    {
                        // 3. check MiniLauncher
                        long minilauncherDownloadedVersion = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.minilauncher", deviceData.getModelName());
                        // Modules are compared against the version this controller has downloaded
                        // for the device's model. Only connected devices are checked.
                        if (deviceData.isConnected() && !deviceData.isAcceptable("com.jalvera.minilauncher", String.valueOf(minilauncherDownloadedVersion)))
                        {

                            // create push job and add
                            String minilauncherFileName = "CL_" + Utils.getFormatedAPKFileName("com.jalvera.minilauncher", String.valueOf(minilauncherDownloadedVersion), deviceData.getModelName());
                            File minilauncherFile = new File(Utils.getFormatContentAssetFolder(mContext) + minilauncherFileName);
                            // A local file for this model is pushed straight away. Otherwise a
                            // priority download is queued, and mClientModuleAPKDownloadListener
                            // handles it after that.
                            if (minilauncherFile.exists())
                            {
                                PushContentJob job = new PushContentJob(deviceID, "com.jalvera.minilauncher",
                                        ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALL_MODULE.getValue(), minilauncherFile.length(), minilauncherFileName, String.valueOf(minilauncherDownloadedVersion), "CL");

                                // Start the job at once when nothing is being pushed; otherwise
                                // queue it behind the current job.
                                synchronized (mCurrentPushJob)
                                {
                                    if (mCurrentPushJob == mDummyPushContentJob)
                                    {
                                        startPushJob(job);
                                    }
                                    else
                                    {
                                        addPushContentJobQueue(job);
                                    }
                                }
                            }
                            else
                            {

                                DownloadClientModuleAPKTask task = new DownloadClientModuleAPKTask();
                                task.Init(mContext, "com.jalvera.minilauncher", Consts.DownloadFirstTime, deviceData.getModelName());
                                task.setListener(mClientModuleAPKDownloadListener);
                                PriorityControllerTask task1 = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_MODULE, task);
                                addPriorityTaskQueue(task1);
                            }
                        }
                        // 4. Check Defaultscene

                        long defaultDownloadedVersion = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.defaultscene", deviceData.getModelName());
                        if (deviceData.isConnected() && !deviceData.isAcceptable("com.jalvera.defaultscene", String.valueOf(defaultDownloadedVersion)))
                        {

                            // create push job and add
                            String defaultsceneFileName = "CL_" + Utils.getFormatedAPKFileName("com.jalvera.defaultscene", String.valueOf(defaultDownloadedVersion), deviceData.getModelName());
                            File defaultsceneFile = new File(Utils.getFormatContentAssetFolder(mContext) + defaultsceneFileName);
                            if (defaultsceneFile.exists())
                            {
                                PushContentJob job = new PushContentJob(deviceID, "com.jalvera.defaultscene",
                                        ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALL_MODULE.getValue(), defaultsceneFile.length(), defaultsceneFileName, String.valueOf(defaultDownloadedVersion), "CL");

                                synchronized (mCurrentPushJob)
                                {
                                    if (mCurrentPushJob == mDummyPushContentJob)
                                    {
                                        startPushJob(job);
                                    }
                                    else
                                    {
                                        addPushContentJobQueue(job);
                                    }
                                }
                            }
                            else
                            {
                                DownloadClientModuleAPKTask task = new DownloadClientModuleAPKTask();
                                task.Init(mContext, "com.jalvera.defaultscene", Consts.DownloadFirstTime, deviceData.getModelName());
                                task.setListener(mClientModuleAPKDownloadListener);
                                PriorityControllerTask task1 = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_MODULE, task);
                                addPriorityTaskQueue(task1);

                            }
                        }
                    }

                    // 5. Check updated Content Package & push
                    Set mapSet = mContentDataMap.entrySet();
                    ControllerTaskType downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;

                    for (Iterator it = mapSet.iterator(); it.hasNext(); )
                    {
                        Map.Entry ms = (Map.Entry) it.next();
                        ContentData contentData = (ContentData) ms.getValue();
                        String packageName = contentData.getPackageName();
                        // Reset on every entry so the priority flag does not carry over. Only the
                        // candidate package downloads with PRIOR priority.
                        downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                        if (mCandidateContentPackageName != null && mCandidateContentPackageName.equals(packageName))
                        {
                            downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
                        }

                        // The client modules are handled in steps 3 and 4.
                        if (packageName.equals("com.jalvera.minilauncher"))
                            continue;

                        if (packageName.equals("com.jalvera.defaultscene"))
                            continue;

                        // Unsubscribed content is never pushed; if it is on the device it is
                        // uninstalled.
                        if(!contentData.getSubscribed())
                        {
                            // Remove unsubscribed content from the device
                            if (deviceData.isInstalled(packageName, "-1"))
                            {
                                ServerConnectionManager.getInstance(mContext).uninstallPackage(deviceID, packageName);
                            }
                            continue;
                        }

                        if (contentData.getComeFrom().equals("WT"))
                        {
                            contentVersion = contentData.getLastModifiedDate();
                        }
                        else
                        {
                            contentVersion = contentData.getVersionCode();
                        }

                        String installedVersionCode = deviceData.getContentVersionCode(packageName);
                        Logger.getInstance().d(TAG, packageName + " installedVersionCode = " + installedVersionCode + " , contentVersion " + contentVersion);

                        // WT content is always downloaded again. APK content reuses a cached file
                        // when one exists.
                        if (!deviceData.isInstalled(packageName, contentVersion))
                        {
                            // download & push apk file from iss to device
                            if (contentData.getComeFrom().equals("WT"))
                            {
                                startDownloadContent(downloadType, contentData.getComeFrom(), contentData.getContentID(), packageName, contentData.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                            }
                            else
                            {
                                // Same name format as the install step after a download completes,
                                // so both refer to the same file.
                                String installFileName = contentData.getComeFrom() +"_"+ Utils.getFormatedAPKFileName(contentData.getPackageName(), contentData.getVersionCode());
                                File contentApkFile = new File(Utils.getFormatContentAssetFolder(mContext) + installFileName);
                                if (contentApkFile.exists())
                                {
                                    ControllerTaskType type = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT;
                                    if (mCandidateContentPackageName != null && mCandidateContentPackageName.equals(packageName))
                                    {
                                        type = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR;
                                    }

                                    // The candidate package installs with PRIOR priority, in the
                                    // same way as its download.
                                    PushContentJob job = new PushContentJob(deviceID, contentData.getPackageName(), type.getValue(), contentApkFile.length(), installFileName, contentData.getVersionCode(), contentData.getComeFrom());

                                    synchronized (mCurrentPushJob)
                                    {
                                        if (mCurrentPushJob == mDummyPushContentJob)
                                        {
                                            startPushJob(job);
                                        }
                                        else
                                        {
                                            addPushContentJobQueue(job);
                                        }
                                    }
                                }
                                else
                                {
                                    startDownloadContent(downloadType, contentData.getComeFrom(), contentData.getContentID(), packageName, contentData.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                                }
                            }
                        }
                    }

                    // 6. Remove unused content package
                    for(Iterator<String> iter=appList.keys(); iter.hasNext();)
                    {
                        // Any package on the device that is not in the content map is uninstalled,
                        // except the two client modules. Known but unsubscribed content was
                        // already handled in step 5.
                        String packageName = iter.next();
                        if(packageName.equals("com.jalvera.defaultscene")
                                || packageName.equals("com.jalvera.minilauncher"))
                            continue;

                        ContentData data = mContentDataMap.get(packageName);
                        if(data == null)
                        {
                            ServerConnectionManager.getInstance(mContext).uninstallPackage(deviceID, packageName);
                        }
                    }

                    // 7. UI Update(UI Listener)
                    if (mListener != null)
                    {
                        mListener.OnDeviceUpdate(deviceID, "", EventType.EVENT_TYPE_DEVICE_APPLIST_UPDATE.getValue(), "Device App List Update ");
                    }
                }
            }

            @Override
            public void onDeviceDownloadStatus(String deviceID, String status)
            {
                Logger.getInstance().d(TAG, "onDeviceDownloadStatus deviceID "+ deviceID + " status "+ status+ String.valueOf(mCurrentPushJob));
                // Only a "stop" from the device that owns the real current job advances the queue.
                // With null arguments, no error or progress is recorded for it.
                if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob.getDeviceID().equals(deviceID))
                {
                    if (status.equals("stop"))
                    {
                        // move to next job step
                        arrangeNextPushJob(null, null, null);
                    }
                }
            }

            @Override
            public void onWTCRunningSceneChanged(String deviceID, String contentID, String sceneID)
            {
                Logger.getInstance().d(TAG, "onWTCRunningSceneChanged deviceID "+ deviceID + " contentID "+ contentID+ " sceneID " + sceneID);
                // A null device map is guarded here as well as an empty one.
                if (mDeviceMap == null || mDeviceMap.isEmpty() || mDeviceMap.get(deviceID) == null)
                    return;

                DeviceData deviceData = mDeviceMap.get(deviceID);
                deviceData.setWTCRunningScene(contentID, sceneID);

                if (mListener != null)
                {
                    mListener.OnDeviceUpdate(deviceID, contentID, EventType.EVENT_TYPE_DEVICE_WTCSCENE_UPDATE.getValue(), sceneID);
                }
            }

            @Override
            public void onModelNameUpdate(String deviceID, String modelName)
            {
                Logger.getInstance().d(TAG, "onModelNameUpdate " + deviceID);
                if(deviceID == null)
                    return;

                DeviceData deviceData = mDeviceMap.get(deviceID);

                if (deviceData != null)
                {
                    // A null or empty model name keeps the previous one. The model name selects
                    // the module file names.
                    if(modelName != null && !modelName.isEmpty())
                    {
                        deviceData.setModelName(modelName);
                    }
                }
            }

            @Override
            public void updateUserBI(String userSN, String biInfo)
            {
                Logger.getInstance().d(TAG, "updateUserBI " + userSN);
                // userSN is only logged. Only biInfo is sent.
                BiLoggerHelper.GetInstance(mContext).SendUserBI(biInfo);
            }
        };

        // The listener goes to the service as msg.obj. That works only when the service runs in
        // this process; across processes Message.obj must be a Parcelable.
        msg.obj = mSCMDeviceUpdateListener;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged. The service then never calls the listener.
            e.printStackTrace();
        }
    }

    /**
     * Only notifies the listener; nothing is stored. Skipped for unknown devices or a null package
     * name.
     */
    private void setInstallProgress(String deviceID, String packageName, int value)
    {
        if (!mDeviceMap.isEmpty() && mDeviceMap.get(deviceID) != null && packageName != null)
        {
            if (mListener != null)
            {
                mListener.OnDeviceUpdate(deviceID, packageName, EventType.EVENT_TYPE_DEVICE_INSTALL_UPDATE.getValue(), String.valueOf(value));
            }
        }
    }

    /**
     * Stores the progress in DeviceData, then notifies the listener. Unknown devices are ignored.
     */
    private void setDeviceDownloadProgress(String deviceID, String packageName, int value)
    {
        if (!mDeviceMap.isEmpty() && mDeviceMap.get(deviceID) != null)
        {
            DeviceData deviceData = mDeviceMap.get(deviceID);
            deviceData.setContentDownloadProgress(packageName, value);
            // Writes back the same instance, so the map entry stays in place.
            mDeviceMap.put(deviceID, deviceData);

            if (mListener != null)
            {
                mListener.OnDeviceUpdate(deviceID, packageName, EventType.EVENT_TYPE_DEVICE_DOWNLOAD_UPDATE.getValue(), String.valueOf(value));
            }
        }
    }

}
