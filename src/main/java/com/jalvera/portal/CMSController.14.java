package com.jalvera.portal;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.jalvera.portal.asynctasks.RedeemTask;
import com.jalvera.portal.asynctasks.WriteDBSingleContentDataTask;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.EventType;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds device and content state, builds JSON lists of visible content and sends them, with kiosk
 * mode settings, to devices through ServerConnectionManager.
 */
public class CMSController {
    private String TAG = "jalvera.portal.CMSController";

    private static boolean bDebug = false; /* for debug only */
    /**
     * Static, so the value is shared by every instance of this class.
     */
    public static boolean mFlightMode = false;
    private static CMSManagerListener mListener;

    private static boolean triggerReload = false;

    /*
    Major Data Structure
     */
    private Context mContext;
    private ConcurrentHashMap<String, DeviceData> mDeviceMap;
    private ConcurrentHashMap<String, ContentData> mContentDataMap;


    Messenger mForegroundServiceMessenger;      //message interface





    private Messenger mCMSControllerMessenger = null;


    private boolean bEnableKioskMode = true;

    private IJSONFileCreatorListener mIJSONFileCreatorListener;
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


}
