package com.jalvera.portal;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import com.jalvera.portal.asynctasks.DownloadContentAPKTask;
import com.jalvera.portal.asynctasks.DownloadWTCContentMediaTask;
import com.jalvera.portal.asynctasks.FetchCloudContentTask;
import com.jalvera.portal.asynctasks.FetchCloudWTCContentTask;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CMSController {
    @Deprecated
    private static volatile CMSController instance;
    /**
     * This value is static, so all instances share the playing mode sent to newly connected
     * devices.
     */
    private static int mPlayingMode = Consts.PlayingModeLocked;
    private String TAG = "jalvera.portal.CMSController";
    private Context mContext;
    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private PriorityBlockingQueue<PushContentJob> mPushContentJobQueue;
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;
    private IContentFetchListener mContentFetchListener;

    private boolean bEnableKioskMode = true;
    private boolean bClientStorageReset = true;
    private boolean bClientConnected = false;
    private boolean bSCMServerStarted = false;
    private volatile int mContentJSONFileIndex;

    boolean mBound;
    Messenger mForegroundServiceMessenger;
    private String mCurrentContentPackageName = null;


    /**
     * Both fetch tasks share the same two content maps and listener. They are queued as separate
     * task types, cloud first.
     */
    private void prepareCloudContentList(){
        FetchCloudContentTask task = new FetchCloudContentTask();
        task.Init(mContext, mContentDataMap, mUpdatingContentDataMap);
        task.setListener(mContentFetchListener);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_PREPARECONTENTLIST_CLOUD,task));

        FetchCloudWTCContentTask fetchCloudWTCContentTask = new FetchCloudWTCContentTask();
        fetchCloudWTCContentTask.Init(mContext, mContentDataMap, mUpdatingContentDataMap);
        fetchCloudWTCContentTask.setListener(mContentFetchListener);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_PREPARECONTENTLIST_CLOUDWTC,fetchCloudWTCContentTask));


    }

    private void updateDeviceConnectionStatus(String deviceID, boolean isConnected){
        if(mDeviceMap == null || mDeviceMap.isEmpty())
            return;

        DeviceData deviceData = mDeviceMap.get(deviceID);
        if(deviceData == null)
            return;

        // The BI event is sent before setConnection, with the device's stored data and the new
        // state passed in.
        BiLoggerHelper.GetInstance(mContext).SendBIClientConnectionChanged(deviceID, deviceData.getName(), deviceData.getModelName(), "HTC", String.valueOf(deviceData.getBatteryLevel()), deviceData.getControllerBatteryLevel(), "0", "0",
        String.valueOf(deviceData.getContentVersionCode("com.jalvera.minilauncher")), String.valueOf(deviceData.getContentVersionCode("com.jalvera.defaultscene")), String.valueOf(deviceData.getAvailableSpace()), getFormattedInstalledList(deviceData.getInstalledPackageMap()), isConnected);

        deviceData.setConnection(isConnected);
        // On connect, the playing mode, content status, assets, free-mode visibility, JSON file
        // index and kiosk settings are pushed to the device before the default scene starts.
        if(isConnected){
            ServerConnectionManager.getInstance(mContext).setPlayingMode(deviceID, mPlayingMode);
            notifyAllContentStatusOneHMD(deviceID);
            notifyAllContentAssetsOneHMD(deviceID);
            notifyAllContentFreeModeVisibilityOneHMD(deviceID);
            notifyContentJSONFileReady(deviceID,mContentJSONFileIndex);
            notifyKioskModePassword(deviceID,Utils.getKioskModePassword(mContext));
            notifyEnableKioskMode(deviceID,bEnableKioskMode);

            bClientConnected = true;
            ContentData contentData = mContentDataMap.get("com.jalvera.defaultscene");
            if(contentData != null){
                // The bear scene action is used only when that function block is enabled.
                // Otherwise the generic scene runs. Nothing starts if the default scene content is
                // not in the map.
                if(isFeatureEnabled(FunctionBlocks.FBTypes.FUNCTIONBLOCK_HMDDEFAULTSCENE_BEAR.getValue())){
                    ServerConnectionManager.getInstance(mContext).startAction(deviceData.getID(), "com.jalvera.defaultscene", contentData.getMSADActionJSONString("SceneBear"));
                }else {
                    ServerConnectionManager.getInstance(mContext).startAction(deviceData.getID(), "com.jalvera.defaultscene", contentData.getMSADActionJSONString("SceneGeneric"));
                }
            }

        }else {// device is disconnected

            if(mCurrentContentPackageName != null){
                ContentData currentPlaying = mContentDataMap.get(mCurrentContentPackageName);
                if(currentPlaying != null){
                    BiLoggerHelper.GetInstance(mContext).SendBIClientDisconnected(deviceID, deviceData.getName(), currentPlaying.getTitle(), currentPlaying.getVersionCode(), currentPlaying.getPackageName(), true);
                }else {
                    BiLoggerHelper.GetInstance(mContext).SendBIClientDisconnected(deviceID, deviceData.getName(), null, null, null, true);
                }
            }else {
                BiLoggerHelper.GetInstance(mContext).SendBIClientDisconnected(deviceID, deviceData.getName(), null, null, null, true);
            }

            // Runs only when the current push job targets the device that just dropped. The queue
            // then moves to the next job, so a transfer to an offline device does not block the
            // others.
            if(mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob.getDeviceID().equals(deviceID)){
                arrangeNextPushJob(null, null, null);
            }

            // find the minimum space of connected HMDs, reset if no HMD connected
            int nConnectedDevice = 0;
            int nMinimunSpace = -1;
            for(Map.Entry<String, DeviceData> deviceEntry : mDeviceMap.entrySet()){
                DeviceData dd = deviceEntry.getValue();
                if(dd != null && dd.isConnected()){
                    nConnectedDevice++;
                    int nDeviceSpace = dd.getAvailableSpace();
                    Logger.getInstance().d(TAG, dd.getID() + " nMinimunSpace = " + nMinimunSpace + " nDeviceSpace " + nDeviceSpace);
                    if(nMinimunSpace == -1 || nMinimunSpace > nDeviceSpace){
                        nMinimunSpace = nDeviceSpace;
                    }
                }
            }
            Utils.resetMinimunClientStorageSpace(mContext, nMinimunSpace);

            // The reset flag is raised only when the last connected device leaves.
            if(nConnectedDevice == 0){
                bClientStorageReset = true;
            }

        }
    }

    private void notifyKioskModePassword(String deviceID, String kioskModePassword){
        Logger.getInstance().d(TAG, "notifyKioskModePassword " + kioskModePassword);
        ServerConnectionManager.getInstance(mContext).notifyKioskModePassword(deviceID, kioskModePassword, getKioskMode());
    }

    private void notifyEnableKioskMode(String deviceID, boolean bEnableKioskMode){
        Logger.getInstance().d(TAG, "notifyEnableKioskMode " + bEnableKioskMode);
        ServerConnectionManager.getInstance(mContext).setEnableKioskMode(deviceID, bEnableKioskMode);
    }

    private void arrangeNextPushJob(String comingDeviceID, String comingPackageName, String comingVersionCode){
        // Every queued job that fails a check below is polled and dropped, not re-queued. If the
        // queue empties without a match, the current job stays the dummy job.
        synchronized (mCurrentPushJob){
            mCurrentPushJob = mDummyPushContentJob; // fall back to the dummy job until a new job starts
            // get new
            while (!mPushContentJobQueue.isEmpty()){
                PushContentJob newJob = mPushContentJobQueue.poll();
                if(newJob == null){
                    mCurrentPushJob = mDummyPushContentJob;
                    continue;
                }else {
                    Logger.getInstance().d(TAG, "job = " + newJob);
                    // check target content exists
                    ContentData contentData = mContentDataMap.get(newJob.getPackageName());
                    if(contentData == null){
                        Logger.getInstance().d(TAG, "skip for no target content");
                        continue;
                    }

                    // check target content is subscribed
                    if(!contentData.getSubscribed()){
                        Logger.getInstance().d(TAG, "skip for target content is not subscribed");
                        continue;
                    }

                    // check job version is valid
                    boolean isValid = false;
                    int contentVersionCode = 0;
                    int jobVersionCode = 0;
                    try{
                        // WT content is versioned by its last-modified date parsed as an int.
                        // Other content uses its version code. If either value or the job's
                        // version fails to parse, the job is dropped.
                        if(contentData.getComeFrom().equals("WT"))
                            contentVersionCode = Integer.parseInt(contentData.getLastModifiedDate());
                        else
                            contentVersionCode = Integer.parseInt(contentData.getVersionCode());
                        jobVersionCode = Integer.parseInt(newJob.getVersionCode());
                        Logger.getInstance().d(TAG, "job for " + newJob.getDeviceID() + " " + newJob.getPackageName() + " " + newJob.getVersionCode());
                        isValid = true;
                    } catch (Exception e){
                        e.printStackTrace();
                        isValid = false;
                    }
                    if(!isValid)
                        continue;
                    // A job is stale only when the content is strictly newer. An equal version
                    // still counts as pushable.
                    if(contentVersionCode > jobVersionCode) {
                        Logger.getInstance().d(TAG, "skip for job version less than the target content");
                        continue;
                    }

                    // check target content was deleted
                    if(contentData.getCloudedState() == 3){
                        Logger.getInstance().d(TAG, "skip for the target content was deleted");
                        continue;
                    }

                    // check target device is valid
                    DeviceData deviceData = mDeviceMap.get(newJob.getDeviceID());
                    if(deviceData == null){
                        Logger.getInstance().d(TAG, "skip for no target device");
                        continue;
                    }

                    // skip if same deviceid, package and version code
                    if(comingDeviceID != null && comingDeviceID.equals(newJob.getDeviceID()) && comingPackageName != null && comingPackageName.equals(newJob.getPackageName()) && comingVersionCode != null && comingVersionCode.equals(newJob.getVersionCode())){
                        Logger.getInstance().d(TAG, "skip for same package and version code");
                        continue;
                    }

                    String installedVersionCode = deviceData.getContentVersionCode(newJob.getPackageName());
                    Logger.getInstance().d(TAG, newJob.getPackageName() + " installedVersionCode = " + installedVersionCode + " , job.getVersionCode() " + jobVersionCode);
                    // check if device is online and have not installed the same content
                    if(deviceData.isConnected() && !deviceData.isInstalled(newJob.getPackageName(), String.valueOf(contentVersionCode))){
                        startPushJob(newJob);
                        break;
                    }
                }
            }
        }
    }

    private void addPushContentJobQueue(PushContentJob job){
        Logger.getInstance().d(TAG, "addPushContentJobQueue new job candidate:" + job);
        int nPosition = 0;
        boolean bPlaced = false;
        // Only the first queued job that compares equal, lower or higher decides the outcome.
        // PriorityBlockingQueue iteration is not in priority order, so this is the first such job
        // met, not the highest-ranked one.
        for(PushContentJob queueJob : mPushContentJobQueue){
            Logger.getInstance().d(TAG, "addPushContentJobQueue " + nPosition + "th job in queue:" + queueJob);
            nPosition++;
            if(job.equals(queueJob)){
                Logger.getInstance().d(TAG, "addPushContentJobQueue " + nPosition + "th job equal");
                bPlaced = true;
                break; // no change for the queue
            }

            if(job.lower(queueJob)){
                Logger.getInstance().d(TAG, "addPushContentJobQueue " + nPosition + "th job lower");
                bPlaced = true;
                break; // no input for the queue
            }

            if(job.higher(queueJob)){
                Logger.getInstance().d(TAG, "addPushContentJobQueue " + nPosition + "th job higher");
                // The lower queued job is removed, and the new job is then added below because
                // bPlaced stays false.
                mPushContentJobQueue.remove(queueJob);
                break; // replace the lower job with the new one
            }
        }

        // The new job is also added when no queued job is comparable to it, including when the
        // queue is empty.
        if(!bPlaced)
            mPushContentJobQueue.add(job);

        // This loop only logs the queue's contents after the change.
        nPosition = 0;
        for(PushContentJob queueJob : mPushContentJobQueue){
            Logger.getInstance().d(TAG, "addPushContentJobQueue after " + nPosition + "th job in queue:" + queueJob);
            nPosition++;
        }

    }

    private void stopSCMServer() {
        Logger.getInstance().d(TAG, "stop SCM Server mBound " + mBound);
        // This does nothing when the service is not bound.
        if (!mBound) return;
        Message msg = Message.obtain(null, 50);
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The started flag is cleared even if sending the message threw.
        bSCMServerStarted = false;
    }

    // download content
    private void startDownloadContent(ControllerTaskType type, String comeFrom, String contentID, String packageName, String version, int downloadTime, IContentAPKDownloadListener listener){
        // listener must be non-null, because its toString is called here. comeFrom must also be
        // non-null for the check below.
        Logger.getInstance().d(TAG, "startDownloadContent type = " + type.getValue() + " comeFrom = " + comeFrom + " contentID = " + contentID + " packagename = " + packageName + " version = " + version + " downloadTime = " + downloadTime + " listener = " + listener.toString());
        DownloadContentAPKTask task = null;
        // A "WT" source uses the WTC media download task. Every other source downloads an APK.
        if(comeFrom.equals("WT")){
            task = new DownloadWTCContentMediaTask();
            task.Init(mContext, comeFrom, contentID, packageName, version, downloadTime);
        }else {
            task = new DownloadContentAPKTask();
            task.Init(mContext, comeFrom, contentID, packageName, version, downloadTime);
        }
        task.setListener(listener);
        addPriorityTaskQueue(new PriorityControllerTask(type, task));
    }

}
