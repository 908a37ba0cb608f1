/*
 * Shared constants for the portal: server base URLs per environment, sideload file names, integer
 * codes for controller tasks and for messages, error and login result codes, default limits,
 * content-source and content-state markers, and a logging tag. Most fields are compile-time
 * constants, but several public static fields are not final and act as process-wide settings that
 * any code can reassign, with every later reader seeing the new value. The task codes and the
 * message codes are two separate integer families that reuse the same numbers (both have a 0x01),
 * so a bare number does not say which family it belongs to.
 */
package com.jalvera.portal.common;

public final class Consts {
    /**
     * Base URLs for each server environment; stage and prod also have separate account hosts
     * below, so content and account calls for the same environment go to different hosts.
     */
    public static final String HOST_PROD = "https://www.cms.example";
    public static final String HOST_DEV = "http://10.116.105.45:9781";
    public static final String HOST_QA = "http://10.222.135.59:9082";
    public static final String HOST_STAGE_WTC = "http://10.116.105.20:8000";
    public static final String HOST_STAGE = "https://www-stage-usw2.cms.example";
    public static final String HOST_TO_ACCOUNT_STAGE = "https://account-stage-usw2.cms.example";
    public static final String HOST_TO_ACCOUNT_PROD = "https://account.cms.example";
    /**
     * Not final: starts true, and any code may flip it at run time, so its value is whatever was
     * last assigned rather than a fixed setting.
     */
    public static boolean prodFlag = true;
    /**
     * Mutable like prodFlag, starting false.
     */
    public static boolean DeviceConnectedDebug = false;

    /**
     * File names for sideloaded data; content, config and device data use .txt names while the
     * account file uses .json, so a lookup by extension would not find all four.
     */
    public static final String SIDELOAD_CONTENT_JSON = "content_json.txt";
    public static final String SIDELOAD_CONFIG_JSON = "config_json.txt";
    public static final String SIDELOAD_DEVICS_JSON = "device_json.txt";
    public static final String SIDELOAD_ACCOUNT = "tocs-account.json";

    /**
     * Controller task codes; with the groups below they fill every value from 0x01 to 0x1d exactly
     * once, so a new task code needs a value outside that range to stay distinct.
     */
    public static final int CONTROLLER_TASK_CHECKNETWORKCONNECTION = 0x01;
    public static final int CONTROLLER_TASK_DELETEASSET = 0x06;
    public static final int CONTROLLER_TASK_HOUSECLEANING = 0x1d;

    public static final int CONTROLLER_TASK_UNSUBSCRIBE = 0x09;
    public static final int CONTROLLER_TASK_DELETEAPK = 0x08;
    public static final int CONTROLLER_TASK_CHECKMOUDULEUPDATE = 0x0a;
    public static final int CONTROLLER_TASK_DOWNLOADMODULE = 0x0b;
    public static final int CONTROLLER_TASK_PREPARECONTENTLIST_DB = 0x0c;
    public static final int CONTROLLER_TASK_PREPARECONTENTLIST_SIDELOAD = 0x0d;
    public static final int CONTROLLER_TASK_PREPARECONTENTLIST_CLOUD = 0x0e;
    public static final int CONTROLLER_TASK_PREPARECONTENTLIST_CLOUDWTC = 0x0f;
    public static final int CONTROLLER_TASK_PREPAREDEVICELIST = 0x13;
    public static final int CONTROLLER_TASK_DOWNLOADAPK_Prior = 0x10;
    public static final int CONTROLLER_TASK_INSTALLCONTENT_Prior = 0x11;
    public static final int CONTROLLER_TASK_INSTALLCONTENT = 0x12;
    public static final int CONTROLLER_TASK_SUBSCRIBE = 0x14;
    public static final int CONTROLLER_TASK_SORTINGCONTENTLIST = 0x15;
    public static final int CONTROLLER_TASK_UPDATEDATABASE = 0x16;
    public static final int CONTROLLER_TASK_UPDATEDATABASE_SINGLE = 0x17;
    public static final int CONTROLLER_TASK_DELETEDATABASE_SINGLE = 0x18;
    public static final int CONTROLLER_TASK_DOWNLOADASSET = 0x19;
    public static final int CONTROLLER_TASK_DOWNLOADAPK = 0x1a;
    public static final int CONTROLLER_TASK_DOWNLOADAPK_LOWPRIOR = 0x1b;
    public static final int CONTROLLER_TASK_CLIENTCONTENTSYNC = 0x1c;

    /**
     * Config and login task codes occupy the low end of the same range, 0x02 to 0x07, interleaved
     * with the codes declared above.
     */
    public static final int CONTROLLER_TASK_GETSIDELOADCONFIG = 0x05;
    public static final int CONTROLLER_TASK_GETCLOUDCONFIG = 0x07;
    public static final int CONTROLLER_TASK_LOGIN = 0x03;
    public static final int CONTROLLER_TASK_LOGOUT = 0x02;
    public static final int CONTROLLER_TASK_REDEEM = 0x04;

    /**
     * Package names of the controller, default scene and mini launcher modules.
     */
    public static final String Module_PackageName_Controller = "com.jalvera.ccs";
    public static final String Module_PackageName_DefaultScene = "com.jalvera.defaultscene";
    public static final String Module_PackageName_MiniLauncher = "com.jalvera.minilauncher";

    /**
     * Not final, unlike the package names above, so its value can be replaced at run time.
     */
    public static String SpecialPackageName_DeviceID = "deviceID";

    /**
     * Message codes; every MSG_ constant in this class is distinct, and together they run
     * contiguously from 0x01 up to 0x38, with 0x64, 0x72, 0xC6 and 0xC7 standing apart. More MSG_
     * constants appear further down the class, so check all of them before choosing a new value.
     */
    public static final int MSG_ERRORMSG = 0XC7;
    public static final int MSG_CONTENTUPDATEALL = 0X01;
    public static final int MSG_CONTENTUPDATE = 0X02;
    public static final int MSG_DELETEASSET = 0X03;
    public static final int MSG_DOWNLOADASSET = 0X0E;
    public static final int MSG_DOWNLOADASSET_COMPLETE = 0X72;
    public static final int MSG_DOWNLOADAPK = 0X0F;
    public static final int MSG_DELETEAPK = 0X06;
    public static final int MSG_HOUSECLEANING = 0X04;
    public static final int MSG_CHECKMODULEUPDATE = 0X07;
    public static final int MSG_DOWNLOADMODULE = 0X08;
    public static final int MSG_UNSUBSCRIBE = 0X05;
    public static final int MSG_PREPARECONTENTLIST = 0X09;
    public static final int MSG_PREPAREDEVICELIST = 0X0A;
    public static final int MSG_SUBSCRIBE = 0X0B;
    public static final int MSG_SORTINGCONTENTLIST = 0X0C;
    public static final int MSG_UPDATEDATABASE = 0X0D;
    public static final int MSG_DEVICEUPDATEALL = 0X12;
    public static final int MSG_DEVICEAPPLISTUPDATE = 0X13;
    public static final int MSG_CONTENTSTATUS_UPDATE = 0X14;
    public static final int MSG_DEVICESTATUS_UPDATE = 0X15;
    public static final int MSG_STARTSCMSERVER = 0X11;
    public static final int MSG_CLIENTCONTENTSYNC = 0X10;
    public static final int MSG_STOPSCMSERVER = 0X32;
    public static final int MSG_CONTENTDOWNLOADPROGRESS_UPDATE = 0X21;
    public static final int MSG_STARTCHECKNETWORK = 0XC6;

    public static final int MSG_PUTPRIORITYTASKQUEUE = 0X16;
    public static final int MSG_QUERYALLDEVICEBATTERYLEVEL = 0X17;
    public static final int MSG_QUERYSINGLEDEVICEBATTERYLEVEL = 0X18;

    public static final int MSG_CLIENTBATTERYLEVELCHANGE = 0X19;
    public static final int MSG_CONTROLLERBATTERYLEVELCHANGE = 0X1A;
    public static final int MSG_CLIENTCONNECTIONCHANGE = 0X1C;
    public static final int MSG_CLIENTAVAILABLESPACECHANGE = 0X1B;

    public static final int MSG_CONTENT_STATUS_CHANGE = 0x1d;
    public static final int MSG_DEVICEDOWNLOAD_UPDATE = 0x1e;
    public static final int MSG_DEVICEINSTALL_UPDATE = 0x1f;
    public static final int MSG_DEVICEUNINSTALL_UPDATE = 0x20;
    public static final int MSG_ERR_DEVICE_CONTENT_UPDATE = 0x24;
    public static final int MSG_ERR_BE_FAILED = 0X26;
    public static final int MSG_ERR_AUTH_FAILED = 0X25;

    public static final int MSG_ERR_UPDATE_CONTROLLER_NO_SPACE = 0X22;
    public static final int MSG_ERR_UPDATE_CONTROLLER_RETRY_FAILED = 0X23;

    public static final int MSG_ERR_UPDATE_CONTROLLER_RETRY_FAILED_NONFORCE = 0X2F;
    public static final int MSG_ERR_IPSERVER_REGISTER_FAILED = 0X34;
    public static final int MSG_ERR_UPDATE_CONTROLLER_NO_SPACE_NONFORCE = 0X2E;

    public static final int MSG_CONNECTDEVICE = 0X2D;
    public static final int MSG_DISCONNECTDEVICE = 0X2C;

    public static final int MSG_STREAM_SIZE_CHANGE = 0X27;
    public static final int MSG_STARTSTREAM_RESULT = 0X28;
    public static final int MSG_STOPSTREAM_RESULT = 0X29;
    public static final int MSG_SDSUPPORT_SELECTED_UPDATE = 0X2B;

    public static final int MSG_DISTANCE = 0X64;

    public static final int MSG_REARRANGE_RUNNINGCONTENT_DOWNLOADTASK = 0X35;
    public static final int MSG_DEVICE_WTCSCENEE_UPDATE = 0X36;

    public static final int MSG_STREAM_SELECTED_UPDATE = 0X2A;

    /**
     * Mutable counter-style setting that starts at 1.
     */
    public static int DownloadFirstTime = 1;

    /**
     * Zero means no error and each failure kind is a distinct negative value, so the sign alone
     * separates success from failure.
     */
    public static final int ERRORCODE_DEVICE_CONTENT_NOERROR = 0x00;
    public static final int ERRORCODE_DEVICE_CONTENT_DOWNLOAD_FAILED = -0x01;
    public static final int ERRORCODE_DEVICE_CONTENT_INSTALL_FAILED = -0x02;
    public static final int ERRORCODE_DEVICE_CONTENT_NETWORK_DOWNLOAD_FAILED = -0x03;

    /**
     * Error log codes; declared out of order (C0003 after C0006) but each value is distinct.
     */
    public static final String ErrorLogMsg_C0001 = "C0001";
    public static final String ErrorLogMsg_C0002 = "C0002";
    public static final String ErrorLogMsg_C0004 = "C0004";
    public static final String ErrorLogMsg_C0005 = "C0005";
    public static final String ErrorLogMsg_C0006 = "C0006";
    public static final String ErrorLogMsg_C0003 = "C0003";
    public static final String ErrorLogMsg_C0007 = "C0007";

    public static final String CONTENT_UPDATE_PUBLISH = "Content Data Publish";

    public static final int Default_ConnectionTimeout = 60;
    /**
     * 32768 is 32 × 1024.
     */
    public static final int Default_Storage = 32768;
    public static final int Default_StartStreamingBubble = 5;
    public static final int Default_StopStreamingBubble = 5;

    /**
     * 30 * 24 * 60 * 60 = 2,592,000, the number of seconds in 30 days; multiplying it by 1000 in
     * int arithmetic would exceed Integer.MAX_VALUE (2,147,483,647) and overflow, so a millisecond
     * form needs long arithmetic.
     */
    public static final int Default_DeleteTTL = 30 * 24 * 60 * 60;


    /**
     * 1024 * 1024 = 1,048,576; dividing a byte count by it gives mebibytes, e.g. 3,145,728 /
     * MBFactor = 3.
     */
    public static final int MBFactor = 1024 * 1024;

    /**
     * Application identifiers for stage and prod, paired like the host constants above.
     */
    public static final String ApplicationID_STAGE = "YOUR_APPLICATION_ID_STAGE";
    public static final String ApplicationID_PROD = "YOUR_APPLICATION_ID_PROD";

    /**
     * Two-letter tags that mark where a content item came from: cloud, sideload or WTC.
     */
    public static final String COMEFROM_CLOUD = "CL";
    public static final String COMEFROM_SIDELOAD = "SL";
    public static final String COMEFROM_WTC = "WT";

    /**
     * Content states are declared out of numeric order; INIT is 0, CloudRemoved 1, CloudAlive 2
     * and Deleted 3, each distinct.
     */
    public static final int CONTENTSTATE_CloudAlive = 2;

    public static final int CONTENTSTATE_CloudRemoved = 1;

    public static final int CONTENTSTATE_Deleted = 3;

    public static final int CONTENTSTATE_INIT = 0;

    /**
     * Text form of the CloudRemoved state, for places that store the state as a string rather than
     * as the int above.
     */
    public static final String CONTENTSTATE_CloudRemoved_String = "CloudRemoved";

    /**
     * Suffix string for assets whose download has not finished.
     */
    public static final String AssetDownloadTmp_POSTFIX=".tmp";

    /**
     * Holds the same value as GOOGLE_DNS, so the default and the Google entry are interchangeable;
     * ALiBaBa_DNS is the only different resolver here.
     */
    public static final String DEFAULT_DNS = "8.8.8.8";

    public static final String GOOGLE_DNS = "8.8.8.8";

    public static final String ALiBaBa_DNS = "223.5.5.5";

    /**
     * These fields are not final; PlayingModeFree (0) and PlayingModeLocked (1) are distinct mode
     * values, and the strings are plain labels.
     */
    public static String DefaultModelName = "default";
    public static int PlayingModeFree = 0;
    public static int PlayingModeLocked = 1;
    public static String Notsubscribed = "Notsubscribed";
    public static String OptIn = "optin";

    /**
     * A long, and mutable, so the retry limit can be changed at run time.
     */
    public static long RetryMax = 4;


    /**
     * Evaluates to 20,000; it is not on the same scale as the bare 60 of
     * Default_ConnectionTimeout, so the two are not interchangeable.
     */
    public static final int CONNECTIONREADTIMEOUT = 20 * 1000;

    /**
     * Mutable strings whose values equal their own field names.
     */
    public static String SIDELOAD_GALLERY_DefaultPath = "SIDELOAD_GALLERY_DefaultPath";
    public static String SIDELOAD_GALLERY_DefaultTitle = "SIDELOAD_GALLERY_DefaultTitle";

    /**
     * Category, thumbnail, APK and content error codes; each value from -2000 to -2015 is used
     * exactly once, with the general -2000 declared last. The three DuplicatedAPK codes split a
     * duplicate APK into Less, Equal and Bigger cases.
     */
    public static final String CATEGORYNAME_OTHERS = "Others";
    public static final int ERRORCODE_DuplicatedCategory = -2003;
    public static final int ERRORCODE_ReadOnlyCategory = -2002;
    public static final int ERRORCODE_SameCategory = -2001;
    public static final int ERRORCODE_InvaidCategory = -2004;
    public static final int ERRORCODE_ThumbnailMoveFailed = -2005;
    public static final int ERRORCODE_ThumbnailInvaidFormat = -2006;
    public static final int ERRORCODE_DuplicatedTitle =  -2007;
    public static final int ERRORCODE_ParseAPKFailed = -2008;
    public static final int ERRORCODE_DuplicatedAPKLess = -2009;
    public static final int ERRORCODE_DuplicatedAPKEqual = -2010;
    public static final int ERRORCODE_DuplicatedAPKBigger = -2011;
    public static final int ERRORCODE_InconsistentPackageName = -2012;
    public static final int ERRORCODE_CopyAPKFailed=-2013;
    public static final int ERRORCODE_APKNotEnoughSpace = -2014;
    public static final int ERRORCODE_DuplicatedContent=-2015;
    public static final int ERRORCODE_ContentUpdateFailed=-2000;

    /**
     * Host part of HOST_PROD without its scheme.
     */
    public static final String DOMAIN_JALVERA = "www.cms.example";

    /**
     * Highest code in the contiguous message run; the next free value above it is 0x39.
     */
    public static final int MSG_STOPALLPRIORITYTASK = 0X38;


    /**
     * Failure results are -1 and 0, so success (1) is the only positive value.
     */
    public static final int COMMAND_DOWNLOAD_FAILED=-1;
    public static final int COMMAND_FAILED=0;
    public static final int COMMAND_SUCCESS=1;

    /**
     * Logging tag; ErrorLogHelper logs under this tag followed by ".ErrorLogHelper".
     */
    public static final String TAG = "jalvera.portal";

    public static final int MSG_LOGOUT = 0X30;

    /**
     * Zero means no error; the negatives are general failures for login, replace and redeem, while
     * the positives 0x01 to 0x0b name specific reasons, each distinct, with 0x09 declared before
     * 0x08.
     */
    public static final int LOGIN_ERROR_NONE = 0x00;
    public static final int LOGIN_ERROR_GENERAL = -0x01;
    public static final int LOGIN_ERROR_GENERAL_REPLACE = -0x02;
    public static final int LOGIN_ERROR_GENERAL_REDEEM = -0x03;
    public static final int LOGIN_ERROR_ACCOUNT_OR_PASSWORD_DISCORRECT = 0x01;
    public static final int LOGIN_ERROR_REDEEMCODE_REMOVE = 0x02;
    public static final int LOGIN_ERROR_REDEEMCODE_DISCORRECT = 0x03;
    public static final int LOGIN_ERROR_REDEEMCODE_NOTBELONG_ACCOUNT = 0x04;
    public static final int LOGIN_ERROR_REDEEMCODE_ALREADY_USED = 0x05;
    public static final int LOGIN_ERROR_REDEEMCODE_DISABLE = 0x06;
    public static final int LOGIN_ERROR_REDEEMCODE_DISCONNECT = 0x07;
    public static final int LOGIN_ERROR_LOGIN_NEW_ACCOUNT_OFFLINE = 0x09;
    public static final int LOGIN_ERROR_REPLACE_DISCONNECT = 0x08;
    public static final int LOGIN_ERROR_ACCOUNT_NOT_VERIFY = 0x0a;
    public static final int LOGIN_ERROR_ACCOUNT_HAS_MULTI_ORG = 0x0b;

    public static final int MSG_DEVICE_FLOPMODE_UPDATE = 0x37;
    public static final int MSG_CATEGORYLISTUPDATE = 0x33;

    /**
     * Defaults for idle use time (120) and the maximum number of listed available devices (20).
     */
    public static final int DEFAULT_MAXIDLEUSEDTIME = 120;
    public static final int DEFAULT_MAXAVAILABLEDEVICELISTCOUNT = 20;

    /**
     * 7 * 24 * 60 = 10,080, the number of minutes in seven days.
     */
    public static final int DEFAULT_MAXREDEEMOFFLINEUSEDTIME = 7 *24*60;

    /**
     * Declared apart from the other MSG_ codes but still distinct from them.
     */
    public static final int MSG_CONTENTAPKREADYUPDATE = 0X31;

}
