/*
 * Runs a TLS command server that devices on the local network connect to, advertises it with NSD,
 * and starts an FTP server for file transfers. A server thread accepts sockets and gives each one
 * a communication thread and a heartbeat thread. A client's first line must register its serial
 * number, after which its writer, thread and IP are kept in three maps keyed by that serial. The
 * public command methods each build a JSON object with an "api" field and hand it to sendMessage,
 * which writes it to that serial's writer; replies to client lines come from ClientMessageParser.
 * Events go to the OnSCMEventListener given to startServer, and stopServer tears down FTP, NSD,
 * sockets and threads.
 */
package com.jalvera.portal.serverconnectionmanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.jalvera.portal.Utils;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.ftpserver.FTPServerUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnectionManager {
    /**
     * A client's first line must start with REGISTER; its serial number is everything after the
     * first COMMAND_PARA.
     */
    private static final String REGISTER = "register";
    private static final String COMMAND_PARA = ":";
    private static final String FTP_USER = "user";
    private static final String FTP_PASS = "pass";
    private static final String FTP_PORT = "port";
    private static final String FTP_SIZE = "size";
    /**
     * Key under which sendIsConnected stores 1 for connected or 0 for not connected.
     */
    private static final String STATUS = "statue";
    private static final String ISCONNECTED = "isconnected";
    private static final String TAG = "jalvera.portal.ServerConnectionManager";
    /**
     * Created lazily by getInstance; it keeps the Context from the first call, and that context is
     * later used for the NSD system service.
     */
    private static ServerConnectionManager instance;
    /**
     * Milliseconds between heartbeat checks; a client that sends nothing for more than twice this
     * (20000 ms) has its socket closed.
     */
    private static final int HEARTBEAT_INTERVAL = 10000;
    private ServerSocket serverSocket;
    private Context mContext;
    private OnSCMEventListener scmEventListener;
    private FTPServerUtils ftpServerUtils;

    private Thread serverThread = null;
    /**
     * All three maps are keyed by the serial a client registers with, and all three are filled
     * together on registration; clientIPMap entries are removed when the connection thread ends or
     * the server stops.
     */
    private Map<String, Thread> commThreadMap = new ConcurrentHashMap<>();
    private Map<String, PrintWriter> printWriterMap = new ConcurrentHashMap<>();
    private Map<String, String> clientIPMap = new ConcurrentHashMap<>();

    /**
     * Starting point for the port search; the server thread overwrites it with the first free port
     * at or above it, so after start it holds the port being listened on.
     */
    public static int serverPort = 3000;
    /**
     * Keeps startServer from starting a second server thread; stopServer resets it, so a start
     * after a stop builds a new server thread.
     */
    private boolean bServerStarted = false;
    /**
     * Stays null until ServerRunnable.run fetches it, so registerService and the unregister step
     * in stopServer depend on that having happened.
     */
    private NsdManager mNsdManager;

    private String SERVICE_NAME = "CCS Device";
    private String SERVICE_TYPE = "_command._tcp.";


    /**
     * The same listener object is passed to registerService and unregisterService, which is how
     * NSD matches the unregistration to the registration.
     */
    NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            String mServiceName = serviceInfo.getServiceName();
            // NSD may register under a different name when the requested one conflicts, so the
            // name actually used is kept for later registrations.
            SERVICE_NAME = mServiceName;
            Logger.getInstance().d(TAG,"Registered name : " + mServiceName);
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.getInstance().e(TAG, "onRegistrationFailed : " + errorCode);
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            Logger.getInstance().d(TAG, "Service Unregistered : " + serviceInfo.getServiceName());
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            Logger.getInstance().e(TAG, "onUnregistrationFailed : " + errorCode);
        }

    };


    private ServerConnectionManager(Context context) {
        this.mContext = context;
    }

    /**
     * Linear scan that returns the first key whose value equals the given one, or null when none
     * matches; if several serials map to the same value, iteration order decides which one is
     * returned. The value must be non-null because equals is called on it.
     */
    private  static <K, V> K getKey(Map<K, V> map, V value) {
        for (K key : map.keySet()) {
            if (value.equals(map.get(key))) {
                return key;
            }
        }
        return null;
    }
    // get device IP
    public String getDeviceIP(String sn){
        // Locking the map makes containsKey and get one step with respect to removeDeviceIP and
        // stopServer, which lock the same object. An unknown serial yields an empty string rather
        // than null, which DeviceConnectionEnableRunnable compares against.
        synchronized (clientIPMap){
            if (clientIPMap.containsKey(sn)){
                Logger.getInstance().d(TAG,"getDeviceIp "+ sn+ " "+clientIPMap.get(sn));
                return clientIPMap.get(sn);
            }
            else{
                Logger.getInstance().d(TAG,"getDeviceIp "+ sn+ " "+"null");
                return "";
            }
        }
    }

    // remove device IP
    public void removeDeviceIP(String sn){
        Logger.getInstance().d(TAG,"removeDeviceIP "+ sn);
        synchronized (clientIPMap){
            if (clientIPMap.containsKey(sn)){
                clientIPMap.remove(sn);
            }
        }
    }

    // get deviceID by ip
    public String getDeviceIDbyIP(String ip){
        try{
            // An IP held by no device returns null, while a null ip makes getKey throw, which is
            // caught here and turned into an empty string.
            return (String)getKey(clientIPMap, ip);
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    // send connection status
    public void sendIsConnected(String deviceID, boolean bStatus){
        try {
            Logger.getInstance().d(TAG,"sendIsConnected "+bStatus);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", ISCONNECTED);
            if (bStatus){
                jsonObject.put(STATUS, 1);
            }else{
                jsonObject.put(STATUS, 0);
            }

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // check device's battery
    public void deviceBatteryLevel(String deviceID)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api","battery");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // check client controller's battery
    public void deviceClientControllerBatteryLevel(String deviceID)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api","coba");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger wtc download
    public void downloadWTCMedia(String deviceID, String application, String lastmodifieddate){
        // The file name is built from the inputs, e.g. application "demo" and lastmodifieddate
        // "123" give "WT_demo_123.json".
        String apkName="WT_"+application+"_"+lastmodifieddate+".json";
        Logger.getInstance().d(TAG,deviceID+" try downloadWTCMedia "+apkName);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "downloadwtc");
            jsonObject.put("apk", apkName);
            // Size is always 0 for this command, whereas downloadApk sends the caller's size.
            jsonObject.put(FTP_SIZE, 0);
            // The FTP user, password and port are sent with each download command so the device
            // can log in to the FTP server that ServerRunnable started.
            jsonObject.put(FTP_USER, FTPServerUtils.getFtpUser());
            jsonObject.put(FTP_PASS, FTPServerUtils.getFtpPass());
            jsonObject.put(FTP_PORT, FTPServerUtils.getFtpPort());
            jsonObject.put("package", application);
            jsonObject.put("lastmodifieddate", lastmodifieddate);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger apk download
    public void downloadApk(String deviceID, final String apkName, final long size, final String packageName, String versionName) {

        Logger.getInstance().d(TAG,deviceID+" try downloadApk "+apkName+" version "+versionName);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "download");
            jsonObject.put("apk", apkName);
            jsonObject.put(FTP_SIZE, size);
            jsonObject.put(FTP_USER, FTPServerUtils.getFtpUser());
            jsonObject.put(FTP_PASS, FTPServerUtils.getFtpPass());
            jsonObject.put(FTP_PORT, FTPServerUtils.getFtpPort());
            jsonObject.put("package", packageName);
            jsonObject.put("version", versionName);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and has no effect beyond writing a log line.
     */
    public static void downloadApkFinish(String deviceID, String packageName, String versionName){
        Logger.getInstance().d(TAG,"download finish "+deviceID+" "+packageName+" "+versionName);
    }

    // trigger apk install
    public void installApk(String deviceID, String apkName, String packageName, String versionName){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "install");
            jsonObject.put("apk", apkName);
            jsonObject.put("version", packageName);
            jsonObject.put("package", versionName);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // check device's storage
public void deviceStorage(String deviceID)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "storage");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // check device's info
    public void deviceInfo(String deviceID)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "deviceInfo");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // uninstall package
    public void uninstallPackage(String deviceID, String packageName)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "uninstall");
            jsonObject.put("package", packageName);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // uninstall WTC Content
    public void uninstallWTCContent(String deviceID, String packageName, String lastModifiedDate)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "uninstallwtc");
            jsonObject.put("package", packageName);
            jsonObject.put("lastmodifieddate", lastModifiedDate);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // change device number
    public void numberChange(String deviceID, String deviceNumber){
        try {
            JSONObject jsonObject = new JSONObject();
            // The new number is sent to the device as a string under "deviceNumber", the same key
            // startActivity and startWTCContent use.
            jsonObject.put("api", "numberChange");
            jsonObject.put("deviceNumber", deviceNumber);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // start an activity by startAction String
    public void startAction(String deviceID, String  packageName, String startAction){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "startaction");
            jsonObject.put("package", packageName);
            jsonObject.put("startaction", startAction);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger start an activity
    public void startActivity(String deviceID, String  packageName, String deviceNumber){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "start");
            jsonObject.put("package", packageName);
            jsonObject.put("deviceNumber", deviceNumber);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger start WTC content
    public void startWTCContent(String deviceID, String  packageName, String deviceNumber, String lastModifiedDate, String wtcScene){
        try {
            JSONObject jsonObject = new JSONObject();
            // Besides the package, this command carries the device number, the content's
            // last-modified value and the scene to open.
            jsonObject.put("api", "startwtc");
            jsonObject.put("package", packageName);
            jsonObject.put("deviceNumber", deviceNumber);
            jsonObject.put("lastmodifieddate", lastModifiedDate);
            jsonObject.put("wtcscene", wtcScene);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger stop an activity
    public void stopActivity(String deviceID, String packageName){
        // stop an activity by package name
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "stop");
            jsonObject.put("package", packageName);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger getting appbundle list
    public void getAppList(String deviceID){
        Logger.getInstance().d(TAG,"getAppList "+deviceID);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "applist");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // trigger cancel APK download
    public void cancelDownload(String deviceID){
        Logger.getInstance().d(TAG,"cancelDownload "+deviceID);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "cancelDownload");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // trigger cancel WTC download
    public void cancelWTCDownload(String deviceID){
        Logger.getInstance().d(TAG,"cancelWTCDownload "+deviceID);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "cancelWTCDownload");

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // report download status
    public void getDownloadStatus(String deviceID){
        Logger.getInstance().d(TAG,"getDownloadStatus " +deviceID+" "+FTPServerUtils.isConnected);
        // Reads the static connection flag of FTPServerUtils and answers through the listener
        // without messaging the device; scmEventListener is null until startServer has run.
        if (FTPServerUtils.isConnected){
            scmEventListener.downloadStatus(deviceID, "running");
        }else{
            scmEventListener.downloadStatus(deviceID, "stop");
        }
    }

    // set activity playingmode
    public void setPlayingMode(String deviceID, int playMode){
        Logger.getInstance().d(TAG,"setPlayingMode "+deviceID+" "+playMode);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "setplayingmode");
            // The mode is stored as a JSON number, not a string.
            jsonObject.put("playingmode", playMode);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send content status to application
    public void sendContentStatusJSON(String deviceID, String statusJson){
        Logger.getInstance().d(TAG,"sendContentStatus "+deviceID+" "+statusJson);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "sendstatus");
            // The status text is stored as a string value, so it arrives escaped inside the outer
            // JSON rather than as a nested object; the assets, content-file and display-mode
            // methods below work the same way.
            jsonObject.put("statusjson", statusJson);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send content assets to application
    public void sendContentAssetsJSON(String deviceID, String assertJson){
        Logger.getInstance().d(TAG,"sendContentAssetsJSON "+deviceID+" "+assertJson);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "sendassets");
            jsonObject.put("assetsjson", assertJson);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send content json file to application
    public void sendContentJSONFile(String deviceID, String jsonFile){
        Logger.getInstance().d(TAG,"sendContentJSONFile "+deviceID+" "+jsonFile);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "sendcontentjson");
            jsonObject.put("contentjsonfile", jsonFile);

            sendMessage(deviceID, jsonObject.toString());
            Logger.getInstance().d(TAG,"sendContentJSONFile after "+deviceID+" "+jsonFile);

        } catch (JSONException e) {
            Logger.getInstance().d(TAG,"sendContentJSONFile exception "+deviceID+" "+jsonFile);

            e.printStackTrace();
        }
    }

    // send socket message with a new thread, thread safe
    private void sendMessage(String deviceID, String message){
        // A missing writer means no connection has registered under this serial, and the message
        // is dropped after an error log.
        PrintWriter pw = printWriterMap.get(deviceID);
        if (pw == null){
            Logger.getInstance().e(TAG, "pw dose not exist");
            return;
        }
        // message content is not logged, it may carry ftp or kiosk mode credentials
        Logger.getInstance().d(TAG, "Server: " + deviceID);
        // Each message is written on its own new thread so the caller never waits on the socket;
        // since these threads run independently, two messages sent back to back to one device have
        // no fixed order. Locking pw, which the connection thread also locks for its replies,
        // keeps each line whole.
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (pw){
                    pw.println(message);
                }
            }
        });
        sendThread.start();
    }

    /**
     * The instance is created only on the first call; later calls ignore their context.
     */
    public static ServerConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerConnectionManager(context);
        }
        return instance;
    }

    public void startServer(Context context, OnSCMEventListener serverConEventListener) {
        // The listener is replaced on every call, even while the server runs; each connection's
        // ClientMessageParser keeps the listener it was built with.
        this.scmEventListener = serverConEventListener;

        if (!bServerStarted){
            bServerStarted = true;
            // ServerRunnable uses the context passed here for assets, while NSD uses the context
            // given to getInstance.
            serverThread = new Thread(new ServerRunnable(context));
            serverThread.start();
        }
    }

    // send kiosk mode password
    public void notifyKioskModePassword(String deviceID, String pass, boolean enable){
        Logger.getInstance().d(TAG,"setKioskModePassword "+deviceID);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "setkioskmodepassword");
            // The password travels inside the JSON message; sendMessage logs only the serial, not
            // the content.
            jsonObject.put("kioskmodepass", pass);
            jsonObject.put("kioskmodeenable", enable);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // enable or disable kiosk mode
    public void setEnableKioskMode(String deviceID, boolean enable){
        Logger.getInstance().d(TAG,"setEnableKioskMode "+deviceID);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "setkioskmodeenable");
            jsonObject.put("kioskmodeenable", enable);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // send free mode display settings
    public void sendContentFreeModeVisibilityJSON(String deviceID, String displayModeJson){
        Logger.getInstance().d(TAG,"sendContentFreeModeVisibilityJSON "+deviceID+" "+displayModeJson);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api", "setfreemodedisplay");
            jsonObject.put("displaymodejson", displayModeJson);

            sendMessage(deviceID, jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // update the device registration status
    class DeviceConnectionEnableRunnable implements Runnable {
        /**
         * Fixed at construction; the run method reads them once on its own thread.
         */
        private boolean bEnable = false;
        private String strSN = "";

        public DeviceConnectionEnableRunnable(String sn, boolean enable) {
            bEnable = enable;
            strSN = sn;
        }

        @Override
        public void run() {
            Logger.getInstance().d(TAG, "DeviceConnectionEnableRunnable run " + strSN+" "+bEnable);
            // An empty serial, as from a connection that never registered, is skipped entirely.
            if (!strSN.equals("")) {
                if (bEnable) {
                    // Enabling registers the device only while its IP is still recorded, meaning
                    // its connection registered and has not ended; otherwise the request is
                    // ignored. Disabling unregisters without that check.
                    if (!getDeviceIP(strSN).equals("")) {
                        // Locking the listener serializes callbacks coming from the many
                        // connection and enable threads.
                        synchronized (scmEventListener) {
                            scmEventListener.registerDevice(strSN);
                        }
                    }
                } else {
                    synchronized (scmEventListener) {
                        scmEventListener.unregisterDevice(strSN);
                    }
                }
            }
        }
    }

    public void enableDeviceConnection(String sn, boolean enable) {
        Logger.getInstance().d(TAG,"enableDeviceConnection "+sn+" "+enable);
          try {
            // Run on a separate thread so callers, including a connection thread's cleanup, do not
            // wait on the listener.
            Thread enableThread = new Thread(new DeviceConnectionEnableRunnable(sn, enable));
            enableThread.start();
        }catch(Exception e){
              e.printStackTrace();
        }
    }

    public void stopServer() {
        Logger.getInstance().d(TAG,"stopServer");

        // The FTP server is stopped even when the command server was never started.
        if (ftpServerUtils!=null){
            ftpServerUtils.stopFtpServer();
        }
        if (bServerStarted){
            bServerStarted = false;
            synchronized (clientIPMap){
                // With the IPs cleared, later enable requests are ignored until devices register
                // again; the writer and thread maps are not cleared here.
                clientIPMap.clear();
            }


            // The server thread sets mNsdManager, so a stop right after the start comes before it
            if (mRegistrationListener!=null && mNsdManager!=null){
                Logger.getInstance().d(TAG,"mNsdManager.unregisterService");
                mNsdManager.unregisterService(mRegistrationListener);
            }

            if (serverSocket != null){
                try {
                    // Closing the socket makes a blocked accept throw, so the server thread wakes
                    // up and can see the interrupt set below.
                    serverSocket.close();
                    Logger.getInstance().d(TAG, "close server socket success");
                } catch (IOException e) {
                    Logger.getInstance().d(TAG, "close server socket failed "+e);
                }

            }

            if (serverThread!=null){
                serverThread.interrupt();
                Logger.getInstance().d(TAG,"serverThread.interrupt()");
            }

            // Each connection thread checks its interrupt flag at the top of its read loop; its
            // finally block closes its socket and notifies the listener.
            for (Thread th : commThreadMap.values()){
                th.interrupt();
                Logger.getInstance().d(TAG,"commThreadMap.interrupt()");
            }
        }

    }

    // register network service
    public void registerService(int port) {
        // Requires mNsdManager to be set, which ServerRunnable.run does just before calling this.
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setServiceName(SERVICE_NAME);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);

        // Registration is asynchronous; success or failure arrives later on mRegistrationListener.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    // heart beat signal detector
    class HeartBeatRunnable implements Runnable {
        /**
         * Shared with the connection thread, which updates the parser's last-message time as lines
         * arrive.
         */
        private ClientMessageParser clientMessageParser = null;
        private Socket clientSocket = null;
        private String clientIP = "";
        public HeartBeatRunnable(ClientMessageParser clientMessageParser, Socket clientSocket) {
            this.clientMessageParser = clientMessageParser;
            this.clientSocket = clientSocket;
            // Keeps the InetAddress text form including its slash; it is used only in log lines.
            this.clientIP = this.clientSocket.getInetAddress().toString();
        }

        @Override
        public void run() {

            try {
                while(!Thread.currentThread().isInterrupted()) {

                    Date curDate = new Date();
                    // Milliseconds since the parser last recorded a message from this client.
                    long diff = curDate.getTime() - clientMessageParser.getLastMessageDate().getTime();

                    // With the last message at 0 s, checks at about 10 s and 20 s see 10000 and
                    // 20000 ms (not over the limit); the check at about 30 s sees 30000 ms and
                    // closes the socket.
                    if (diff>HEARTBEAT_INTERVAL*2){
                        Logger.getInstance().d(TAG,clientIP+" heartbeat timeout");
                        try {
                            // Closing the socket ends the connection thread's blocked read, so
                            // that thread runs its own cleanup.
                            clientSocket.close();
                        } catch (IOException e) {

                            e.printStackTrace();
                        }
                        // Setting its own flag ends the loop on the next check without sleeping
                        // again.
                        Thread.currentThread().interrupt();
                    }else{

                        // When the connection thread ends, it interrupts this thread; the sleep
                        // then throws and the loop exits.
                        Thread.sleep(HEARTBEAT_INTERVAL);
                    }

                }
            } catch (InterruptedException e) {
                Logger.getInstance().d(TAG,clientIP+" heartbeat thread interrupted");
            }
            Logger.getInstance().d(TAG,clientIP+" server heartbeat thread ended ");
        }
    }
    /**
     * One per accepted socket: the first line registers the serial, later lines go to
     * ClientMessageParser, and any reply is written back on the same socket.
     */
    class CommunicationRunnable implements Runnable {
        private ClientMessageParser clientMessageParser;
        private Socket clientSocket;
        private BufferedReader input;
        private PrintWriter printWriter;
        /**
         * Set on the first line whether or not it was a valid registration, so only the first line
         * is ever treated as a registration.
         */
        private boolean bRegistered = false;
        private Thread heartBeatThread;
        /**
         * Stays empty until registration succeeds; the cleanup in run uses it as-is, empty or not.
         */
        private String serialNumber = "";
        private String clientIP = "";
        public CommunicationRunnable(Socket clientSocket){
            this.clientSocket = clientSocket;
            this.clientIP = this.clientSocket.getInetAddress().toString().split("/")[1];
            clientMessageParser = new ClientMessageParser(scmEventListener);
            // Started in the constructor, which runs on the accept thread, so the timeout clock
            // starts before run begins reading.
            heartBeatThread = new Thread(new HeartBeatRunnable(clientMessageParser,clientSocket));
            heartBeatThread.start();
            try {
                input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
                // Autoflush is on, so every println is sent at once.
                printWriter = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(this.clientSocket.getOutputStream())), true);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.getInstance().e(TAG, clientIP+" Error Connecting to Client!! input initialed failed " + e);
            }
        }

        @Override
        public void run() {
            Logger.getInstance().d(TAG,"CommunicationRunnable run");
            try{
                while(!Thread.currentThread().isInterrupted()) {

                    String read = null;
                    if (input!=null){
                        read = input.readLine();
                    }else{
                        Logger.getInstance().e(TAG, clientIP+" input null ");
                    }


                    if (read == null){
                        // A null line means the client closed the stream; the interrupt flag is
                        // cleared and the loop is left.
                        Thread.interrupted();
                        Logger.getInstance().e(TAG, clientIP+" Client : read null");
                        break;
                    }else{
                        Logger.getInstance().d(TAG, clientIP+" Client : " + read);
                    }


                    if (!bRegistered){
                        bRegistered = true;
                        if (read.startsWith(REGISTER)){
                            // For "register:SN42" the serial is "SN42"; with no colon, indexOf
                            // gives -1 and the whole line becomes the serial.
                            String sn = read.substring(read.indexOf(COMMAND_PARA) + 1);

                            // stop a previous connection with the same serial number
                            Thread tmpThread =   commThreadMap.get(sn);

                            if (tmpThread!=null){
                                Logger.getInstance().d(TAG, "there is a thread with same sn. interrupt it!");
                                tmpThread.interrupt();
                                // Waiting for the old thread lets its cleanup, which removes the
                                // IP for this serial, finish before the new entries are stored, so
                                // it cannot delete them.
                                tmpThread.join();
                            }
                            
                            // From here on, sendMessage for this serial writes through this
                            // connection's writer.
                            commThreadMap.put(sn,Thread.currentThread());
                            printWriterMap.put(sn, printWriter);
                            clientIPMap.put(sn, clientIP);

                            synchronized (scmEventListener) {
                                scmEventListener.registerDevice(sn);
                            }
                            serialNumber = sn;
                            Logger.getInstance().d(TAG, clientIP+" Register "+serialNumber);
                        }else{
                            // A first line that is not a registration closes the socket and sets
                            // the flag, so the loop ends and cleanup runs with an empty serial.
                            clientSocket.close();
                            Thread.currentThread().interrupt();
                        }
                    }else{
                        // The parser gets the serial and the raw line; a null result means nothing
                        // is sent back.
                        String message = clientMessageParser.parseMessage(serialNumber, read);
                        if (message!=null){
                            // Same lock that sendMessage's threads use on this writer, so replies
                            // and commands do not interleave.
                            synchronized (printWriter){
                                printWriter.println(message);
                            }

                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.getInstance().e(TAG, clientIP+" "+e.toString());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }finally {

                // Runs on every exit path, so the heartbeat thread never outlives its connection.
                heartBeatThread.interrupt();

                try {

                    clientSocket.close();
                    Logger.getInstance().d(TAG, clientIP+" close client socket  sn "+serialNumber+" port: "+clientSocket.getPort());
                } catch (IOException e) {
                    Logger.getInstance().d(TAG, clientIP+" close clientSocket failed "+e+" sn "+serialNumber+" port: "+clientSocket.getPort());
                }

                synchronized (scmEventListener){
                    // Called on every exit, including for a connection that never registered, in
                    // which case the serial is empty.
                    scmEventListener.downloadApkStatus(serialNumber, "", -1, "", "");
                }
                // The IP is removed before the disable request, so any enable for this serial is
                // ignored until the device registers again.
                removeDeviceIP(serialNumber);
                enableDeviceConnection(serialNumber, false);
            }
            Logger.getInstance().d(TAG,clientIP+" client thread ended  sn "+serialNumber);
        }
    }
    /**
     * Starts the FTP server, picks the command port, advertises it over NSD, then runs the accept
     * loop on the TLS socket.
     */
    class ServerRunnable implements Runnable {
        private Context context;
        /**
         * The same password opens the keystore and recovers its private key.
         */
        private char[] KEY_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

        public ServerRunnable(Context context){
            this.context = context;
        }

        private ServerSocket createServerSecureConnection(int serverPort){

            try {
                context.getResources();

                AssetManager am = context.getAssets();
                // The server key comes from a BKS keystore bundled in the app's assets.
                InputStream is = am.open("keystore.bks");


                KeyStore keyStore = KeyStore.getInstance("BKS");

                keyStore.load(is,KEY_PASSWORD);

                javax.net.ssl.KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                keyManagerFactory.init(keyStore,KEY_PASSWORD);

                SSLContext sc = SSLContext.getInstance("TLS");
                // Only the server's key managers are supplied; null trust managers and randomness
                // select platform defaults, and client authentication is not requested.
                sc.init(keyManagerFactory.getKeyManagers(), null, null);

                SSLServerSocketFactory serverSocketFactory =
                        (SSLServerSocketFactory) sc.getServerSocketFactory();
                ServerSocket serverSocket = (SSLServerSocket) serverSocketFactory.createServerSocket(serverPort);

                // Any failure is caught and yields null, after which run logs and returns without
                // accepting connections.
                return serverSocket;
            } catch (Exception e) {
                Logger.getInstance().d(TAG,"creat createServerSecureConnection failed "+e);
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Probes by binding a plain socket and closing it at once, e.g. with 3000 busy and 3001
         * free it returns 3001; if nothing through 65535 binds, the loop ends and 65536 is
         * returned.
         */
        private int availablePort(int port){

            while(port<= 65535){
                try{
                    ServerSocket tmp =  new ServerSocket(port);
                    tmp.close();
                    return port;
                }catch(Exception e){
                    e.printStackTrace();
                    Logger.getInstance().d(TAG, "port not available "+Integer.toString(port));
                    port++;
                }
            }

            return port;
        }
        @Override
        public void run() {
            // The FTP server uses the first free port from 5000, and the command server the first
            // free port from serverPort.
            int fixedPort = 5000;
            fixedPort = availablePort(fixedPort);
            // Kept in a field so stopServer can stop the FTP server.
            ftpServerUtils = new FTPServerUtils(fixedPort, Utils.getFormatContentAssetFolder(context));
            ftpServerUtils.startFtpServer();

            serverPort =  availablePort(serverPort);
            // start service advertisement
            mNsdManager  = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
            // The service is advertised before the TLS socket exists; if socket creation fails,
            // the advertisement stays until stopServer unregisters it.
            registerService(serverPort);

            Logger.getInstance().d(TAG, "create serversocket " + serverPort);
            serverSocket = createServerSecureConnection(serverPort);
            if (serverSocket!=null){
                // The loop ends only when stopServer interrupts this thread; each accept failure,
                // including the one caused by closing the socket, is logged and the flag is
                // checked again.
                while (!Thread.currentThread().isInterrupted()) {
                    Socket clientSocket = null;
                    try {
                        // The TLS handshake is not done here; it happens on the first read or
                        // write in the connection thread.
                        clientSocket = serverSocket.accept();

                        Logger.getInstance().d(TAG, "socket Accept "+clientSocket.toString());

                        if (clientSocket!=null){
                            // communication thread
                            Thread commThread = new Thread(new CommunicationRunnable(clientSocket));
                            // The thread is not stored here; it enters commThreadMap only after
                            // its client registers, so stopServer can interrupt only registered
                            // connections.
                            commThread.start();
                            Logger.getInstance().d(TAG,"commThread.start");
                        }else{
                            Logger.getInstance().e(TAG," serverSocket.accept() returns null ");
                        }



                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.getInstance().e(TAG, "Error Communicating to Client : " + e.getMessage());
                    }
                }
            }else{
                Logger.getInstance().d(TAG, "serverSocket null");
            }
        }
    }
}
