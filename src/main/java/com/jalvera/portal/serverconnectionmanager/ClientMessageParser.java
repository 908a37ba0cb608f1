/*
 * Parses text messages from one device and turns each into a call on an OnSCMEventListener. A
 * message is either the literal ping, answered with hello, or a JSON object whose api field picks
 * which fields to read and which listener method to call. Unknown api values are ignored. Every
 * non-null message refreshes a last-message timestamp that callers read to see how recently the
 * device spoke. Listener calls run while holding the listener's monitor, so dispatches from
 * parsers that share one listener happen one at a time.
 */
package com.jalvera.portal.serverconnectionmanager;

import android.util.Log;

import com.jalvera.portal.common.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientMessageParser {

    private static final String TAG = "serverCM";

    /**
     * This receives every parsed event and is also the lock for dispatch. It must be non-null when
     * a JSON message arrives, or the synchronized block throws.
     */
    private OnSCMEventListener scmEventListener;

    /**
     * These are the JSON key names; the api value is matched against command constants such as
     * download, install or deviceInfo.
     */
    public static final String API = "api";
    private static final String PERCENT = "percent";
    public static final String APKNAME = "apk";
    public static final String PACKAGE = "package";
    public static final String VERSION = "version";

    private static final String STATUS = "status";
    public static final String BATTERY = "battery";
    public static final String MODEL_NAME = "modelname";
    /**
     * The single coba value is reported in the R position when no split is given; cobar and cobal
     * are passed as the R and L levels.
     */
    public static final String CONTROLLER_BATTERY = "coba";
    public static final String CONTROLLER_BATTERY_R = "cobar";
    public static final String CONTROLLER_BATTERY_L = "cobal";
    public static final String STORAGE = "storage";
    public static final String DEVICE_INFO = "deviceInfo";
    public static final String APP_LIST = "applist";
    public static final String APP_MAP = "map";
    public static final String USER_BI = "userbi";
    public final static String NUMBERCHANGE = "numberChange";
    private static final String SN = "sn";
    public final static String DEVICE_NUMMBER = "deviceNumber";
    public final static String DOWNLOAD = "download";
    public final static String INSTALL = "install";
    public final static String UNINSTALL = "uninstall";
    public final static String START = "start";
    public final static String STOP = "stop";
    public final static String CANCEL_DOWNLOAD = "cancelDownload";
    public final static String CANCEL_WTC_DOWNLOAD = "cancelWTCDownload";
    public final static String DOWNLOADWTC = "downloadwtc";
    public final static String UNINSTALLWTC = "uninstallwtc";
    public final static String STARTWTC = "startwtc";
    public final static String DOWNLOAD_STATUS = "downloadStatus";
    public final static String DOWNLOAD_STATUS_RUNNING = "running";
    public final static String DOWNLOAD_STATUS_STOP = "stop";


    public final static String STARTACTION = "startaction";


    //**** 디바이스 연동 attribute, command
    public final static String LASTMODIFIEDDATE = "lastmodifieddate";


    public final static String WTCSCENE = "wtcscene";
    public final static String WTCSCENE_CHANGED = "runningwtcsceneStatus";
    public final static String WTCCONTENT_ID = "wtccontentid";
    public final static String WTCSCENE_ID = "wtcsceneid";

    //****

    public final static String SEND_CONTENTJSON = "sendcontentjson";
    public final static String SEND_ASSETS = "sendassets";

    //******************** NEW SPEC ********************//
    public final static String SEND_STATUS = "sendstatus";
    public final static String SET_KIOSKMODE_ENABLE = "setkioskmodeenable";
    public final static String SET_KIOSKMODE_PASSWORD = "setkioskmodepassword";
    public final static String SET_FREEMODEDISPLAY ="setfreemodedisplay";
    public final static String SET_PLAYINGMODE = "setplayingmode";
    //******************** NEW SPEC ********************//

    private Date lastMessageDate = null;

    /**
     * Called for every non-null message, including ping, before any parsing, so even malformed
     * JSON counts as activity.
     */
    private void setLastMessageTime() {
        synchronized(this) {
            lastMessageDate = new Date();
        }
    }
    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public ClientMessageParser(OnSCMEventListener scmEventListener) {
        // The clock starts here, so getLastMessageDate returns a date even before the first
        // message arrives.
        lastMessageDate = new Date();
        this.scmEventListener = scmEventListener;
    }

    /**
     * 걍 받은 문자열을 분석만
     * @param deviceHashId  메시지를 보낸 디바이스
     * @param message   입력값
     * @return          유의미한 결과를 반환
     */
    public String parseMessage(String deviceHashId, String message) {
        // A null message returns null without touching the timestamp.
        if(message == null)
            return null;

        setLastMessageTime();

        // The keep-alive check runs before JSON parsing, so ping is the only input that yields a
        // non-null result.
        if(message.equals("ping"))
            return "hello";

        try {

            // Any JSONException from here on is caught below, including a missing api key or a
            // required field absent in a branch. The remaining listener call for that message is
            // then skipped, and null is returned.
            JSONObject json = new JSONObject(message);

            String api = json.getString(API);


            synchronized(scmEventListener) {

                switch (api) {
                    case DOWNLOAD: {
                        int state = json.getInt(PERCENT);
                        String content = json.getString(APKNAME);
                        String packageName = json.getString(PACKAGE);
                        String version = json.optString(VERSION,"");
                        // A percent of 100 or -1 marks the end of a download, so the manager is
                        // notified before the listener; a percent of 55, for example, reaches only
                        // the listener. Version is optional here and defaults to an empty string.
                        if(state == 100 || state == -1) {
                            ServerConnectionManager.downloadApkFinish(deviceHashId, content, packageName);
                        }
                        scmEventListener.downloadApkStatus(deviceHashId, content, state, packageName, version);
                        break;
                    }
                    case INSTALL: {

                        String content = json.getString(APKNAME);
                        int state = json.getInt(STATUS);
                        String packageName = json.getString(PACKAGE);
                        // Unlike download, install requires a version; without one getString
                        // throws and no install status is delivered.
                        String version = json.getString(VERSION);

                        scmEventListener.installApkStatus(deviceHashId, content, state, packageName, version);
                        break;
                    }
                    case UNINSTALL: {
                        String packageName = json.getString(PACKAGE);
                        int state = json.getInt(STATUS);

                        scmEventListener.uninstallPackageStatus(deviceHashId, packageName, state);
                        break;
                    }
                    case NUMBERCHANGE: {
                        int number = json.getInt(STATUS);
                        scmEventListener.numberChangeStatus(deviceHashId, number);
                        break;
                    }
                    case START: {
                        String packageName = json.getString(PACKAGE);
                        int state = json.getInt(STATUS);

                        scmEventListener.startActivityStatus(deviceHashId, packageName, state);
                        break;
                    }
                    case STOP: {
                        String packageName = json.getString(PACKAGE);
                        int state = json.getInt(STATUS);

                        scmEventListener.stopActivityStatus(deviceHashId, packageName, state);
                        break;
                    }

                    case DEVICE_INFO: {
                        // Prefers split R and L levels; when cobar is present, cobal must be too.
                        // Failing that, it uses the single coba value as R with L set to -1, and
                        // -1 for both when neither key exists. Battery and storage are always
                        // required.
                        if (json.has(CONTROLLER_BATTERY_R)) {
                            scmEventListener.deviceInfoStatus(deviceHashId, json.getInt(BATTERY), json.getInt(STORAGE), json.getInt(CONTROLLER_BATTERY_R), json.getInt(CONTROLLER_BATTERY_L));
                        } else if (json.has(CONTROLLER_BATTERY)) {
                            Logger.getInstance().d(TAG, "Battery Fall back");
                            scmEventListener.deviceInfoStatus(deviceHashId, json.getInt(BATTERY), json.getInt(STORAGE), json.getInt(CONTROLLER_BATTERY), -1);
                        } else {
                            Logger.getInstance().d(TAG, "deviceInfo CONTROLLER_BATTERY_NOTFOUND");
                            scmEventListener.deviceInfoStatus(deviceHashId, json.getInt(BATTERY), json.getInt(STORAGE), -1, -1);
                        }
                        break;
                    }
                    case BATTERY: {
                        scmEventListener.batteryStatus(deviceHashId, json.getInt(BATTERY));
                        break;
                    }
                    case STORAGE: {
                        scmEventListener.storageStatus(deviceHashId, json.getInt(STORAGE));
                        break;
                    }
                    case CONTROLLER_BATTERY: {
                        // Unlike deviceInfo, the split form here needs both cobar and cobal. A
                        // message with api coba and coba 80 reports 80 as R and -1 as L.
                        if (json.has(CONTROLLER_BATTERY_R) && json.has(CONTROLLER_BATTERY_L)) {
                            scmEventListener.controllerBatteryStatus(deviceHashId, json.getInt(CONTROLLER_BATTERY_R), json.getInt(CONTROLLER_BATTERY_L));
                        } else if (json.has(CONTROLLER_BATTERY)) {
                            Logger.getInstance().d(TAG, "Fall back");
                            scmEventListener.controllerBatteryStatus(deviceHashId, json.getInt(CONTROLLER_BATTERY), -1);
                        } else {
                            Logger.getInstance().d(TAG, "CONTROLLER_BATTERY_NOTFOUND");
                            scmEventListener.controllerBatteryStatus(deviceHashId, -1, -1);
                        }
                        break;
                    }
                    case APP_LIST: {
                        // The model name is optional: a missing key is caught locally, so the app
                        // list is still delivered.
                        try {
                            scmEventListener.modelNameUpdate(deviceHashId, json.getString(MODEL_NAME));
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        // The map value is fetched as a string and parsed into its own JSONObject
                        // before it reaches the listener.
                        JSONObject appMap = new JSONObject(json.getString(APP_MAP));
                        scmEventListener.appList(deviceHashId, appMap);
                        break;
                    }
                    case USER_BI: {
                        scmEventListener.updateUserBI(deviceHashId, json.getString(USER_BI));
                        break;
                    }

                    case WTCSCENE_CHANGED: {
                        // Both ids are required and passed through unchanged.
                        String wtcContentId = json.getString(WTCCONTENT_ID);
                        String wtcSceneId = json.getString(WTCSCENE_ID);
                        scmEventListener.onWTCSceneChanged(deviceHashId, wtcContentId, wtcSceneId);
                        break;
                    }
                    case DOWNLOAD_STATUS: {
                        // The status value sits under the same key as the api name.
                        scmEventListener.downloadStatus(deviceHashId, json.getString(DOWNLOAD_STATUS));
                        break;
                    }

                    // Unrecognised api values are ignored, including command names defined above
                    // that this switch does not handle.
                    default: {
                        break;
                    }
                }
            }// synchronized end
        } catch (JSONException exception) {
            // Parse failures are logged along with the raw message and swallowed; the caller gets
            // null, as for a handled message.
            exception.printStackTrace();
            Log.d(TAG, message + " " + exception);
        }

        // Handled JSON messages produce no reply string.
        return null;
    }
}
