package com.jalvera.portal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import com.jalvera.portal.asynctasks.CheckNetworkConnectionTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.DeviceConnectionStatus;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
                    synchronized (mCurrentPushJob) {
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

}
