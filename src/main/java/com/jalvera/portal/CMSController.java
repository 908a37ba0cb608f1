package com.jalvera.portal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import com.jalvera.portal.asynctasks.CheckModuleUpdateTask;
import com.jalvera.portal.asynctasks.CheckNetworkConnectionTask;
import com.jalvera.portal.asynctasks.DeleteContentAPKTask;
import com.jalvera.portal.asynctasks.DeleteContentAssetTask;
import com.jalvera.portal.asynctasks.DeleteContentWTCMediaTask;
import com.jalvera.portal.asynctasks.DeleteDBSingleContentDataTask;
import com.jalvera.portal.asynctasks.DownloadClientModuleAPKTask;
import com.jalvera.portal.asynctasks.DownloadContentAPKTask;
import com.jalvera.portal.asynctasks.DownloadContentAssetTask;
import com.jalvera.portal.asynctasks.DownloadWTCContentMediaTask;
import com.jalvera.portal.asynctasks.FetchCloudConfigTask;
import com.jalvera.portal.asynctasks.FetchCloudContentTask;
import com.jalvera.portal.asynctasks.FetchCloudWTCContentTask;
import com.jalvera.portal.asynctasks.FetchSideLoadConfigTask;
import com.jalvera.portal.asynctasks.FetchSideLoadContentTask;
import com.jalvera.portal.asynctasks.HouseCleaningTask;
import com.jalvera.portal.asynctasks.InstallControllerUpdateTask;
import com.jalvera.portal.asynctasks.LoginTask;
import com.jalvera.portal.asynctasks.LogoutTask;
import com.jalvera.portal.asynctasks.ReadDBCategoryDataTask;
import com.jalvera.portal.asynctasks.ReadDBContentDataTask;
import com.jalvera.portal.asynctasks.RedeemTask;
import com.jalvera.portal.asynctasks.WriteDBCategoryDataTask;
import com.jalvera.portal.asynctasks.WriteDBContentDataTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.DeviceConnectionStatus;
import com.jalvera.portal.common.DeviceContentStatusType;
import com.jalvera.portal.common.DeviceStatusType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingCallback;
import com.jalvera.portal.streaming.StreamingStateActions;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks content records, devices and categories, and reacts to APK download results by updating
 * those maps, queueing database and delete tasks, and pushing content to connected devices.
 *
 * Keeps the known devices (by device id) and content (by package name), turns device events from
 * the SCM service into UI updates, and pushes APKs to devices one job at a time.
 *
 * Keeps content and category data from fetches in maps keyed by name, with list snapshots for
 * index access, and hands all work to ForegroundService as PriorityControllerTask messages.
 *
 * Holds content records keyed by package name and device records keyed by device ID, and turns
 * subscribe, download and delete requests into PriorityControllerTask entries on the controller
 * queue.
 *
 * Drives content start and stop, device readiness checks and live streaming on connected devices.
 * Several streaming calls cast mContext to Activity, so the context given to this class must be an
 * Activity or those calls throw ClassCastException.
 *
 * Central controller for content, device and account lists, the push-job queue and live-streaming
 * state. Most methods cast mContext to Activity, so it must hold an Activity or those calls throw
 * ClassCastException.
 *
 * Holds the content and category maps and applies sideload edits to them. Every outcome is
 * reported through the shared listener as an event type plus a message or converted error code.
 *
 * Keeps content records and the devices they are pushed to. Each sideload operation checks the
 * draft on the caller's thread, then does its file and map work on a new thread of its own, and
 * reports the outcome through the static listener.
 *
 * Holds device and content state, builds JSON lists of visible content and sends them, with kiosk
 * mode settings, to devices through ServerConnectionManager.
 */
@SuppressWarnings("WeakerAccess")
public class CMSController {
    private String TAG = "jalvera.portal.CMSController";
    private boolean bEnableKioskMode = true;
    private String mLiveStreamingSelectedDeviceID = "";
    private String mLiveStreamingCandidatedDeviceID = "";
    private boolean mLiveStreamingSuspended = false;
    private StreamingMonitorThread streamingMonitorThread;
    // Playing mode, lock or unlock
    private static int mPlayingMode = Consts.PlayingModeLocked;
    private static boolean bDebug = false;
    private long dateTimeStartContent;
    private long datetimeStart;


    // Polls the download status of the current push job's device once a minute
    class PushJobMonitorThread extends Thread {
        public void run() {
            Logger.getInstance().d(TAG, "PushJobMonitorThread run");
            try {
                while(!Thread.currentThread().isInterrupted()){
                    // Comparing by reference against the dummy job skips polling while no push job
                    // is running.
                    if(mCurrentPushJob != null && mCurrentPushJob!=mDummyPushContentJob){
                        ServerConnectionManager scmMgr = ServerConnectionManager.getInstance(mContext);
                        scmMgr.getDownloadStatus(mCurrentPushJob.getDeviceID());
                    }
                    // Polls once a minute. Interrupting the thread, even during the sleep, exits
                    // the loop because the catch is outside it.
                    Thread.sleep(60*1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }


    @Deprecated
    private static volatile CMSController instance;



    public static boolean mFlightMode = false;



    private Context mContext;

    private PushJobMonitorThread mPushJobMonitorThread;

    private static boolean bForegroundServiceEnabled = false;


    private ILoginListener mLoginListener;
    private ILogoutListener mLogoutListener;
    private ISCMDeviceUpdateListener mSCMDeviceUpdateListener;

    private IRedeemListener mRedeemListener;
    private IModuleDownloadListener mModuleDownloadListener;
    private static CMSManagerListener    mListener;
    private IContentFetchListener   mContentFetchListener;
    private IModuleFetchListener    mModuleFetcherListener;

    private static Context appContext;
    private static boolean triggerReload = false;

    private String mCurrentContentPackageName = null;
    private String mCandidateContentPackageName = null;
    private String mCurrentWTCSceneID = "defaultslide";
    private boolean bClientStorageReset = true;

    private ConcurrentHashMap<String, ContentData> mContentDataMap;

    private ConcurrentHashMap<String, DeviceData> mDeviceMap;

    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;


    // Current push job; mDummyPushContentJob marks that no job is running
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;
    private final Object mPushJobLock = new Object();
    private ControllerTaskType mControllerTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DEFAULT;

	private static volatile StreamingStates mStreamingState = StreamingStates.Init;

	private static int mStreamingMonitorTimeout = 10;
    private CopyOnWriteArrayList<DeviceData>    mLocalDeviceList;

    boolean mBound = false;
    Messenger mForegroundServiceMessenger;
    private Messenger mCMSControllerMessenger;

    /**
     * Binding to the foreground service starts network checking and a new push job monitor thread
     * each time it connects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mForegroundServiceMessenger = new Messenger(service);
            mCMSControllerMessenger = new Messenger(new CMSControllerMessengerHandler());
            mBound = true;
            Logger.getInstance().d(TAG, "onServiceConnected");
            //와이파이 확인 시작
            startCheckNetwork();
            CheckNetworkConnectionTask checkNetworkConnectionTask = new CheckNetworkConnectionTask();
            checkNetworkConnectionTask.Init();
            checkNetworkConnectionTask.setListener(mNetworkConnectionCheckListener);
            checkNetworkConnectionTask.execute();

            if (mPushJobMonitorThread != null)
                mPushJobMonitorThread.interrupt();
            mPushJobMonitorThread = new PushJobMonitorThread();
            mPushJobMonitorThread.start();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.getInstance().d(TAG, "onServiceDisconnected");
            // After a disconnect the messengers are null, so code that sends to the service has to
            // check mBound first.
            mForegroundServiceMessenger = null;
            mCMSControllerMessenger = null;
            mBound = false;

        }
    };

    final IContentAPKDownloadListener mClientModuleAPKDownloadListener = new IContentAPKDownloadListener() {
        @Override
        public void onAPKDownloadCompleted(String clientmodulename, String packagename, long apkinstallfilesize, String versionCode, boolean bSuccess, String modelName){
            Logger.getInstance().d(TAG, "mClientModuleAPKDownloadListener onAPKDownloadCompleted " + clientmodulename + " versionCode " + versionCode + " " + bSuccess + " fileSize " + apkinstallfilesize);
            // A failed download records nothing and queues no install jobs.
            if(!bSuccess){
                return;
            }
            // Integer.parseInt throws NumberFormatException if versionCode is not a plain decimal
            // integer, and nothing later in this method runs.
            Utils.setClientModuleDownloadedVersionCode(mContext, clientmodulename, Integer.parseInt(versionCode), modelName);
            // The pushed file name is the package name, an underscore, then the formatted APK
            // name, and it must match the file that was written to the content asset folder.
            String renameFileName = packagename + "_" + Utils.getFormatedAPKFileName(clientmodulename, versionCode, modelName);
            File file = new File(Utils.getFormatContentAssetFolder(mContext) + renameFileName);
            // File.length() returns 0 when the file does not exist, so a missing APK is recorded
            // with an install size of 0.
            Utils.setClientModuleDownloadedInstallSize(mContext, clientmodulename, file.length(), modelName);
            for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
                DeviceData data = entry.getValue();
                // Only connected devices of the same model that report this module version as not
                // acceptable get an install job, one per device.
                if(data.isConnected() && data.getModelName().equals(modelName) && !data.isAcceptable(clientmodulename, versionCode)) {
                    // install client module process
                    PushContentJob pushContentJob = new PushContentJob(data.getID(),
                            clientmodulename,
                            ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALL_MODULE.getValue(),
                            file.length(),
                            renameFileName,
                            versionCode,
                            "CL");
                    // Start the job at once only while the dummy job marks the slot as free;
                    // otherwise it waits in the queue and runs later.
                    synchronized (mPushJobLock) {
                        if (mCurrentPushJob == mDummyPushContentJob) {
                            startPushJob(pushContentJob);
                        } else {
                            addPushContentJobQueue(pushContentJob);
                        }
                    }
                }

            }


        }


        @Override
        public void onBEError(String str, String errorMessage) {
        }

        @Override
        public void onError(String str, EventType event) {
        }

        @Override
        public void onAPKDownloadProgress(String packagename, int progress) {
            Logger.getInstance().d(TAG, "mClientModuleAPKDownloadListener onAPKDownloadProgress " + packagename + " Progress: " + progress);
            setDownloadProgress(packagename, progress);
        }

        @Override
        public void onWTCMediaMapParsed(String packageName, HashMap<String, ContentWTCMediaData> wtcMediaDataHashMap) {
        }
    };

    private boolean bClientConnected = false;
    private DeviceConnectionStatusListener mDeviceConnectionStatusListener = new DeviceConnectionStatusListener() {
        @Override
        public void OnConnectionStatusUpdate(String deviceID, String connectionstatus) {
            Logger.getInstance().d(TAG, "DeviceConnectionStatusListener device " + deviceID + " connectionstatus = " + connectionstatus);

            // Status updates for devices not in the device map are ignored.
            DeviceData data = mDeviceMap.get(deviceID);
            if(data == null){
                return;
            }
            // With no manager listener registered, nothing is done: the server is not told and the
            // streaming UI is not touched.
            if(mListener != null) {
                ServerConnectionManager scmMgr = ServerConnectionManager.getInstance(mContext);
                scmMgr.sendIsConnected(deviceID, true);
                mListener.OnDeviceUpdate(deviceID, "", EventType.EVENT_TYPE_DEVICE_CLIENTCONNECTION_UPDATE.getValue(), connectionstatus);
                // start streaming failed "Lost Connection", not full screenview
                if(!connectionstatus.equals(DeviceConnectionStatus.CONNECTED.toString())) {
                    if (deviceID.equals(mLiveStreamingSelectedDeviceID)) {
                        ErrorLogHelper.appendErrorLog("Start Streaming Failed on " + deviceID + " :Lost Connection");
                        // While live streaming is suspended, a lost connection is logged but
                        // produces no result event or hint.
                        if (!mLiveStreamingSuspended) {
                            if (mListener != null) {
                                if (mLiveStreamingSelectedDeviceID == mLiveStreamingCandidatedDeviceID && !StreamingUtils.getInstance().getFullScreenMode()) {
                                    mListener.OnStreamingEvent(EventType.EVENT_TYPE_STARTSTREAM_RESULT.getValue(), "0");
                                }

                                // In full screen the loading hint is replaced by an error hint.
                                // This path, like the call below, needs mContext to be an
                                // Activity, or the cast throws ClassCastException.
                                if (StreamingUtils.getInstance().getFullScreenMode()) {
                                    StreamingUtils.getInstance().showLoadingHint((Activity) mContext, false);
                                    StreamingUtils.getInstance().showErrorHint((Activity) mContext, true, 0);
                                }
                            }
                        }
                    }
                }

                StreamingUtils.getInstance().setDeviceConnectionUpdate((Activity)mContext);
            }
        }
    };

    private final IContentAssetDownloadListener mUpdatingContentAssetDownloadListener = new IContentAssetDownloadListener() {
        @Override
        public void onContentAssetDownloadComplete(final ContentData data, boolean bSuccess) {
            Logger.getInstance().d(TAG, "IContentAssetDownloadListener onContentAssetDownloadComplete " + data.getPackageName() + " " + bSuccess);
            String contentID = data.getPackageName();
            // Content that is mid-update receives the new asset paths in its pending record, and
            // the live content map is left as it is.
            ContentData updatingContentData = mUpdatingContentDataMap.get(data.getPackageName());
            if(updatingContentData != null) {
                for(final AssetType assetType : AssetType.values()) {
                    if(assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        updatingContentData.setLocalSquareImagePath(data.getLocalSquareImagePath());
                    } else {
                        // Gallery slots are indexed from the asset type's value minus one, so a
                        // type with value 3 reads and writes gallery slot 2.
                        updatingContentData.setGalleryLocalPath(assetType.getValue() - 1, data.getGalleryLocalPath(assetType.getValue() - 1));
                    }
                }
                mUpdatingContentDataMap.put(data.getPackageName(), updatingContentData);
            } else {
                ContentData oldContentData = mContentDataMap.get(data.getPackageName());
                if(oldContentData != null && contentID != null) {
                    // Content in clouded state 3 is left alone: no database write, no update
                    // event, no HMD notification.
                    if(oldContentData.getCloudedState() == 3){
                        return;
                    }
                    mContentDataMap.put(contentID, oldContentData);

                    WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
                    writeDBSingleContentDataTask.Init(oldContentData, mContext);
                    PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
                    addPriorityTaskQueue(priorityControllerTask);
                    mListener.OnContentUpdated(contentID, EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Asset Image Update");

                    // Drafts, content that comes from "WT", the default scene and the mini
                    // launcher are never sent to the HMDs.
                    if(!oldContentData.getIsDraft() && !oldContentData.getComeFrom().equals("WT") && !contentID.equals("com.jalvera.defaultscene")
                            && !contentID.equals("com.jalvera.minilauncher")) {
                        //업데이트된 Content가 임의의 device에 있다면 GalleryAsset Update함.
                        HashMap<String, String> assetImages_contentID_imgFileName = new HashMap<String, String>();
                        String imgPath = data.getLocalSquareImagePath();
                        assetImages_contentID_imgFileName.put(contentID, imgPath);
                        notifyFewContentAssetsAllHMD(assetImages_contentID_imgFileName);
                    }
                }
            }
        }
    };


    private final IContentAssetDownloadListener mContentAssetDownloadListener = new IContentAssetDownloadListener() {
        @Override
        public void onContentAssetDownloadComplete(final ContentData data, boolean bSuccess) {
            Logger.getInstance().d(TAG, "onContentAssetDownloadComplete " + data.getPackageName() + " " + bSuccess);
            if(!bSuccess){
                return;
            }
            ContentData oldContentData = mContentDataMap.get(data.getPackageName());
            // Assets for a package with no existing record are dropped, so downloads cannot add
            // new content to the map.
            if(oldContentData == null) return;
            if(oldContentData.getCloudedState() == 3){
                return;
            }
            String contentID = data.getPackageName();
            // The downloaded record replaces the stored one as a whole, not just its asset paths.
            mContentDataMap.put(contentID, data);
            if(contentID == null) return;
            WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
            writeDBSingleContentDataTask.Init(data, mContext);
            // The database write is queued as a priority task and is not run on this callback's
            // thread.
            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
            addPriorityTaskQueue(priorityControllerTask);
            mListener.OnContentUpdated(contentID, EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Asset Image Update");

            // The same exclusions apply here as in the updating listener: drafts, "WT" content,
            // the default scene and the mini launcher get no HMD asset notification.
            if(data.getIsDraft() || data.getComeFrom().equals("WT") || contentID.equals("com.jalvera.defaultscene")
                    || contentID.equals("com.jalvera.minilauncher")) return;
            HashMap<String, String> assetImages_contentID_imgFileName = new HashMap<String, String>();
            String imgPath = data.getLocalSquareImagePath();
            assetImages_contentID_imgFileName.put(contentID, imgPath);
            notifyFewContentAssetsAllHMD(assetImages_contentID_imgFileName);
        }
    };






    private final INetworkConnectionCheckListener mNetworkConnectionCheckListener = new INetworkConnectionCheckListener() {
        @Override
        public void OnNetworkConnectionCheck(boolean bSuccess) {
            Logger.getInstance().d(TAG, "OnNetworkConnectionCheck = " + bSuccess);
            // The connection state is stored even when no listener is registered.
            Utils.setNetworkConnection(bSuccess);
            if(mListener != null)
                mListener.OnNetworkStatusUpdate(bSuccess);
        }
    };



	/**
	 * Handles downloads of a newer version of content that already has a record in
	 * mContentDataMap; the new record waits in mUpdatingContentDataMap until the download
	 * succeeds.
	 */
	private final IContentAPKDownloadListener mUpdatingContentAPKDownloadListener = new IContentAPKDownloadListener() {
		@Override
		public void onAPKDownloadCompleted(String ID, String targetDir, long retry, String version, boolean success, String header) {
			Logger.getInstance().d(TAG, "mUpdatingAPKDownloadListener onAPKDownloadCompleted " + ID + " " + retry + " " + version + " " + success + " " + header);
			if(success) {
                // Content that is currently running: only mark the update as pending.
                if(mCurrentContentPackageName != null && mCurrentContentPackageName.equals(ID)) {
                    // Returns before the remove below, so the new record stays in
                    // mUpdatingContentDataMap and is still available later.
                    bPendingUpdating = true;
                    return;
                }
				// From here on, a second success callback for the same ID finds null and stops at
				// the check below.
				ContentData contentData = mUpdatingContentDataMap.remove(ID);

				String newVersionCode;
				ContentData oldContentData = mContentDataMap.get(ID);
				if(oldContentData == null || contentData == null) {
					return;
				}
				if(oldContentData.getCloudedState() == 3) {
					// delete package while downloading.
					return;
				}
                // Below 1000 (the log reports MBs), the old APK or media and the old assets are
                // queued for deletion before the new record replaces the old one.
                int nAvailableInternalMemorySize = Utils.getAvailableInternalMemorySize();
                if(nAvailableInternalMemorySize < 1000) {
                    Logger.getInstance().d(TAG, "space is not enough, try remove origin apk and asset" + nAvailableInternalMemorySize + " MBs");
                    // "WT" content is versioned by last-modified date, other content by version
                    // code; nothing is deleted when they match, so the current file is kept.
                    if(contentData.getComeFrom().equals("WT")) {
                        if(!oldContentData.getLastModifiedDate().equals(contentData.getLastModifiedDate())) {
                            DeleteContentWTCMediaTask deleteWTCMediaTask = new DeleteContentWTCMediaTask();
                            deleteWTCMediaTask.Init(mContext, contentData, oldContentData);
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK, deleteWTCMediaTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    } else {
                        newVersionCode = contentData.getVersionCode();
                        if (!oldContentData.getVersionCode().equals(newVersionCode)) {
                            DeleteContentAPKTask deleteAPKTask = new DeleteContentAPKTask();
                            deleteAPKTask.Init(mContext, oldContentData.getComeFrom(), ID, oldContentData.getVersionCode());
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEAPK, deleteAPKTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    }

                    AssetType[] assetTypes = AssetType.values();
                    for (AssetType assetType : assetTypes) {
                        // The square image has its own path; every other asset type maps to a
                        // gallery slot.
                        if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                            DeleteContentAssetTask deleteContentAssetTask = new DeleteContentAssetTask();
                            deleteContentAssetTask.Init(mContext, ID, oldContentData.getLocalSquareImagePath());
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET, deleteContentAssetTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        } else {
                            DeleteContentAssetTask deleteContentAssetTask = new DeleteContentAssetTask();
                            deleteContentAssetTask.Init(mContext, ID, oldContentData.getGalleryLocalPath(assetType.getValue()-1));    // gallery index is the asset type value minus one
                            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEASSET, deleteContentAssetTask);
                            addPriorityTaskQueue(priorityControllerTask);
                        }
                    }
                }

				// Copies last run date, subscription and clouded state from the old record, so the
				// replacement keeps these values.
				contentData.setLastRunDate(oldContentData.getLastRunDate());
				if(oldContentData.getSubscribed()) {
					contentData.setSubscribed(1);
				} else {
					contentData.setSubscribed(0);
				}
				contentData.setCloudedState(oldContentData.getCloudedState());

                String categoryName = contentData.getContentCategoryName();
				if(categoryName != null) {
                    CMSCategory tempCategory = mCMSCategoryMap.get(categoryName);
                    if(tempCategory != null) {
                        // The category keeps "SL" only when both the category and this content are
                        // "SL"; any other mix becomes "CL". For example, an "SL" category
                        // receiving "WT" content becomes "CL".
                        if(!(tempCategory.getComeFrom().equals("SL") && contentData.getComeFrom().equals("SL"))) {
                            tempCategory.setComeFrom("CL");
                            mCMSCategoryMap.put(tempCategory.getCategoryName(), tempCategory);
                        }
                    } else {
                        tempCategory = new CMSCategory();
                        tempCategory.setComeFrom(contentData.getComeFrom());
                        tempCategory.setCategoryName(contentData.getContentCategoryName());
                        mCMSCategoryMap.put(tempCategory.getCategoryName(), tempCategory);
                    }
                    // Rebuilt from the map on every change so the list always holds the same
                    // categories as the map.
                    mCMSCategoryList = new CopyOnWriteArrayList<CMSCategory>(mCMSCategoryMap.values());
					// if it has category, update into DB.
                    WriteDBCategoryDataTask writeDBCategoryDataTask = new WriteDBCategoryDataTask();
                    writeDBCategoryDataTask.Init(mCMSCategoryMap, mContext);
                    PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, writeDBCategoryDataTask);
                    addPriorityTaskQueue(priorityControllerTask);
                    mListener.OnContentUpdated("", EventType.EVENT_TYPE_CATEGORYLIST_UPDATE.getValue(), "Category List Update");
				}
				// Replaces the old record before the JSON file is written and the listener is
				// told, so both see the updated data.
				mContentDataMap.put(ID, contentData);
                createContentJSONFile();
                mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");

                WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
                writeDBSingleContentDataTask.Init(contentData, mContext);
                PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
                addPriorityTaskQueue(priorityControllerTask);

				if(contentData.getSubscribed()) {
                    Set deviceEntrySet = mDeviceMap.entrySet();
                    Iterator deviceIterator = deviceEntrySet.iterator();
                    while (deviceIterator.hasNext()) {
                        Map.Entry deviceMapEntry = (Map.Entry) deviceIterator.next();
                        DeviceData tempDeviceData = (DeviceData) deviceMapEntry.getValue();
                        // Devices that are not connected are skipped; only subscribed content
                        // reaches this loop.
                        if (!tempDeviceData.isConnected()) continue;
                        String targetFileName = targetDir + "_" + Utils.getFormatedAPKFileName(ID, version);
                        Logger.getInstance().d(TAG, "targetFileName = " + targetFileName);
                        String installedVersionCode = tempDeviceData.getContentVersionCode(ID);
                        Logger.getInstance().d(TAG, installedVersionCode + " " + version);

                        if (!tempDeviceData.isInstalled(ID, version)) {
                            ControllerTaskType installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT;
                            if (mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
                                installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR;
                            }
                            PushContentJob pushContentJob = null;
                            // For "WT" content the job carries the last-modified date in place of
                            // a version string.
                            if (contentData.getComeFrom().equals("WT")) {
                                pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, contentData.getLastModifiedDate(), contentData.getComeFrom());
                            } else {
                                pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, version, contentData.getComeFrom());
                            }
							synchronized(mPushJobLock) {
                            	// Only one push runs at a time; later jobs wait in the push queue.
                            	if (mCurrentPushJob == mDummyPushContentJob){
                                	startPushJob(pushContentJob);
                            	} else {
									Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob.getPackageName() + " " + mCurrentPushJob.getVersionCode() + " " + mCurrentPushJob.getDeviceID());
									addPushContentJobQueue(pushContentJob);
								}
							}
                        }
                    }
                }

                // Set only after every push job has been started or queued.
                setContentStatus(ID, ContentStatusType.READY);
			} else {
				// content download or push failed.
				if(getNetworkConnected() == 1) {
					// The new record is read with get, not remove, so it stays in place for the
					// retry. The count rises by one per attempt, e.g. a call with retry 0 starts
					// attempt 1, until Consts.RetryMax is reached.
					if(retry < Consts.RetryMax) {
						ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                        if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
							downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
						}
						ContentData contentData = mUpdatingContentDataMap.get(ID);
						if(contentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getLastModifiedDate(), (int)retry + 1, mUpdatingContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getVersionCode(), (int)retry + 1, mUpdatingContentAPKDownloadListener);
						}
					} else {
						// Past the retry limit the content is EXPIRED and the failure goes to the
						// error log as C0007.
						setContentStatus(ID, ContentStatusType.EXPIRED);
						ErrorLogHelper.appendErrorLog("C0007, " + ID);
						if(mListener != null) {
							mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Failed too many times");
						}
					}
				} else {
					// check TTL.
					ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                    if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
					}
					// Offline: this branch reads the main record, not the pending update, and any
					// new download starts from the first-time count and reports to
					// mContentAPKDownloadListener.
					ContentData contentData = mContentDataMap.get(ID);
					long TTLDueDate = Utils.getTTLDueDate(mContext);
					// download again only when subscribed.
					if(TTLDueDate > 0 && TTLDueDate < contentData.getLastRunDate() && contentData.getSubscribed()) {
						if(contentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(), contentData.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
						}
					} else {
						// check local exist.
						if(contentData.getAPKDownloaded() == 1) {
							// Without a network, content whose APK is already on the device stays
							// usable; otherwise it is marked EXPIRED.
							setContentStatus(contentData.getPackageName(), ContentStatusType.READY);
						} else {
							setContentStatus(contentData.getPackageName(), ContentStatusType.EXPIRED);
						}
					}
				}
			}
		}

		@Override
		public void onAPKDownloadProgress(String ID, int percent) {
			Logger.getInstance().d(TAG, "mUpdatingAPKDownloadListener onAPKDownloadProgress " + ID + " " + percent);
            setDownloadProgress(ID, percent);
		}

		@Override
		public void onError(String ID, EventType errorType) {
		}

		@Override
		public void onWTCMediaMapParsed(String ID, HashMap<String, ContentWTCMediaData> wtcMediaMap) {
			Logger.getInstance().d(TAG, "onWTCMediaMapParsed " + ID);
            // The parsed media map is attached to the pending record and stored again under its
            // package name.
            ContentData contentData = mUpdatingContentDataMap.get(ID);
            contentData.setWTCMediaMap(wtcMediaMap);
            mUpdatingContentDataMap.put(contentData.getPackageName(), contentData);
		}

		@Override
		public void onBEError(String ID, String message) {
		}

		public String toString() {
			return "mUpdatingContentAPKDownloadListener";
		}
	};

	/**
	 * Handles downloads for records in mContentDataMap, including retries and auth or backend
	 * errors.
	 */
	final private IContentAPKDownloadListener mContentAPKDownloadListener = new IContentAPKDownloadListener() {
		@Override
		public void onAPKDownloadCompleted(String ID, String targetDir, long retry, String version, boolean success, String header) {
			Logger.getInstance().d(TAG, "onAPKDownloadCompleted " + ID + " " + retry + " " + version + " " + success + " " + header);
			ContentData contentData = mContentDataMap.get(ID);
			if(contentData == null) {
				return;
			}
			// A record in clouded state 3 is ignored for both success and failure, so no push,
			// status change or retry happens.
			if(contentData.getCloudedState() == 3) {
			    // delete package while downloading.
                return;
            }
			if(success) {
				ContentData newContentData = mContentDataMap.get(ID);
				if(newContentData != null && newContentData.getSubscribed()) {
					Set deviceEntrySet = mDeviceMap.entrySet();
					Iterator deviceIterator = deviceEntrySet.iterator();

					while(deviceIterator.hasNext()) {
						Map.Entry deviceMapEntry = (Map.Entry)deviceIterator.next();
						DeviceData tempDeviceData = (DeviceData)deviceMapEntry.getValue();
						if(!tempDeviceData.isConnected()) continue;
						String targetFileName = targetDir + "_" + Utils.getFormatedAPKFileName(ID, version);
						Logger.getInstance().d(TAG, "targetFileName = " + targetFileName);
						String installedVersionCode = tempDeviceData.getContentVersionCode(ID);
						Logger.getInstance().d(TAG, installedVersionCode + " " + version);

						// Pushes only to connected devices that do not already have this version
						// installed.
						if(!tempDeviceData.isInstalled(ID, version)) {
							ControllerTaskType installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT;
							if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
								installContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_INSTALLCONTENT_PRIOR;
							}
							PushContentJob pushContentJob = null;
							if(newContentData.getComeFrom().equals("WT")) {
								pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, newContentData.getLastModifiedDate(), newContentData.getComeFrom());
							} else {
								pushContentJob = new PushContentJob(tempDeviceData.getID(), ID, installContentTaskType.getValue(), retry, targetFileName, version, newContentData.getComeFrom());
							}
							synchronized(mPushJobLock) {
								if (mCurrentPushJob == mDummyPushContentJob){
									startPushJob(pushContentJob);
								} else {
									Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob.getPackageName() + " " + mCurrentPushJob.getVersionCode() + " " + mCurrentPushJob.getDeviceID());
									addPushContentJobQueue(pushContentJob);
								}
							}
						}
					}
					// The downloaded flag and the database write happen only for subscribed
					// content.
					newContentData.setAPKDownloaded(true);
					WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
					writeDBSingleContentDataTask.Init(newContentData, mContext);
					PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
					addPriorityTaskQueue(priorityControllerTask);
				}
				setContentStatus(ID, ContentStatusType.READY);
				// Runs whether or not the content is subscribed; 0 clears the last error of every
				// device for this version.
				setAllDeviceLastError(ID, version, 0);
			} else {
				// content download or push failed.
				if(retry < Consts.RetryMax) {
					ControllerTaskType downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                    if(mCandidateContentPackageName != null && mCandidateContentPackageName.equals(ID)) {
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
					} else {
						// Retries for content that is not the candidate use the low-priority
						// download type.
						downloadContentTaskType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPKLOWPRIOR;
					}
					ContentData newContentData = mContentDataMap.get(ID);
					if(newContentData != null) {
						if(newContentData.getComeFrom().equals("WT")) {
							startDownloadContent(downloadContentTaskType, newContentData.getComeFrom(), newContentData.getContentID(), newContentData.getPackageName(), newContentData.getLastModifiedDate(), (int)retry + 1, mContentAPKDownloadListener);
						} else {
							startDownloadContent(downloadContentTaskType, newContentData.getComeFrom(), newContentData.getContentID(), newContentData.getPackageName(), newContentData.getVersionCode(), (int)retry + 1, mContentAPKDownloadListener);
						}
					}
				} else {
					// Content whose APK was downloaded earlier stays READY, but each device gets
					// last error -3 for this version.
					if(contentData.getAPKDownloaded() == 1) {
						setContentStatus(ID, ContentStatusType.READY);
						setAllDeviceLastError(ID, version, -3);
					} else {
						setContentStatus(ID, ContentStatusType.EXPIRED);
					}
					ErrorLogHelper.appendErrorLog("C0007, " + ID);
					if(mListener != null) {
						mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Failed too many times");
					}
				}
			}
		}

		@Override
		public void onAPKDownloadProgress(String ID, int percent) {
			Logger.getInstance().d(TAG, "onAPKDownloadProgress " + ID + " " + percent);
			setDownloadProgress(ID, percent);
		}

		@Override
		public void onError(String ID, EventType errorType) {
			Logger.getInstance().d(TAG, "onError " + ID + " " + errorType);
			// Nothing changes when there is no listener or no ID; the status becomes EXPIRED only
			// inside this check.
			if(mListener != null && ID != null) {
				mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_AUTH_FAILED.getValue(), "Auth Failed, " + ID);
				setContentStatus(ID, ContentStatusType.EXPIRED);
				mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download Auth Failed");
			}
		}

		@Override
		public void onWTCMediaMapParsed(String ID, HashMap<String, ContentWTCMediaData> wtcMediaMap) {
			Logger.getInstance().d(TAG, "onWTCMediaMapParsed " + ID);
			ContentData newContentData = mContentDataMap.get(ID);
            newContentData.setWTCMediaMap(wtcMediaMap);
            mContentDataMap.put(newContentData.getPackageName(), newContentData);
		}

		@Override
		public void onBEError(String ID, String message) {
			Logger.getInstance().d(TAG, "onError " + ID + " " + message);
			// Same rule as onError: without a listener or an ID, the status is left unchanged.
			if(mListener != null && ID != null) {
                mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_BE_FAILED.getValue(), message + ", " + ID);
                setContentStatus(ID, ContentStatusType.EXPIRED);
                mListener.OnContentUpdated(ID, EventType.EVENT_TYPE_ERROR.getValue(), "Content Download BE Failed");
            }
		}

		public String toString() {
			return "mContentAPKDownloadListener";
		}
	};

	final private IContentAPKDeleteListener mContentAPKDeleteListener = new IContentAPKDeleteListener() {
		@Override
		public void onAPKDeleteCompleted(String ID, String targetDir, boolean success, String header) {
			Logger.getInstance().d(TAG, "onAPKDeleteCompleted\u3000" + ID + " " + targetDir + " " + success + " " + header);
		}
	};
	/**
	 * Set when an update finishes for the content that is running; the new record is still waiting
	 * in mUpdatingContentDataMap.
	 */
	private boolean bPendingUpdating = false;
	private String mLiveStreamingViewingDeviceID = "";



    /**
     * On a view mode change, unless suspended, the selected device is reselected and the size
     * change is reported as "1" for full screen, "0" otherwise.
     */
    private final StreamingCallback setStreamingViewSizeCallback = new StreamingCallback() {
        @Override
        public void onFail(String s) {
        }

        @Override
        public void onSuccess(String s) {
            Logger.getInstance().d(TAG,"setStreamingViewSizeCallback onSuccess " + s);
        }

        @Override
        public void onSDSupportSelectedChanged(int type) {
        }

        @Override
        public void onStreamingSelectedChanged(String masterIP) {
        }

        @Override
        public void onViewModeChanged(boolean fullScreen) {
            Logger.getInstance().d(TAG,"onViewModeChanged " + fullScreen);
            if (mListener != null && !mLiveStreamingSuspended) {
                setSelectedDevice(mLiveStreamingSelectedDeviceID);
                mListener.OnStreamingEvent(EventType.EVENT_TYPE_STREAM_SIZE_CHANGE.getValue(), fullScreen ? "1" : "0");
            }
        }

        @Override
        public void onErrorHintDone() {
        }

        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {

        }
    };

    /**
     * The suspend and resume callbacks only log the outcome.
     */
    private final StreamingCallback mSuspendStreamingCallback = new StreamingCallback() {
        @Override
        public void onFail(String s) {
            Logger.getInstance().d(TAG,"mSuspendStreamingCallback onFail " + s);
        }

        @Override
        public void onSuccess(String s) {
            Logger.getInstance().d(TAG,"mSuspendStreamingCallback onSuccess " + s);
        }

        @Override
        public void onSDSupportSelectedChanged(int type) {
        }

        @Override
        public void onStreamingSelectedChanged(String masterIP) {
        }

        @Override
        public void onViewModeChanged(boolean fullScreen) {
        }

        @Override
        public void onErrorHintDone() {
        }

        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {

        }
    };

    private final StreamingCallback mResumeStreamingCallback = new StreamingCallback() {
        @Override
        public void onFail(String s) {
            Logger.getInstance().d(TAG,"mResumeStreamingCallback onFail " + s);
        }

        @Override
        public void onSuccess(String s) {
            Logger.getInstance().d(TAG,"mResumeStreamingCallback onSuccess " + s);
        }

        @Override
        public void onSDSupportSelectedChanged(int type) {
        }

        @Override
        public void onStreamingSelectedChanged(String masterIP) {
        }

        @Override
        public void onViewModeChanged(boolean fullScreen) {
        }

        @Override
        public void onErrorHintDone() {
        }

        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {

        }
    };

    private final StreamingCallback mStopStreamingCallback = new StreamingCallback() {
        @Override
        public void onFail(String s) {
            Logger.getInstance().d(TAG,"mStopStreamingCallback onFail " + s);
            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STOPSTREAM_RESULT.getValue(), "0");
            String errorMsg = "Stop Streaming Failed on " + ServerConnectionManager.getInstance(mContext).getDeviceIDbyIP(s);
            ErrorLogHelper.appendErrorLog(errorMsg);
            StreamingStatesHandler(StreamingStateActions.OnStopFailed);

            // Streaming restarts only when a device is still selected ("" means none) and the full
            // screen view is active. Otherwise the stop is final. onSuccess and onFail restart the
            // same way, so the state machine is always advanced before the restart.
            if (!mLiveStreamingSelectedDeviceID.equals("") && StreamingUtils.getInstance().getFullScreenMode())
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.getInstance().d(TAG,"mStopStreamingCallback pending 500 ms for SD timing issue start");
                            // The 500 ms wait runs on a new thread, so the callback thread is not
                            // held. If interrupted, the stack trace is printed and StartStreaming
                            // still runs.
                            Thread.sleep(500);
                            Logger.getInstance().d(TAG,"mStopStreamingCallback pending 500 ms for SD timing issue end");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        StartStreaming();
                    }
                }).start();
            }
        }

        @Override
        public void onSuccess(String s) {
            Logger.getInstance().d(TAG,"mStopStreamingCallback onSuccess " + s);
            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STOPSTREAM_RESULT.getValue(), "1");
            StreamingStatesHandler(StreamingStateActions.OnStopSuccess);

            if (!mLiveStreamingSelectedDeviceID.equals("") && StreamingUtils.getInstance().getFullScreenMode())
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.getInstance().d(TAG,"mStopStreamingCallback pending 500 ms for SD timing issue start");
                            Thread.sleep(500);
                            Logger.getInstance().d(TAG,"mStopStreamingCallback pending 500 ms for SD timing issue end");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        StartStreaming();
                    }
                }).start();
            }
        }

        @Override
        public void onSDSupportSelectedChanged(int type) {
        }

        @Override
        public void onStreamingSelectedChanged(String masterIP) {
        }

        @Override
        public void onViewModeChanged(boolean fullScreen) {
            if (mListener != null && !mLiveStreamingSuspended) {
                setSelectedDevice(mLiveStreamingSelectedDeviceID);
                mListener.OnStreamingEvent(EventType.EVENT_TYPE_STREAM_SIZE_CHANGE.getValue(), fullScreen ? "1" : "0");
            }
        }

        @Override
        public void onErrorHintDone() {
        }

        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {

        }
    };

    private final StreamingCallback mStartStreamingCallback = new StreamingCallback() {
        @Override
        public void onFail(String s) {
            Logger.getInstance().d(TAG,"mStartStreamingCallback onFail " + s);
            String errorMsg = "Start Streaming Failed on " + ServerConnectionManager.getInstance(mContext).getDeviceIDbyIP(s);
            ErrorLogHelper.appendErrorLog(errorMsg);
            if (streamingMonitorThread != null) {
                Logger.getInstance().d(TAG,"streamingMonitorThread interrupt");
                streamingMonitorThread.interrupt();
            }

            // While suspended, a start failure is only logged and interrupts the monitor thread.
            // No event or hint reaches the UI.
            if (!mLiveStreamingSuspended) {
                if (mListener != null) {
                    if (mLiveStreamingSelectedDeviceID == mLiveStreamingCandidatedDeviceID) {
                        if (!StreamingUtils.getInstance().getFullScreenMode()) {
                            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STARTSTREAM_RESULT.getValue(), "0");
                        }
                    }

                    // In full screen the loading hint is swapped for error hint 0. onErrorHintDone
                    // later hides the streaming view and calls NotifyStreamingFailed.
                    if (StreamingUtils.getInstance().getFullScreenMode()) {
                        StreamingUtils.getInstance().showLoadingHint((Activity)mContext, false);
                        StreamingUtils.getInstance().showErrorHint((Activity)mContext, true, 0);
                    }
                }
            }
        }

        @Override
        public void onSuccess(String s) {
            Logger.getInstance().d(TAG,"mStartStreamingCallback onSuccess " + s);
            // Elapsed milliseconds since startStreamingTime. For example, a start recorded at 1000
            // and a success at 3500 logs 2500.
            final long timediff = new Date().getTime() - startStreamingTime;
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.getInstance().d(TAG,"Start Streaming for " + timediff);
                }
            });
            if (streamingMonitorThread != null) {
                Logger.getInstance().d(TAG,"streamingMonitorThread interrupt");
                streamingMonitorThread.interrupt();
            }
            StreamingStatesHandler(StreamingStateActions.OnStartSuccess);

            // The candidate becomes the viewing device only on success. After a failure the
            // viewing device keeps its previous value.
            mLiveStreamingViewingDeviceID = mLiveStreamingCandidatedDeviceID;
            if (!mLiveStreamingSuspended && mListener != null) {
                mListener.OnStreamingEvent(EventType.EVENT_TYPE_STARTSTREAM_RESULT.getValue(), "1");
            }

            if (StreamingUtils.getInstance().getFullScreenMode()) {
                ShowStreamingView();
                StreamingUtils.getInstance().showLoadingHint((Activity)mContext, false);
            }
        }

        // Like onStreamingSelectedChanged, this clears the candidate, reselects the current device
        // and, in full screen, stops the stream. The stop callback restarts it.
        @Override
        public void onSDSupportSelectedChanged(int type) {
            Logger.getInstance().d(TAG,"onSDSupportSelectedChanged " + type);

            mListener.OnStreamingEvent(EventType.EVENT_TYPE_SDSUPPORT_SELECTED_UPDATE.getValue(), String.valueOf(type));
            mLiveStreamingCandidatedDeviceID = "";
            setSelectedDevice(mLiveStreamingSelectedDeviceID);
            if (StreamingUtils.getInstance().getFullScreenMode()) {
                StreamingUtils.getInstance().showLoadingHint((Activity)mContext, true);
                StreamingStatesHandler(StreamingStateActions.Stop);
            }
        }

        // Selecting another device in full screen shows the loading hint and issues Stop. The stop
        // callback then starts streaming again after its delay, this time with the new selection.
        @Override
        public void onStreamingSelectedChanged(String s) {
            Logger.getInstance().d(TAG,"onStreamingSelectedChanged " + s);

            setSelectedDevice(s);
            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STREAM_SELECTED_UPDATE.getValue(), s);
            mLiveStreamingCandidatedDeviceID = "";

            // A device that is not ready for the current content only raises error hint 2 in full
            // screen. It stays as the candidate, and the method returns before Stop, so the
            // running stream is left as it is. The readiness check is skipped when no content
            // package is set.
            if (mCurrentContentPackageName != null) {
                if (!getDeviceContentReadyforStreaming(mCurrentContentPackageName, s)
                        && StreamingUtils.getInstance().getFullScreenMode()) {
                    StreamingUtils.getInstance().showLoadingHint((Activity) mContext, false);
                    StreamingUtils.getInstance().showErrorHint((Activity) mContext, true, 2);
                    mLiveStreamingCandidatedDeviceID = s;
                    return;
                }
            }

            if (StreamingUtils.getInstance().getFullScreenMode()) {
                StreamingUtils.getInstance().showLoadingHint((Activity)mContext, true);
                StreamingStatesHandler(StreamingStateActions.Stop);
            }
        }

        @Override
        public void onViewModeChanged(boolean fullScreen) {
            Logger.getInstance().d(TAG,"onViewModeChanged " + fullScreen);
            if (mListener != null && !mLiveStreamingSuspended) {
                mListener.OnStreamingEvent(EventType.EVENT_TYPE_STREAM_SIZE_CHANGE.getValue(), fullScreen ? "1" : "0");
            }
        }

        @Override
        public void onErrorHintDone() {
            Logger.getInstance().d(TAG,"onErrorHintDone ");
            HideStreamingView();
            NotifyStreamingFailed();
        }

        // Flop mode is stored on the selected device's DeviceData when it is in mDeviceMap. Then
        // the same reselect, stop and restart sequence runs.
        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {
            Logger.getInstance().d(TAG,"onFlopModeChanged " + mode);
            if (mLiveStreamingSelectedDeviceID != null) {
                DeviceData deviceData = mDeviceMap.get(mLiveStreamingSelectedDeviceID);
                if (deviceData != null) {
                    deviceData.setStreamingFlopMode(mode.toString());
                }
            }

            mListener.OnStreamingEvent(EventType.EVENT_TYPE_DEVICE_FLOPMODE_UPDATE.getValue(), mode.toString());
            mLiveStreamingCandidatedDeviceID = "";
            setSelectedDevice(mLiveStreamingSelectedDeviceID);
            if (StreamingUtils.getInstance().getFullScreenMode()) {
                StreamingUtils.getInstance().showLoadingHint((Activity) mContext, true);
                StreamingStatesHandler(StreamingStateActions.Stop);
            }
        }
    };

    private long startStreamingTime = 0;

    private boolean bSCMServerStarted = false;

    private Set<String> DeviceIDSet = null;

    /**
     * Fixed at 10 for every instance.
     */
    private final int maxContentIDLength;
    private IJSONFileCreatorListener mIJSONFileCreatorListener;

    private CopyOnWriteArrayList<String> mAccountList;
    private PriorityBlockingQueue<PushContentJob> mPushContentJobQueue;

    /**
     * Every collection is created empty here, and the push job fields start as the dummy job.
     */
    public CMSController(Context mContext)
    {
        maxContentIDLength = 10;
        mStrDraftContentID = null;
        mIJSONFileCreatorListener = null;
        mContentJSONFileIndex = 0;
        Log.w(TAG, "CMSController Commit: ea204953, Build Date 20231222143319, SD Version = 3.58");
        Log.w(TAG, "CMSController");
        this.mContext = mContext;
        // appContext is static, so each construction overwrites it for getAppContext callers.
        appContext = mContext.getApplicationContext();
        mDeviceMap = new ConcurrentHashMap<>();
        mContentDataMap = new ConcurrentHashMap<>();
        mContentList = new CopyOnWriteArrayList<>();
        mCMSCategoryMap = new ConcurrentHashMap<>();
        mCMSCategoryList = new CopyOnWriteArrayList<>();
        mAccountList = new CopyOnWriteArrayList<>();
        mUpdatingContentDataMap = new ConcurrentHashMap<>();
        mPushContentJobQueue = new PriorityBlockingQueue<>();
        mDummyPushContentJob = new PushContentJob("", "", 0, 0L, "", "", "");
        mCurrentPushJob = mDummyPushContentJob;
        mSuspendPushJob = mDummyPushContentJob;
    }

    public static boolean getForegroundServiceEnable()
    {
        return bForegroundServiceEnabled;
    }

    public boolean isStreaming()
    {
        Logger.getInstance().d(TAG,"isStreaming for state " + mStreamingState);
        if (mStreamingState == StreamingStates.Viewing)
        {
            Logger.getInstance().d(TAG,"isStreaming true");
            return true;
        }
        return false;
    }

    /**
     * Stop is allowed from Init or Viewing. isStreamingStartable allows start only from Init, and
     * isStreaming is true only in Viewing.
     */
    public boolean isStreamingStoppable()
    {
        Logger.getInstance().d(TAG,"isStreamingStoppable for state " + mStreamingState);
        if (mStreamingState == StreamingStates.Init || mStreamingState == StreamingStates.Viewing)
        {
            Logger.getInstance().d(TAG,"isStreamingStoppable true");
            return true;
        }
        return false;
    }

    public boolean isStreamingStartable()
    {
        Logger.getInstance().d(TAG,"isStreamingStartable for state " + mStreamingState);
        if (mStreamingState == StreamingStates.Init)
        {
            Logger.getInstance().d(TAG,"isStreamingStartable true");
            return true;
        }
        return false;
    }

    /**
     * The APK name is built from the installed version code. If the package is missing, the code
     * stays 0 and that name is used. The same file is removed from the content asset folder and
     * the sideload folder. Delete results are ignored.
     */
    private void deleteUpdatedControllerAPK() {
        Logger.getInstance().d(TAG,"deleteUpdatedControllerAPK");

        long installedVersionCode = 0;
        try
        {
            installedVersionCode = mContext.getPackageManager().getPackageInfo("com.jalvera.ccs", 0).versionCode;
            Logger.getInstance().d(TAG,"installedVersionCode = " + installedVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String strAPKName = "CL_" + Utils.getFormatedAPKFileName("com.jalvera.ccs", String.valueOf(installedVersionCode));
        String strTargetFilePath = Utils.getFormatContentAssetFolder(mContext) + strAPKName;
        Logger.getInstance().v(TAG,"strTargetFilePath = " + strTargetFilePath);

        File target = new File(strTargetFilePath);
        if (target.exists()) {
            Logger.getInstance().d(TAG, strTargetFilePath + " existing, delete it");
            target.delete();
        }

        String strTargetFileGlobalPath = Utils.getFormatSideLoadFolder() + strAPKName;
        Logger.getInstance().v(TAG,"strTargetFileGlobalPath = " + strTargetFileGlobalPath);

        File target2 = new File(strTargetFileGlobalPath);
        if (target2.exists()) {
            Logger.getInstance().d(TAG, target2.getPath() + " existing, delete it");
            target2.delete();
        }
    }

    /**
     * mForegroundServiceMessenger must be set before this is called. Any exception from send,
     * including one from an unset messenger, is only printed.
     */
    private void enableDeviceConnection(String deviceID, boolean bEnable){
        Logger.getInstance().d(TAG,"enableDeviceConnection " + deviceID + " " + bEnable);
        // Message 45 enables and 44 disables the device connection in the foreground service
        Message msg;
        if (bEnable) {
            msg = Message.obtain(null, 45, deviceID);
        } else {
            msg = Message.obtain(null, 44, deviceID);
        }
        msg.obj = deviceID;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(CMSManagerListener mListener)
    {
        Log.w(TAG, "SetListener");
        CMSController.mListener = mListener;
    }

    /**
     * Double-checked locking relies on instance being volatile. Only the first caller's context is
     * used; later contexts are ignored.
     */
    public static CMSController getInstance(Context context) {
        if (instance == null) {
            synchronized (CMSController.class) {
                if (instance == null) {
                    instance = new CMSController(context);
                }
            }
        }
        return instance;
    }

    static public Context getAppContext() {
        return CMSController.appContext;
    }

    /**
     * The sideload config task is queued before the cloud config task. Each task gets mContext
     * through Init.
     */
    private void prepareConfig() {
        Logger.getInstance().d(TAG,"prepareConfig");

        FetchSideLoadConfigTask fetchSideLoadConfigTask = new FetchSideLoadConfigTask();
        fetchSideLoadConfigTask.Init(mContext);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_FETCHSIDLOADCONFIG, fetchSideLoadConfigTask));

        FetchCloudConfigTask fetchCloudConfigTask = new FetchCloudConfigTask();
        fetchCloudConfigTask.Init(mContext);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_FETCHCLOUDCONFIG, fetchCloudConfigTask));
    }

    /**
     * Both DB reads share the PREPARECONTENTLIST_DB type. The sideload task fills the same
     * mContentDataMap as the DB content read. The cloud list is prepared last.
     */
    private void prepareContentList() {
        Logger.getInstance().d(TAG,"prepareContentList");

        final ReadDBCategoryDataTask readDBCategoryDataTask = new ReadDBCategoryDataTask();
        readDBCategoryDataTask.Init(mContext, mCMSCategoryMap);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_PREPARECONTENTLIST_DB, readDBCategoryDataTask));

        final ReadDBContentDataTask readDBContentDataTask = new ReadDBContentDataTask();
        readDBContentDataTask.Init(mContext, mContentDataMap);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_PREPARECONTENTLIST_DB, readDBContentDataTask));

        final FetchSideLoadContentTask fetchSideLoadContentTask = new FetchSideLoadContentTask();
        fetchSideLoadContentTask.Init(mContext, mContentDataMap);
        addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_PREPARECONTENTLIST_SIDELOAD, fetchSideLoadContentTask));

        prepareCloudContentList();
    }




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
        synchronized (mPushJobLock){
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
                                synchronized (mPushJobLock)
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

                                synchronized (mPushJobLock)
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

                                    synchronized (mPushJobLock)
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

                        ContentData contentData = mContentDataMap.get(packageName);
                        if(contentData == null)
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


    /**
     * Null until the first sideload or CLOUDWTC fetch finishes.
     */
    private CopyOnWriteArrayList<ContentData> mContentList;
    /**
     * Rebuilt from mCMSCategoryMap on each full fetch; readers iterate a stable copy.
     */
    private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;

    public void InitCMSController() {
        
        Logger.getInstance().d(TAG, "InitCMSController ProdEnv = " + Consts.prodFlag);

        BiLoggerHelper.init(Utils.getDeviceBrand(), null, "");

        prepareAccountList();

        // Reset so that each InitCMSController call starts the SCM server again after its first
        // qualifying fetch.
        bSCMServerStarted = false;

        mStreamingState = StreamingStates.Init;

        datetimeStart = new Date().getTime();
        bForegroundServiceEnabled = true;

        Intent serviceIntent = new Intent(mContext, ForegroundService.class);
        serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
        serviceIntent.putExtra("class", mContext.getClass());

        ContextCompat.startForegroundService(mContext, serviceIntent);
        Logger.getInstance().d(TAG, "bindService");

        // Binds through the application context so the binding follows the application rather than
        // a single Activity.
        mContext.getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);


        Logger.getInstance().d(TAG, mContext.getApplicationInfo().dataDir);
 
        // default fetch listener
        mContentFetchListener = new IContentFetchListener() {
            @Override
            public void onError(EventType eventType) {
            }

            @Override
            public void onContentFetchComplete(FetchType fetchType) {

                Logger.getInstance().d(TAG, "onContentFetchComplete " + fetchType);
                Logger.getInstance().d(TAG, "mContentDataMap size = " + mContentDataMap.size());

                // Only sideload and CLOUDWTC fetches rebuild the content list
                if (fetchType == FetchType.FETCH_TYPE_SIDELOAD
                        || fetchType == FetchType.FETCH_TYPE_CLOUDWTC) {

                    Logger.getInstance().d(TAG, "FETCH_TYPE_CLOUDWTC or SIDELOAD content size = " + mContentDataMap.size());

                    // Ensures the client modules are always in the content map, with size and
                    // version read from the downloaded APK for the default model.
                    if (mContentDataMap.get("com.jalvera.minilauncher") == null) {
                        ContentData clientModule = new ContentData();
                        clientModule.setSubscribed(1);

                        String installSize = Utils.getClientModuleDownloadedInstallSize(mContext, "com.jalvera.minilauncher", Consts.DefaultModelName);
                        clientModule.setInstallSize(installSize);

                        long installedVer = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.minilauncher", Consts.DefaultModelName);
                        clientModule.setVersionCode( String.valueOf(installedVer) );

                        clientModule.setComeFrom("CL");
                        clientModule.setPackageName("com.jalvera.minilauncher");
                        clientModule.setContentID("com.jalvera.minilauncher");
                        clientModule.setTitle("com.jalvera.minilauncher");

                        mContentDataMap.put("com.jalvera.minilauncher", clientModule);
                    }
                    if (mContentDataMap.get("com.jalvera.defaultscene") == null) {
                        ContentData defaultScene = new ContentData();
                        defaultScene.setSubscribed(1);

                        String installSize = Utils.getClientModuleDownloadedInstallSize(mContext, "com.jalvera.defaultscene", Consts.DefaultModelName);
                        defaultScene.setInstallSize(installSize);

                        long installedVer = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.defaultscene", Consts.DefaultModelName);
                        defaultScene.setVersionCode( String.valueOf(installedVer) );

                        defaultScene.setPackageName("com.jalvera.defaultscene");
                        defaultScene.setContentID("com.jalvera.defaultscene");
                        defaultScene.setTitle("com.jalvera.defaultscene");
                        defaultScene.setComeFrom("CL");
                        mContentDataMap.put("com.jalvera.defaultscene", defaultScene);
                    }

                    // Convert Map to List
                    mContentList = new CopyOnWriteArrayList<>(mContentDataMap.values());

                    // Work out if content needs to make house cleaning
                    if( fetchType != FetchType.FETCH_TYPE_SIDELOAD ) {
                        // Sideload fetches keep all content and skip house cleaning.
                        houseCleaning();
                    }

                    // Iterating a ConcurrentHashMap is weakly consistent, so puts into the map
                    // during this loop do not throw ConcurrentModificationException.
                    for (Map.Entry<String, ContentData> entry : mContentDataMap.entrySet()) {

                        final ContentData contentData = entry.getValue();

                        String ProviderName = contentData.getContentCategoryName();

                        if (ProviderName != null) {
                            CMSCategory cmsCategory = mCMSCategoryMap.get(ProviderName);
                            if (cmsCategory != null) {
                                // A category keeps "SL" only while both it and every content seen
                                // for it so far are "SL"; one non-"SL" side turns it into "CL" for
                                // good, since nothing here sets it back to "SL".
                                if (!cmsCategory.getComeFrom().equals("SL") ||
                                        !contentData.getComeFrom().equals("SL")) {
                                    cmsCategory.setComeFrom("CL");
                                    mCMSCategoryMap.put(cmsCategory.getCategoryName(), cmsCategory);
                                }
                            } else {
                                cmsCategory = new CMSCategory();
                                cmsCategory.setComeFrom(contentData.getComeFrom());
                                cmsCategory.setCategoryName(contentData.getContentCategoryName());
                                mCMSCategoryMap.put(cmsCategory.getCategoryName(), cmsCategory);
                            }
                        }

                        // Any missing square or gallery image triggers an asset download
                        Boolean bNeedDownload = false;
                        AssetType[] assetArrays = AssetType.values();
                        for (AssetType assetType : assetArrays) {
                            if(assetType == AssetType.ASSET_TYPE_SQUAREIMAGE){
                                String localPath = contentData.getLocalSquareImagePath();
                                if( localPath == null ){
                                    bNeedDownload = true;
                                }
                            } else{
                                // Each non-square asset type maps to gallery slot value minus one,
                                // so a type with value 2 checks slot 1.
                                String largePath = contentData.getGalleryLocalPath(assetType.getValue() - 1);
                                if( largePath == null ){
                                    bNeedDownload = true;
                                }
                            }

                        }
                        // Sideload fetches and "SL" content never queue asset downloads, even when
                        // images are missing.
                        if( bNeedDownload && fetchType != FetchType.FETCH_TYPE_SIDELOAD &&
                            !contentData.getComeFrom().equals("SL")){

                            DownloadContentAssetTask task = new DownloadContentAssetTask();
                            task.Init(mContext, contentData);
                            task.setListener(mContentAssetDownloadListener);

                            PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADASSET, task);
                            addPriorityTaskQueue(priorityTask);
                        }

                        // check if there is any new updates
                        if (contentData.getSubscribed()) {
                            String contentPackageName = contentData.getPackageName();

                            boolean bNeedDownloadAPK = true;

                            // SYNC is set only on a normal fetch; a sideload fetch or a pending
                            // reload leaves the current status alone.
                            if( triggerReload == false && fetchType != FetchType.FETCH_TYPE_SIDELOAD ){
                                setContentStatus(contentPackageName, ContentStatusType.SYNC);
                            }

                            // An entry in the updating map takes over: its assets and APK are
                            // queued with the updating listeners, and the normal APK path below is
                            // skipped for this package.
                            if (!mUpdatingContentDataMap.isEmpty()) {
                                final ContentData updateContentData = mUpdatingContentDataMap.get(contentPackageName);
                                if (updateContentData != null) {

                                    Logger.getInstance().d(TAG, "mUpdatingContentDataMap PackageName: " + contentPackageName);
                                    DownloadContentAssetTask task = new DownloadContentAssetTask();
                                    task.Init(mContext, updateContentData);
                                    task.setListener(mUpdatingContentAssetDownloadListener);
                                    PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADASSET, task);
                                    addPriorityTaskQueue(priorityTask);

                                    bNeedDownloadAPK = false;

                                    // Check if it is priority
                                    ControllerTaskType downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                                    // The candidate package gets the prior download type so it is
                                    // queued ahead of ordinary APK downloads.
                                    if( mCandidateContentPackageName != null &&
                                            mCandidateContentPackageName.equals(updateContentData.getPackageName()) )
                                    {
                                        downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
                                    }

                                    // WT content is identified by its last modified date
                                    if( updateContentData.getComeFrom().equals("WT") ){
                                        startDownloadContent(downloadType, updateContentData.getComeFrom(), updateContentData.getContentID(), updateContentData.getPackageName(),
                                                updateContentData.getLastModifiedDate(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                                    }
                                    else{
                                        startDownloadContent(downloadType, updateContentData.getComeFrom(), updateContentData.getContentID(), updateContentData.getPackageName(),
                                                updateContentData.getVersionCode(), Consts.DownloadFirstTime, mUpdatingContentAPKDownloadListener);
                                    }
                                }
                            }

                            if (bNeedDownloadAPK && fetchType != FetchType.FETCH_TYPE_SIDELOAD) {

                                ControllerTaskType downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK;
                                if( mCandidateContentPackageName != null &&
                                        mCandidateContentPackageName.equals(contentData.getPackageName()) )
                                {
                                    downloadType = ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR;
                                }

                                // Download only when the TTL due date is set and earlier than the last run date
                                long currentTTLDueDate = Utils.getTTLDueDate(mContext);
                                // Example: a TTL due date of 1000 and a last run date of 2000
                                // queue a download; a due date of 0, or one at or after the last
                                // run date, leaves the content READY instead.
                                if (currentTTLDueDate > 0 &&
                                        currentTTLDueDate < contentData.getLastRunDate() && contentData.getSubscribed()) {
                                    if( contentData.getComeFrom().equals("WT") ){
                                        startDownloadContent(downloadType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(),
                                                contentData.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                                    }
                                    else {
                                        startDownloadContent(downloadType, contentData.getComeFrom(), contentData.getContentID(), contentData.getPackageName(),
                                                contentData.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
                                    }
                                    // Skips the READY status below, so content with a queued
                                    // download keeps its earlier status.
                                    continue;
                                }

                                setContentStatus(contentData.getPackageName(),ContentStatusType.READY);
                            }
                        }
                    }

                    // Add the default "Others" category if missing
                    if (mCMSCategoryMap.get("Others") == null) {
                        CMSCategory defaultCMSCategory = new CMSCategory();
                        defaultCMSCategory.setCategoryName("Others");
                        defaultCMSCategory.setComeFrom("CL");
                        mCMSCategoryMap.put("Others", defaultCMSCategory);
                    }

                    // Convert Map to List
                    mCMSCategoryList = new CopyOnWriteArrayList<>(mCMSCategoryMap.values());

                    // Both database writes are queued as tasks and get the maps themselves, so
                    // they see the state when the task runs.
                    WriteDBCategoryDataTask task = new WriteDBCategoryDataTask();
                    task.Init(mCMSCategoryMap, mContext);
                    PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, task);
                    addPriorityTaskQueue(priorityTask);

                    // Write downloadContentData to Db
                    WriteDBContentDataTask contentDataTask = new WriteDBContentDataTask();
                    contentDataTask.Init(mContentDataMap, mContext);
                    PriorityControllerTask priorityContentDataTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, contentDataTask);
                    addPriorityTaskQueue(priorityContentDataTask);

                    createContentJSONFile();

                    // Cleared after a full rebuild so the next fetch marks subscribed content SYNC
                    // again.
                    triggerReload = false;

                    if (mListener != null) {
                        // An empty package name with the update-all event tells the listener the
                        // whole list changed.
                        mListener.OnContentUpdated("", EventType.EVENT_TYPE_CONTENT_UPDATE_ALL.getValue(), "ContentList Ready");
                    }

                    BiLoggerHelper.GetInstance(mContext).SendBIStartCMSController(String.valueOf(Utils.getAvailableInternalMemorySize()), getFormattedSubscribedList());
                    // Started at most once per InitCMSController call.
                    if (!bSCMServerStarted) {
                        startSCMServer();
                        bSCMServerStarted = true;
                    }

                }
            }

            @Override
            public void onBEError( String errorMsg ) {
            }
        };

        deleteUpdatedControllerAPK();

        // Casts mContext to Activity, so this controller must be created with an Activity context.
        StreamingUtils.getInstance().initializeStreaming((Activity) mContext, mClientStatesCallback);
    }

    /**
     * Downloads and installs the controller update, retrying on failure
     */
    public void installControllerUpdate()
    {

        Logger.getInstance().d( TAG, "installControllerUpdate" );

        // Created once and reused, so retries report through the same listener.
        if( mModuleDownloadListener == null ) {
            mModuleDownloadListener = new IModuleDownloadListener() {
                @Override
                public void onModuleDownloadProgress(String moduleName, int progress) {

                    Logger.getInstance().d(TAG, "onModuleDownloadProgress " + moduleName + ", " + progress);

                    if (mListener != null) {
                        mListener.OnModuleDownloadProgress(moduleName, progress);
                    }
                }

                @Override
                public void onModuleDownloadComplete(String moduleName, boolean complete, int retryCount, int errorCode) {

                    Logger.getInstance().d(TAG, "onModuleDownloadComplete " + moduleName + ", " + complete + ", " + retryCount + "," + errorCode);
                    // Everything below, including the retry, runs only while a CMSManagerListener
                    // is set.
                    if (mListener != null) {
                        if (complete) {
                            mListener.OnModuleDownloaded(moduleName, true, "Download Complete");
                        } else if (errorCode == 1) {

                            if( Utils.getControllerPrefsForceUpdate(mContext) == false ) {
                                mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_CONTROLLER_UPDATE_NOSPACE_NONFORCE.getValue(), "Not Enough Space for Controller apk");
                            }
                            else
                            {
                                mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_CONTROLLER_UPDATE_NOSPACE.getValue(), "Not Enough Space for Controller apk");
                            }

                            ErrorLogHelper.appendErrorLog("C0001, " + Utils.getAvailableInternalMemorySize() );

                        } else {
                            // Retries only while retryCount is below Consts.RetryMax; the first
                            // attempt counts as 0, so with RetryMax of 3 there are at most four
                            // attempts in all.
                            if (retryCount < Consts.RetryMax) {

                                // Retry the controller update
                                InstallControllerUpdateTask task = new InstallControllerUpdateTask();
                                // The next attempt carries the incremented count so the limit
                                // check above sees it.
                                task.Init(mContext, retryCount + 1);
                                task.setListener(mModuleDownloadListener);
                                PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADCMSMODULE, task);
                                addPriorityTaskQueue(priorityTask);
                            } else {
                                if( Utils.getControllerPrefsForceUpdate(mContext) == false ) {
                                    mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_CONTROLLER_UPDATE_RETRYFAILED_NONFORCE.getValue(), "Retry too Many Times");
                                }
                                else{
                                    mListener.OnErrorUpdate(EventType.EVENT_TYPE_ERROR_CONTROLLER_UPDATE_RETRYFAILED.getValue(), "Retry too Many Times");
                                }

                                ErrorLogHelper.appendErrorLog("C0002");
                            }
                        }
                    }
                }

            };
        }

        //build and start the downloading process
        InstallControllerUpdateTask task = new InstallControllerUpdateTask();
        // The first attempt starts with a retry count of 0.
        task.Init( mContext, 0 );
        task.setListener( mModuleDownloadListener );

        PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADCMSMODULE, task);
        addPriorityTaskQueue(priorityTask);
    }

    /**
     * Checks for module updates; without an update, queues client module downloads
     */
    public void checkModuleUpdate()
    {
        Logger.getInstance().d( TAG, "checkModuleUpdate" );

        if( mModuleFetcherListener == null ) {
            mModuleFetcherListener = new IModuleFetchListener() {
                @Override
                public void onModuleFetchComplete(String moduleName, boolean taskComplete, boolean requireUpdate) {

                    Logger.getInstance().d(TAG, "onModuleFetchComplete " + moduleName + ", task complete " + taskComplete + ", require update " + requireUpdate);
                    if (mListener != null) {

                        // Overwritten on both branches below.
                        String msg = "Update is Available";
                        if (requireUpdate) {
                            msg = "Update is Available";

                        } else
                        {
                            msg = "No Update";

                            HashSet<String> hashModelSet = Utils.getMaxModelNameList(mContext);
                            // A null or empty model set queues no module downloads.
                            if( hashModelSet != null && hashModelSet.size() > 0)
                            {
                                // Queues both client modules for every model name, but only when
                                // no update is required.
                                for(String modelName: hashModelSet){

                                    DownloadClientModuleAPKTask task = new DownloadClientModuleAPKTask();
                                    task.Init( mContext, "com.jalvera.minilauncher", Consts.DownloadFirstTime, modelName );
                                    task.setListener( mClientModuleAPKDownloadListener );

                                    PriorityControllerTask priorityTask = new PriorityControllerTask( ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_MODULE, task );
                                    addPriorityTaskQueue(priorityTask);

                                    task = new DownloadClientModuleAPKTask();
                                    task.Init( mContext, "com.jalvera.defaultscene", Consts.DownloadFirstTime, modelName );
                                    task.setListener( mClientModuleAPKDownloadListener );

                                    priorityTask = new PriorityControllerTask( ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_MODULE, task );
                                    addPriorityTaskQueue(priorityTask);
                                }
                            }
                        }

                        mListener.OnModuleUpdated(moduleName, taskComplete, requireUpdate, msg);

                    }
                }

            };
        }

        //build and start the module update check
        CheckModuleUpdateTask task = new CheckModuleUpdateTask();
        task.Init( mContext );
        task.setListener( mModuleFetcherListener );

        PriorityControllerTask priorityTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_CHECKMODULEUPDATE, task);
        addPriorityTaskQueue(priorityTask);
    }

    // Send message to ForegroundService
    private void addPriorityTaskQueue(PriorityControllerTask task){

        Message msg = Message.obtain(null, 22, task);
        // Lets the service reply to this controller through its messenger.
        msg.replyTo = mCMSControllerMessenger;

        msg.obj = task;

        try {
            // A failed send, including one made before the messenger is set, only prints a stack
            // trace; the task is not queued again.
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getNetworkConnected(){

        return Utils.isConnectionAvailable();
    }

    // CMS Categories for left panel
    public int getCMSCategorySize(){
        int ret = mCMSCategoryList.size();
        return ret;
    }
    public String getCMSCategory(int index){
        // Out-of-range indexes return null instead of throwing.
        if(index < 0 || index >= getCMSCategorySize()){
            return null;
        }

        return mCMSCategoryList.get(index).getCategoryName();
    }

    public String getCMSCategoryComeFrom(int index){

        if(index < 0 || index >= getCMSCategorySize()){
            return null;
        }

        return mCMSCategoryList.get(index).getComeFrom();
    }

    public int getCMSContentSize(){
        // Returns 0 until the content list has been built.
        int ret = 0;
        if (mContentList != null) {
            ret = mContentList.size();
        }
        return ret;
    }

    public String getContentTitle(String packageName){
        // Returns null for any package isCMSNotValid reports.
        if( isCMSNotValid(packageName) ){
            return null;
        }

        return mContentDataMap.get(packageName).getTitle();
    }

    public String getContentDesc(String packageName){
        if( isCMSNotValid(packageName) ){
            return null;
        }

        return mContentDataMap.get(packageName).getContentDesc();
    }

    public String getContentSquare(String packageName){
        if( isCMSNotValid(packageName) ){
            return null;
        }

        return mContentDataMap.get(packageName).getLocalSquareImagePath();
    }

    public String getContentLarge(String packageName){
        if( isCMSNotValid(packageName) ){
            return null;
        }

        // Slot 0 of the gallery paths serves as the large image.
        return mContentDataMap.get(packageName).getGalleryLocalPath(0);
    }

    public String getContentGallery(String packageName, int index){
        if( isCMSNotValid(packageName)){
            return null;
        }

        return mContentDataMap.get(packageName).getGalleryLocalPath(index);
    }

    /**
     * Logs client state changes
     */
    private final ClientStatesCallback mClientStatesCallback = new ClientStatesCallback()
    {
        @Override
        public void onStatesChanged( final ClientStates state )
        {
            // Keeps the base class handling before logging.
            super.onStatesChanged( state );

            Logger.getInstance().d( TAG, "ClientStatesCallback onStatesChanged: " + state );

        }
    };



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
                synchronized (mPushJobLock) {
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



    // push job for interrupted by start streaming
    private PushContentJob mSuspendPushJob;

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
                long versionCode = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.minilauncher", data.getModelName());
                bIsInstalled = data.isAcceptable("com.jalvera.minilauncher", String.valueOf(versionCode));
            } else if (isClientDefaultSceneModule(packageName)) {
                DeviceData data = mDeviceMap.get(strDeviceID);
                if (data == null)
                    return bIsInstalled;
                long versionCode = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.defaultscene", data.getModelName());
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



    /**
     * Reports a failed start ("0") only when not suspended and the selected device is also the
     * candidate. The viewing and candidate IDs are cleared in every case.
     */
    private void NotifyStreamingFailed() {
        Logger.getInstance().d(TAG, "NotifyStreamingFailed " +
                mLiveStreamingSelectedDeviceID + ", " + mLiveStreamingSuspended + ", " + mListener);
        if (mListener != null && !mLiveStreamingSuspended &&
                !mLiveStreamingSelectedDeviceID.equals("") &&
                mLiveStreamingSelectedDeviceID == mLiveStreamingCandidatedDeviceID) {
            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STARTSTREAM_RESULT.getValue(), "0");
        }
        mLiveStreamingViewingDeviceID = "";
        mLiveStreamingCandidatedDeviceID = "";
    }

    public void StopStreaming() {
        Logger.getInstance().d(TAG, "StopStreaming");
        StreamingUtils.getInstance().showErrorHint((Activity) mContext, false, 0);
        mLiveStreamingSelectedDeviceID = "";
        // The selection is cleared before the Stop action so the state handler never acts on the
        // old device.
        setSelectedDevice("");

        // In Init there is no stream to tear down, so success ("1") is reported at once. The Stop
        // action is still passed to the state handler.
        if (mListener != null && mStreamingState == StreamingStates.Init) {
            Logger.getInstance().d(TAG, "StopStreaming return stop success immediately");
            mListener.OnStreamingEvent(EventType.EVENT_TYPE_STOPSTREAM_RESULT.getValue(), "1");
        }

        StreamingStatesHandler(StreamingStateActions.Stop);
    }

    private void StopStreamingInternal() {
        Logger.getInstance().d(TAG, "StopStreamingInternal");
        // Both IDs are cleared before the view closes, so the stop callback sees no active device.
        mLiveStreamingCandidatedDeviceID = "";
        mLiveStreamingViewingDeviceID = "";
        StreamingUtils.getInstance().closeStreamingView((Activity) mContext, mStopStreamingCallback);
    }

    public void ShowStreamingView() {
        Logger.getInstance().d(TAG, "ShowStreamingView");
        StreamingUtils.getInstance().showStreamingView((Activity) mContext, true);
    }

    public void HideStreamingView() {
        Logger.getInstance().d(TAG, "HideStreamingView");
        StreamingUtils.getInstance().showStreamingView((Activity) mContext, false);
    }

    public boolean IsStreamingViewVisible() {
        boolean ret = StreamingUtils.getInstance().getStreamingViewVisible();
        Logger.getInstance().d(TAG, "IsStreamingViewVisible " + ret);
        return ret;
    }

    /**
     * Restarts push work that ResumeStreaming paused. A saved job is queued behind a running job,
     * or started if none is running. With no saved job and nothing running, the next queued job is
     * arranged.
     */
    public void SuspendStreaming() {
        Logger.getInstance().d(TAG, "SuspendStreaming");
        mLiveStreamingSuspended = true;

        if (mSuspendPushJob != null && mSuspendPushJob != mDummyPushContentJob) {
            Logger.getInstance().d(TAG, "mSuspendPushJob " + mSuspendPushJob);
            if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                Logger.getInstance().d(TAG, "mCurrentPushJob " + mCurrentPushJob);
                addPushContentJobQueue(mSuspendPushJob);
            } else {
                startPushJob(mSuspendPushJob);
            }

            // Reset to the sentinel so a later suspend cannot restart the same job a second time.
            mSuspendPushJob = mDummyPushContentJob;
        } else if (mCurrentPushJob == null || mCurrentPushJob == mDummyPushContentJob) {
            Logger.getInstance().d(TAG, "mCurrentPushJob is nothing or dummy");
            arrangeNextPushJob(null, null, null);
        }

        StreamingUtils.getInstance().suspandStreaming(mSuspendStreamingCallback);
    }

    public void ResumeStreaming() {
        Logger.getInstance().d(TAG, "ResumeStreaming");
        mLiveStreamingSuspended = false;

        // The running download is cancelled and the job is kept in mSuspendPushJob, so
        // SuspendStreaming can restart it.
        if (mCurrentPushJob != null &&
                mCurrentPushJob != mDummyPushContentJob) {
            ServerConnectionManager.getInstance(mContext).cancelDownload(
                    mCurrentPushJob.getDeviceID());
            mSuspendPushJob = mCurrentPushJob;
        }

        StreamingUtils.getInstance().resumeStreaming(mResumeStreamingCallback);
    }

    public boolean IsStreamingSuspended() {
        return mLiveStreamingSuspended;
    }

    public String getStreamingClientState() {
        ClientStates state = StreamingUtils.getInstance().getClientStates();
        Logger.getInstance().d(TAG, "getStreamingClientState: " + state);
        return state.name();
    }

    public void refreshDeviceList(String reason, String selectedDevice) {
        Logger.getInstance().d(TAG, "refreshDeviceList " + reason + " " +
                selectedDevice);
        // Each call starts a new thread, so overlapping calls refresh concurrently. This overload
        // passes an empty device IP.
        Thread refreshDeviceMapThread = new Thread(new refreshDeviceMapRunnable(
                reason, selectedDevice, ""));
        refreshDeviceMapThread.start();
    }

    public void refreshDeviceList(String reason,
                                  String selectedDevice,
                                  String deviceIP) {
        Logger.getInstance().d(TAG, "refreshDeviceList " + reason + " " +
                selectedDevice + " " + deviceIP);
        Thread refreshDeviceMapThread = new Thread(new refreshDeviceMapRunnable(
                reason, selectedDevice, deviceIP
        ));
        refreshDeviceMapThread.start();
    }

    public void reInitCMSController() {
        Logger.getInstance().d(TAG, "reInitCMSController");
        Logger.getInstance().d(TAG, mContext.getApplicationInfo().dataDir);

        // Everything is released first. The network check, config, content list and monitor thread
        // are only started again when bound to the foreground service.
        releaseAll();

        if (mBound) {
            //ForegroundService Started
            startCheckNetwork();
            CheckNetworkConnectionTask task = new CheckNetworkConnectionTask();
            task.Init();
            task.setListener(mNetworkConnectionCheckListener);
            task.execute();

            prepareConfig();
            prepareContentList();

            mPushJobMonitorThread = new PushJobMonitorThread();
            mPushJobMonitorThread.start();
        }
    }

    public void asyncVerifyAccount(String userName, String pass) {
        Logger.getInstance().d(TAG, "asyncVerifyAccount");
        // The listener is created on the first call and reused by every later login.
        if (mLoginListener == null) {
            mLoginListener = new ILoginListener() {
                @Override
                public void onLoginComplete(FetchType fetchType) {
                    mListener.OnLogin(LoginTask.getCurrentAccount(), true, 0);

                    // The account, config and content lists are only prepared when
                    // getNetworkConnected() returns a value other than 1.
                    if (getNetworkConnected() != 1) {
                        BiLoggerHelper.GetInstance(mContext).SendBILogin();
                        prepareAccountList();
                        prepareConfig();
                        prepareContentList();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    mListener.OnLogin(LoginTask.getCurrentAccount(), false, errorCode);
                }
            };
        }

        LoginTask task = new LoginTask();
        task.Init(mContext, userName, pass);
        task.setListener(mLoginListener);
        addPriorityTaskQueue(new PriorityControllerTask(
                ControllerTaskType.CONTROLLER_TASK_TYPE_LOGIN, task));
    }

    private void logoutServiceTask() {
        // A send failure is only printed, so logout goes on even if the service is unreachable.
        Message msg = Message.obtain(null,
                48,
                "");
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void asyncLogout() {
        Logger.getInstance().d(TAG, "asyncLogout");
        // Teardown order: stop push jobs, notify the service, stop streaming, stop the SCM server
        // if it was started, release state. Only then is the logout task queued.
        stopAllPushJob();

        logoutServiceTask();

        StopStreaming();

        if (bSCMServerStarted)
            stopSCMServer();
        releaseAll();

        LogoutTask task = new LogoutTask();
        if (mLogoutListener == null) {
            mLogoutListener = new ILogoutListener() {
                @Override
                public void onLogoutComplete(FetchType fetchType) {
                    Logger.getInstance().d(TAG, "logout complete");
                    mListener.OnLogout(true, 0);
                }

                @Override
                public void onError() {
                    mListener.OnLogout(false, 0);
                }
            };
        }
        task.Init(mContext);
        task.setListener(mLogoutListener);
        addPriorityTaskQueue(new PriorityControllerTask(
                ControllerTaskType.CONTROLLER_TASK_TYPE_LOGOUT, task));
    }

    public boolean isRedeemValid() {
        return Utils.getIsRedeemValid(mContext);
    }

    public String getUserName() {
        return LoginTask.getUserName();
    }

    public String getRedeemCode() {
        return Utils.getRedeemCode(mContext);
    }

    public void asyncVerifyRedeemCode(String redeemCode, boolean allowOffline) {
        Logger.getInstance().d(TAG, "asyncVerifyRedeemCode");
        if (mRedeemListener == null) {
            mRedeemListener = new IRedeemListener() {
                @Override
                public void onRedeemComplete(FetchType fetchType) {
                    mListener.OnRedeemCodeVerified(true, 0);
                    BiLoggerHelper.GetInstance(mContext).SendBILogin();
                    prepareAccountList();
                    prepareConfig();
                    prepareContentList();
                }

                @Override
                public void onError(int errorCode) {
                    mListener.OnRedeemCodeVerified(false, errorCode);
                }
            };
        }
        RedeemTask task = new RedeemTask();
        task.Init(mContext, redeemCode, allowOffline);
        task.setListener(mRedeemListener);
        addPriorityTaskQueue(new PriorityControllerTask(
                ControllerTaskType.CONTROLLER_TASK_TYPE_REDEEM, task));
    }

    public int getContentDownloadProgress(String contentID) {
        Logger.getInstance().d(TAG, "getContentDownloadProgress " + contentID);
        // Returns -1 for invalid content or an unknown ID.
        int ret = -1;

        if (isCMSNotValid(contentID))
            return ret;

        ContentData data = mContentDataMap.get(contentID);

        if (data != null) {
            ret = data.getDownloadProgress();
        }

        return ret;
    }

    public int getDeviceContentDownloadProgress(String deviceID, String contentID) {
        Logger.getInstance().d(TAG, "getDeviceContentDownloadProgress " +
                deviceID + ", " + contentID);
        int ret = -1;

        if (mDeviceMap == null || isCMSNotValid(contentID))
            return ret;

        DeviceData deviceData = mDeviceMap.get(deviceID);
        ContentData contentData = mContentDataMap.get(contentID);

        if (deviceData != null && contentData != null) {
            ret = deviceData.getContentDownloadProgress(contentData.getPackageName());
        }

        return ret;
    }

    public int getContentDownloaded(String contentID) {
        Logger.getInstance().d(TAG, "getContentDownloaded " + contentID);

        // Invalid content reports 0.
        if (isCMSNotValid(contentID))
            return 0;

        ContentData data = mContentDataMap.get(contentID);

        return data.getAPKDownloaded();
    }

    private void stopAllPushJob() {
        Logger.getInstance().d(TAG, "stopAllPushJob");
        synchronized (mPushJobLock) {
            // The queue is cleared and the download cancelled only when a real job is running.
            // Afterwards the current job is the sentinel, not null.
            if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob) {
                if (mPushContentJobQueue != null) {
                    mPushContentJobQueue.clear();
                }

                // Jobs that come from "WT" are cancelled through the WTC download path. All others
                // use the regular cancel.
                if (mCurrentPushJob.getComeFrom().equals("WT"))
                    ServerConnectionManager.getInstance(mContext).cancelWTCDownload(
                            mCurrentPushJob.getDeviceID());
                else
                    ServerConnectionManager.getInstance(mContext).cancelDownload(
                            mCurrentPushJob.getDeviceID());

                mCurrentPushJob = mDummyPushContentJob;
            }
        }
    }

    public int getAccountSize() {
        if (mAccountList != null)
            return mAccountList.size();
        else
            return 0;
    }

    public String getAccount(int pos) {
        // Out-of-range or missing list gives null instead of throwing.
        if (mAccountList == null ||
                pos < 0 ||
                pos >= mAccountList.size())
            return null;

        return mAccountList.get(pos);
    }

    public String getFormatSideLoadFolder() {
        return Utils.getFormatSideLoadFolderForAndroid13(mContext);
    }

    public boolean isFeatureEnabled(int featureValue) {
        return Utils.isFeatureEnabled(featureValue, mContext);
    }

    public int getMaxRedeemOffLineUsedTime() {
        return Utils.getMaxRedeemOffLineUsedTime(mContext);
    }

    public void checkContentAPKReady(String contentID) {
        Logger.getInstance().d(TAG, "checkContentAPKReady " + contentID);
        // The file checks run on a new thread. The result is only reported through
        // setContentStatus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isCMSNotValid(contentID)) {
                    setContentStatus(contentID, ContentStatusType.EXPIRED);
                    return;
                }

                ContentData data = mContentDataMap.get(contentID);
                boolean bReady = false;
                String targetFileName;

                // WT content is READY only if every sub-media file and model file exists. An empty
                // media map counts as READY. A null map sets no status at all.
                if (data.getComeFrom().equals("WT")) {
                    HashMap<String, ContentWTCMediaData> mediaMap = data.getWTCMediaMap();
                    if (mediaMap != null) {
                        bReady = true;

                        for (Map.Entry<String, ContentWTCMediaData> entry : mediaMap.entrySet()) {
                            ContentWTCMediaData mediaData = entry.getValue();
                            HashMap<String, String> subMedias = mediaData.getSubMediaMap();
                            for (Map.Entry<String, String> subMEntry : subMedias.entrySet()) {
                                String WTCMediaFileName = subMEntry.getKey();
                                targetFileName = Utils.getFormatContentAssetFolder(mContext) +
                                        data.getComeFrom() + "_" +
                                        Utils.getFormatedWTCMEDIAFileName(
                                                data.getPackageName(),
                                                mediaData.getMediaID(),
                                                WTCMediaFileName);

                                File file = new File(targetFileName);
                                if (!file.exists()) {
                                    Logger.getInstance().d(TAG, "targetFileName " +
                                            targetFileName + " is not existing");
                                    // Scanning continues after a miss, so every missing file is
                                    // logged.
                                    bReady = false;
                                }

                            }

                            HashMap<String, String> modelMap = mediaData.getModelMap();
                            for (Map.Entry<String, String> subMEntry : modelMap.entrySet()) {
                                String WTCModelFileName = subMEntry.getKey();
                                // Model file names are built from contentID with no comeFrom
                                // prefix. Sub-media names use the package name with a
                                // "<comeFrom>_" prefix.
                                targetFileName = Utils.getFormatContentAssetFolder(mContext) +
                                        Utils.getFormatedWTCModelFileName(
                                                contentID,
                                                mediaData.getMediaID(),
                                                WTCModelFileName);

                                File file = new File(targetFileName);
                                if (!file.exists()) {
                                    Logger.getInstance().d(TAG, "targetFileName " +
                                            targetFileName + " is not existing");
                                    bReady = false;
                                }
                            }

                        }

                        if (bReady) {
                            Logger.getInstance().d(TAG, " content " + contentID + " Ready");
                            setContentStatus(contentID, ContentStatusType.READY);
                        } else {
                            Logger.getInstance().d(TAG, " packagename " + contentID +
                                    "Not Ready");
                            setContentStatus(contentID, ContentStatusType.EXPIRED);
                        }
                    }
                } else {
                    // Other sources need one APK file, named from comeFrom, package name and
                    // version code.
                    targetFileName = Utils.getFormatContentAssetFolder(mContext) +
                            data.getComeFrom() + "_" +
                            Utils.getFormatedAPKFileName(data.getPackageName(),
                                    data.getVersionCode());

                    File file = new File(targetFileName);
                    if (file.exists()) {
                        Logger.getInstance().d(TAG, " content " + contentID + " Ready");
                        setContentStatus(contentID, ContentStatusType.READY);
                    } else {
                        Logger.getInstance().d(TAG, " targetFileName " + contentID + "Not Ready");
                        setContentStatus(contentID, ContentStatusType.EXPIRED);
                    }
                }
            }
        }).start();
    }

    public boolean checkFocusBusy() {
        boolean result = false;
        try {
            // Only the sentinel counts as idle. A null mCurrentPushJob reports busy.
            if (mCurrentPushJob != mDummyPushContentJob)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.getInstance().v(TAG, "checkFocusBusy " + result);
        return result;
    }

    public boolean checkCMSBusy() {
        boolean result = false;
        try {
            // Reports not busy while unbound from the foreground service.
            if (mBound)
                result = ForegroundService.checkControllerTaskBusy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.getInstance().v(TAG, "checkCMSBusy " + result);
        return result;
    }

    public void setControllerUpdateCancelled() {
        InstallControllerUpdateTask.setInstallCancelled();
    }

    public boolean getControllerForceUpdate() {
        return Utils.getControllerPrefsForceUpdate(mContext);
    }

    public String getCMSContentPackageName(int pos) {
        Logger.getInstance().d(TAG, "getCMSContentPackageName " + pos);
        String result;

        if (mContentList != null && pos >= 0 && pos < mContentList.size())
            result = mContentList.get(pos).getPackageName();
        else
            result = null;

        return result;
    }

    /**
     * The draft's package name and content ID are the same random 10-character string. A null
     * contentID makes a blank draft in category "Others". An empty contentID also makes a blank
     * draft, but with no category set. Any other ID must name existing sideloaded content; if not,
     * null is returned and nothing is stored.
     */
    public String createDraftContent(String contentID) {
        Logger.getInstance().d(TAG, "createDraftContent " + contentID);
        String packageName = Utils.getRandomString(10);
        ContentData contentData = new ContentData();
        contentData.setPackageName(packageName);
        contentData.setContentID(packageName);
        contentData.setComeFrom("SL");
        contentData.setIsDraft(true);
        contentData.setSubscribed(0);
        contentData.setGalleryCount(1);
        contentData.setGalleryLocalPath(0, Consts.SIDELOAD_GALLERY_DefaultPath);
        contentData.setGalleryTitle(0, Consts.SIDELOAD_GALLERY_DefaultTitle);
        if (contentID == null)
            contentData.setContentCategoryName("Others");
        // Stored in whole seconds, for example 1 234 567 ms becomes 1234.
        long lastModifiedDate = new Date().getTime() / 1000;
        contentData.setLastModifiedDate("" + lastModifiedDate);
        Logger.getInstance().d(TAG, "createDraftContent LastModifiedDate = " +
                lastModifiedDate);

        if (contentID != null && !contentID.equals("")) {
            //case contentID is not existing, then return failed back
            //case contentID is not sideload, then return failed try.
            ContentData originalContentData = mContentDataMap.get(contentID);

            if (originalContentData == null) {
                Logger.getInstance().d(TAG, "createDraftContent failed " +
                        "for no such origin content " + contentID);
                packageName = null;
            } else if (originalContentData.getIsSideLoaded()) {
                contentData.setTitle(originalContentData.getTitle());
                contentData.setDraftOriPackageName(originalContentData.getPackageName());
                contentData.setVersionCode(originalContentData.getVersionCode());
                contentData.setInstallSize(originalContentData.getInstallSize());
                contentData.setVersionName(originalContentData.getVersionName());
                contentData.setContentBinaryPublishDate(originalContentData.
                        getContentBinaryPublishDate());
                contentData.setContentCategoryName(originalContentData.
                        getContentCategoryName());
                contentData.setContentDesc(originalContentData.getContentDesc());
                contentData.setContentName1(originalContentData.getContentName1());
                contentData.setContentName2(originalContentData.getContentName2());
                // Gallery paths and titles are copied entry by entry up to the source's count,
                // replacing the single default entry.
                int galleryCount = originalContentData.getGalleryCount();
                contentData.setGalleryCount(galleryCount);
                for (int i = 0; i < galleryCount; i++) {
                    contentData.setGalleryLocalPath(i, originalContentData.getGalleryLocalPath(i));
                    contentData.setGalleryTitle(i, originalContentData.getGalleryTitle(i));
                }
                contentData.setLastRunDate(originalContentData.getLastRunDate());
                contentData.setLocalSquareImagePath(originalContentData.getLocalSquareImagePath());
                contentData.setDraftFileName(originalContentData.getDraftFileName());
            } else {
                packageName = null;
            }

        }

        if (packageName != null)
            mContentDataMap.put(packageName, contentData);

        Logger.getInstance().d(TAG, "createDraftContent return Draft Content ID " + packageName);
        // Overwritten on every call, including with null when creation fails.
        mStrDraftContentID = packageName;
        return packageName;
    }

    private boolean isValidDraft(String contentID) {
        // Null, unknown, or non-draft IDs all give false.
        return (contentID != null &&
                mContentDataMap.get(contentID) != null &&
                mContentDataMap.get(contentID).getIsDraft());
    }

    public boolean getIsDraft(String contentID) {
        Logger.getInstance().d(TAG, "getIsDraft " + contentID + " " + isValidDraft(contentID));
        return isValidDraft(contentID);
    }



    /**
     * all categories, key is the category name
     */
    private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;


    public String getAPKFileName(String strContentID) {
        Logger.getInstance().d(TAG, "getAPKFileName " + strContentID);
        String strReturn = null;
        // Returns null whenever isCMSNotValid reports the ID as not valid.
        if (!isCMSNotValid(strContentID)) {
            ContentData findContent = mContentDataMap.get(strContentID);
            String strTmp = findContent.getDraftFileName();
            strReturn = strTmp;
        }
        Logger.getInstance().d(TAG, "getAPKFileName file name: " + strReturn);

        return strReturn;

    }


    /**
     * Creates a sideload category (old name "") or renames one. Errors: -2004 for a null argument,
     * -2001 for identical names, -2002 for "Others" or a non-sideload old name, and -2003 when the
     * new name exists.
     */
    public void updateLocalCategory(String strOldCategory, String strNewCategory) {
        Logger.getInstance().d(TAG, "updateLocalCategory " + strOldCategory + ", " + strNewCategory);

        if (strOldCategory == null || strNewCategory == null) {

            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2004));
            return;
        }

        if (strOldCategory.equals(strNewCategory)) {
            Logger.getInstance().d(TAG, "updateLocalCategory duplicated category " + strOldCategory + ", " + strNewCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2001));
            return;
        }

        if (strOldCategory.equals("Others")) {
            Logger.getInstance().d(TAG, "updateLocalCategory failed category " + strOldCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2002));
            return;
        }
        CMSCategory oldCate = mCMSCategoryMap.get(strOldCategory);
        CMSCategory newCate = mCMSCategoryMap.get(strNewCategory);

        // A new name that already exists is rejected before both the create and the replace
        // branches, so an existing category is never overwritten.
        if (newCate != null) {
            Logger.getInstance().d(TAG, "updateLocalCategory duplicated category " + strNewCategory);
            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2003));
        }
        else if (strOldCategory.equals("") && !strNewCategory.equals("")) { // Create new Category
            CMSCategory createCategory = new CMSCategory();
            // SL for sideload
            createCategory.setCategoryName(strNewCategory);
            createCategory.setComeFrom("SL");
            mCMSCategoryMap.put(strNewCategory, createCategory);
            // The list is rebuilt as a fresh copy of the map values after each create. Its order
            // follows the map's iteration order, not insertion order.
            mCMSCategoryList = new CopyOnWriteArrayList<>(mCMSCategoryMap.values());
            // Update database
            WriteDBCategoryDataTask writeDBCategoryDataTask = new WriteDBCategoryDataTask();
            // The task gets the live map, not a copy, and runs later through the priority queue.
            writeDBCategoryDataTask.Init(mCMSCategoryMap, mContext);
            PriorityControllerTask priorityControllerTask = new PriorityControllerTask(
                    ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE, writeDBCategoryDataTask);
            addPriorityTaskQueue(priorityControllerTask);

            mListener.OnContentUpdated(
                    "",
                    EventType.EVENT_TYPE_CATEGORYLIST_UPDATE.getValue(),
                    "Category List Update");
        } else { // Replace Category
            // An empty new name means the old category's content falls back to "Others".
            if (strNewCategory.equals("")) {
                strNewCategory = "Others";
            }
            // Only categories created here ("SL") can be renamed. An unknown old name gets the
            // same -2002 as "Others".
            if (oldCate != null && oldCate.getComeFrom().equals("SL")) {
                // find proper content and change category name
                final String finalNewCategoryInternal = strNewCategory;
                // The replace runs on a new thread, so this method returns before the map is
                // updated. The result is reported through mContentFetchListener as a sideload
                // fetch, not through mListener.
                Thread threadUpdateLocalCategory = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Logger.getInstance().d(TAG, "threadUpdateLocalCategory replace  category " + strOldCategory + ", " + finalNewCategoryInternal);
                        mCMSCategoryMap.remove(strOldCategory);
                        // "Others" is never stored as a map entry. Moving content to "Others" only
                        // retags it and adds no category.
                        if (!finalNewCategoryInternal.equals("Others")) {
                            CMSCategory createCategory = new CMSCategory();
                            createCategory.setComeFrom("SL");
                            createCategory.setCategoryName(finalNewCategoryInternal);
                            mCMSCategoryMap.put(finalNewCategoryInternal, createCategory);
                        }
                        // Iterating a ConcurrentHashMap while changing entries is allowed. Its
                        // iterator is weakly consistent, so it never throws
                        // ConcurrentModificationException, but it may or may not see puts made
                        // during the loop.
                        Iterator<Map.Entry<String, ContentData>> iterator = mContentDataMap.entrySet().iterator();

                        while (iterator.hasNext()) {
                            Map.Entry<String, ContentData> entry = iterator.next();
                            ContentData tmpContentData = entry.getValue();

                            if (tmpContentData != null
                                    && tmpContentData.getContentCategoryName() != null
                                    && tmpContentData.getContentCategoryName().equals(strOldCategory)) {
                                tmpContentData.setContentCategoryName(finalNewCategoryInternal);
                                Logger.getInstance().d(TAG, "threadUpdateLocalCategory PackageName = " + tmpContentData.getPackageName() +
                                        " ContentID " + tmpContentData.getContentID() + ", Draft = " + tmpContentData.getIsDraft());
                                mContentDataMap.put(tmpContentData.getPackageName(), tmpContentData);
                            }
                        }

                        mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);

                    }
                });
                threadUpdateLocalCategory.start();
            } else {
                Logger.getInstance().d(TAG, "updateLocalCategory old category is not sideload");
                mListener.OnContentUpdated(
                        "",
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2002));
            }
        }

    }

    /**
     * The draft must pass isValidDraft and be present in the map, and strNewCategory must be
     * non-null. Otherwise the error is -2000.
     */
    public void setSideLoadContentCategory(String strDraftContentID, String strNewCategory) {
        Logger.getInstance().d(TAG, "setSideLoadContentCategory " + strDraftContentID + ", " + strNewCategory);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);

            if (findContent != null && strNewCategory != null && mCMSCategoryMap != null
                    && mCMSCategoryMap.get(strNewCategory) != null) {
                findContent.setContentCategoryName(strNewCategory);
                mContentDataMap.put(strDraftContentID, findContent);
                // On success the listener is keyed by package name. On failure it is keyed by the
                // draft content ID.
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");

                // This runs after the listener call, so the listener fires before the JSON file is
                // rewritten.
                createContentJSONFile();

            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentCategory failed " + strDraftContentID + ", " + strNewCategory);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentCategory no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Titles must be unique across all content. A clash reports -2007 and changes nothing.
     */
    public void setSideLoadContentTitle(String strDraftContentID, String strNewTitle) {
        Logger.getInstance().d(TAG, "setSideLoadContentTitle " + strDraftContentID + ", " + strNewTitle);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            ContentData tmpContentData = null;
            if (findContent != null && strNewTitle != null) {
                // Check if the Title exists
                Iterator<Map.Entry<String, ContentData>> iterator = mContentDataMap.entrySet().iterator();
                // This collects the titles of every content, including this draft's own. Setting a
                // draft's title to its current value is therefore reported as duplicate (-2007).
                Set<String> uniqueTitles = new HashSet<String>();
                while (iterator.hasNext()) {
                    Map.Entry<String, ContentData> entry = iterator.next();
                    tmpContentData = entry.getValue();
                    // ConcurrentHashMap never holds null values, so tmpContentData is non-null
                    // here. A null title may still be added, but it cannot match the non-null
                    // strNewTitle.
                    uniqueTitles.add(tmpContentData.getTitle());
                }

                if (!uniqueTitles.isEmpty() && uniqueTitles.contains(strNewTitle)) {
                    Logger.getInstance().d(TAG, "setSideLoadContentTitle " + strDraftContentID + ", " + strNewTitle + " Title Duplicated");
                    mListener.OnContentUpdated(
                            strDraftContentID,
                            EventType.EVENT_TYPE_ERROR.getValue(),
                            Utils.convertErrorCode(-2007));
                }
                else { // Set the new title
                    findContent.setTitle(strNewTitle);
                    mContentDataMap.put(strDraftContentID, findContent);
                    mListener.OnContentUpdated(
                            findContent.getPackageName(),
                            EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                            "Content Data Update");

                    createContentJSONFile();
                }
            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentTitle failed " + strDraftContentID + ", " + strNewTitle);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }
        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentTitle no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Moves the image into the temp asset folder and records the new path. An unsupported suffix
     * reports -2006 and a failed move reports -2005.
     */
    public void setSideLoadContentSquare(String strDraftContentID, String strSquarePath) {
        Logger.getInstance().d(TAG, "setSideLoadContentSquare " + strDraftContentID + ", " + strSquarePath);
        if (isValidDraft(strDraftContentID)) {

            // All work, including every listener callback for this request, happens on a new
            // thread. The caller only learns the outcome through mListener.
            Thread threadSetSideLoadContent = new Thread(new Runnable() {

                @Override
                public void run() {

                    ContentData findContent = mContentDataMap.get(strDraftContentID);
                    if (findContent != null) {
                        ImageType imageType = null;
                        // The suffix check is case-sensitive: "a.JPG" is rejected with -2006. Only
                        // ".jpg" and ".png" are accepted.
                        if (strSquarePath.endsWith(".jpg")) {
                            imageType = ImageType.IMAGE_TYPE_JPG;
                        }
                        else if (strSquarePath.endsWith(".png")) {
                            imageType = ImageType.IMAGE_TYPE_PNG;
                        }
                        else { // unsupported image format
                            mListener.OnContentUpdated(
                                    strDraftContentID,
                                    EventType.EVENT_TYPE_ERROR.getValue(),
                                    Utils.convertErrorCode(-2006));
                            return;
                        }

                        // The date part is passed as "", so repeated updates for one package map
                        // to the same temp file name.
                        String strNewSquarePath =
                                Utils.getFormatTempContentAssetFolder(mContext)
                                        + findContent.getComeFrom()
                                        + "_"
                                        + Utils.getFormatedAssetFileName(AssetType.ASSET_TYPE_SQUAREIMAGE,
                                        findContent.getPackageName(), "", imageType);


                        boolean blSuccess = Utils.moveFile(strSquarePath, strNewSquarePath);
                        if (blSuccess) {
                            findContent.setLocalSquareImagePath(strNewSquarePath);
                            mContentDataMap.put(strDraftContentID, findContent);
                            mListener.OnContentUpdated(
                                    findContent.getPackageName(),
                                    EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                                    "Content Data Update");
                        }
                        else {
                            Logger.getInstance().d(TAG, "setSideLoadContentSquare move file failed");
                            mListener.OnContentUpdated(
                                    strDraftContentID,
                                    EventType.EVENT_TYPE_ERROR.getValue(),
                                    Utils.convertErrorCode(-2005));
                        }

                    }
                    else {
                        Logger.getInstance().d(TAG, "setSideLoadContentSquare failed " + strDraftContentID + ", " + strSquarePath);
                        mListener.OnContentUpdated(
                                strDraftContentID,
                                EventType.EVENT_TYPE_ERROR.getValue(),
                                Utils.convertErrorCode(-2000));
                    }
                }
            });
            threadSetSideLoadContent.start();
        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentSquare no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * A null description is rejected with -2000 rather than clearing the field.
     */
    public void setSideLoadContentDesc(String strDraftContentID, String strDescription) {
        Logger.getInstance().d(TAG, "setSideLoadContentDesc " + strDraftContentID + ", " + strDescription);

        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            if (findContent != null && strDescription != null) {
                findContent.setContentDesc(strDescription);
                mContentDataMap.put(strDraftContentID, findContent);
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");

                createContentJSONFile();

            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentDesc failed " + strDraftContentID + ", " + strDescription);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentDesc no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }


    /**
     * The second argument is stored as name1. A null value is rejected with -2000.
     */
    public void setSideLoadContentName1(String strDraftContentID, String strDescription) {
        Logger.getInstance().d(TAG, "setSideLoadContentName1 " + strDraftContentID + ", " + strDescription);
        if (isValidDraft(strDraftContentID)) {

            ContentData findContent = mContentDataMap.get(strDraftContentID);
            if (findContent != null && strDescription != null) {
                findContent.setContentName1(strDescription);
                mContentDataMap.put(strDraftContentID, findContent);
                mListener.OnContentUpdated(
                        findContent.getPackageName(),
                        EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(),
                        "Content Data Update");
            }
            else {
                Logger.getInstance().d(TAG, "setSideLoadContentName1 failed " + strDraftContentID + ", " + strDescription);
                mListener.OnContentUpdated(
                        strDraftContentID,
                        EventType.EVENT_TYPE_ERROR.getValue(),
                        Utils.convertErrorCode(-2000));
            }

        }
        else {
            Logger.getInstance().d(TAG, "setSideLoadContentName1 no such draft content " + strDraftContentID);
            mListener.OnContentUpdated(
                    strDraftContentID,
                    EventType.EVENT_TYPE_ERROR.getValue(),
                    Utils.convertErrorCode(-2000));
        }

    }

    /**
     * Moves srcPath into the content asset folder and returns the new path, or null.
     */
    private String fileAsset(Context context, ContentData contentData, String srcPath, AssetType assetType) {
        Logger.getInstance().d(TAG, "moveAsset " + srcPath);
        if (srcPath == null) {
            return null;
        }
        // The default gallery path is returned as is and never moved.
        if (srcPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
            return srcPath;
        }
        String assetLastModifiedDate = contentData.getLastModifiedDate();
        String strPackageName = contentData.getPackageName();
        String assetLocalPath = null;

        if (assetType == AssetType.ASSET_TYPE_SQUAREIMAGE) {
            assetLocalPath = contentData.getLocalSquareImagePath();
        } else {
            // Gallery slots are zero-based while the asset type values are not. For example, a
            // type value of 3 reads slot 2.
            assetLocalPath = contentData.getGalleryLocalPath(assetType.getValue() - 1);
        }

        Logger.getInstance().d(TAG, assetType + " Image for " + strPackageName + " " + assetLocalPath);

        if (srcPath == null) {
            return null;
        }

        ImageType decodedImageType;
        // Any suffix other than ".jpg" is treated as PNG. This differs from
        // setSideLoadContentSquare, which rejects unknown suffixes.
        if (srcPath.endsWith(".jpg")) {
            decodedImageType = ImageType.IMAGE_TYPE_JPG;
        }
        else {
            decodedImageType = ImageType.IMAGE_TYPE_PNG;
        }
        String dstPath = null;
        // Add last modified date into file name
        dstPath = Utils.getFormatContentAssetFolder(context) + contentData.getComeFrom() + "_" +
                Utils.getFormatedAssetFileName(
                        assetType,
                        strPackageName,
                        assetLastModifiedDate,
                        decodedImageType);

        boolean blSuccess = Utils.moveFile(srcPath, dstPath);
        if (blSuccess) {
            Logger.getInstance().d(TAG, "moveAsset success " + srcPath + ", " + dstPath);
            return dstPath;
        }

        // A failed move returns null, the same as a null srcPath, so callers cannot tell the two
        // apart.
        return null;
    }


    /**
     * Holds the draft being edited. Both publishing and dropping clear it.
     */
    private String mStrDraftContentID;

    /**
     * Turns the draft into published content under its original package name. Any failure is
     * reported as error -2000 against the draft ID. Success is reported against the package name.
     */
    public void publishSideLoadContent(String strDraftContentID) {
        Logger.getInstance().d(TAG, "publishSideLoadContent" + " " + strDraftContentID);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "setSideLoadContentPublish no such draft content" + " " + strDraftContentID);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Looked up again here because the draft can be removed between the check above
                // and the start of this thread.
                ContentData data = mContentDataMap.get(strDraftContentID);
                if (data == null || data.getDraftOriPackageName() == null) {
                    Logger.getInstance().d(TAG, "publishSideLoadContent failed" + " " + strDraftContentID);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }
                data.setPackageName(data.getDraftOriPackageName());
                data.setIsDraft(false);
                data.setSubscribed(1);

                // Gallery asset type n maps to slot n - 1, and only types with n up to the gallery
                // count are moved. For example, with a count of 2, types 1 and 2 move slots 0 and
                // 1.
                for (AssetType type : AssetType.values()) {
                    if (type == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        if (data.getLocalSquareImagePath() != null) {
                            String strPath = fileAsset(mContext, data, data.getLocalSquareImagePath(), type);
                            if (strPath == null) {
                                Logger.getInstance().d(TAG, "publishSideLoadContent failed move square" + " " + data.getPackageName());
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            data.setLocalSquareImagePath(strPath);
                        }
                    }
                    else {
                        if ((data.getGalleryLocalPath(type.getValue() - 1) != null) && (type.getValue() <= data.getGalleryCount())) {
                            String strPath = fileAsset(mContext, data, data.getGalleryLocalPath(type.getValue() - 1), type);
                            if (strPath == null) {
                                Logger.getInstance().d(TAG, "publishSideLoadContent failed move gallery" + " " + data.getPackageName() + " " + type.getValue());
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            data.setGalleryLocalPath(type.getValue() - 1, strPath);
                        }
                    }
                }

                // The temporary APK is named after the content ID. The published copy is named
                // after the package name.
                String strSrcApk = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode());
                String strDstApk = Utils.getFormatContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getPackageName(), data.getVersionCode());
                Utils.moveFile(strSrcApk, strDstApk);

                // The move's result is not checked. The destination file's existence decides
                // success instead.
                File fileApk = new File(strDstApk);
                if (!fileApk.exists()) {
                    Logger.getInstance().d(TAG, "setSideLoadContentPublish failed for dst apk is not existing" + " " + data.getPackageName());
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                // Looked up after the package name was set above, so this finds any earlier
                // published content with the same package.
                ContentData oldContentData = mContentDataMap.get(data.getPackageName());
                if (oldContentData != null) {
                    String strOldAPK = Utils.getFormatContentAssetFolder(mContext) + oldContentData.getComeFrom() + "_" + Utils.getFormatedAPKFileName(oldContentData.getPackageName(), oldContentData.getVersionCode());
                    // When old and new share a version and origin the paths are equal. Deleting
                    // here would then remove the APK just moved in.
                    if (!strDstApk.equals(strOldAPK)) {
                        Utils.forceDeleteFile(strOldAPK);
                    }
                    Utils.forceDeleteFile(oldContentData.getLocalSquareImagePath());
                    int nOldGalleryNum = oldContentData.getGalleryCount();
                    for(int i = 0; i < nOldGalleryNum; i++){
                        String strOriginalPath = oldContentData.getGalleryLocalPath(i);
                        // The default gallery path is shared by entries and is never deleted.
                        if((strOriginalPath != null) && (!strOriginalPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath))) {
                            Utils.forceDeleteFile(strOriginalPath);
                        }
                    }
                    // The old record's database delete is queued before the new record's write
                    // below.
                    DeleteDBSingleContentDataTask deleteDBSingleContentDataTask = new DeleteDBSingleContentDataTask();
                    deleteDBSingleContentDataTask.Init(oldContentData, mContext);
                    PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEDATABASE_SINGLE, deleteDBSingleContentDataTask);
                    addPriorityTaskQueue(priorityControllerTask);

                    // Connected devices restart download progress at 0 only when the version
                    // differs.
                    if (!oldContentData.getVersionCode().equals(data.getVersionCode())) {
                        Logger.getInstance().d(TAG, "Sideload Content Version Change, trigger all connected device reset the updated content download progress");
                        Iterator it = mDeviceMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            DeviceData deviceData = (DeviceData) pair.getValue();
                            if((deviceData != null) && deviceData.isConnected()){
                                setDeviceDownloadProgress(deviceData.getID(), data.getPackageName(), 0);
                            }
                        }
                    }
                }

                data.setLastRunDate(new Date().getTime());

                // Both keys are removed before the record is stored under its package name, so
                // neither the draft nor the old entry stays in the map.
                mContentDataMap.remove(strDraftContentID);
                mContentDataMap.remove(data.getPackageName());
                data.setAPKDownloaded(true);
                mContentDataMap.put(data.getPackageName(), data);
                mStrDraftContentID = null;

                // Replaced rather than changed in place. Readers holding the previous list keep a
                // snapshot without this change.
                mContentList = new CopyOnWriteArrayList<>(mContentDataMap.values());

                WriteDBSingleContentDataTask writeDBSingleContentDataTask = new WriteDBSingleContentDataTask();
                writeDBSingleContentDataTask.Init(data, mContext);
                PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, writeDBSingleContentDataTask);
                addPriorityTaskQueue(priorityControllerTask);

                Logger.getInstance().d(TAG, "setSideLoadContentPublish success" + " " + data.getPackageName());

                mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Publish");

                createContentJSONFile();

                // Only the square image path is sent to the devices here.
                HashMap<String, String> fewAssetsNeeded = new HashMap<>();
                fewAssetsNeeded.put(data.getPackageName(), data.getLocalSquareImagePath());
                Logger.getInstance().d(TAG, "publishSideLoadContent get squarepath " + data.getLocalSquareImagePath());
                notifyFewContentAssetsAllHMD(fewAssetsNeeded);
                setContentStatus(data.getPackageName(), ContentStatusType.READY);
                startDownloadContent(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK, data.getComeFrom(), data.getContentID(), data.getPackageName(), data.getVersionCode(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
            }
        });
        thread.start();
    }

    /**
     * Deletes the draft's copied assets and temporary APK, then removes the draft record.
     */
    public void dropDraftSideLoadContent(String strDraftContentID) {
        Logger.getInstance().d(TAG, "dropDraftSideLoadContent" + " " + strDraftContentID);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "dropDraftSideLoadContent no such draft content" + " " + strDraftContentID);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentData data = mContentDataMap.get(strDraftContentID);
                if (data == null) {
                    Logger.getInstance().d(TAG, "dropDraftSideLoadContent no such draft content" + " " + strDraftContentID);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                for (AssetType type : AssetType.values()) {
                    String strPath = null;
                    if (type == AssetType.ASSET_TYPE_SQUAREIMAGE) {
                        strPath = data.getLocalSquareImagePath();
                    }
                    else {
                        strPath = data.getGalleryLocalPath(type.getValue() - 1);
                    }
                    // Paths that are null, empty, contain "cms/", or equal the shared default path
                    // are left in place.
                    if ((strPath != null) && !strPath.isEmpty() && !strPath.contains("cms/") && !strPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                        Utils.forceDeleteFile(strPath);
                    }
                }

                // Same temporary name that publishing would move from, built from the content ID.
                String strSrcApk = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode());
                Utils.forceDeleteFile(strSrcApk);

                mStrDraftContentID = null;
                mContentDataMap.remove(strDraftContentID);
                // Rebuilt as a new snapshot of the map's values.
                mContentList = new CopyOnWriteArrayList<>(mContentDataMap.values());

                Logger.getInstance().d(TAG, "dropDraftSideLoadContent success" + " " + data.getPackageName());
                mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
            }
        });
        thread.start();
    }

    /**
     * Sets, adds or removes the gallery entry at idxOfGallery on a draft. Image files are moved
     * into the temporary asset folder. The original path stops being valid.
     */
    public void setSideLoadContentGallery(String strDraftContentID, int idxOfGallery, String strGalleryFilePath, String strGalleryTitle) {
        Logger.getInstance().d(TAG, "setSideLoadContentGallery" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);

        if (!isValidDraft(strDraftContentID)) {
            Logger.getInstance().d(TAG, "setSideLoadContentGallery failed 3" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentData data = mContentDataMap.get(strDraftContentID);
                File fileGalleryImage = new File(strGalleryFilePath);
                if (data == null) {
                    Logger.getInstance().d(TAG, "setSideLoadContentGallery failed 2" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                    return;
                }

                boolean ret;
                int nGalleryNum = data.getGalleryCount();
                int idx = idxOfGallery;
                // An empty path removes the gallery entry and shifts the following entries down
                if (nGalleryNum > 0 && (strGalleryFilePath == null || strGalleryFilePath.equals(""))) {
                    if (idx < nGalleryNum) {
                        // Each later slot is moved one down. For example, with a count of 3 and
                        // idx 1, slot 2 moves to slot 1 and the count becomes 2.
                        for (int i = idx; i < nGalleryNum-1; i++) {
                            String strOriginalPath = data.getGalleryLocalPath(i+1);
                            Logger.getInstance().d(TAG, "setSideLoadContentGallery move" + " " + strOriginalPath + " to " + i);
                            if (strOriginalPath == null) {
                                Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + i);
                                mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                return;
                            }
                            // The shared default path is copied as is, with no file moved.
                            if(strOriginalPath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                                data.setGalleryLocalPath(i, Consts.SIDELOAD_GALLERY_DefaultPath);
                            }
                            else {
                                ImageType imageType;
                                String strName = data.getGalleryLocalPath(i+1);
                                // Only a lowercase ".jpg" suffix counts as JPG. Every other name
                                // is treated as PNG.
                                if(strName.endsWith(".jpg")){
                                    imageType = ImageType.IMAGE_TYPE_JPG;
                                }
                                else{
                                    imageType = ImageType.IMAGE_TYPE_PNG;
                                }
                                AssetType assetType = AssetType.ASSET_TYPE_GALLERYIMAGE00;
                                // The file is renamed for its new slot i, using the asset type
                                // whose value is i + 1. GALLERYIMAGE00 is used when none matches.
                                for (AssetType type :AssetType.values()){
                                    if(type.getValue() == (i+1)){
                                        assetType = type;
                                    }
                                }
                                // The name is built from the draft ID and its last-modified date,
                                // so the slot's asset type keeps names apart.
                                String strDstPath = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAssetFileName(assetType, strDraftContentID, String.valueOf(data.getLastModifiedDate()), imageType);
                                ret = Utils.moveFile(data.getGalleryLocalPath(i+1), strDstPath);
                                if (!ret) {
                                    Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + i);
                                    mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                                    return;
                                }

                                data.setGalleryLocalPath(i, strDstPath);
                            }
                            // Titles shift together with the paths.
                            data.setGalleryTitle(i, data.getGalleryTitle(i+1));
                        }

                        data.setGalleryCount(nGalleryNum - 1);
                        mContentDataMap.put(strDraftContentID, data);

                        mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
                    }
                    else {
                        Logger.getInstance().d(TAG, "setSideLoadContentGallery failed" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                        mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                        return;
                    }
                }
                else {
                    // The shared default path needs no file on disk. Any other path must already
                    // exist.
                    if (!fileGalleryImage.exists() && !strGalleryFilePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
                        Logger.getInstance().d(TAG, "setSideLoadContentGallery failed" + " " + strDraftContentID + ", " + idxOfGallery + ", " + strGalleryFilePath + ", " + strGalleryTitle);
                        mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                        return;
                    }

                    // Any idx at or beyond the count appends at the end. For example, with a count
                    // of 2 and idx 5, the entry goes to slot 2 and the count becomes 3. Smaller
                    // values of idx replace that slot.
                    if (nGalleryNum-idx <= 0) { //add
                        idx = nGalleryNum;
                        data.setGalleryCount(nGalleryNum + 1);
                    }

                    Logger.getInstance().d(TAG, "setSideLoadContentGallery" + " " + nGalleryNum + ", " + idx);
                    data.setGalleryTitle(idx, strGalleryTitle);
                    if(strGalleryFilePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)){
                        data.setGalleryLocalPath(idx, strGalleryFilePath);
                    }
                    else {
                        ImageType imageType;
                        if (strGalleryFilePath.endsWith(".jpg")) {
                            imageType = ImageType.IMAGE_TYPE_JPG;
                        } else {
                            imageType = ImageType.IMAGE_TYPE_PNG;
                        }
                        AssetType assetType = AssetType.ASSET_TYPE_GALLERYIMAGE00;
                        // The asset type is the one whose value is idx + 1, with GALLERYIMAGE00 as
                        // the fallback.
                        for (AssetType type : AssetType.values()) {
                            if (type.getValue() == (idx + 1)) {
                                assetType = type;
                            }
                        }
                        String strDstPath = Utils.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils.getFormatedAssetFileName(assetType, strDraftContentID, String.valueOf(data.getLastModifiedDate()), imageType);
                        // A failed move returns before the path is stored. When appending, the
                        // count was already raised above.
                        ret = Utils.moveFile(strGalleryFilePath, strDstPath);
                        if (!ret) {
                            Logger.getInstance().d(TAG, "setSideLoadContentGallery move file failed" + " " + strDstPath);
                            mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode(-2000));
                            return;
                        }
                        data.setGalleryLocalPath(idx, strDstPath);
                    }
                    mContentDataMap.put(strDraftContentID, data);
                    mListener.OnContentUpdated(data.getPackageName(), EventType.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");

                    Logger.getInstance().d(TAG, "setSideLoadContentGallery success" + " " + data.getPackageName());
                }
            }
        });
        thread.start();
    }



	public void removeSideLoadContent(String strContentID) {
		Logger.getInstance().d(TAG, "removeSideLoadContent " + strContentID);
		// The ID is checked on the caller's thread. The entry can still be gone when the worker
		// runs, which is why data is checked for null again.
		if (!isCMSNotValid(strContentID)) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strContentID);
					if (data != null && data.getIsSideLoaded() && !data.getIsDraft()) {
						Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
							DeviceData deviceData = pair.getValue();
							if (deviceData.isConnected()) {
								boolean bDeviceIsDownloading = false;
								// mDummyPushContentJob marks "no job running" and is compared by
								// identity, so a match here means this device is downloading this
								// exact package right now.
								synchronized (mPushJobLock) {
									// cancel the running download of this content on this device
									if (mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob.getDeviceID().equals(
											deviceData.getID()) && mCurrentPushJob.getPackageName().equals(data
											.getPackageName())) {
										bDeviceIsDownloading = true;
										ServerConnectionManager.getInstance(mContext).cancelDownload(deviceData.getID());
									}
								}
								// The next queued push starts only after the lock is released and
								// only when a download was actually cancelled here.
								if (bDeviceIsDownloading) {
									arrangeNextPushJob(null, null, null);
								}
								final String strPackageName = data.getPackageName();
								// The mini launcher and the default scene are never uninstalled
								// from a device, even when they are listed as side-loaded content.
								if (strPackageName != null && !strPackageName.equals
										("com.jalvera.minilauncher") &&
										!strPackageName.equals("com.jalvera.defaultscene")) {
									ServerConnectionManager.getInstance(mContext).uninstallPackage(deviceData.getID
											(), strPackageName);
								}
							}
						}

						for (AssetType assetType : AssetType.values()) {
							// The square image has its own path. Every other asset type maps to
							// gallery slot value minus one, so an asset type with value 1 reads
							// slot 0.
							String strFileToDeletePath = assetType == AssetType.ASSET_TYPE_SQUAREIMAGE ?
									data.getLocalSquareImagePath() : fileAsset(mContext, data,
											data.getGalleryLocalPath(assetType.getValue() - 1), assetType);

							// The shared default gallery path is skipped, so removing one content
							// never deletes that file.
							if (strFileToDeletePath != null &&
									!strFileToDeletePath.equals(Consts.SIDELOAD_GALLERY_DefaultPath)) {
								Utils.forceDeleteFile(strFileToDeletePath);
							}
						}

						// The stored APK name is comeFrom + "_" + the formatted name of package
						// and version code, the same pattern setSideLoadContentAPKFile moves the
						// file to.
						Utils.forceDeleteFile(Utils.getFormatContentAssetFolder(mContext) + data.getComeFrom() +
										"_" + Utils.getFormatedAPKFileName(data.getPackageName(), data
										.getVersionCode()));

						// The database row is deleted later by the priority queue. The in-memory
						// entry below is removed at once, so the map can lose the content before
						// the database does.
						DeleteDBSingleContentDataTask deleteDBTask = new DeleteDBSingleContentDataTask();
						deleteDBTask.Init(data, mContext);
						PriorityControllerTask priorityTask = new PriorityControllerTask(
								ControllerTaskType.CONTROLLER_TASK_TYPE_DELETEDATABASE_SINGLE, deleteDBTask);
						addPriorityTaskQueue(priorityTask);


						mContentDataMap.remove(strContentID);

						setContentRemoved(strContentID);

						// The listener is called in both branches, so the side-load list refreshes
						// even when nothing was removed.
						mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);

						Logger.getInstance().d(TAG, "removeSideLoadContent success " + data.getPackageName());
					} else {
						mContentFetchListener.onContentFetchComplete(FetchType.FETCH_TYPE_SIDELOAD);
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "removeSideLoadContent no such draft content " + strContentID);
			// An unknown ID is reported on the caller's thread. Every other callback of this
			// method comes from the worker thread.
			mListener.OnContentUpdated(strContentID, EventType.EVENT_TYPE_ERROR.getValue(), Utils.convertErrorCode
					(-2000));
		}
	}

	public void setSideLoadContentAPKFile(final String strDraftContentID, final String
            strAPKFilePath) {
		Logger.getInstance().d(TAG, "setSideLoadContentAPKFile " + strDraftContentID + ", " + strAPKFilePath);
		if (isValidDraft(strDraftContentID) && strAPKFilePath != null) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strDraftContentID);
					if (data != null) {
						File localFile = new File(strAPKFilePath);
						long length = localFile.length();
						// This is whole megabytes, truncated. For example, 5,767,168 bytes gives
						// 5, and any file under 1 MB gives 0.
						int apkSize = (int) (length / (1024 * 1024));
						if (!checkSpaceReadyForAPKDownloadVCCPOnly(apkSize)) {
							mListener.OnContentUpdated(strDraftContentID, EventType
									.EVENT_TYPE_ERROR.getValue(), Utils
									.convertErrorCode(-2014));
							return;
						}

						// The staging copy is named with an empty version. It only gets a
						// versioned name once it passes every check below.
						String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
								.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");

						File newFile = new File(strSideLoadFolder);
						try {
							FileUtils.copyFile(localFile, newFile);
						} catch (IOException e) {
							mListener.OnContentUpdated(strDraftContentID, EventType
									.EVENT_TYPE_ERROR.getValue(), Utils
									.convertErrorCode(-2013));
							e.printStackTrace();
							return;
						}

						// The temp name is recorded before validation. setOverwriteDraft later
						// promotes it to the draft file name.
						data.setDraftFileNameTemp(localFile.getName());
						File tempFile = new File(strSideLoadFolder);
						if (tempFile.exists()) {
							APKInfo apkInfo = Utils.APKParser(strSideLoadFolder);
							if (apkInfo == null) {
								data.setDraftFileName("");
								Utils.forceDeleteFile(strSideLoadFolder);

								mListener.OnContentUpdated(strDraftContentID, EventType
										.EVENT_TYPE_ERROR.getValue(), Utils
										.convertErrorCode(-2008));
								return;
							} else {
								ContentData contentData = mContentDataMap.get(apkInfo.getPackageName());
								if (contentData != null) {
									// Both version codes must be numeric strings, because parseInt
									// throws otherwise.
									int versionCodeLocal = Integer.parseInt(contentData
											.getVersionCode());
									int versionCodeAPK = Integer.parseInt(apkInfo.getVersionCode());
									String error = "";
									// The staged copy is kept for a higher or lower version, so
									// setOverwriteDraft can still adopt it. Only an equal version
									// deletes it.
									if (versionCodeAPK > versionCodeLocal) {
										error = Utils.convertErrorCode(-2011);
									} else if (versionCodeAPK == versionCodeLocal) {
										Utils.forceDeleteFile(strSideLoadFolder);
										error = Utils.convertErrorCode(-2010);
									} else if (versionCodeAPK < versionCodeLocal) {
										error = Utils.convertErrorCode(-2009);
									}
									mListener.OnContentUpdated(strDraftContentID, EventType
											.EVENT_TYPE_ERROR.getValue(), error);
									return;
								} else {
									// Once a draft is bound to a package, an APK with a different
									// package name is rejected with -2012 while the original is
									// still in the map.
									ContentData oldDraftContentData = data.getDraftOriPackageName() != null ?
											mContentDataMap.get(data.getDraftOriPackageName()) : null;
									if (oldDraftContentData != null && !data.getDraftOriPackageName().equals
											(apkInfo.getPackageName())) {
										Utils.forceDeleteFile(strSideLoadFolder);

										mListener.OnContentUpdated(strDraftContentID, EventType
												.EVENT_TYPE_ERROR.getValue(), Utils
												.convertErrorCode(-2012));
										return;
									} else {
										// The old versioned APK is deleted before setVersionCode
										// below. After that call its name could no longer be
										// rebuilt.
										Utils.forceDeleteFile(Utils
												.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_"
												+ Utils.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));

										data.setDraftFileName(localFile.getName());
										data.setDraftOriPackageName(apkInfo.getPackageName());
										data.setVersionName(apkInfo.getVersionName());
										data.setVersionCode(apkInfo.getVersionCode());
										data.setInstallSize(String.valueOf(apkInfo.getSize()));
										data.setContentBinaryPublishDate(apkInfo.getBinaryPublishDate());
										// The target name uses the version code that was just
										// taken from the APK.
										Utils.moveFile(strSideLoadFolder, Utils.getFormatTempContentAssetFolder
												(mContext) + data.getComeFrom() + "_" + Utils
												.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));
									}
								}
							}

						}

						// Success is reported under the package name, while the errors above are
						// reported under the draft content ID.
						mListener.OnContentUpdated(data.getPackageName(), EventType
								.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
						Logger.getInstance().d(TAG, "setSideLoadContentAPKFile success " + data
								.getPackageName());
					} else {
						Logger.getInstance().d(TAG, "setSideLoadContentAPKFile failed " +
								strDraftContentID + ", " + strAPKFilePath);
						mListener.OnContentUpdated(strDraftContentID, EventType
								.EVENT_TYPE_ERROR.getValue(), Utils
								.convertErrorCode(-2000));
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "setSideLoadContentAPKFile no such draft content " +
					strDraftContentID);
			mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR
					.getValue(), Utils
					.convertErrorCode(-2000));
		}
	}

	public void setOverwriteDraft(final String strDraftContentID, final boolean bOverwrite) {
		Logger.getInstance().d(TAG, "setOverwriteDraft " + strDraftContentID + ", " + bOverwrite);
		if (isValidDraft(strDraftContentID)) {
			new Thread(new Runnable() {
				public void run() {
					ContentData data = mContentDataMap.get(strDraftContentID);
					if (data != null) {
						// With true, the staged APK is adopted and its metadata is copied from the
						// existing content with the same package. With false, the staged file is
						// discarded and the temp name is cleared.
						if (bOverwrite) {
							String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
									.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");
							if (!new File(strSideLoadFolder).exists()) {
								mListener.OnContentUpdated(strDraftContentID, EventType
										.EVENT_TYPE_ERROR.getValue(), Utils
										.convertErrorCode(-2008));
								return;
							} else {
								APKInfo apkInfo = Utils.APKParser(strSideLoadFolder);
								if (apkInfo == null) {
									data.setDraftFileName("");
									Utils.forceDeleteFile(strSideLoadFolder);

									mListener.OnContentUpdated(strDraftContentID, EventType
											.EVENT_TYPE_ERROR.getValue(), Utils
											.convertErrorCode(-2008));
									return;
								} else {
									ContentData contentData = mContentDataMap.get(apkInfo.getPackageName());
									// The adoption needs an existing content with the same package
									// and a different version code. A missing package or an equal
									// version ends in -2015.
									if (contentData != null && !contentData.getVersionCode().equals(apkInfo.getVersionCode())) {
										data.setTitle(contentData.getTitle());
										data.setDraftFileName(data.getDraftFileNameTemp());

										data.setContentBinaryPublishDate(contentData
												.getContentBinaryPublishDate());
										data.setContentCategoryName(contentData
												.getContentCategoryName());
										data.setContentDesc(contentData.getContentDesc());
										data.setContentName1(contentData.getContentName1());
										data.setContentName2(contentData.getContentName2());
										// The count is set before the loop, and the loop is
										// bounded by the source's count.
										data.setGalleryCount(contentData.getGalleryCount());
										for (int i = 0; i < contentData.getGalleryCount(); i++) {
											data.setGalleryLocalPath(i, contentData
													.getGalleryLocalPath(i));
											data.setGalleryTitle(i, contentData
													.getGalleryTitle(i));
										}
										data.setLastRunDate(contentData.getLastRunDate());
										data.setLocalSquareImagePath(contentData
												.getLocalSquareImagePath());
										data.setDraftOriPackageName(apkInfo.getPackageName());
										data.setVersionName(apkInfo.getVersionName());
										data.setVersionCode(apkInfo.getVersionCode());
										data.setInstallSize(String.valueOf(apkInfo.getSize()));
										// This replaces the publish date copied from contentData
										// above, so the APK's date is the one kept.
										data.setContentBinaryPublishDate(apkInfo
												.getBinaryPublishDate());
										Utils.moveFile(strSideLoadFolder, Utils
												.getFormatTempContentAssetFolder(mContext) + data.getComeFrom() + "_" + Utils
												.getFormatedAPKFileName(data.getContentID(), data.getVersionCode()));

										Logger.getInstance().d(TAG, "setOverwriteDraft success " +
												data.getPackageName());
									} else {
										mListener.OnContentUpdated(strDraftContentID, EventType
												.EVENT_TYPE_ERROR.getValue(), Utils
												.convertErrorCode(-2015));
										return;
									}
								}
							}
						} else {
							data.setDraftFileNameTemp("");
							String strSideLoadFolder = Utils.getFormatTempContentAssetFolder(mContext) + data
									.getComeFrom() + "_" + Utils.getFormatedAPKFileName(data.getContentID(), "");
							Utils.forceDeleteFile(strSideLoadFolder);
						}

						mListener.OnContentUpdated(data.getPackageName(), EventType
								.EVENT_TYPE_CONTENT_UPDATE.getValue(), "Content Data Update");
					} else {
						Logger.getInstance().d(TAG, "setOverwriteDraft failed " + strDraftContentID +
								", " + bOverwrite);
						mListener.OnContentUpdated(strDraftContentID, EventType
								.EVENT_TYPE_ERROR.getValue(), Utils
								.convertErrorCode(-2000));
					}
				}
			}).start();
		} else {
			Logger.getInstance().d(TAG, "setOverwriteDraft no such draft content " +
					strDraftContentID);
			mListener.OnContentUpdated(strDraftContentID, EventType.EVENT_TYPE_ERROR
					.getValue(), Utils
					.convertErrorCode(-2000));
		}
	}

	public String getCMSContentId(int iPosition) {
		Logger.getInstance().d(TAG, "getCMSContentId " + iPosition);
		// Returns null when the list is unset or the position is out of range.
		if (mContentList == null || iPosition < 0 || iPosition >= mContentList.size()) {
			return null;
		}
		return mContentList.get(iPosition).getContentID();
	}

	public String getCMSContentComefrom(final String strContentID) {
		Logger.getInstance().d(TAG, "getCMSContentComefrom " + strContentID);
		if (isCMSNotValid(strContentID)) {
			return null;
		}
		return mContentDataMap.get(strContentID).getComeFrom();
	}

	public String getFormatSideLoadDeviceJSONFolder() {
		return Utils.getFormatSideLoadFolderForAndroid13(mContext) + "/device_json.txt";
	}

	public String getFormatContentAssetFolder() {
		return Utils.getFormatContentAssetFolder(mContext);
	}

	public int getMaxAvailableDeviceListCount() {
		return Utils.getMaxAvailableDeviceListCount(mContext);
	}

	public boolean getCanPlayWTC() {
		return Utils.getCanPlayWTC(mContext);
	}

	/**
	 * Returns 0 for an unknown ID. The stored date is a string that is parsed as a long.
	 */
	public long getContentLastModifiedDate(final String strContentID) {
		Logger.getInstance().d(TAG, "getContentLastModifiedDate " + strContentID);
		if (isCMSNotValid(strContentID))
			return 0;
		else
			return Long.valueOf(mContentDataMap.get(strContentID).getLastModifiedDate());
	}

	public void startAction(String eventId, String actionParameters) {
		Logger.getInstance().d(TAG, " startAction ");
		if (mCurrentContentPackageName == null)
			return;
		ContentData data = mContentDataMap.get(mCurrentContentPackageName);
		// Actions for WT content go to the default scene package instead of the content's own
		// package.
		String packageName = data.getComeFrom().equals("WT") ? "com.jalvera.defaultscene" : data.getPackageName();
		for (DeviceData deviceData : mLocalDeviceList) {
			if (deviceData.isConnected()) {
				ServerConnectionManager.getInstance(mContext).startAction(deviceData.getID(),
						packageName
						, data.getMSADActionJSONString(actionParameters));
			}
		}
	}

	public String getDeviceWTCRunningScene(String deviceID, String contentID) {
		// Returns null unless the content comes from "WT" and the device is known.
		if (contentID != null && mContentDataMap != null && !mContentDataMap.isEmpty() && mContentDataMap.containsKey(contentID)) {
			ContentData data = mContentDataMap.get(contentID);
			if (data != null && data.getComeFrom().equals("WT")) {
				if (mDeviceMap != null && !mDeviceMap.isEmpty() && mDeviceMap.containsKey(deviceID)) {
					DeviceData deviceData = mDeviceMap.get(deviceID);
					if (deviceData != null) {
						return deviceData.getWTCRunningScene(contentID);
					}
				}
			}
		}
		return null;
	}

	public String getIpAddressString(){
		Logger.getInstance().d(TAG, "getIpAddressString " + Utils.getIpAddressString());
		return Utils.getIpAddressString();
	}
	
    public void setWTCScene(String strSceneID){
    	Logger.getInstance().d(TAG, "setWTCScene " + strSceneID);
    	mCurrentWTCSceneID = strSceneID;
    }
    
	public String getoid() {
		return Utils.getoid(mContext);
	}

	public String getUIColorName() {
		return Utils.getUIColorName(mContext);
	}

	/**
	 * The mode is static, so it is shared by every controller. It is pushed to the devices before
	 * kiosk mode is re-sent.
	 */
	public void setPlayingMode(int iplayingmode) {
		Logger.getInstance().d(TAG, "setPlayingMode " + iplayingmode);
		mPlayingMode = iplayingmode;
		notifyPlayingModeChanged();
		notifyEnableKioskModeAllHMD(true, true);
	}

	public int getPlayingMode() {
		return mPlayingMode;
	}

	private void notifyPlayingModeChanged() {
		if (mDeviceMap != null && !mDeviceMap.isEmpty()) {
			Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
				DeviceData ddata = pair.getValue();
				// In debug mode the mode is sent to every known device, connected or not.
				if (bDebug || ddata.isConnected()) {
					ServerConnectionManager.getInstance(mContext).setPlayingMode(ddata.getID(),
							mPlayingMode);
				}
			}
		}
	}


	/**
	 * The payload is {"apps":[{"packagename":…,"status":…}]}. An empty map or an empty device list
	 * sends nothing, and any JSON error drops the whole message.
	 */
	private void notifyFewContentStatusAllHMD(HashMap<String, String> packagenames) {
		Logger.getInstance().d(TAG, "notifyFewContentStatusAllHMD");
		if (packagenames == null || packagenames.size() <= 0 || mDeviceMap == null || mDeviceMap
				.isEmpty())
			return;

		JSONObject object = new JSONObject();

		JSONArray jsonArray = new JSONArray();
		try {
			for (Map.Entry packagename : packagenames.entrySet()) {
				JSONObject cmdObject = new JSONObject();
				cmdObject.put("packagename", packagename.getKey().toString());
				cmdObject.put("status", packagename.getValue().toString());
				jsonArray.put(cmdObject);
			}

			object.put("apps", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		final String strValue = object.toString();

		Logger.getInstance().d(TAG, "notifyFewContentStatusAllHMD 2" + strValue);

		Iterator<Map.Entry<String, DeviceData>> it = mDeviceMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DeviceData> pair = (Map.Entry<String, DeviceData>) it.next();
			DeviceData ddata = pair.getValue();
			if (bDebug || ddata.isConnected()) {
				ServerConnectionManager.getInstance(mContext).sendContentStatusJSON(ddata.getID(),
						strValue);
			}
		}
	}



	public void testnotifyAllContentStatusOneHMD(String testdeviceid) {
		notifyAllContentStatusOneHMD(testdeviceid);
	}

	private void notifyAllContentStatusOneHMD(String deviceID) {
		Logger.getInstance().d(TAG, "notifyAllContentStatusOneHMD " + deviceID);
		DeviceData ddata = mDeviceMap.get(deviceID);
		// In debug mode the status is sent even for a device ID that is not in the map.
		if (bDebug || (ddata != null && ddata.isConnected())) {

			JSONObject object = new JSONObject();

			JSONArray jsonArray = new JSONArray();
			try {
				Iterator<Map.Entry<String, ContentData>> it = mContentDataMap.entrySet().iterator();
				while (it.hasNext()) {
					JSONObject cmdObject = new JSONObject();

					Map.Entry<String, ContentData> entry = it.next();
					ContentData cdata = entry.getValue();
					// Drafts, WT content, the default scene and the mini launcher are never
					// reported to devices.
					if (cdata.getIsDraft() || cdata.getComeFrom().equals("WT") || cdata
							.getPackageName().equals("com.jalvera.defaultscene")
							|| cdata.getPackageName()
							.equals("com.jalvera.minilauncher")) {
						continue;
					}

					cmdObject.put("packagename", cdata.getPackageName());
					// Status precedence is: not subscribed first, then clouded state 1 as
					// "CloudRemoved", then the content's own status.
					if (!cdata.getSubscribed()) {

						cmdObject.put("status", Consts.Notsubscribed);
					} else if (cdata.getCloudedState() == 1) {
						cmdObject.put("status", "CloudRemoved");
					} else {
						cmdObject.put("status", cdata.getContentStatus().toString());
					}
					jsonArray.put(cmdObject);
				}

				object.put("apps", jsonArray);

			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			final String strValue = object.toString();

			Logger.getInstance().d(TAG, "notifyAllContentStatusOneHMD " + strValue);
			ServerConnectionManager.getInstance(mContext).sendContentStatusJSON(deviceID,
					strValue);
		}
	}


    /**
     * Index of the most recently requested content JSON file; 0 means none has been requested yet.
     */
    private volatile int mContentJSONFileIndex = 0;






    private void notifyFewContentAssetsAllHMD(HashMap<String, String> contentLocalImagePath){
        Logger.getInstance().d(TAG, "notifyFewContentAssetsAllHMD");
        // Returns without sending when the map is empty or the device map is empty; entries whose
        // image path is null are skipped rather than sent without an image.
        if(contentLocalImagePath == null || contentLocalImagePath.size() <= 0) {
            return;
        }

        if(mDeviceMap == null || mDeviceMap.isEmpty()) {
            return;
        }

        JSONObject jsonToFile = new JSONObject();
        String strResultJson;
        String absolutePath = Utils.getFormatContentAssetFolder(mContext);

        JSONArray jsonArray = new JSONArray();
        try {
            for (Map.Entry<String, String> it :contentLocalImagePath.entrySet()) {
                if(it.getValue() == null) {
                    continue;
                }
                JSONObject app = new JSONObject();

                app.put("packagename", it.getKey().toString());

                String imgAbsolutePath = it.getValue().toString();
                if(imgAbsolutePath != null) {
                    // Devices get the image path relative to the asset folder: with folder
                    // /a/assets/ the path /a/assets/img/x.png is sent as img/x.png. replace()
                    // removes every occurrence of the folder string, not just a leading one.
                    app.put("assetsquare", imgAbsolutePath.replace(absolutePath, ""));
                }

                jsonArray.put(app);
            }

            jsonToFile.put("apps", jsonArray);
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        strResultJson = jsonToFile.toString();
        Logger.getInstance().d(TAG, "notifyFewContentAssetsAllHMD " + strResultJson);

        for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
            DeviceData dd = entry.getValue();
            // With bDebug on, messages go to every known device whether connected or not.
            if(bDebug || dd.isConnected()) {
                ServerConnectionManager.getInstance(mContext).sendContentAssetsJSON(
                        dd.getID(),
                        strResultJson);
            }
        }
    }

    public void testnotifyAllContentAssetsOneHMD(String aDeviceID){
        notifyAllContentAssetsOneHMD(aDeviceID);
    }

    private void notifyAllContentAssetsOneHMD(String aDeviceID){
        DeviceData dd = mDeviceMap.get(aDeviceID);
        String absolutePath = Utils.getFormatContentAssetFolder(mContext);

        // Unlike the all-device variant, this sends the full visible content list to a single
        // device.
        if(bDebug || (dd != null && dd.isConnected())) {
            JSONObject jsonToFile = new JSONObject();
            String strResultJson;

            JSONArray jsonArray = new JSONArray();
            try {
                for (Map.Entry<String, ContentData> it :mContentDataMap.entrySet()) {
                    JSONObject app = new JSONObject();
                    ContentData cd = it.getValue();
                    //not Visible
                    if(cd.getIsDraft() || cd.getComeFrom().equals("WT") || cd.getPackageName().equals("com.jalvera.defaultscene") ||
                            cd.getPackageName().equals("com.jalvera.minilauncher")){
                        continue;
                    }

                    app.put("packagename", cd.getPackageName());

                    String imgAbsolutePath = cd.getLocalSquareImagePath();
                    if(imgAbsolutePath != null) {
                        app.put("assetsquare", imgAbsolutePath.replace(absolutePath, ""));
                    }

                    jsonArray.put(app);
                }

                jsonToFile.put("apps", jsonArray);
            }catch(JSONException e){
                e.printStackTrace();
                return;
            }
            strResultJson = jsonToFile.toString();
            Logger.getInstance().d(TAG, "notifyAllContentAssetsOneHMD " + strResultJson);
            ServerConnectionManager.getInstance(mContext).sendContentAssetsJSON(
                    aDeviceID,
                    strResultJson);
        }
    }

    public void testCreateContentJSONFile() {
        createContentJSONFile();
    }

    private void createContentJSONFile() {
        Logger.getInstance().d(TAG, "createContentJSONFile " + mContentJSONFileIndex);

        if(mIJSONFileCreatorListener == null) {
            mIJSONFileCreatorListener = new IJSONFileCreatorListener() {
                @Override
                public void onFileCreateComplete(boolean isSuccess, int jsonIndex) {
                    Logger.getInstance().d(TAG, "JSONFileCreatorCallback onFileCreateComplete " + isSuccess + ", " + jsonIndex + ", " + mContentJSONFileIndex);
                    // Only the newest build is announced: a file finished after a later
                    // createContentJSONFile call carries an older index and is logged instead, so
                    // devices never get pointed at a superseded list.
                    if(isSuccess &&  (jsonIndex == mContentJSONFileIndex))
                        notifyContentJSONFileReadyAllHMD(jsonIndex);
                    else
                        Logger.getInstance().d(TAG, " JSONFileCreatorCallback failed : " + isSuccess + " (" + mContentJSONFileIndex + ", " + jsonIndex + ")");
                }
            };
        }

        // Each call takes a fresh index, so every build writes its own content_N.json (first call
        // writes content_1.json) and a slow older build cannot overwrite the file of a newer one.
        new Thread(
                new RunnableContentJSONFileCreator(++mContentJSONFileIndex, mIJSONFileCreatorListener)).start();
    }

    private void notifyContentJSONFileReadyAllHMD(int jsonIndex) {
        Logger.getInstance().d(TAG, "notifyContentJSONFileReadyAllHMD " + jsonIndex);
        notifyContentJSONFileReady(null, jsonIndex);
    }

    private void notifyContentJSONFileReady(String aDeviceID, int jsonIndex) {
        Logger.getInstance().d(TAG, "notifyContentJSONFileReady " + jsonIndex + ", " + aDeviceID);
        String absolutePath = Utils.getFormatContentAssetFolder(mContext);
        // Only the file name is sent; devices resolve it against the asset folder. Nothing is sent
        // if the file is missing, and a null device ID means every connected device.
        String jsonFilePath = absolutePath + "content_" + jsonIndex + ".json";
        String jsonFileName = "content_" + jsonIndex + ".json";
        File localFile = new File(jsonFilePath);
        if(localFile.exists()) {
            if(aDeviceID != null){
                ServerConnectionManager.getInstance(mContext).sendContentJSONFile(
                        aDeviceID,
                        jsonFileName);
            }else{
                for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
                    DeviceData dd = entry.getValue();
                    if(bDebug || dd.isConnected()) {
                        ServerConnectionManager.getInstance(mContext).sendContentJSONFile(
                                dd.getID(),
                                jsonFileName);
                    }
                }
            }
        }
    }

    private class RunnableContentJSONFileCreator implements Runnable {
        private int mTargetIndex = 0;
        private final IJSONFileCreatorListener listener;
        RunnableContentJSONFileCreator(int jsonIndex, IJSONFileCreatorListener callback) {
            Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator jsonIndex = " + jsonIndex + ", " + callback);
            listener = callback;
            mTargetIndex = jsonIndex;
        }

        @Override
        public void run() {
            Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator run ");
            if(listener == null) {
                return;
            }

            Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator run 1");
            JSONObject jsonToFile = new JSONObject();
            String strResultJson;
            boolean isSuccessed = false;

            JSONArray jsonArray = new JSONArray();
            String absolutePath = Utils.getFormatContentAssetFolder(mContext);

            try {
                // Runs on its own thread while other threads may change the map; ConcurrentHashMap
                // iteration does not throw ConcurrentModificationException but may or may not see
                // changes made during the loop.
                for (Map.Entry<String, ContentData> it :mContentDataMap.entrySet()) {
                    JSONObject app = new JSONObject();
                    ContentData cd = it.getValue();
                    //not Visible
                    if(cd.getIsDraft() || cd.getComeFrom().equals("WT") || cd.getPackageName().equals("com.jalvera.defaultscene") ||
                            cd.getPackageName().equals("com.jalvera.minilauncher")){
                        continue;
                    }

                    app.put("packagename", cd.getPackageName());
                    app.put("title", cd.getTitle());
                    app.put("category", cd.getContentCategoryName());
                    String imgAbsolutePath = cd.getLocalSquareImagePath();
                    if(imgAbsolutePath != null) {
                        app.put("assetsquare", imgAbsolutePath.replace(absolutePath, ""));
                    }
                    app.put("utcdate", cd.getLastModifiedDate());
                    app.put("version", cd.getVersionName());
                    app.put("versionCode", cd.getVersionCode());
                    app.put("versionCode", cd.getVersionCode());
                    app.put("size_kb", cd.getInstallSize());
                    app.put("desc", cd.getContentDesc());
                    app.put("author", cd.getAuthor());
                    app.put("comefrom", cd.getComeFrom());

                    jsonArray.put(app);

                }
                Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator run jsonArray.length() = " + jsonArray.length());
                jsonToFile.put("apps", jsonArray);
                strResultJson = jsonToFile.toString();
                Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator " + strResultJson);

                String targetfile = absolutePath + "content_" + mTargetIndex + ".json";
                Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator targetfile " + targetfile);
                // Any file left at this path is removed before writing, and isSuccessed turns true
                // only after the whole UTF-8 payload is written, so a failed write reports false.
                Utils.forceDeleteFile(targetfile);
                File file = new File(targetfile);

                try (BufferedOutputStream buf = new BufferedOutputStream(new FileOutputStream(file))) {
                    buf.write(strResultJson.getBytes(StandardCharsets.UTF_8));
                    isSuccessed = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
            Logger.getInstance().d(TAG, "RunnableContentJSONFileCreator run complete " + isSuccessed );
            // The listener is called on success and on failure alike, with the index this runnable
            // was built with, so the caller can always match the result to its request.
            listener.onFileCreateComplete(isSuccessed, mTargetIndex);
        }  //End of :run
    } //End of :RunnableContentJSONFileCreator

    public String getContentAuthor(String packagename) {
        String author="";
        // Returns an empty string when the package does not pass isCMSNotValid.
        if (isCMSNotValid(packagename))
            return author;
        ContentData cd = mContentDataMap.get(packagename);
        author = cd.getAuthor();
        return author;
    }

    public boolean setProdEnv(boolean value){
        Log.w(TAG, "setProdEnv " + value);
        // Changes the process-wide Consts.prodFlag, not just this controller, and returns the
        // value now in effect.
        Consts.prodFlag = value;
        return Consts.prodFlag;
    }

    public void setKioskModePassword(String aPassword){
        // A null or empty password is not stored, yet it is still sent to every device together
        // with the current kiosk mode.
        if(aPassword == null || aPassword.isEmpty()) {
        } else {
            Logger.getInstance().d(TAG, "setKioskModePassword");
            Utils.setKioskModePassword(mContext, aPassword);
        }
        notifyKioskModePasswordAllHMD(aPassword);
    }

    private void notifyKioskModePasswordAllHMD(String aPassword){
        Logger.getInstance().d(TAG, "notifyKioskModePasswordAllHMD");
        for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
            DeviceData dd = entry.getValue();
            if(bDebug || dd.isConnected()) {
                ServerConnectionManager.getInstance(mContext).notifyKioskModePassword(
                        dd.getID(),
                        aPassword,
                        getKioskMode());
            }
        }
    }

    public void setKioskMode(boolean enable){
        Logger.getInstance().d(TAG, "setKioskMode " + enable);
        notifyEnableKioskModeAllHMD(enable, false);
    }

    public boolean getKioskMode(){
        Logger.getInstance().d(TAG, "getKioskMode " + bEnableKioskMode);
        return bEnableKioskMode;
    }

    private void notifyEnableKioskModeAllHMD(boolean aEnableKioskMode, boolean gotoDefaultScene){
        Logger.getInstance().d(TAG, "notifyEnableKioskModeAllHMD " + aEnableKioskMode + " gotoDS " + gotoDefaultScene);
        // Stored before the loop, so getKioskMode returns the new value even when no device is
        // connected.
        bEnableKioskMode = aEnableKioskMode;

        for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
            DeviceData dd = entry.getValue();
            if(bDebug || dd.isConnected()) {
                ServerConnectionManager.getInstance(mContext).setEnableKioskMode(
                        dd.getID(),
                        aEnableKioskMode);

                // When set, each connected device is also told to start the default scene after
                // kiosk mode is applied.
                if (gotoDefaultScene == true)
                    ServerConnectionManager.getInstance(mContext).startActivity(dd.getID(), "com.jalvera.defaultscene", dd.getName());
            }
        }
    }

    public String getKioskModePassword(){
        String password = Utils.getKioskModePassword(mContext);
        Logger.getInstance().d(TAG, "getKioskModePassword");
        return password;
    }

    public void triggerReloadContent(){
        /*
        clear the Priority task queue
         */
        Logger.getInstance().d(TAG, "triggerReloadContent ");
        // The pending task queue and push jobs are stopped before states are reset and the cloud
        // list is requested again.
        clearPriorityTaskQueue();
        stopAllPushJob();

        for (Map.Entry<String, ContentData> it :mContentDataMap.entrySet()) {
            ContentData cd = it.getValue();
            // Entries from "WT" or "CL" whose clouded state is not 3 go back to 0; entries in
            // state 3 and content from other sources keep their state.
            if (cd.getCloudedState() != 3){
                if (cd.getComeFrom().equals("WT") || cd.getComeFrom().equals("CL")){
                    /*Reset the state to before: 0*/
                    cd.setCloudedState(0);
                }
            }
        }

        // Static flag read through getTriggerReloadState; nothing here clears it once set.
        triggerReload = true;

        prepareCloudContentList();
        return;
    }

    private void clearPriorityTaskQueue()
    {
        // 56: reset the task queue of the foreground service
        Message msg = Message.obtain(null, 56);
        // replyTo lets the foreground service answer this controller's messenger; send failures
        // are only printed.
        msg.replyTo = mCMSControllerMessenger;
        try {
            mForegroundServiceMessenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getFreeModeVisibility(String packageName){
        boolean visible = false;

        // Reports false for packages that fail isCMSNotValid.
        if (isCMSNotValid(packageName)) {
            Logger.getInstance().d(TAG, "getFreeModeVisibility 1 " + packageName + " " + visible);
        } else {
            ContentData cd = mContentDataMap.get(packageName);
            visible = cd.getFreeModeVisibility();
            Logger.getInstance().d(TAG, "getFreeModeVisibility 2 " + packageName + " " + visible);
        }

        return visible;
    }

    /**
     * Refresh the free mode visibility list on a background thread.
     * <p>
     * Updates mContentDataMap and writes the free mode visibility to the database.
     * input format is name1,name2,name3
     */
    public void refreshFreeModeContentList(String aContentPackageName, String aFreeModeIdx) {
        Logger.getInstance().d(TAG, "refreshFreeModeContentList "
                + aContentPackageName + " " + aFreeModeIdx);

        // Parsing and the database queue work run on a new thread so the caller returns at once.
        new Thread(
                new RefreshFreeModeContentListRunnable(
                        aContentPackageName,
                        aFreeModeIdx)
        ).start();
    }
    private class RefreshFreeModeContentListRunnable implements Runnable{
        private  String strName;
        private  String strFreeMode;


        public RefreshFreeModeContentListRunnable(String names, String freeMode){
            strName = names;
            strFreeMode = freeMode;
        }
        @Override
        public void run() {

            Logger.getInstance().d(TAG, "RefreshFreeModeContentListRunnable run");


            // Both inputs are parallel comma lists matched by position: "a,b" with "1,0" gives a
            // the value "1" and b "0". String.split drops trailing empty fields, so "a,b," still
            // counts as two names.
            String[] contentNames = strName.split(",");
            String[] contentFreeMode = strFreeMode.split(",");
            // On a count mismatch nothing is changed, but the view is still told to refresh so it
            // reflects the unchanged state.
            if (contentNames.length != contentFreeMode.length) {
                Logger.getInstance().d(TAG, "error in input name " + contentNames.length + " freeMode = " + contentFreeMode.length);
                if (mListener != null) {
                    mListener.OnDeviceUpdate("", "", EventType.EVENT_TYPE_DEVICE_UPDATE_ALL.getValue(), "FreeMode List Update");
                }
                return;
            }
            Set<String> setA = new HashSet<String>(Arrays.asList(contentNames));
            //update db and cache
            //iterate datamap, figure out message in 'contentNames'
            for (Map.Entry<String, ContentData> it : mContentDataMap.entrySet()) {
                ContentData value = it.getValue();
                if (setA.contains(value.getPackageName()))
                    continue;
                //invisible item already exist in datamap, set it to 0
                value.setFreeModeVisibility(0);
                mContentDataMap.put(value.getPackageName(), value);

                //write this to db
                WriteDBSingleContentDataTask taskDB = new WriteDBSingleContentDataTask();
                taskDB.Init(value, mContext);
                addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, taskDB));
            }

            // Runs after the hiding pass, so a named entry always ends with its given value rather
            // than 0.
            for (int i = 0; i < contentNames.length; ++i) {
                if (mContentDataMap.containsKey(contentNames[i])) {
                    ContentData cd = mContentDataMap.get(contentNames[i]);

                    cd.setFreeModeVisibility(contentFreeMode[i]);
                    mContentDataMap.put(contentNames[i], cd);
                    //db
                    WriteDBSingleContentDataTask taskDB = new WriteDBSingleContentDataTask();
                    taskDB.Init(cd, mContext);
                    addPriorityTaskQueue(new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_UPDATEDATABASE_SINGLE, taskDB));
                }
            }
            //update the whole view
            mListener.OnDeviceUpdate("", "", EventType.EVENT_TYPE_DEVICE_UPDATE_ALL.getValue(), "FreeMode List Update");

            //notify updated freemode json to all the receivers
            for (Map.Entry<String, DeviceData> entry : mDeviceMap.entrySet()) {
                DeviceData dd = entry.getValue();
                // Unlike the other broadcasts, this one ignores bDebug and goes only to connected
                // devices.
                if (dd.isConnected()) {
                    notifyAllContentFreeModeVisibilityOneHMD(dd.getID());
                }
            }
        }
    }

    /**
     * Sends the free mode visibility of all visible content to one device.
     * @param aDeviceID
     */
    private void notifyAllContentFreeModeVisibilityOneHMD(String aDeviceID){
        Logger.getInstance().d(TAG, "notifyAllContentFreeModeVisibilityOneHMD " + aDeviceID);

        DeviceData dd = mDeviceMap.get(aDeviceID);

        if(bDebug || (dd != null && dd.isConnected())) {
            JSONObject jsonToFile = new JSONObject();
            String strResultJson;

            JSONArray jsonArray = new JSONArray();
            try {
                for (Map.Entry<String, ContentData> it :mContentDataMap.entrySet()) {
                    JSONObject app = new JSONObject();
                    ContentData cd = it.getValue();
                    //not Visible
                    if(cd.getIsDraft() || cd.getComeFrom().equals("WT") || cd.getPackageName().equals("com.jalvera.defaultscene") ||
                            cd.getPackageName().equals("com.jalvera.minilauncher")){
                        continue;
                    }

                    app.put("packagename", cd.getPackageName());
                    if(cd.getFreeModeVisibility())
                        app.put("display", "true");
                    else
                        app.put("display", "false");

                    jsonArray.put(app);
                }

                jsonToFile.put("apps", jsonArray);
            }catch(JSONException e){
                e.printStackTrace();
                return;
            }
            strResultJson = jsonToFile.toString();
            Logger.getInstance().d(TAG, "notifyAllContentFreeModeVisibilityOneHMD " + strResultJson);
            ServerConnectionManager.getInstance(mContext).sendContentFreeModeVisibilityJSON(
                    aDeviceID,
                    strResultJson);
        }
    }



    public boolean getTriggerReloadState(){
        return triggerReload;
    }

    public void setFlightMode(boolean state){
        Logger.getInstance().d(TAG, "setFlightMode " + state);
        mFlightMode = state;
    }

    public boolean getFlightMode(){
        return mFlightMode;
    }


    public long getRedeemLifeDay() {
        return RedeemTask.getRedeemLifeDay(mContext);
    }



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
            // whole list updated. The full-screen button disabled above is turned back on before
            // returning.
            if(name_split.length != deviceID_split.length)
            {
                Logger.getInstance().d(TAG, "error in input name " + name_split.length + " deviceId = " + deviceID_split.length);
                StreamingUtils.getInstance().enableFullScreenButton((Activity)mContext, true);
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
                synchronized(mPushJobLock) {
                    // The dummy job stands for "no real job", so only a real job aimed at the
                    // removed device is cancelled.
                    if (mCurrentPushJob != mDummyPushContentJob && mCurrentPushJob != null && mCurrentPushJob.getDeviceID().equals(s)) {
                        ServerConnectionManager.getInstance(mContext).cancelDownload(s);
                        bRundNext = true;
                    }
                }

                mDeviceMap.remove(s);
                // The next push job is arranged only after the lock above is released.
                if(bRundNext)
                    arrangeNextPushJob(null, null, null);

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
                                                                setAllDeviceLastError(targetContentData.getPackageName(), targetContentData.getLastModifiedDate(), -3);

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
