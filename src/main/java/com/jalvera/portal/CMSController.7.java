package com.jalvera.portal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;

import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import com.jalvera.portal.asynctasks.CheckModuleUpdateTask;
import com.jalvera.portal.asynctasks.DownloadClientModuleAPKTask;
import com.jalvera.portal.asynctasks.DownloadContentAssetTask;
import com.jalvera.portal.asynctasks.InstallControllerUpdateTask;
import com.jalvera.portal.asynctasks.WriteDBCategoryDataTask;
import com.jalvera.portal.asynctasks.WriteDBContentDataTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.BiLoggerHelper;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ContentStatusType;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.FetchType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.streaming.StreamingStates;
import com.jalvera.portal.streaming.StreamingUtils;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps content and category data from fetches in maps keyed by name, with list snapshots for
 * index access, and hands all work to ForegroundService as PriorityControllerTask messages.
 */
public class CMSController {

    private static boolean bForegroundServiceEnabled;

    /**
     * Shared by all instances and reset to Init on every InitCMSController call.
     */
    private static volatile StreamingStates mStreamingState = StreamingStates.Init;

    private boolean bSCMServerStarted = false;

    private Context mContext;

    /**
     * Static, so the flag is shared by all instances.
     */
    private static boolean triggerReload = false;
    private ConcurrentHashMap<String, ContentData> mUpdatingContentDataMap;

    private IContentFetchListener mContentFetchListener;
    private IModuleFetchListener mModuleFetcherListener;
    private IModuleDownloadListener mModuleDownloadListener;

    /**
     * Keyed by package name; the content getters below look entries up here.
     */
    private ConcurrentHashMap<String, ContentData> mContentDataMap;
    /**
     * Null until the first sideload or CLOUDWTC fetch finishes.
     */
    private CopyOnWriteArrayList<ContentData> mContentList;
    private ConcurrentHashMap<String, CMSCategory> mCMSCategoryMap;
    /**
     * Rebuilt from mCMSCategoryMap on each full fetch; readers iterate a stable copy.
     */
    private CopyOnWriteArrayList<CMSCategory> mCMSCategoryList;

    // Manage Local Server
    Messenger mForegroundServiceMessenger = null;

    /** Messenger for communicating with the service. */
    private Messenger mCMSControllerMessenger;

    private String TAG = "jalvera.portal.CMSController";

    private long datetimeStart;
    private String mCandidateContentPackageName = null;

    private static CMSManagerListener mListener = null;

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

                        int installSize = Utils.getClientModuleDownloadedInstallSize(mContext, "com.jalvera.minilauncher", Consts.DefaultModelName);
                        clientModule.setInstallSize(installSize);

                        int installedVer = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.minilauncher", Consts.DefaultModelName);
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

                        int installSize = Utils.getClientModuleDownloadedInstallSize(mContext, "com.jalvera.defaultscene", Consts.DefaultModelName);
                        defaultScene.setInstallSize(installSize);

                        int installedVer = Utils.getClientModuleDownloadedVersionCode(mContext, "com.jalvera.defaultscene", Consts.DefaultModelName);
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
                                                contentData.getLastModifiedDate(), Consts.DownloadFirstTime, mContentAPKDownloadListener);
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
}
