package com.jalvera.portal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import com.jalvera.portal.asynctasks.FetchCloudConfigTask;
import com.jalvera.portal.asynctasks.FetchSideLoadConfigTask;
import com.jalvera.portal.asynctasks.FetchSideLoadContentTask;
import com.jalvera.portal.asynctasks.ReadDBCategoryDataTask;
import com.jalvera.portal.asynctasks.ReadDBContentDataTask;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;
import com.jalvera.portal.streaming.StreamingCallback;
import com.jalvera.portal.streaming.StreamingStateActions;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

public class CMSController {
    private String TAG = "jalvera.portal.CMSController";
    @Deprecated
    private volatile static CMSController instance;
    private static Context appContext;
    private Context mContext;

    private String mCurrentContentPackageName = null;
    private String mLiveStreamingSelectedDeviceID = "";
    private String mLiveStreamingCandidatedDeviceID = "";
    private String mLiveStreamingViewingDeviceID = "";
    private boolean mLiveStreamingSuspended = false;
    /**
     * Static and volatile, so the is... queries read the latest state written from callback
     * threads. The state is shared by every instance.
     */
    private volatile static StreamingStates mStreamingState = StreamingStates.Init;

    private static boolean bForegroundServiceEnabled = false;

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

    private final ClientStatesCallback mClientStatesCallback = new ClientStatesCallback() {
        @Override
        public void onStatesChanged(ClientStates states) {
            super.onStatesChanged(states);
            Logger.getInstance().d(TAG,"ClientStatesCallback onStatesChanged: " + states);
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

        // Flop mode is stored on the candidate device's DeviceData when it is in mDeviceMap. Then
        // the same reselect, stop and restart sequence runs.
        @Override
        public void onFlopModeChanged(StreamingFlopMode mode) {
            Logger.getInstance().d(TAG,"onFlopModeChanged " + mode);
            if (mLiveStreamingSelectedDeviceID != null) {
                DeviceData deviceData = mDeviceMap.get(mLiveStreamingCandidatedDeviceID);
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
    private String mStrDraftContentID;
    private IJSONFileCreatorListener mIJSONFileCreatorListener;
    private volatile int mContentJSONFileIndex;

    /**
     * This field is static. setListener on any instance replaces the listener for every instance,
     * and it outlives the instance that set it.
     */
    private static CMSManagerListener mListener;

    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    private CopyOnWriteArrayList<ContentData> mContentList;

    private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;
    private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;

    private CopyOnWriteArrayList<String> mAccountList;

    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;
    private PriorityBlockingQueue<PushContentJob> mPushContentJobQueue;

    /**
     * The dummy job stands for "no job". mCurrentPushJob and mSuspendPushJob start as this object
     * rather than null.
     */
    private PushContentJob mDummyPushContentJob;
    private PushContentJob mCurrentPushJob;
    private PushContentJob mSuspendPushJob;

    private StreamingMonitorThread streamingMonitorThread;

    Messenger mForegroundServiceMessenger;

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
}
