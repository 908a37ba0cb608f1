/*
 * A static toolbox for an Android app. It builds names and paths for downloaded content, assets
 * and APK files, and moves, copies and deletes those files. It reads device, display, network and
 * location details, and picks server hosts, with a system property able to replace every host.
 * Most getters and setters read and write entries in four SharedPreferences files: config,
 * controller, module and sideload. needModuleUpdate writes the module "_Update" entries that the
 * update getters read later. The class also keeps shared static state: a network flag, a feature
 * cache that depends on the stored plan id, and lazily built keystore helpers.
 */
package com.jalvera.portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.jalvera.portal.asynctasks.LoginTask;
import com.jalvera.portal.common.AssetType;
import com.jalvera.portal.common.Consts;
import com.jalvera.portal.common.FunctionBlocks;
import com.jalvera.portal.common.ImageType;
import com.jalvera.portal.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.apache.commons.io.FileUtils;

/**
 * All members are static, so the fields below are shared by every caller in the process, and there
 * is no instance state.
 */
public class Utils {
    private static final String TAG = "jalvera.portal.Utils";
    /**
     * The account and WTC flags are final copies of Consts.prodFlag taken when the class loads,
     * while bProd stays public and writable, so changing bProd at runtime affects only getHost.
     */
    static final boolean bProdToAccount = Consts.prodFlag;
    static final boolean bProdWTC = Consts.prodFlag;
    public static boolean bProd = Consts.prodFlag;

    /**
     * Both folder names end with a slash so callers can append a file name straight onto them,
     * e.g. CMS_FOLDER + "x.json" gives "cms/x.json".
     */
    public static final String CMS_FOLDER = "cms/";
    public static final String CMS_TEMP_FOLDER = "cms_temp/";
    private static final String SIDELOAD_CONTENT_FOLDER = "sideload/";

    /**
     * The sideload date key is not used on its own; both sideload methods append "_" and the
     * current account from LoginTask, so each account keeps its own date.
     */
    private static final String SIDELOAD_PREFS = "sideload_prefs";
    private static final String SIDELOAD_PREFS_CONTENTMODIFIEDDATE = "sideload_content_modified_date";

    /**
     * Created together on the first encryptAccountAES or decryptAccountAES call and reused after
     * that; both are public, so code outside this class can replace them.
     */
    public static SharedPreferencesHelper preferencesHelper;
    public static KeyStoreHelper keyStoreHelper;


    //Config_prefs
    private static final String CONFIG_PREFS = "config_prefs";
    /**
     * These are key names inside the config_prefs file; their setters ignore non-positive values,
     * and each getter supplies its own default.
     */
    private static final String CONFIG_PREFS_STORAGE = "aStorage";
    private static final String CONFIG_PREFS_DELETETTL = "bDelete";
    private static final String CONFIG_PREFS_CONNECTIONTIMEOUT = "cConnect";
    private static final String CONFIG_PREFS_STARTSTREAMINGBUBBLE = "dStartBubble";
    private static final String CONFIG_PREFS_STOPSTREAMINGBUBBLE = "eStopBubble";
    private static final String CONFIG_PREFS_MAXIDLEUSEDTIME = "gMaxIdleUsedTime";
    private static final String CONFIG_PREFS_MAXREDEEMOFFLINEUSEDTIME = "fMaxRedeemOffLineUsedTime";
    private static final String CONFIG_PREFS_MAXAVAILABLEDEVICELISTCOUNT = "hMaxAvailableDeviceListCount";
    private static final String CONFIG_PREFS_CANPLAYWTC = "CanPlayWTC";
    private static final String CONFIG_PREFS_UIColorName = "UIColorName";

    //Control_prefs
    private static final String CONTROLLER_PREFS = "Control_prefs";
    /**
     * These are key names inside the Control_prefs file; the force-update key is always used with
     * "_Downloaded" appended.
     */
    private static final String CONTROLLER_PREFS_CONTENTTIMESTAMP = "content_timestamp";
    private static final String CONTROLLER_PREFS_LASTRUNDATE = "last_run_date";
    private static final String CONTROLLER_PREFS_OID = "oid";
    private static final String CONTROLLER_PREFS_REDEEM_IS_VALID = "redeem_is_valid";
    private static final String CONTROLLER_PREFS_REDEEMDCODE = "redeem_code";
    private static final String CONTROLLER_PREFS_PLANID = "plan_id";
    private static final String CONTROLLER_PREFS_FORCEUPDATE = "forceUpdate";
    private static final String CONTROLLER_PREFS_REDEEM_END_TIME = "redeem_end_time";
    private static final String CONTROLLER_PREFS_REDEEMDEVICEID = "redeem_device_id";
    private static final String CONTROLLER_PREFS_CLIENTSPACE = "client_free_space_min";
    private static final String CONTROLLER_PREFS_NEED_REDEEM = "need_redeem";
    private static final String CONTROLLER_PREFS_KIOSKMODEPASSWORD = "kiosk_mode_pass";

    //module_prefs
    private static final String MODULE_PREFS = "module_prefs";
    /**
     * These suffixes are joined into keys as module + "_" + sensorId + suffix + "_Update" or
     * "_Downloaded", e.g. "m_s1_versioncode_Update"; the controller module's keys leave out the
     * sensor part.
     */
    private static final String MODULE_PREFS_VERSIONCODE = "_versioncode";
    private static final String MODULE_PREFS_DOWNLOADURL = "_url";
    private static final String MODULE_PREFS_INSTALLSIZE = "_installsize";
    private static final String MODULE_PREFS_MAXMODELNAMELIST = "maxmodelnamelist";

    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_GPRS = "gprs";
    private static final String NETWORK_UNKNOWN = "unknown";

    /**
     * Three states: -1 until setNetworkConnection is first called, then 1 for connected or 0 for
     * not connected.
     */
    private static int mNetworkConnected = -1;

    /**
     * 36 symbols (ten digits and the 26 lower-case letters) that getRandomString picks from.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Returns the raw value stored by setNetworkConnection, so callers must treat -1 as "not yet
     * known" rather than as false.
     */
    public static int isConnectionAvailable()
    {
        return mNetworkConnected;
    }

    /**
     * True only when an active network exists and its type is Wi-Fi; no active network, or any
     * other transport, gives false.
     */
    public static boolean isConnectionWifi(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if(networkInfo != null )
        {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Same as the three-argument form with no timestamp, so the result is "name_version.apk".
     */
    public static String getFormatedAPKFileName(String m_Name, String m_versionCode)
    {
        return getFormatedAPKFileName(m_Name, m_versionCode, null);
    }

    /**
     * A timestamp goes between the name and the version; e.g. ("app", "12", "T") gives
     * "app_T_12.apk", and ("app", "12", null) gives "app_12.apk".
     */
    public static String getFormatedAPKFileName(String m_Name, String m_versionCode, String timeStamp)
    {
        String sRet ;
        if(timeStamp != null)
            sRet= String.format("%s_%s_%s.apk",m_Name, timeStamp, m_versionCode);
        else
            sRet= String.format("%s_%s.apk",m_Name, m_versionCode);

        Logger.getInstance().d(TAG,"getFormatedAPKFileName = " + sRet);
        return sRet;
    }

    /**
     * E.g. ("7", "M") gives "7_M.json"; the media form adds the media id and uses the .wtas
     * extension, e.g. "7_M_3.wtas".
     */
    public static String getFormatedWTCJSONFileName(String m_Id, String m_Model)
    {
        return String.format("%s_%s.json",m_Id, m_Model);
    }

    public static String getFormatedWTCMEDIAFileName(String m_Id, String m_Model, String m_MediaId)
    {
        return String.format("%s_%s_%s.wtas",m_Id, m_Model, m_MediaId);
    }

    public static String getFormatedWTCContentFolderName(String m_Id)
    {
        return String.format("%s/",m_Id);
    }

    /**
     * The result always ends in a slash; with bAndroid set, an "Android/" level is added, e.g.
     * ("7", "M", true) gives "7/M/Android/".
     */
    public static String getFormatedWTCModelFolderName(String m_Id, String m_Model, boolean bAndroid )
    {
        if (bAndroid)
            return String.format("%s/%s/Android/",m_Id, m_Model);
        else
            return String.format("%s/%s/",m_Id, m_Model);
    }

    /**
     * Only four asset ids are recognised; the two bundle ids get the model name appended, e.g.
     * ("7", "M", "assets_all") gives "7/M/Android/assets_all_M.bundle".
     */
    public static String getFormatedWTCModelFileName(String m_Id, String m_Model, String m_assetID)
    {
        String sFile = "";
         if (m_assetID.equals("assets_all"))
        {
            sFile = "assets_all_"+ m_Model +".bundle";
        }else if (m_assetID.equals("unitybuiltinshaders"))
        {
            sFile = "unitybuiltinshaders_" + m_Model +".bundle";

        } else if (m_assetID.equals("catalog.hash"))
        {
             sFile = "catalog.hash";

        } else if (m_assetID.equals("catalog.json"))
        {
            sFile = "catalog.json";
        }

        // For an asset id outside the four, sFile stays empty and the result is just the folder
        // "7/M/Android/".
        return String.format("%s/%s/Android/%s",m_Id, m_Model, sFile);
    }

    /**
     * Runs the package manager as an external command to install or replace the APK (-r), under
     * the given installer name, for user 0. It returns true only if the command's output contains
     * "Success".
     */
    public static boolean silentInstall(String strPathToAPK, String strInstallerName)
    {
        Log.d("silentInstall", strPathToAPK+", "+strInstallerName);
        String[] command =
                {
                        "pm",
                        "install",
                        "-r",
                        "-i",
                        strInstallerName,
                        "--user",
                        "0",
                        strPathToAPK
                };

        ByteArrayOutputStream errorOS = null;
        Process process = null;
        String s = "EMPTY";
        InputStream errorIs = null;

        // If start() throws, s keeps its "EMPTY" value, so the method returns false without
        // running the command.
        ProcessBuilder pb = new ProcessBuilder(command);
           try {
               errorOS = new ByteArrayOutputStream();
               process = pb.start();

               // A '/' is written before any output, so the collected text always begins with that
               // character; the "Success" check below does not depend on it.
               errorOS.write('/');

               errorIs = process.getInputStream();
               int read;
               // Reads the child's standard output one byte at a time until end of stream, which
               // blocks until the command closes its output.
               while ((read = errorIs.read()) != -1) {
                   errorOS.write(read);
               }
               byte[] errorAsBytes = errorOS.toByteArray();
               s = new String(errorAsBytes, StandardCharsets.UTF_8);
               errorOS.close();

           }
           catch (IOException e) {
               e.printStackTrace();
           }
           finally {
               if (errorIs != null)
                   try {
                       errorIs.close();
                   } catch (IOException e) {

                   }

               if (process != null)
                   process.destroy();

           }

           // Checked after the finally block has closed the stream and destroyed the process, so
           // the result depends only on the text collected before that.
           final boolean bSucc = s.contains("Success");
           return bSucc;

    }

    /**
     * Builds "type_id[_name].ext" from the toString of each enum, e.g. type X, id "7", name
     * "logo", image type png gives "X_7_logo.png"; a null name drops the "_name" part, giving
     * "X_7.png".
     */
    public static String getFormatedAssetFileName(AssetType assetType, String strAssetsId, String strAssetsName, ImageType imageType) {
        String strAssetsFileName = "";
        if(strAssetsName != null)
            strAssetsName = "_" + strAssetsName;
        else
            strAssetsName = "";
        strAssetsFileName = assetType.toString() + "_" +strAssetsId + strAssetsName +"." + imageType.toString();

        return strAssetsFileName;
    }

    /**
     * Returns null only for a null stream. Otherwise it reads in 1024-byte chunks until end of
     * stream; on an IOException it keeps whatever was read so far and returns that.
     */
    public static String getStringFromInputStream(InputStream inputStream) {
        String ret = null;
        final int bufferSize = 1024;
        final byte[] buffer = new byte[bufferSize];

        if (inputStream == null) {
            return null;
        }

        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        int read = 0;
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                out2.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The bytes are decoded with the platform's default charset, not a fixed one.
        ret = new String(out2.toByteArray());

        return ret;

    }

    /**
     * Looks only at the interface named "wlan0". Each byte becomes its hex digits with no padding
     * or separators, then the whole string is upper-cased, e.g. bytes 0xF3 0x0A give "F3A".
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Interfaces with other names are skipped; if none is named wlan0, or listing
                // fails, the fixed fallback below is returned.
                if (!nif.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF));
                }

                return res1.toString().toUpperCase(Locale.getDefault());
            }
        } catch (Exception ex) {
        }
        // Reached when no wlan0 interface exists or any exception is thrown; a wlan0 interface
        // with no hardware address returns "" instead.
        return "020000000000";
    }

    /**
     * Returns "" only if the package manager cannot find this app's own package.
     */
    public static String getAppPackageName( Context context)
    {
        String sRet = "";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sRet = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return sRet;
    }

    /**
     * Returns 0 when nothing has been stored for the current account; the stored value is whatever
     * setSideLoadContentJSONDate wrote, in the caller's units.
     */
    public static long getSideLoadContentJSONModifiedDate(Context context)
    {
        long l = 0;
        SharedPreferences preferences = context.getSharedPreferences(SIDELOAD_PREFS, Context.MODE_PRIVATE);
        if(preferences != null) {

            l = preferences.getLong(SIDELOAD_PREFS_CONTENTMODIFIEDDATE + "_" + LoginTask.getCurrentAccount(), 0);
        }
        return l;
    }

    /**
     * Points at "cms/sideload/" under the shared external storage root; the Android 13 variant
     * below uses the app's own external files folder instead.
     */
    public static String getFormatSideLoadFolder()
    {
        String sv = Environment.getExternalStorageDirectory().getPath();
        return sv + "/" + CMS_FOLDER +"sideload/";
    }

    /**
     * Returns the "cms/" folder under the app's internal files directory, creating it and any
     * missing parents first; the path ends in a slash.
     */
    public static String getFormatContentAssetFolder(Context context)
    {
        String sv = context.getFilesDir() + "/" + CMS_FOLDER;
        File dirextory=new File(sv);
        if(!dirextory.exists())
        {
            dirextory.mkdirs();
            Logger.getInstance().d(TAG, "getFormatContentAssetFolder Create Out Folder");
        }
        return sv;
    }

    /**
     * Same as the content folder, but for "cms_temp/"; it is created on demand.
     */
    public static String getFormatTempContentAssetFolder(Context context)
    {
        String sv = context.getFilesDir() + "/" + CMS_TEMP_FOLDER;
        File dirextory=new File(sv);
        if(!dirextory.exists())
        {
            dirextory.mkdirs();
            Logger.getInstance().d(TAG, "getFormatTempContentAssetFolder Create Out Folder");
        }
        return sv;
    }


    /**
     * Returns "" when the context is null or the external files folder is not available, so
     * callers must check for an empty path.
     */
    public static String getFormatSideLoadFolderForAndroid13(Context context)
    {
        String sRet = "";

        if(null != context) {
            File externalFolder = context.getExternalFilesDir(null);
            if (null != externalFolder)
                sRet = externalFolder.getAbsolutePath() + "/" + CMS_FOLDER +"sideload/";
        }

        return sRet;
    }

    /**
     * Returns false on a null path, a missing source or a failed move. An existing destination is
     * deleted first, so it is replaced. Identical paths return true without touching the file.
     */
    public static boolean moveFile(String inputPath, String outputPath) {
        Logger.getInstance().d(TAG, "moveFile from " + inputPath + " to " + outputPath);
        if (inputPath == null || outputPath == null) {
            return false;
        }

        File source = new File(inputPath);
        File dest = new File(outputPath);
        // check is it the same
        if(inputPath.equals(outputPath))
        {
            return true;
        }

        // The same-path check above runs first because deleting dest here would otherwise delete
        // the source itself.
        if(source.exists()) {

            try {
                if (dest.exists())
                    FileUtils.forceDelete(dest);

                FileUtils.moveFile(source, dest);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Copies one file to another path using Commons IO; returns false on a null path or any
     * IOException, including a missing source.
     */
    public static boolean copyFile(String inputPath, String outputPath) {

        if (inputPath == null || outputPath == null) {
            return false;
        }

        File source = new File(inputPath);
        File dest = new File(outputPath);
        try {
            FileUtils.copyFile(source, dest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The directory and file names are joined with plain string concatenation, so each directory
     * needs a trailing separator, e.g. ("in/", "a.apk", "out/", "b.apk") copies in/a.apk to
     * out/b.apk. The output directory is created if needed.
     */
    public static boolean copyFile(String inputPath, String inputFile, String outputPath, String outputFile) {
        Logger.getInstance().d(TAG, "copyFile " + inputPath +" , "+ inputFile+ " , "+ outputPath+ ", "+outputFile);
           boolean bSucc = false;
        try {

            //create output directory if it doesn't exist
            File dirextory = new File(outputPath);
            if(!dirextory.exists())
            {
                dirextory.mkdirs();
                Logger.getInstance().d(TAG, "Create Out Folder");
            }

            File source = new File(inputPath+inputFile);
            if(!source.exists())
            {
                Logger.getInstance().d(TAG, source.getPath()+ " is not exist");
                return false;
            }

            // A destination that already exists is force-deleted before the copy, so the copy
            // replaces it rather than failing.
            File dest = new File(outputPath+outputFile);
            if(dest.exists()){

                FileUtils.forceDelete(dest);

                Logger.getInstance().d(TAG, dest.getPath()+ " is exist and delete");
            }

            FileUtils.copyFile(source, dest);

            bSucc = true;

        } catch(FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch(Exception e) {
            Log.e("tag", e.getMessage());
        }
        return bSucc;
    }

    /**
     * Stores the value under the current account's key, the same key that
     * getSideLoadContentJSONModifiedDate reads; apply() writes it to disk in the background.
     */
    public static void setSideLoadContentJSONDate(Context context, long ltime)
    {
        SharedPreferences preferences = context.getSharedPreferences(SIDELOAD_PREFS, Context.MODE_PRIVATE);
        if(preferences != null) {

            preferences.edit().putLong(SIDELOAD_PREFS_CONTENTMODIFIEDDATE + "_" + LoginTask.getCurrentAccount(), ltime).apply();
        }
    }

    /**
     * Prefers the localized label resource and falls back to the plain label; returns "" if
     * neither is set or the package lookup fails.
     */
    public static String getAppName(Context context) {
        String name = "";
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.labelRes != 0) {
                name = context.getResources().getString(applicationInfo.labelRes);
            } else if (applicationInfo.nonLocalizedLabel != null) {
                name = applicationInfo.nonLocalizedLabel.toString();
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return name;
    }

    /**
     * Build.BRAND is logged and returned, with null mapped to "".
     */
    public static String getDeviceBrand()
    {
        String sRet = Build.BRAND;
        Logger.getInstance().d(TAG, "brand = "+sRet);

        if (sRet == null)
            sRet = "";

        return sRet;
    }

    /**
     * Commas in the model are replaced by underscores, e.g. "A,B" gives "A_B"; a null model gives
     * "".
     */
    public static String getDeviceModel()
    {
        String sRet = Build.MODEL;

        if(sRet == null)
            sRet = "";

        return sRet.replace(',', '_');
    }

    /**
     * Returns the default display's width in pixels from the window manager, or 0 if anything
     * throws. The height method below works the same way.
     */
    public static int getDisplayWidth(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            return size.x;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int getDisplayHeight(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            return size.y;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the telephony manager's network operator string; a missing manager, a null result or
     * any exception gives "".
     */
    public static String getPLMN(Context context) {
        String sRet = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null)
                return sRet;
            sRet = manager.getNetworkOperator();
            if(sRet == null)
                sRet = "";
        } catch (Exception ex) {
        }
        return sRet;
    }

    /**
     * Maps display rotation to "1" for 90 or 270 degrees and "0" for 0 or 180 degrees; any failure
     * leaves "".
     */
    public static String getDeviceOrientation(Context context) {
        String sRet = "";
        try {
            int iOrientation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            switch (iOrientation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    sRet = "1";
                    break;
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    sRet = "0";
                    break;
            }

        } catch (Exception ex) {
        }
        return sRet;
    }

    /**
     * Reads the controller module's update version code that needModuleUpdate stored; it is 0 if
     * none has been stored.
     */
    public static long getControllerUpdateVersionCode(Context context)
    {
        long iCode = 0;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        String sModuleInfo = "com.jalvera.ccs";
        iCode = preferences.getLong(sModuleInfo + MODULE_PREFS_VERSIONCODE + "_Update",0);

        return iCode;
    }

    /**
     * Reads the per-sensor update version code written by needModuleUpdate; it is 0 if none has
     * been stored.
     */
    public static long getClientModuleUpdateVersionCode(Context context, String strModuleName, String strSensorId)
    {
        long iCode = 0;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        Logger.getInstance().d(TAG, "getClientModuleUpdateVersionCode " + strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Update");

        iCode = preferences.getLong(strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Update", 0);

        return iCode;
    }

    /**
     * The default is 1, not 0, so a module and sensor with no recorded download count as version
     * 1; needModuleUpdate uses the same default.
     */
    public static long getClientModuleDownloadedVersionCode(Context context, String strModuleName, String strSensorId)
    {
        long iCode = 1;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        iCode = preferences.getLong(strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Downloaded", 1);

        Logger.getInstance().d(TAG, "getClientModuleDownloadedVersionCode " + strModuleName +" "+iCode);

        return iCode;
    }

    /**
     * The int code is stored as a long, matching the getLong reads of the same key elsewhere.
     */
    public static void setClientModuleDownloadedVersionCode(Context context, String strModuleName, int iCode, String strSensorId)
    {
        Logger.getInstance().d(TAG, "setClientModuleDownloadedVersionCode " + strModuleName +" "+iCode);
        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putLong(strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Downloaded", iCode).apply();
    }


    /**
     * Returns null for a null context or when needModuleUpdate has not stored a URL for this
     * module and sensor.
     */
    public static String getClientModuleUpdateURL(Context context, String strModuleName, String strSensorId)
    {
        String sUrl = null;

        if(context == null)
            return sUrl;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        sUrl = preferences.getString(strModuleName + "_" + strSensorId +MODULE_PREFS_DOWNLOADURL+ "_Update",null);

        return sUrl;
    }

    /**
     * Same as the client form, but for the controller module's key, which has no sensor part.
     */
    public static String getControllerUpdateURL(Context context)
    {
        String sUrl = null;

        if(context == null)
            return sUrl;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        String sModuleInfo = "com.jalvera.ccs";

        sUrl = preferences.getString(sModuleInfo + MODULE_PREFS_DOWNLOADURL + "_Update",null);

        return sUrl;
    }

    /**
     * Compares the installed controller package's versionCode with the stored update code; returns
     * false if the package is not installed or the context is null.
     */
    public static boolean needControllerModuleUpdate(Context context)
    {
        if(context == null)
            return false;

        PackageInfo pInfo = null;
        long iCode = 0;
        try {
            pInfo = context.getPackageManager().getPackageInfo("com.jalvera.ccs", 0);
            iCode = pInfo.versionCode;
            Logger.getInstance().d(TAG, "needControllerModuleUpdate get com.jalvera.ccs version code ="+iCode);

            SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);
            // With no stored update code the default is 1, so only an installed version below 1
            // would report an update.
            if(iCode < preferences.getLong("com.jalvera.ccs" + MODULE_PREFS_VERSIONCODE + "_Update", 1)) {

                return true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decides whether an offered version is newer and, if so, records the offered version and
     * download URL as "_Update" entries for later getters. Only the controller module and the two
     * named client modules are handled; any other name returns false.
     */
    public static boolean needModuleUpdate(Context context, String strDownloadURL, String strModuleName, long iVersionCode, HashSet<String> setSensorIdSet)
    {
        Logger.getInstance().d(TAG, "needModuleUpdate "+strModuleName+" versioncode = "+iVersionCode);

        // A negative version code, a null or empty name, or a null context is rejected before any
        // preferences are read.
        if(context == null || strModuleName == null || strModuleName.isEmpty() || iVersionCode < 0)
            return false;

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        // Controller module: compare against the installed package, e.g. installed 5 and offered 7
        // stores 7 and the URL and returns true; a package that is not installed returns false.
        if(strModuleName.equals("com.jalvera.ccs")) {
            PackageInfo pInfo = null;
            long iCode = 0;
            boolean bUpdate = false;
            try {
                pInfo = context.getPackageManager().getPackageInfo(strModuleName, 0);
                iCode = pInfo.versionCode;
                Logger.getInstance().d(TAG, "needModuleUpdate get "+strModuleName+" version code ="+iCode);
                if(iCode > 0) {

                    if (iCode < iVersionCode) {
                        bUpdate = true;

                        preferences.edit().putLong(strModuleName + MODULE_PREFS_VERSIONCODE + "_Update", iVersionCode).apply();
                        preferences.edit().putString(strModuleName + MODULE_PREFS_DOWNLOADURL + "_Update", strDownloadURL).apply();
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return bUpdate;
        }else if(strModuleName.equals("com.jalvera.minilauncher") || strModuleName.equals("com.jalvera.defaultscene")) {

            // Client modules are tracked per sensor id; a null or empty set skips straight to
            // returning false.
            if(setSensorIdSet != null && setSensorIdSet.size() >0) {
                boolean bUpdate = false;
                Iterator iterator = setSensorIdSet.iterator();

                while (iterator.hasNext()) {
                    String strSensorId = (String) iterator.next();
                    // Each sensor is compared against its recorded downloaded version (default 1).
                    // Every sensor that is behind gets the entries written, and the result is true
                    // if any sensor was behind.
                    long iCode = preferences.getLong(strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Downloaded", 1);
                    if (iCode > 0) {
                        if (iCode < iVersionCode) {
                            preferences.edit().putLong(strModuleName + "_" + strSensorId + MODULE_PREFS_VERSIONCODE + "_Update", iVersionCode).apply();
                            preferences.edit().putString(strModuleName + "_" + strSensorId + MODULE_PREFS_DOWNLOADURL + "_Update", strDownloadURL).apply();
                            bUpdate = true;
                        }
                    }
                }
                return bUpdate;
            }
        }
        return false;
    }

    /**
     * True when the given timestamp is not older than the stored one; the stored default is 0, so
     * any non-negative timestamp passes before the first write, and an equal timestamp also
     * passes.
     */
    public static boolean isValidContentTimestamp(Context context, long contentTimestamp)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        long lLastContentTimestamp = preferences.getLong(CONTROLLER_PREFS_CONTENTTIMESTAMP, 0);

        if( lLastContentTimestamp <= contentTimestamp)
            return true;

        return false;
    }

    /**
     * Stores the timestamp that isValidContentTimestamp compares against; it is not checked
     * against the old value here.
     */
    public static void writeContentTimestamp(Context context, long timestamp)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putLong(CONTROLLER_PREFS_CONTENTTIMESTAMP,timestamp).apply();
    }

    /**
     * Current time in milliseconds since the epoch.
     */
    public static long getDateTimeNow()
    {
        Date date = new Date();
        return date.getTime();
    }

    /**
     * Returns the value stored under the "oid" key, or "" if none has been stored.
     */
    public static String getoid(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        return preferences.getString(CONTROLLER_PREFS_OID,"");
    }

    public static void setoid(Context context, String value)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putString(CONTROLLER_PREFS_OID, value).apply();
    }

    /**
     * The redeem flag defaults to false until setIsRedeemValid stores a value.
     */
    public static Boolean getIsRedeemValid(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        return preferences.getBoolean(CONTROLLER_PREFS_REDEEM_IS_VALID,false);
    }

    public static void setIsRedeemValid(Context context, boolean isRedeemValid)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putBoolean(CONTROLLER_PREFS_REDEEM_IS_VALID, isRedeemValid).apply();
    }

    /**
     * Returns the stored redeem code, or "" if none has been stored.
     */
    public static String getRedeemCode(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        return preferences.getString(CONTROLLER_PREFS_REDEEMDCODE,"");
    }

    public static void setRedeemCode(Context context, String redeemCode)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putString(CONTROLLER_PREFS_REDEEMDCODE, redeemCode).apply();
    }

    /**
     * The plan id chooses which feature list isFeatureEnabled loads. Changing it with setPlanId
     * does not change a list that is already cached until clearFeatures is called.
     */
    public static String getPlanId(Context context)
    {
        String sRet = "";
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        sRet =  preferences.getString(CONTROLLER_PREFS_PLANID,"");
        Logger.getInstance().d(TAG, "getPlanId " + sRet);
        return sRet;
    }

    public static void setPlanId(Context context, String planId)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        Logger.getInstance().d(TAG, "setPlanId " + planId);
        preferences.edit().putString(CONTROLLER_PREFS_PLANID, planId).apply();
    }

    /**
     * Returns the stored end time, or 0 if none has been stored; the value is kept in whatever
     * units the caller passed to setRedeemEndTime.
     */
    public static long getRedeemEndTime(Context context)
    {
        long lRet = 0;
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        lRet =  preferences.getLong(CONTROLLER_PREFS_REDEEM_END_TIME,0);
        Logger.getInstance().d(TAG, "getRedeemEndTime " + lRet);
        return lRet;
    }

    public static void setRedeemEndTime(Context context, long lleem)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        Logger.getInstance().d(TAG, "setRedeemEndTime " + lleem);
        preferences.edit().putLong(CONTROLLER_PREFS_REDEEM_END_TIME, lleem).apply();
    }

    /**
     * A null path does nothing. A missing file or a failed delete is caught and printed, not
     * reported to the caller. Commons IO forceDelete also removes directories.
     */
    public static void forceDeleteFile(String strPath)
    {
        Logger.getInstance().d(TAG, "forceDeleteFile " + strPath);
        if(strPath != null ) {
            File file = new File(strPath);
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if the file does not exist or the APK cannot be parsed. Otherwise it fills an
     * APKInfo with the size, package name and version from the APK manifest.
     */
    public static APKInfo APKParser(String strPath)
    {
        APKInfo info = null;

        File file = new File(strPath);

        if(!file.exists())
            return info;

        long iSize = file.length();
        // lastModified is in milliseconds, so dividing by 1000 stores the publish date as whole
        // seconds, e.g. 1500 ms becomes "1".
        long iModifiedDate = file.lastModified()/1000;
        Logger.getInstance().d(TAG, "file size  = " + iSize);
        String filePath = file.getPath();
        Logger.getInstance().d(TAG, "file path  = " +filePath);

        try (ApkFile apkFile = new ApkFile(file)) {
            ApkMeta apkMeta = apkFile.getApkMeta();
            Logger.getInstance().d(TAG, "Label = " + apkMeta.getLabel());
            Logger.getInstance().d(TAG, "PackageName = " + apkMeta.getPackageName());
            Logger.getInstance().d(TAG, "VersionCode = " + apkMeta.getVersionCode().toString());
            Logger.getInstance().d(TAG, "VersionName = " + apkMeta.getVersionName());
            info = new APKInfo();
            info.setSize(iSize);
            info.setPackageName(apkMeta.getPackageName());
            info.setVersionName(apkMeta.getVersionName());
            info.setVersionCode(apkMeta.getVersionCode().toString());
            info.setBinaryPublishDate(String.valueOf(iModifiedDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * A non-null server setting always takes precedence; otherwise the writable bProd flag picks
     * the production or staging host.
     */
    public static String getHost()
    {
        String server = getServerSetting();
        if(server != null)
            return server;
        Logger.getInstance().d(TAG," getHost for bProd " + bProd);
        if(bProd)
            return "https://www.service.example";
        else
            return "https://www-stage-usw2.service.example";

    }

    /**
     * Same order as getHost, but uses the final WTC flag, so changing bProd at runtime does not
     * affect it.
     */
    public static String getWTCHost()
    {
        String server = getServerSetting();
        if(server != null)
            return server;
        if(bProdWTC)
            return "https://www.service.example";
        else
            return "https://www-stage-usw2.service.example";

    }

    /**
     * The account host has its own production and staging names; the server setting still
     * overrides it.
     */
    public static String getHostToAccount()
    {
        String server = getServerSetting();
        if(server != null)
            return server;
        Logger.getInstance().d(TAG," getHostToAccount for bProdToAccount " + bProdToAccount);
        if(bProdToAccount)
            return "https://account.service.example";
        else
            return "https://account-stage-usw2.service.example";
    }

    /**
     * Uses the account flag, not bProd, to choose between the two www hosts.
     */
    public static String getHostToRedeem()
    {
        String server = getServerSetting();
        if(server != null)
            return server;
        Logger.getInstance().d(TAG," getHostToRedeem for bProdToAccount " + bProdToAccount);
        if(bProdToAccount)
            return "https://www.service.example";
        else
            return "https://www-stage-usw2.service.example";
    }

    /**
     * Unlike the host getters, the server setting has no effect here; only the account flag is
     * checked.
     */
    public static String getApplicationID()
    {
        Logger.getInstance().d(TAG," getApplicationID for bProdToAccount " + bProdToAccount);
        if(bProdToAccount)
            return "YOUR_PROD_APPLICATION_ID";
        else
            return "YOUR_STAGE_APPLICATION_ID";
    }

    /**
     * Non-positive values and a null context are ignored, so the stored value (or the default)
     * stays as it was.
     */
    public static void setConfigStorage(Context context,int iStorage )
    {
        if(context == null)
            return;
        if(iStorage <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_STORAGE,iStorage).apply();
    }

    /**
     * Default is 32768 when unset; getMinimunClientStorageSpace falls back to this value.
     */
    public static int getConfigStorage(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_STORAGE,32768); //32GB
    }

    /**
     * The value is in seconds and stored with putLong, matching the getLong read in
     * getConfigDeleteTTL; zero or negative input is ignored.
     */
    public static void setConfigDeleteTTL(Context context,int iSeconds )
    {
        if(context == null)
            return;
        if(iSeconds <=0)
            return;
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putLong(CONFIG_PREFS_DELETETTL,iSeconds).apply();
    }

    /**
     * getTTLDueDate turns this seconds value into a cutoff time in milliseconds.
     */
    public static long getConfigDeleteTTL(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getLong(CONFIG_PREFS_DELETETTL,2592000); //30*24*3600 = 30day
    }

    /**
     * Timeout in seconds; non-positive input is ignored and the getter defaults to 60.
     */
    public static void setConfigConnectionTimeout(Context context,int iSeconds )
    {
        if(context == null)
            return;
        if(iSeconds <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_CONNECTIONTIMEOUT,iSeconds).apply();
    }

    public static int getConfigConnectionTimeout(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_CONNECTIONTIMEOUT,60);
    }

    /**
     * The start and stop bubble values both default to 5 and ignore non-positive input; the stop
     * setter's name is spelled differently from its getter.
     */
    public static void setConfigStartStreamingBubble(Context context,int iSeconds )
    {
        if(context == null)
            return;
        if(iSeconds <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_STARTSTREAMINGBUBBLE,iSeconds).apply();

    }

    public static int getConfigStartStreamingBubble(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_STARTSTREAMINGBUBBLE,5);
    }

    public static void setConfigStopStreaminbBubble(Context context,int iSeconds )
    {
        if(context == null)
            return;
        if(iSeconds <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_STOPSTREAMINGBUBBLE,iSeconds).apply();

    }

    public static int getConfigStopStreamingBubble(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_STOPSTREAMINGBUBBLE,5);
    }

    /**
     * Non-positive input is ignored; the getter defaults to 120.
     */
    public static void setConfigMaxIdleUsedTime(Context context,int iSeconds )
    {
        if(context == null)
            return;
        if(iSeconds <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_MAXIDLEUSEDTIME,iSeconds).apply();

    }

    public static int getConfigMaxIdleUsedTime(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_MAXIDLEUSEDTIME,120);
    }

    /**
     * Moves the flag out of its initial -1 state; there is no way to set it back to -1.
     */
    public static void setNetworkConnection(boolean bConnected)
    {
        if(bConnected )
            mNetworkConnected = 1;
        else
            mNetworkConnected = 0;
    }

    /**
     * Generates a random UUID on the first call and stores it, so later calls return the same id
     * until the preferences are cleared.
     */
    public static String getRedeemDeviceID(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        String sDeviceId = preferences.getString(CONTROLLER_PREFS_REDEEMDEVICEID,"");
        if(sDeviceId.equals("")) {
            sDeviceId = UUID.randomUUID().toString();
            preferences.edit().putString(CONTROLLER_PREFS_REDEEMDEVICEID, sDeviceId).apply();
        }
        Logger.getInstance().d(TAG, "getRedeemDeviceID " + sDeviceId);
        return sDeviceId;
    }

    /**
     * Overwrites the stored minimum without comparing it to the old value, unlike
     * setMinimunClientStorageSpace, which only lowers it.
     */
    public static void resetMinimunClientStorageSpace(Context context,int space)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        int freespace_min = -1;
        freespace_min = preferences.getInt(CONTROLLER_PREFS_CLIENTSPACE,-1);

        Logger.getInstance().d(TAG, "resetMinimunClientStorageSpace " + space);
        preferences.edit().putInt(CONTROLLER_PREFS_CLIENTSPACE,space).apply();
    }


    /**
     * Keeps the smallest value reported so far, using -1 for "unset". E.g. with 500 stored, 300
     * replaces it but 800 leaves 500.
     */
    public static void setMinimunClientStorageSpace(Context context,int space)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        long freespace_min = -1;
        freespace_min = preferences.getInt(CONTROLLER_PREFS_CLIENTSPACE,-1);

        Logger.getInstance().d(TAG, "setMinimunClientStorageSpace space "+space + " freespace_min "+freespace_min);

        // The stored int is widened to a long for the comparison, so the -1 check and the "greater
        // than" test work as plain integer comparisons.
        if(freespace_min == -1 ) {
            preferences.edit().putInt(CONTROLLER_PREFS_CLIENTSPACE,space).apply();
        }
        else {
            if(freespace_min > space)
                preferences.edit().putInt(CONTROLLER_PREFS_CLIENTSPACE,space).apply();
        }
    }

    /**
     * With no stored minimum (-1), the configured storage value is returned instead.
     */
    public static int getMinimunClientStorageSpace(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        int freespace_min = -1;
        freespace_min = preferences.getInt(CONTROLLER_PREFS_CLIENTSPACE,-1);
        Logger.getInstance().d(TAG, "getMinimunClientStorageSpace freespace_min " + freespace_min);
        if(freespace_min == -1 )
            return getConfigStorage(context); //32GB default

        return freespace_min;
    }

    /**
     * Divides by 1024 at most twice, always rounding down, then adds commas every three digits.
     * E.g. 5,000,000 becomes 4882 KB and then "4MB"; 1,500,000,000 becomes 1430 MB and then
     * "1,430MB"; values under 1024 get no suffix.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas are inserted from the right so the earlier inserts do not shift the later
        // offsets, e.g. "1430" gets a comma at index 1 and becomes "1,430".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * Free space on the data partition in whole megabytes.
     */
    public static int getAvailableInternalMemorySize() {    // get available size in MB
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availBlocks = stat.getAvailableBlocksLong();

        // E.g. 262144 free blocks of 4096 bytes is 1,073,741,824 bytes, which gives 1024. The
        // product is computed as a long before the int cast.
        int memory = (int)(availBlocks * blockSize/1024/1024);
        return memory;
    }

    /**
     * Returns now minus the delete TTL in milliseconds, the cutoff before which items count as
     * expired. With the default 2592000 seconds, that is 2,592,000,000 ms before now. A
     * non-positive TTL gives 0.
     */
    public static long getTTLDueDate(Context context)
    {
        long LongTTL = Utils.getConfigDeleteTTL(context);
        LongTTL = LongTTL * 1000;
        if(LongTTL > 0) {
            long l = new Date().getTime() - LongTTL;
            return l;
        }
        return 0;
    }

    /**
     * The base URL that the setting com.htc.vr.bilog.utils.Consts.SERVER_SETTING gives, or null.
     */
    private static String getServerSetting() {
        // The property is read again on every call, so setting or clearing it takes effect on the
        // next host lookup.
        return System.getProperty(com.htc.vr.bilog.utils.Consts.SERVER_SETTING);
    }

    /**
     * Probes 8.8.8.8:53, or the host and port of the server setting when it is set.
     */
    public static boolean isInternetAvailable(int connect_timeout) {
        String server = getServerSetting();
        if (server == null)
            return isInternetAvailable("8.8.8.8", 53, connect_timeout);
        URI uri = URI.create(server);
        int port = uri.getPort();
        if (port == -1)
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        return isInternetAvailable(uri.getHost(), port, connect_timeout);
    }

    /**
     * Success means a TCP connect to the host and port completed within connect_timeout
     * milliseconds; both DNS failure and connect failure give false.
     */
    public static boolean isInternetAvailable( String hostName, int port, int connect_timeout) {
        try {
            Socket sock = new Socket();
            sock.connect(new InetSocketAddress(hostName,port), connect_timeout);
            sock.close(); // we connected successfully, so we must have Internet
        } catch (IOException e) {
            return false; // either our DNS lookup failed or we couldn't connect to the host
        }
        return true; // successful DNS lookup and successful connect
    }

    /**
     * The error code is only logged; nothing is stored.
     */
    public static void setErrorCode( String err)
    {
        Logger.getInstance().d(TAG, "setErrorCode " + err);
    }

    /**
     * Walks every location provider and geocodes the first last-known location that returns an
     * address, taking that address's country name. Returns null if no provider has a location or
     * geocoding fails for all of them.
     */
    public static String getCountryName(Context context) {

        if(context==null) {
            return null;
        }

        String country_name = null;

        LocationManager locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        Geocoder gcd = new Geocoder(context.getApplicationContext());
        List<String> providerList = locationManager.getAllProviders();
        List<Address> addresses = null;

        // An IOException from the geocoder for one provider is printed, and the loop moves on to
        // the next provider.
        Iterator iterator = providerList.iterator();
        while (iterator.hasNext()) {
            String provider = (String) iterator.next();
            Location location = locationManager.getLastKnownLocation(provider);
            if(location!=null) {
                try {
                    addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        country_name = addresses.get(0).getCountryName();
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.getInstance().d(TAG, "country_name = " + country_name);
        return country_name;
    }

    /**
     * The size is stored under a key made from the module name, sensor id, install-size suffix and
     * "_Downloaded", which the getter below reads back.
     */
    public static void setClientModuleDownloadedInstallSize(Context context, String strModuleName, long iInstallSize, String strSensorId)
    {
        Logger.getInstance().d(TAG, "setClientModuleDownloadedInstallSize " + strModuleName +" "+iInstallSize);
        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putLong(strModuleName + "_" + strSensorId + MODULE_PREFS_INSTALLSIZE + "_Downloaded", iInstallSize).apply();
    }

    /**
     * Returns the stored size as a decimal string, and "0" when nothing has been stored.
     */
    public static String getClientModuleDownloadedInstallSize(Context context, String strModuleName, String strSensorId)
    {
         final SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);

         return String.valueOf(preferences.getLong(strModuleName + "_" +strSensorId +MODULE_PREFS_INSTALLSIZE+"_Downloaded",0));
    }

    /**
     * The flag's key has "_Downloaded" appended, and the getter defaults to false.
     */
    public static void setControllerPrefsForceUpdate(Context context, boolean bforceUpdate)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        if(preferences != null)
            preferences.edit().putBoolean(CONTROLLER_PREFS_FORCEUPDATE+"_Downloaded",bforceUpdate).apply();
    }

    public static boolean getControllerPrefsForceUpdate(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        return preferences.getBoolean(CONTROLLER_PREFS_FORCEUPDATE+"_Downloaded",false);
    }

    /**
     * The value is in minutes; non-positive input is ignored, and the getter defaults to 10080.
     */
    public static void setMaxRedeemOffLineUsedTime(Context context,int iMinute )
    {
        if(context == null)
            return;
        if(iMinute <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putInt(CONFIG_PREFS_MAXREDEEMOFFLINEUSEDTIME,iMinute).apply();

    }

    public static int getMaxRedeemOffLineUsedTime(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);

        return preferences.getInt(CONFIG_PREFS_MAXREDEEMOFFLINEUSEDTIME,10080);
    }

    /**
     * The default is true, so a device that has never stored this flag is treated as needing a
     * redeem.
     */
    public static boolean getNeedRedeem(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        return preferences.getBoolean(CONTROLLER_PREFS_NEED_REDEEM,true);
    }

    public static void setNeedRedeem(Context context,boolean bNeedRedeem )
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);

        preferences.edit().putBoolean(CONTROLLER_PREFS_NEED_REDEEM,bNeedRedeem).apply();
    }

    /**
     * Cache for isFeatureEnabled: null means "not built yet" and the next call builds it from the
     * plan id; an empty set means a plan id was found but no features were loaded for it.
     */
    private static Set<Integer> mFunctionBlockSet=null;

    /**
     * Returns the first non-loopback IPv4 address found on an interface named wlan0 or eth0, in
     * the order the interfaces are listed; "" if none is found or listing fails.
     */
    public static String getIpAddressString() {
        String sret = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if(intf.getDisplayName().equals("wlan0") || intf.getDisplayName().equals("eth0"))
                {
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return sret;
    }


    /**
     * Builds a string of exactly length characters, each picked uniformly from the 36 allowed
     * symbols; a length of 0 gives "".
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * Deletes the folder and everything inside it; a missing folder or a failure is printed, not
     * thrown.
     */
    public static void deleteFolder(String sPath)
    {
        try {
            FileUtils.deleteDirectory(new File(sPath));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops the cached feature set so the next isFeatureEnabled call rebuilds it from the current
     * plan id; call this after changing the plan id.
     */
    public static void clearFeatures()
    {
        if(mFunctionBlockSet != null) {
            mFunctionBlockSet.clear();
            mFunctionBlockSet = null;
        }
    }

    /**
     * Builds the feature set once from the stored plan id, then answers every later query from
     * that cache.
     */
    public static boolean isFeatureEnabled(int iFeatureID, Context context)
    {
        Logger.getInstance().d(TAG, "isFeatureEnabled " + iFeatureID);

        boolean bEnabled = false;

        // While the plan id is empty, the set stays null, so every call returns false and checks
        // the plan id again next time.
        if(mFunctionBlockSet == null) {

            String sPlan_id = getPlanId(context);

            if(!sPlan_id.equals("")) {

                mFunctionBlockSet = new HashSet<>();
                Integer[] ia = new Integer[0];

                // Only the five listed plan ids load a feature list. Any other non-empty id caches
                // an empty set, which answers false until clearFeatures is called.
                if(sPlan_id.equals("F01"))
                    ia = FunctionBlocks.F01;
                else if(sPlan_id.equals("F02"))
                    ia = FunctionBlocks.F02;
                else if(sPlan_id.equals("F03"))
                    ia = FunctionBlocks.F03;
                else if(sPlan_id.equals("F04"))
                    ia = FunctionBlocks.F04;
                else if(sPlan_id.equals("F05"))
                    ia = FunctionBlocks.F05;

                mFunctionBlockSet.addAll(Arrays.asList(ia));

            }
        }
        if(mFunctionBlockSet != null)
        {
            bEnabled = mFunctionBlockSet.contains(iFeatureID);
            Logger.getInstance().d(TAG, "isFeatureEnabled result = " + bEnabled);
        }

        return bEnabled;
    }

    /**
     * Only codes at or below -2000 are turned into text, e.g. -2005 gives "-2005" while -1999
     * gives "".
     */
    public static String convertErrorCode(int iErrorCode)
    {
        if(-2000 >= iErrorCode)
            return String.valueOf(iErrorCode);

        return "";
    }

    /**
     * A null context or non-positive count is ignored; the getter defaults to 20.
     */
    public static void setMaxAvailableDeviceListCount( Context context,int iCount )
    {
        if(context == null)
            return;

        if(iCount <=0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putInt(CONFIG_PREFS_MAXAVAILABLEDEVICELISTCOUNT,iCount).apply();
    }

    public static int getMaxAvailableDeviceListCount(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        return preferences.getInt(CONFIG_PREFS_MAXAVAILABLEDEVICELISTCOUNT,20);
    }

    /**
     * The WTC play flag defaults to true when unset, and the UI colour name defaults to "Default".
     */
    public static void setCanPlayWTC(Context context, boolean bCanPlay)
    {
        if(context == null)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putBoolean(CONFIG_PREFS_CANPLAYWTC,bCanPlay).apply();
    }

    public static boolean getCanPlayWTC(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        return preferences.getBoolean(CONFIG_PREFS_CANPLAYWTC,true);
    }

    public static void setUIColorName(Context context, String sColorName)
    {
        if(context == null)
            return;

        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putString(CONFIG_PREFS_UIColorName,sColorName).apply();
    }

    public static String getUIColorName(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
        return preferences.getString(CONFIG_PREFS_UIColorName,"Default");
    }

    /**
     * Merges the given names with the stored comma-separated list and writes the union back.
     * Nothing is written for a null or empty input.
     */
    public static void updateMaxModelNameList(Context context, HashSet<String> hsModelNameList)
    {
        Logger.getInstance().d(TAG, "updateMaxModelNameList "+hsModelNameList);

        if(context == null || hsModelNameList == null ||hsModelNameList.size()<=0)
            return;

        HashSet<String> modelNameList = new HashSet<String>(hsModelNameList);

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);
        String strPref = preferences.getString(MODULE_PREFS_MAXMODELNAMELIST, null);
        if(strPref != null && !strPref.isEmpty())
        {
            String[] strings = strPref.split(",");

            for (String strPrefModelName : strings)
            {
                modelNameList.add(strPrefModelName.trim());
            }
        }

        // HashSet.toString gives "[a, b]"; removing the brackets stores "a, b", and the reader's
        // split on commas plus trim turns it back into the names "a" and "b".
        String sConcat = modelNameList.toString();
        sConcat = sConcat.replace("[","");
        sConcat = sConcat.replace("]","");

        preferences.edit().putString(MODULE_PREFS_MAXMODELNAMELIST,sConcat).apply();
    }

    /**
     * Returns null for a null context or when nothing has been stored, rather than an empty set.
     */
    public static HashSet<String> getMaxModelNameList(Context context){

        HashSet<String> modelNameList = null;

        if(context == null) {
            return modelNameList;
        }

        SharedPreferences preferences = context.getSharedPreferences(MODULE_PREFS, Context.MODE_PRIVATE);
        String strPref = preferences.getString(MODULE_PREFS_MAXMODELNAMELIST, null);
        if(strPref != null && !strPref.isEmpty()) {
            String[] strings = strPref.split(",");

            modelNameList = new HashSet<String>();

            for (String strPrefModelName : strings) {
                Logger.getInstance().d(TAG,"updateMaxModelNameList strPrefModelName "+strPrefModelName.trim());
                modelNameList.add(strPrefModelName.trim());
            }
        }
        return modelNameList;
    }

    /**
     * The first call to this method or decryptAccountAES builds the shared helpers from this
     * context; later calls reuse them whatever context they pass.
     */
    public static String encryptAccountAES(Context context, String password)
    {
        if(keyStoreHelper == null) {
            preferencesHelper = new SharedPreferencesHelper(context);

            keyStoreHelper = new KeyStoreHelper(context, preferencesHelper);
        }

        Logger.getInstance().d(TAG,"encryptAccountAES");
        Logger.getInstance().d(TAG,"encryptAccountAES length "+password.length());
        String sCrypto = keyStoreHelper.encrypt(password);

        return sCrypto;
    }

    /**
     * Decrypts with the same shared KeyStoreHelper as encryptAccountAES, so a value is expected to
     * come from that method's output.
     */
    public static String decryptAccountAES(Context context, String crypto)
    {
        if(keyStoreHelper == null) {
            preferencesHelper = new SharedPreferencesHelper(context);

            keyStoreHelper = new KeyStoreHelper(context, preferencesHelper);
        }

        Logger.getInstance().d(TAG,"decryptAccountAES  "+crypto.trim());
        Logger.getInstance().d(TAG,"decryptAccountAES length "+crypto.length());
        String sPassword = keyStoreHelper.decrypt(crypto);

        return sPassword;
    }


    /**
     * Shifts each character by its index: up at even positions, down at odd ones. E.g. "ab"
     * becomes "aa"; decryptAccount reverses this exactly.
     */
    public static String encryptAccount(String pwd)
    {
        Logger.getInstance().d(TAG,"encryptAccount");
        Logger.getInstance().d(TAG,"encryptAccount length "+pwd.length());

        String strEncrypted = "";
        if(pwd != null && pwd.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pwd.length(); i++) {
                if(i % 2 == 0)
                {
                    char a = (char) (pwd.charAt(i) + i);
                    sb.append(a);
                }
                else
                {
                    char a = (char) (pwd.charAt(i) - i);
                    sb.append(a);
                }
            }
            strEncrypted = sb.toString();
        }
        return strEncrypted;
    }

    /**
     * Applies the opposite shifts to encryptAccount, e.g. "aa" gives back "ab"; the char casts
     * wrap the same way in both directions, so the round trip holds.
     */
    public static String decryptAccount(String pwd)
    {
        Logger.getInstance().d(TAG,"decryptAccount");
        Logger.getInstance().d(TAG,"decryptAccount length "+pwd.length());

        String strDecrypted = "";
        if(pwd != null && pwd.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pwd.length(); i++) {
                if(i % 2 == 0)
                {
                    char a = (char) (pwd.charAt(i) - i);
                    sb.append(a);
                }
                else
                {
                    char a = (char) (pwd.charAt(i) + i);
                    sb.append(a);
                }
            }
            strDecrypted = sb.toString();
        }

        return strDecrypted;
    }

    /**
     * The value is stored exactly as given under the kiosk key; the getter returns "" when nothing
     * has been stored.
     */
    public static void setKioskModePassword(Context context, String password)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        Logger.getInstance().d(TAG, "setKioskModePassword");
        if(preferences != null)
            preferences.edit().putString(CONTROLLER_PREFS_KIOSKMODEPASSWORD,password).apply();
    }

    public static String getKioskModePassword(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(CONTROLLER_PREFS, Context.MODE_PRIVATE);
        String sRet = "";
        if(preferences != null){
            sRet = preferences.getString(CONTROLLER_PREFS_KIOSKMODEPASSWORD,"");
        }
        return sRet;
    }

}
