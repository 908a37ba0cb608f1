/*
 * Wraps an Android streaming service (Stream) so an activity can drive it. startstreamservice
 * starts and binds the service, and the binding callback later fills the shared volatile stream
 * field. setParams stores the server address, screen size and volume. startwithoutNav hides the
 * system bars, captures the SurfaceView's Surface and starts a background thread that polls until
 * stream is set, then either starts streaming or just passes the new surface and size. stop lets
 * the next start begin from scratch again, stopStreamingService stops and unbinds the service, and
 * the query methods return 0 or false while no service is held.
 */
package com.obroren.htcviveclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class StreamWrapper implements Stream.ServiceCallbacks{

    private  Surface surface;
    private  int screenWidth = 0;
    private  int screenHeight = 0;
    private float audioVolume = 0;

    /**
     * Picks stream.start on the first run versus stream.setParms on later runs; stop sets it back
     * to true.
     */
    private boolean first_time = true;
    private boolean serviceBound = false;
    private boolean exit_done = false;
    private String serverAdr = null;
    /**
     * Written by onServiceConnected on the main thread and polled by startThread; volatile makes
     * that write visible so the wait loop in start can end.
     */
    private volatile Stream stream = null;
    private int videoBitrate;

    private Context context;
    private Activity rcivdContext = null;
    private final String TAG = "HVD_STRWRPJ";// Log tag
    Thread startThread = null;
    private String localip;

    // Returns the first non-loopback address; otherwise an IPv6 address, then a loopback IPv4 address
    protected String wifiIpAddress() {
        InetAddress iPv6 = null, loopback = null;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    // Only the last IPv6 address seen is kept; it is used only if no IPv4
                    // non-loopback address turns up.
                    if (inetAddress instanceof Inet6Address) {
                        iPv6 = inetAddress;
                        continue;
                    }

                    if (!inetAddress.isLoopbackAddress() || !(inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                    loopback = inetAddress;
                }
            }

            if (iPv6 != null) {
                return iPv6.getHostAddress();
            }

            return loopback != null ? loopback.getHostAddress() : null;
        } catch (SocketException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @TargetApi(19)
    public void startwithoutNav(SurfaceView surfaceid, Activity context) {
        Log.d(TAG, "startwithoutNav");
        rcivdContext = context;
        // Immersive sticky mode hides the status and navigation bars and lets the layout extend
        // under them.
        rcivdContext.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        surface = surfaceid.getHolder().getSurface();
        Log.d(TAG, "surface: " + surface);
        DisplayMetrics metrics = new DisplayMetrics();
        if (ViewConfiguration.get(context).hasPermanentMenuKey()) {
            rcivdContext.getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
        } else {
            rcivdContext.getWindowManager().getDefaultDisplay()
                    .getRealMetrics(metrics);
        }
        //will run the below thread in the background,using this thread allows us to access stream service even before it is bound
        startThread = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "startThread: run");
                // Any exception from start is printed and dropped, so the thread just ends.
                try {
                    start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Log.d(TAG, "startThread: finally");
                }
            }
        });
        startThread.start();
    }
    // A place to get information about the state of a
    // "Service"'s connection and to maintain a reference to it.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        //This method is automatically triggered when the service is bound to the activity
        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            Log.d(TAG, "onServiceConnected");
            Stream.MyServiceBinder myServiceBinder = (Stream.MyServiceBinder) iservice;
            stream = myServiceBinder.getService();
            // Registers this wrapper to receive the service's callbacks.
            stream.setServiceCallbacks(StreamWrapper.this);
            serviceBound = true;
        }
        //This method should not get triggered, if triggered it means that the service was unexpectedly stopped
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected");
            if (stream != null) {
                // Marks the service as not streaming so getStreamingStatus reports false; the
                // stream reference itself is kept.
                stream.setStreamingStatus(false);
            }
            serviceBound = false;
        }
    };
    private void start() {
        Log.d(TAG, "start");
        // wait until the service is bound
        while (stream == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        Log.d(TAG, "stream: " + stream);
        // The stored parameters are read here, so setParams must run before startwithoutNav. Note
        // the argument order: start takes height before width, while setParms takes width before
        // height.
        if (first_time){
            stream.start(surface,serverAdr, screenHeight,screenWidth,audioVolume);
            exit_done = false;
        }else
            stream.setParms(surface,screenWidth,screenHeight);
        first_time = false;
    }

    public void stop() {
        Log.d(TAG, "stop");
        // A local copy keeps the null check and both calls on the same reference even if the field
        // changes on another thread.
        Stream stream = this.stream;
        if (stream != null) {
            stream.stop();
            stream.setStreamingStatus(false);
        }
        // Interrupting wakes a start thread still waiting for the binding, so it gives up instead
        // of starting the stream later.
        if (startThread != null)
            startThread.interrupt();

        // After this, the next startwithoutNav calls stream.start again instead of setParms.
        if (!exit_done) {
            exit_done = true;
            first_time = true;
        }
    }

    public void startstreamservice(Activity context){
        Log.d(TAG, "startstreamservice");
        rcivdContext = context;
        Intent serviceIntent = new Intent(rcivdContext, Stream.class);
        // Starting the service as well as binding to it keeps it alive apart from this binding;
        // stopStreamingService calls StopService to end it.
        rcivdContext.startService(serviceIntent);
        //Binding this Client to the Stream Service
        rcivdContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopStreamingService() {
        Log.d(TAG, "stopStreamingService");
        try {
            // Does nothing unless onServiceConnected has run. Setting stream to null makes the
            // query methods return their defaults and makes a new start thread wait again.
            if (serviceBound) {
                Log.d(TAG, "serviceBound found");
                if (stream != null) {
                    Log.e(TAG, "stopping stream ");
                    stream.setStreamingStatus(false);
                    stream.StopService();
                    stream=null;
                }
                if (serviceConnection != null) {
                    Log.d(TAG, " unbinding serviceConnection ");
                    rcivdContext.unbindService(serviceConnection);
                    Log.d(TAG, "unbound serviceConnection");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception in stopStreamingService");
            e.printStackTrace();
        }
    }
    public void setParams(String serverAdr, int screenHeight, int screenWidth, int videoBitrate, float audioVolume) {
        Log.d(TAG, "setParams");
        this.serverAdr = serverAdr;
        this.screenHeight=screenHeight;
        this.screenWidth=screenWidth;
        this.videoBitrate=videoBitrate;
        this.audioVolume=audioVolume;
        // Looks up the device's own address each time the parameters are set.
        this.localip = wifiIpAddress();
    }
    protected void Pause() {
        Log.d(TAG, "Pause");
        if (serviceBound && stream != null) {
            stream.pause();
        }
    }
    protected void Resume() {
        Log.d(TAG, "Resume");
        // first_time is false only after start has run, which requires startwithoutNav to have set
        // rcivdContext, so the dereference here has a context.
        if (!first_time)
            rcivdContext.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (serviceBound) {
            if (stream != null) {
                stream.resume();
            }
        }
    }
    /**
     * Returns 0 while no service is held.
     */
    public int getThroughput() {
        if (stream != null) {
            return stream.getThroughput();
        }
        return 0;
    }
    public boolean getStreamingStatus() {
        if (stream == null) {
            return false;
        }
        return stream.getStreamingStatus();
    }
    public boolean getResolutionUpdateStatus() {
        if (stream == null) {
            return false;
        }
        return stream.getResolutionUpdateStatus();
    }
    /**
     * Returns false when no service is held, so a missing binding is not reported as a dead
     * connection.
     */
    public boolean isConnectionDead() {
        if (stream == null) {
            return false;
        }
        return stream.isConnectionDead();
    }
}
