package com.jalvera.portal;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import com.obroren.htcviveclient.connection.ClientStates;
import com.jalvera.portal.asynctasks.CheckNetworkConnectionTask;
import com.jalvera.portal.asynctasks.InstallControllerUpdateTask;
import com.jalvera.portal.asynctasks.LoginTask;
import com.jalvera.portal.asynctasks.LogoutTask;
import com.jalvera.portal.asynctasks.RedeemTask;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingStateActions;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Central controller for content, device and account lists, the push-job queue and live-streaming
 * state. Most methods cast mContext to Activity, so it must hold an Activity or those calls throw
 * ClassCastException.
 */
public class CMSController {

    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private CopyOnWriteArrayList<ContentData> mContentList;
    private CopyOnWriteArrayList<String> mAccountList;
    private PriorityBlockingQueue<PushContentJob> mPushContentJobQueue;
    private String TAG = "jalvera.portal."
            + CMSController.class.getSimpleName();
    private Context mContext;
    private ILoginListener mLoginListener;
    private ILogoutListener mLogoutListener;
    private IRedeemListener mRedeemListener;
    private static CMSManagerListener mListener;
    private PushJobMonitorThread mPushJobMonitorThread;

    /**
     * Sentinel for "no job". mCurrentPushJob and mSuspendPushJob are set to this object instead of
     * null, so idle checks must test for both null and this instance.
     */
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;
    private PushContentJob mSuspendPushJob;
    private String mStrDraftContentID;
    private String mLiveStreamingSelectedDeviceID = "";
    private String mLiveStreamingCandidatedDeviceID = "";
    private String mLiveStreamingViewingDeviceID = "";
    private boolean mLiveStreamingSuspended = false;
    /**
     * Static and volatile, so a state written on one thread is seen by reads on any other thread.
     */
    private static volatile StreamingStates mStreamingState = StreamingStates.Init;

    Messenger mForegroundServiceMessenger;
    boolean mBound;

    private boolean bSCMServerStarted = false;

    // Polls the download status of the current push job once a minute.
    class PushJobMonitorThread extends Thread {
        /**
         * The loop ends only on interrupt. An interrupt during the 60 000 ms sleep lands in the
         * catch, which ends the thread.
         */
        public void run() {
            Logger.getInstance().d(TAG, "PushJobMonitorThread run");
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // A null or dummy job means nothing is downloading, so no status query is
                    // sent.
                    if (mCurrentPushJob != null && mCurrentPushJob != mDummyPushContentJob)
                        ServerConnectionManager.getInstance(mContext).getDownloadStatus(
                                mCurrentPushJob.getDeviceID());
                    Thread.sleep(1000 * 60);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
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
        synchronized (mCurrentPushJob) {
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
        return Utils.getFormatSideLoadFolder();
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

}
