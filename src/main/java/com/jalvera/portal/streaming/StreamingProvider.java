package com.jalvera.portal.streaming;

import android.app.Activity;
import android.view.SurfaceView;

import com.jalvera.portal.common.Logger;
import com.obroren.htcviveclient.connection.Callback;
import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;
import com.obroren.htcviveclient.start;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives the streaming client (com.obroren.htcviveclient.start) for StreamingUtils. The client
 * keeps one static session, so this is a singleton too. Its calls return at once; outcomes arrive
 * on the client's worker threads and are passed on as onSuccess(ip) or onFail(ip).
 */
public class StreamingProvider {

    private static String TAG = "jalvera.portal.StreamingProvider";
    private static volatile StreamingProvider instance = null;

    /**
     * The headset's streaming server listens for the control connection on this port. Video
     * (7007) and audio (7008) are fixed in the client.
     */
    public static final int CONTROL_PORT = 7006;
    /**
     * Start bitrate and the throughput thresholds sent with the start command, in bits per
     * second like the throughput of the ADBR reports.
     */
    private static final int BITRATE = 8000000;
    private static final int POOR_SPEED_THRESHOLD = 2000000;
    private static final int AVERAGE_SPEED_THRESHOLD = 5000000;
    private static final int GOOD_SPEED_THRESHOLD = 8000000;
    /**
     * Adaptive bitrate on: the client reports its throughput and the server adapts.
     */
    private static final boolean AUTO_MODE = true;
    /**
     * "p" as in the quality table's rows (1080p, 720p, 360p), and the client's default media type.
     */
    private static final String FRAME = "p";
    private static final int MEDIA_TYPE = 2;
    /**
     * Every row of the quality table is 16:9, so the decoder width follows from the height:
     * 1920, 1280 or 640.
     */
    private static final int ASPECT_WIDTH = 16;
    private static final int ASPECT_HEIGHT = 9;
    private static final float SCALE = 1.0f;

    /**
     * The device streamed from; suspend, resume and stop report with it.
     */
    private volatile String mIPAddress = null;

    private StreamingProvider() {
    }

    public static StreamingProvider getInstance() {
        if (instance == null) {
            synchronized (StreamingProvider.class) {
                if (instance == null) {
                    instance = new StreamingProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the state listener, then starts and binds the client's Stream service. Must come
     * before startVideoStreaming, whose display step needs the service.
     */
    public void initializeStreaming(Activity activity, ClientStatesCallback clientStatesCallback) {
        Logger.getInstance().d(TAG, "initializeStreaming");
        start.setClientStatesCallback(clientStatesCallback);
        start.initialize(activity);
    }

    /**
     * Configure, connect and authenticate, start, then show the video on surfaceView. The client
     * accepts a configuration only while idle. displayVideo runs on the UI thread, since it
     * changes the activity's window; success is reported after it.
     */
    public void startVideoStreaming(final String ip, final Activity activity, final SurfaceView surfaceView,
                                    StreamingCallback callback, int height, int fps, String flopMode) {
        Logger.getInstance().d(TAG, "startVideoStreaming " + ip + ", " + height + ", " + fps + ", " + flopMode);
        mIPAddress = ip;
        final ResultCallback result = new ResultCallback(callback, ip);
        if (!start.set_configuration(ip, CONTROL_PORT, BITRATE, FRAME, height, height * ASPECT_WIDTH / ASPECT_HEIGHT,
                MEDIA_TYPE, POOR_SPEED_THRESHOLD, AVERAGE_SPEED_THRESHOLD, GOOD_SPEED_THRESHOLD, fps, AUTO_MODE, flopMode)) {
            result.onFail();
            return;
        }
        final Callback startCallback = new Callback() {
            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (start.displayVideo(surfaceView, activity, SCALE)) {
                            result.onSuccess();
                        } else {
                            result.onFail();
                        }
                    }
                });
            }

            @Override
            public void onFail() {
                result.onFail();
            }
        };
        boolean connecting = start.connectToSource(ip, CONTROL_PORT, new Callback() {
            @Override
            public void onSuccess() {
                if (!start.startStreaming(startCallback)) {
                    result.onFail();
                }
            }

            @Override
            public void onFail() {
                result.onFail();
            }
        });
        if (!connecting) {
            result.onFail();
        }
    }

    /**
     * StreamingUtils passes false and nulls for the flag, the surface and the IP; stopping needs
     * none of them. An idle client has nothing to stop, which counts as stopped. The client also
     * goes straight to idle without calling back when a stop follows a stop before any start
     * command; that counts as stopped too.
     */
    public void stopVideoStreaming(boolean flag, Activity activity, SurfaceView surfaceView,
                                   StreamingCallback callback, String ip) {
        Logger.getInstance().d(TAG, "stopVideoStreaming " + mIPAddress + ", state " + start.getClientStates());
        ResultCallback result = new ResultCallback(callback, mIPAddress);
        if (start.getClientStates() == ClientStates.STATE_IDLE) {
            result.onSuccess();
            return;
        }
        start.stopStreaming(result);
        if (start.getClientStates() == ClientStates.STATE_IDLE) {
            result.onSuccess();
        }
    }

    public void suspandStreaming(StreamingCallback callback) {
        Logger.getInstance().d(TAG, "suspandStreaming " + mIPAddress);
        ResultCallback result = new ResultCallback(callback, mIPAddress);
        if (!start.suspandStreaming(result)) {
            result.onFail();
        }
    }

    public void resumeStreaming(StreamingCallback callback) {
        Logger.getInstance().d(TAG, "resumeStreaming " + mIPAddress);
        ResultCallback result = new ResultCallback(callback, mIPAddress);
        if (!start.resumeStreaming(result)) {
            result.onFail();
        }
    }

    public void releaseStreaming() {
        Logger.getInstance().d(TAG, "releaseStreaming");
        start.release();
    }

    public ClientStates getClientStates() {
        return start.getClientStates();
    }

    /**
     * Passes the first outcome of one client call on to the portal callback, with the device IP.
     * Some client paths report a failure and then also return false, so later outcomes are
     * dropped.
     */
    private static class ResultCallback extends Callback {
        private final StreamingCallback callback;
        private final String ip;
        private final AtomicBoolean reported = new AtomicBoolean(false);

        ResultCallback(StreamingCallback callback, String ip) {
            this.callback = callback;
            this.ip = ip;
        }

        @Override
        public void onSuccess() {
            if (reported.compareAndSet(false, true)) {
                Logger.getInstance().d(TAG, "onSuccess " + ip);
                callback.onSuccess(ip);
            }
        }

        @Override
        public void onFail() {
            if (reported.compareAndSet(false, true)) {
                Logger.getInstance().d(TAG, "onFail " + ip);
                callback.onFail(ip);
            }
        }
    }
}
