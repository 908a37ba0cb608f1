/*
 * Runs as a foreground service that bound clients drive through Messenger commands:
 * CMSCommandHandler starts or stops the server connection manager, connects or disconnects
 * devices, and queues or cancels prioritized controller tasks. Tasks wait in a static priority
 * queue that ControllerTaskPriorityQueueThread drains one at a time, recording the running one in
 * mCurrentRunningPriorityTask, which the handler also reads and clears. CheckNetworkThread probes
 * internet reachability every few seconds and reports the result to mClientMessenger, the reply
 * target that commands 14, 198 and 22 set. Server events come back through SCMEventListner and are
 * forwarded to the ISCMDeviceUpdateListener that command 17 supplies.
 */
package com.jalvera.portal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obroren.htcviveclient.Model.ResolutionChangeEvent;
import com.jalvera.portal.asynctasks.DownloadClientModuleAPKTask;
import com.jalvera.portal.asynctasks.DownloadContentAPKTask;
import com.jalvera.portal.common.ControllerTaskType;
import com.jalvera.portal.common.DeviceContentStatusType;
import com.jalvera.portal.common.DeviceStatusType;
import com.jalvera.portal.common.ErrorLogHelper;
import com.jalvera.portal.common.Logger;
import com.jalvera.portal.serverconnectionmanager.OnSCMEventListener;
import com.jalvera.portal.serverconnectionmanager.ServerConnectionManager;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ForegroundService extends Service {

    public static String TAG = "jalvera.portal.ForegroundService";
    /**
     * Shared by createNotificationChannel and the notification builder in onStartCommand, so both
     * must use the same id for the notification to land in the created channel.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    private ServerConnectionManager serverConnectionManager;
    /**
     * Only cancelled in onDestroy when set.
     */
    private AsyncTask<Void, Void, Void> mAsyncTask;
    private ControllerTaskPriorityQueueThread priorityQueueThread;
    private CheckNetworkThread checkNetworkThread;
    private Messenger mMessenger;
    /**
     * Reply target of the bound client, replaced by commands 14, 198 and 22 and read by
     * CheckNetworkThread, DownloadAssetThread and the requeue path of command 53.
     */
    private Messenger mClientMessenger;
    /**
     * Receives every device event relayed by SCMEventListner; stays null until command 17 arrives,
     * and each relay checks for null first.
     */
    private ISCMDeviceUpdateListener mSCMDeviceUpdateListener;

    /**
     * Static, so a pending task outlives one service instance unless onDestroy, logout or command
     * 56 clears it; ordering comes from PriorityControllerTask's comparison, and the head is the
     * task the queue thread runs next.
     */
    private static final PriorityBlockingQueue<PriorityControllerTask> mControllerTaskQueue = new PriorityBlockingQueue<PriorityControllerTask>();
    /**
     * Written by the queue thread and cleared by the handler on another thread, so readers copy it
     * into a local before checking it.
     */
    private static PriorityControllerTask mCurrentRunningPriorityTask = null;
    /**
     * Delivered on the main thread through EventBus once onCreate has registered this service; it
     * only logs the old and new resolution.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ResolutionChangeEvent event) {
        android.util.Log.d("RESOLUTION", "CALLBACK : " + event.oldResol + " to " + event.newResol);
    }

    @Override
    public void onCreate() {
        Logger.getInstance().d(TAG, "onCreate");

        // With the foreground feature turned off the service stops itself at once and skips the
        // EventBus registration.
        if (CMSController.getForegroundServiceEnable() == false) {
            stopSelf();
        }
        else {
            EventBus.getDefault().register(this);
            super.onCreate();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.getInstance().d(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Busy means work is pending or running: for example an empty queue with a FINISHED current
     * task gives false, while an empty queue with a RUNNING task gives true.
     */
    public static boolean checkControllerTaskBusy()
    {
        boolean bBusy = mControllerTaskQueue.size() > 0;
        // The local copy keeps the status check on one object even if another thread resets the
        // field to null in between.
        PriorityControllerTask currentTask = mCurrentRunningPriorityTask;
        bBusy = (currentTask == null || currentTask.getStatus() != AsyncTask.Status.RUNNING) ? bBusy : true;
        return bBusy;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.getInstance().d(TAG, "onBind");
        // A no-argument Handler created here uses the main thread's Looper, so every client
        // command is handled serially on the main thread.
        mMessenger = new Messenger(new CMSCommandHandler());
        // Each bind forgets the running task so checkControllerTaskBusy and the queue thread treat
        // the slot as free; queued tasks are kept.
        mCurrentRunningPriorityTask = null;
        Logger.getInstance().d(TAG, "CMSCommandHandler handleMessage mControllerTaskQueue hash = " + mControllerTaskQueue.hashCode());
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        android.util.Log.d(TAG, "onStartCommand");
        ErrorLogHelper.deleteOldLog();

        // The caller puts the Activity class to open on notification tap in the "class" extra.
        Class<?> settings = (Class<?>)intent.getSerializableExtra("class");
        // On Android 8.0 and later the channel must exist before startForeground posts a
        // notification on it.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, settings);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Foreground Service")
                .setContentText("Education")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentIntent(pendingIntent)
                .build();
        // Promotes the service to the foreground with notification id 1, which keeps it from being
        // stopped like a background service.
        startForeground(1, notification);

        //Start thread to check controller task priority queue
        if (priorityQueueThread == null || !priorityQueueThread.isAlive()) {
            priorityQueueThread = new ControllerTaskPriorityQueueThread();
            priorityQueueThread.start();
        }

        //Start thread to check network reachability
        if (checkNetworkThread == null || !checkNetworkThread.isAlive()) {
            checkNetworkThread = new CheckNetworkThread();
            checkNetworkThread.start();
        }

        // The system will not recreate the service after killing it, so the threads only run after
        // an explicit start.
        return START_NOT_STICKY;
    }

    /**
     * Drops every pending task and cancels the running one, leaving the queue thread idle until a
     * new task is queued.
     */
    private void logoutProcess()
    {
        Logger.getInstance().d(TAG, "logoutProcess");
        if(mControllerTaskQueue != null) {
                mControllerTaskQueue.clear();
        }
        PriorityControllerTask currentTask = mCurrentRunningPriorityTask;
        if(currentTask != null){
            Logger.getInstance().d(TAG, "cancel " + currentTask);
            // cancel(true) also interrupts the AsyncTask's worker thread if it is already running.
            currentTask.getTask().cancel(true);
        }
        mCurrentRunningPriorityTask = null;
    }

    @Override
    public void onDestroy() {
        Logger.getInstance().d(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        if(mAsyncTask != null){
            mAsyncTask.cancel(true);
        }
        if(mControllerTaskQueue != null){
            mControllerTaskQueue.clear();
        }
        PriorityControllerTask currentTask = mCurrentRunningPriorityTask;
        if(currentTask != null){
            Logger.getInstance().d(TAG, "cancel " + currentTask);
            currentTask.getTask().cancel(true);
        }
        mCurrentRunningPriorityTask = null;
        if(priorityQueueThread != null){
            // The interrupt wakes the thread from Thread.sleep with an InterruptedException, which
            // ends its loop.
            priorityQueueThread.interrupt();
        }
        if(checkNetworkThread != null){
            checkNetworkThread.interrupt();
        }

        ServerConnectionManager.getInstance(this).stopServer();
        super.onDestroy();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older devices build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Dispatches client commands by msg.what; commands that carry objects in msg.obj (14, 17, 22)
     * depend on the client sharing this process, because an arbitrary object cannot be parceled
     * across processes.
     */
    class CMSCommandHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 14: { // register client and refresh content data
                    // Runs the content update on DownloadAssetThread so the main thread is not
                    // held for its 5 second wait.
                    mClientMessenger = msg.replyTo;
                    ConcurrentHashMap mContentDataMap= (ConcurrentHashMap)msg.obj;
                    DownloadAssetThread downloadAssetThread = new DownloadAssetThread(mContentDataMap);
                    downloadAssetThread.start();
                    break;
                }
                case 198: { // update the client messenger
                    mClientMessenger = msg.replyTo;
                    break;
                }
                case 17: { // MSG_STARTSCMSERVER
                    Logger.getInstance().d(TAG, "CMSCommandHandler MSG_STARTSCMSERVER");

                    mSCMDeviceUpdateListener = (ISCMDeviceUpdateListener) msg.obj;

                    SCMEventListner scmEventListner = new SCMEventListner();
                    // The application context keeps the singleton from holding a reference to this
                    // service.
                    serverConnectionManager = ServerConnectionManager.getInstance(getApplicationContext());
                    serverConnectionManager.startServer(getApplicationContext(), scmEventListner);

                    break;
                }
                case 50: { // stop the server
                    serverConnectionManager = ServerConnectionManager.getInstance(getApplicationContext());
                    serverConnectionManager.stopServer();

                    break;
                }
                case 24: { // request device info
                   // Expects command 17 or 50 to have set serverConnectionManager first.
                   serverConnectionManager.deviceInfo((String)msg.obj);
                   break;
                }

                case 45: { // MSG_CONNECTDEVICE
                    String DeviceAddress = (String)msg.obj;
                    Logger.getInstance().d(TAG, "CMSCommandHandler MSG_CONNECTDEVICE " + DeviceAddress);
                    // Before the server is started this command is ignored.
                    if(serverConnectionManager != null) {
                        serverConnectionManager.enableDeviceConnection(DeviceAddress, true);
                    }

                    break;
                }
                case 44: { // MSG_DISCONNECTDEVICE
                    String DeviceAddress = (String)msg.obj;
                    Logger.getInstance().d(TAG, "CMSCommandHandler MSG_DISCONNECTDEVICE " + DeviceAddress);
                    if(serverConnectionManager != null) {
                        serverConnectionManager.enableDeviceConnection(DeviceAddress, false);
                    }

                    break;
                }

                case 56:{ // MSG_STOPALLPRIORITYTASK

                    Logger.getInstance().d(TAG, "CMSCommandHandler MSG_STOPALLPRIORITYTASK");
                    if (mControllerTaskQueue != null)  {
                        synchronized (mControllerTaskQueue) {
                            if(mControllerTaskQueue != null) {
                                mControllerTaskQueue.clear();
                            }
                        }
                    }
                    // Clearing the queue first means the queue thread finds nothing to start once
                    // the running task is cancelled.
                    PriorityControllerTask currentTask = mCurrentRunningPriorityTask;
                    if(currentTask != null){
                        synchronized (currentTask) {
                        if(currentTask != null) {
                            currentTask.getTask().cancel(true);
                            // Resetting the field lets checkControllerTaskBusy report idle and
                            // lets the queue thread start the next task.
                            mCurrentRunningPriorityTask = null;
                        }
                        }
                    }
                    break;
                }
                case 22:{ // MSG_PUTPRIORITYTASKQUEUE
                    Logger.getInstance().d(TAG, "CMSCommandHandler MSG_PUTPRIORITYTASKQUEUE");

                    // Queued work reports back to whichever client queued most recently.
                    mClientMessenger = msg.replyTo;

                    Logger.getInstance().d(TAG, "CMSCommandHandler handleMessage mControllerTaskQueue check");
                    if(mControllerTaskQueue != null){
                        PriorityControllerTask task = (PriorityControllerTask)msg.obj;
                        Logger.getInstance().d(TAG, "CMSCommandHandler get task prior =  " + task.getTaskType() + " task = " + task);
                        //Job out the controller task queue, only put the highest priority one
                        int count = 0;
                        // An empty queue leaves put true, so the first task is always added.
                        boolean put = true;
                        Iterator<PriorityControllerTask> iterator = mControllerTaskQueue.iterator();

                        // The first queued task that relates to the new one decides: an equal or
                        // higher-ranked queued task drops the new one, a lower-ranked one is
                        // replaced by it, and unrelated tasks are skipped; for example, with A
                        // queued and a new B where B.higher(A), A is removed and B added. The
                        // iterator does not walk in priority order, so the queued task found first
                        // depends on the heap layout.
                        while(iterator.hasNext())
                        {
                            PriorityControllerTask taskInQueue = iterator.next();
                            Logger.getInstance().d(TAG, "ControllerTaskQueue " + count + "th task in queue:" + taskInQueue);

                            if(task.equals(taskInQueue)){
                                put = false;
                                Logger.getInstance().d(TAG, "ControllerTaskQueue " + (count + 1) + "th task equal");
                                break;
                            }

                            if(task.lower(taskInQueue)){
                                put = false;
                                Logger.getInstance().d(TAG, "ControllerTaskQueue " + (count + 1) + "th task lower");
                                break;
                            }

                            if(task.higher(taskInQueue)){
                                put = true;
                                Logger.getInstance().d(TAG, "ControllerTaskQueue " + (count + 1) + "th task higher");
                                // Removing during iteration is allowed because
                                // PriorityBlockingQueue's iterator walks a snapshot array; the
                                // break ends the scan right after.
                                mControllerTaskQueue.remove(taskInQueue);
                                break;
                            }else{
                                count++;
                            }
                        }

                        // Without a decisive match the new task joins the queue alongside the
                        // unrelated ones.
                        if(put){
                            mControllerTaskQueue.add(task);
                        }

                        count = 0;
                        for (PriorityControllerTask taskInQueue : mControllerTaskQueue) {
                            Logger.getInstance().d(TAG, "ControllerTaskQueue after " + count + "th Task in queue:" + taskInQueue);
                            count++;
                        }

                        Logger.getInstance().d(TAG, "CMSCommandHandler handleMessage mControllerTaskQueue size " + mControllerTaskQueue.size());
                    }

                    break;
                }

                case 48:{ // logout
                    logoutProcess();
                    break;
                }

                case 53: { // content version changed: requeue the running prior download as low priority
                    // Package name of the content whose version changed; only a prior download for
                    // a different package is demoted.
                    String packageName = (String)msg.obj;

                    PriorityControllerTask currentTask = mCurrentRunningPriorityTask;
                    if (currentTask == null)
                        break;

                    // Locks the task object so command 56, which locks the same object, does not
                    // cancel and clear it at the same moment.
                    synchronized(currentTask) {

                        if (currentTask.getTaskType() == ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPK_PRIOR.getValue()
                                && !currentTask.getPackageName().equals(packageName)) {

                            // The cancelled AsyncTask cannot be executed again, so a fresh copy is
                            // cloned below to resume the work later.
                            currentTask.getTask().cancel(true);

                            try {
                                AsyncTask mTask = null;
                                // Any task other than the client module download is cast to
                                // DownloadContentAPKTask; a different class throws
                                // ClassCastException, which the outer catch logs, and nothing is
                                // requeued.
                                if (currentTask.getTask() instanceof DownloadClientModuleAPKTask)
                                    mTask = ((DownloadClientModuleAPKTask) currentTask.getTask()).clone(getApplicationContext());

                                else
                                    mTask = ((DownloadContentAPKTask) currentTask.getTask()).clone(getApplicationContext());

                                // The clone is queued at low priority so other prior downloads can
                                // run before it.
                                PriorityControllerTask priorityControllerTask = new PriorityControllerTask(ControllerTaskType.CONTROLLER_TASK_TYPE_DOWNLOADAPKLOWPRIOR, mTask);
                                Message msgDownloadTask = Message.obtain(null, 22, priorityControllerTask);
                                msgDownloadTask.obj = priorityControllerTask;
                                // keep the client messenger, the queue handler takes it from replyTo
                                msgDownloadTask.replyTo = mClientMessenger;

                                try {
                                    // Sending through the service's own Messenger routes the task
                                    // through command 22 and its duplicate and priority checks
                                    // later on the main thread, not inside this call.
                                    mMessenger.send(msgDownloadTask);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Unknown codes fall through to Handler's default handling.
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Marks every ContentData in the map the client supplied and then asks the client to refresh.
     */
    class DownloadAssetThread extends Thread {
        private ConcurrentHashMap<String, ContentData> mContentDataMap;

        public DownloadAssetThread(ConcurrentHashMap<String, ContentData> ContentDataMap) {
            mContentDataMap = ContentDataMap;
        }

        @Override
        public void run() {
            Logger.getInstance().d(TAG, "DownloadAssetThread Run mContentDataMap size = " + mContentDataMap.size());
            for (Map.Entry<String, ContentData> entry : mContentDataMap.entrySet()) {
                ContentData contentData = entry.getValue();
                Logger.getInstance().d(TAG, "mContentDataMap PackageName: " + contentData.getPackageName());
                Logger.getInstance().d(TAG, "mContentDataMap Square Local Path: " + contentData.getLocalSquareImagePath());
                contentData.setContentName2("DownloadAssetThread updated");
                // Re-puts each entry under its package name; ConcurrentHashMap iteration is weakly
                // consistent, so writing during the loop throws no
                // ConcurrentModificationException, and a package name that differs from its key
                // adds a new entry.
                mContentDataMap.put(contentData.getPackageName(), contentData);
            }

            try {
                // After the 5 second wait the client gets message 114, sent to whichever messenger
                // is current at that time, not necessarily the one from command 14.
                Thread.sleep(5000);
                Logger.getInstance().d(TAG, "Thread run after 5 seconds sleep");
                Message sendRequestRefreshMsg = Message.obtain(null, 114);

                try {
                    mClientMessenger.send(sendRequestRefreshMsg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports internet reachability to the client with message 198, whose obj is true or false;
     * the handler's own case 198 only replaces the reply target.
     */
    class CheckNetworkThread extends Thread {
        @Override
        public void run() {
            Logger.getInstance().d(TAG, "CheckNetworkThread run");
            try {
                int nDisconnection = 0;
                boolean isNetworkReachableSent = false;
                while (!Thread.currentThread().isInterrupted()) {
                    Message message = Message.obtain(null, 198);

                    Logger.getInstance().v(TAG, "CheckNetworkThread doInBackground");

                    // Passes 4000 as the probe's timeout argument.
                    boolean reachable = Utils.isInternetAvailable(4000);
                    Logger.getInstance().v(TAG, "CheckNetworkThread " + reachable);

                    if (reachable) {
                        nDisconnection = 0;
                        Logger.getInstance().v(TAG, "check network is reachable");
                    } else {
                        nDisconnection = nDisconnection + 1;
                        Logger.getInstance().v(TAG, "check network is not reachable");
                    }

                    try {
                        // One or two failures in a row send nothing; a success sends true every
                        // round, and the third consecutive failure sends false with the counter
                        // capped at 2, so each further failure also sends false. Example: ok,
                        // fail, fail, fail, fail gives true, nothing, nothing, false, false.
                        if (nDisconnection <= 2) {
                            if (nDisconnection == 0) {
                                message.obj = true;
                                mClientMessenger.send(message);
                                isNetworkReachableSent = true;
                            }
                        } else {
                            message.obj = false;
                            // the counter is capped even when sending fails
                            nDisconnection = 2;
                            mClientMessenger.send(message);
                            // The error entry is written only on the first false after a true, not
                            // on every failed round.
                            if (isNetworkReachableSent) {
                                ErrorLogHelper.appendErrorLog("C0004");
                            }
                            isNetworkReachableSent = false;
                        }
                        Logger.getInstance().d(TAG, "nDisconnection " + nDisconnection);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // An interrupt during this sleep leaves the loop through the outer catch and
                    // ends the thread.
                    Thread.sleep(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Relays server connection events to mSCMDeviceUpdateListener, each call guarded against the
     * listener being null.
     */
    private class SCMEventListner implements OnSCMEventListener {

        @Override
        public void registerDevice(String deviceData) {
            android.util.Log.d(TAG, "fg register devicedata " + deviceData);

            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceConnectionUpdate(deviceData, true);
            }

            // A newly registered device is asked for its app list, storage and both battery levels
            // through the singleton.
            ServerConnectionManager.getInstance(getApplicationContext()).getAppList(deviceData);
            ServerConnectionManager.getInstance(getApplicationContext()).deviceStorage(deviceData);
            ServerConnectionManager.getInstance(getApplicationContext()).deviceBatteryLevel(deviceData);
            ServerConnectionManager.getInstance(getApplicationContext()).deviceClientControllerBatteryLevel(deviceData);
        }

        @Override
        public void unregisterDevice(String deviceData) {
            android.util.Log.d(TAG, "fg unregister devicedata " + deviceData);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceConnectionUpdate(deviceData, false);
            }
        }

        @Override
        public void controllerBatteryStatus(String deviceData, int left, int right) {
            if(mSCMDeviceUpdateListener != null) {
                // Left and right levels are joined as "left,right", so 80 and 65 become "80,65".
                mSCMDeviceUpdateListener.OnDeviceStatusUpdate(deviceData, DeviceStatusType.DEVICE_STATUS_TYPE_CONTROLLERBATTERY, String.valueOf(left) + "," + String.valueOf(right));
            }
        }

        @Override
        public void batteryStatus(String deviceData, int left) {
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceStatusUpdate(deviceData, DeviceStatusType.DEVICE_STATUS_TYPE_CLIENTBATTERY, left);
            }
        }

        @Override
        public void storageStatus(String deviceData, int left) {
            Log.d(TAG, "storageStatus = " + left);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceStatusUpdate(deviceData, DeviceStatusType.DEVICE_STATUS_TYPE_AVAILABLESTORAGE, left);
            }
        }

        @Override
        public void deviceInfoStatus(String deviceData, int percent, int width, int height, int monkeyDeviceRotation) {
        }

        @Override
        public void appList(String deviceData, JSONObject appMap) {
            android.util.Log.d(TAG, "appMap = " + appMap);
            if(appMap != null) {
                // A reported app list missing "com.jalvera.defaultscene" adds an error log entry;
                // a null list skips the check but is still forwarded.
                if (appMap.has("com.jalvera.defaultscene") == false) {
                    ErrorLogHelper.appendErrorLog("C1007, " + deviceData);
                }
            }

            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceAppListUpdate(deviceData, appMap);
            }
        }

        @Override
        public void startActivityStatus(String deviceData, String packageNameWrapper, int status) {
        }

        @Override
        public void stopActivityStatus(String deviceData, String packageNameWrapper, int status) {
        }

        @Override
        public void numberChangeStatus(String deviceData, int availableSensor) {
        }

        @Override
        public void downloadApkStatus(String deviceData, String status, int availableSensor, String msgResult, String ex) {
            android.util.Log.d(TAG, "downloadApkStatus " + deviceData + " " + status + " " + availableSensor + " " + msgResult + " " + ex);

            // Only a sensor value of -1 is logged as a download error.
            if(availableSensor == -1)
            {
                ErrorLogHelper.appendErrorLog("C1001, " + deviceData + ", " + status + ", " +msgResult+ ", " + ex);
            }

            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceContentUpdate(deviceData, msgResult, DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_DOWNLOAD, availableSensor, ex);
            }
        }

        @Override
        public void installApkStatus(String deviceData, String status, int availableSensor, String msgResult, String ex) {
            Log.d(TAG, "installApkStatus " + deviceData + " " + status + " " + availableSensor + " " + msgResult);

            // Any value other than 1 is logged as an install error.
            if(availableSensor != 1)
            {
                ErrorLogHelper.appendErrorLog("C1002, " + deviceData + ", " + status + ", " +msgResult+ ", " + ex);
            }

            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.OnDeviceContentUpdate(deviceData, msgResult, DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_INSTALL, availableSensor, ex);
            }
        }

        @Override
        public void uninstallPackageStatus(String deviceData, String status, int availableSensor) {
            android.util.Log.d(TAG, "uninstallPackageStatus " + deviceData + " " + status + " " + availableSensor);
            if(mSCMDeviceUpdateListener != null) {
                // Status doubles as the message and an empty string stands in for the exception
                // text.
                mSCMDeviceUpdateListener.OnDeviceContentUpdate(deviceData, status, DeviceContentStatusType.DEVICE_CONTENT_STATUS_TYPE_UNINSTALL, availableSensor, "");
            }
        }

        @Override
        public void downloadStatus(String deviceData, String status) {
            android.util.Log.d(TAG, "downloadStatus = " + deviceData + " status " + status);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.onDeviceDownloadStatus(deviceData, status);
            }
        }

        @Override
        public void onWTCSceneChanged(String deviceData, String appPackageName, String scenePackageName){
            android.util.Log.d(TAG, "onWTCSceneChanged = " + deviceData + " contentID " + appPackageName + ", sceneID " + scenePackageName);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.onWTCRunningSceneChanged(deviceData, appPackageName, scenePackageName);
            }
        }

        @Override
        public void modelNameUpdate(String deviceData, String status) {
            android.util.Log.d(TAG, "modelNameUpdate = " + deviceData + " modelName " + status);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.onModelNameUpdate(deviceData, status);
            }
        }

        @Override
        public void updateUserBI(String deviceData, String status) {
            android.util.Log.d(TAG, "updateUserBI = " + deviceData);
            if(mSCMDeviceUpdateListener != null) {
                mSCMDeviceUpdateListener.updateUserBI(deviceData, status);
            }
        }

    }
    /**
     * Runs one queued task at a time, checking every 500 ms while tasks wait and every 1000 ms
     * when the queue is empty.
     */
    class ControllerTaskPriorityQueueThread extends Thread {
        int WaitingTimeout = 1000;

        @Override
        public void run() {
            Logger.getInstance().d(TAG, "ControllerTaskPriorityQueueThread run");
            try {
                while (!Thread.currentThread().isInterrupted() && mControllerTaskQueue != null) {

                    Thread.sleep(WaitingTimeout);
                    Logger.getInstance().v(TAG, "mControllerTaskQueue.size() = " + mControllerTaskQueue.size() + " wait time = " + WaitingTimeout);
                    if(mControllerTaskQueue.size() > 0)
                        WaitingTimeout = 500;
                    else
                        WaitingTimeout = 1000;

                    // Any status other than RUNNING, such as FINISHED or a cancelled task, frees
                    // the slot for the next task.
                    if(mCurrentRunningPriorityTask != null &&
                            mCurrentRunningPriorityTask.getStatus() == AsyncTask.Status.RUNNING){
                        Logger.getInstance().v(TAG, "Skip for CurrentTask " + mCurrentRunningPriorityTask.getTaskType() + " " + mCurrentRunningPriorityTask);
                        continue; //current task is still running, skip
                    }

                    int count = 0;
                    Logger.getInstance().v(TAG, "========================Task Queue Begin==========================");
                    for (PriorityControllerTask taskInQueue : mControllerTaskQueue) {
                        Logger.getInstance().v(TAG, count + "th task " + taskInQueue.getTaskType() + " " + taskInQueue);
                        count++;
                    }

                    Logger.getInstance().v(TAG, "========================Task Queue End==========================");

                    // Peeks first so the head's timestamp is checked before removing it.
                    mCurrentRunningPriorityTask = mControllerTaskQueue.peek();
                    if(mCurrentRunningPriorityTask != null) {
                        Logger.getInstance().d(TAG, "ControllerTaskPriorityQueueThread get task " + mCurrentRunningPriorityTask.getTaskType());
                        // A head with a timestamp that fails the content check is dropped without
                        // ever running.
                        if(Utils.isValidContentTimestamp(getApplicationContext(), mCurrentRunningPriorityTask.getTimeStamp())) {
                            // poll re-reads the head, and the task it returns is the one executed
                            // and recorded as current.
                            mCurrentRunningPriorityTask = mControllerTaskQueue.poll();
                            if (mCurrentRunningPriorityTask != null) {
                                mCurrentRunningPriorityTask.execute();
                            }
                        }else
                        {
                            mControllerTaskQueue.poll();
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
