/*
 * Decodes an AVC video stream onto a Surface with MediaCodec, using an inner worker thread that
 * drains decoded frames and measures the frame rate. Callers must call start() to create the
 * worker, then configure() with the surface, size and codec-specific data; after that,
 * decodeSample feeds compressed samples on the caller's thread, and samples arriving earlier are
 * dropped. The worker renders each output buffer and periodically stores an average FPS that
 * getClientFps reads and clears. mIsConfigured is shared by the caller and worker threads and
 * gates all codec access; stop() ends the worker and stops the codec, and release() frees the
 * codec.
 */
package com.obroren.htcviveclient.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder {


    /**
     * Counts completed one-second windows from 0 to 2 and is reset on reaching 3; only the worker
     * writes it.
     */
    private int ctr = 0;
    /**
     * Holds the average over the last three windows. For example, 30, 31 and 29 frames give a
     * total of 90 and an average of 30.
     */
    private int fpsAVG = 0;


    /**
     * True only from a successful codec start in configure until stop or the next reconfigure;
     * both decodeSample and the worker loop check it before touching mCodec.
     */
    private AtomicBoolean mIsConfigured = new AtomicBoolean(false);

    private Worker mWorker;

    private final String TAG = "HVD_VDCODJ";
    private MediaCodec mCodec = null;

    /**
     * Recorded on every sample but used only in the worker's FPS log line.
     */
    private int srvrResolution = 0;


    public VideoDecoder() {
        Log.d(TAG, "VideoDecoder");
    }

    /**
     * Samples are dropped silently if start() has not created a worker.
     */
    public void decodeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags, int serverResolution) {



        this.srvrResolution = serverResolution;

        Log.v(TAG, "decodeSample");

        if (mWorker != null) {


            mWorker.decodeSample(data, offset, size, presentationTimeUs, flags);
        }
    }

    /**
     * Codec setup runs on the caller's thread through Worker.configure, not on the worker thread.
     */
    public void configure(Surface surface, int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
        Log.d(TAG, "configure");

        if (mWorker != null) {
            mWorker.configure(surface, width, height, csd0, csd1);
        }
    }

    public void pause() {
        Log.d(TAG, "pause");

        if (mWorker != null) {
            mWorker.setPausing(true);
        }
    }

    public void resume() {
        Log.d(TAG, "resume");

        if (mWorker != null) {
            mWorker.setPausing(false);
        }
    }

    /**
     * The running flag is set before the thread starts, so the run loop does not exit at once.
     */
    public void start() {
        Log.d(TAG, "start");

        if (mWorker == null) {
            mWorker = new Worker();
            mWorker.setRunning(true);
            mWorker.start();
        }
    }

    public void stop() {
        Log.d(TAG, "stop");

        if (mWorker != null) {
            // The interrupt wakes a worker sleeping while unconfigured so it can see the cleared
            // flag.
            mWorker.setRunning(false);
            mWorker.interrupt();
            mWorker = null;

            // Cleared before the codec stops, so decodeSample stops queuing input into it.
            mIsConfigured.set(false);

            if (mCodec != null) {
                try {
                    Log.d(TAG, "stopping media codec");
                    mCodec.stop();
                    Log.d(TAG, "stopped media codec");
                } catch (IllegalStateException e){
                    Log.e(TAG, "error state while stopping codec");
                    // After a failed stop, reset returns the codec to its uninitialized state
                    // before the error is rethrown to the caller.
                    mCodec.reset();//停止失敗就重置
                    throw e;
                }
            }
        }
    }

    public void release() {
        Log.d(TAG, "release");

        // stop() is called only if the worker is still running; the worker clears that flag itself
        // when it exits.
        if (mWorker != null && mWorker.mIsRunning.get()) {
            stop();
        }

        if (mCodec != null) {
            try {
                Log.d(TAG, "releasing media codec");
                mCodec.release();
                Log.d(TAG, "released media codec");
            } catch (IllegalStateException e){
                Log.e(TAG, "error state while releasing codec");
            }
            // The reference is cleared even if release failed, so the next configure creates a
            // fresh codec.
            mCodec = null;
        }
    }

    /**
     * get FPS from decoder
     */
    public int getClientFps() {
        // Read-and-clear: a second call before the next three-window average is computed returns
        // 0.
        int tmp = fpsAVG;
        fpsAVG = 0;
        return tmp;
    }


    private class Worker extends Thread {

        private Worker(){
            Log.d(TAG, "Worker");
            mIsRunning = new AtomicBoolean(false);
            mIsPausing = new AtomicBoolean(false);
        }

        private AtomicBoolean mIsRunning;
        private AtomicBoolean mIsPausing;

        private void setRunning(boolean isRunning) {
            Log.d(TAG, "setRunning: " + isRunning);
            mIsRunning.set(isRunning);
        }

        private void setPausing(boolean isPausing) {
            Log.d(TAG, "setPausing: " + isPausing);
            mIsPausing.set(isPausing);
        }

        private void configure(Surface surface, int width, int height, ByteBuffer csd0, ByteBuffer csd1) {
            Log.d(TAG, "configure");

            // On reconfigure, the running codec is stopped first, and failures are only logged
            // because reset follows anyway.
            if (mIsConfigured.get()) {
                mIsConfigured.set(false);

                try {
                    mCodec.stop();
                    Log.d(TAG, "mCodec.stop");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Per MediaCodec convention for AVC, csd-0 and csd-1 carry the SPS and PPS parameter
            // sets.
            format.setByteBuffer("csd-0",csd0);
            format.setByteBuffer("csd-1",csd1);
            Log.d(TAG, "csd-0:"+csd0.toString());
            Log.d(TAG, "csd-1:"+csd1.toString());



            try {
                // The codec is reused across configure calls until release clears it.
                if (mCodec == null) {

                    mCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

                }
                Log.d(TAG, "createDecoderByType");
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to create codec", e);
            }

            try {
                // reset brings the codec to the uninitialized state that configure requires,
                // whatever state it was in.
                mCodec.reset();
                Log.d(TAG, "mCodec.reset");
                mCodec.configure(format, surface, null, 0);
                Log.d(TAG, "mCodec.configure");
                mCodec.start();
                Log.d(TAG, "mCodec.start");
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            // Reached only if start succeeded; any exception above leaves the flag false, so no
            // input is queued.
            mIsConfigured.set(true);

            Log.d(TAG, "configured");
        }

        public void decodeSample(byte[] data, int offset, int size, long presentationTimeUs, int flags) {

            if (mIsConfigured.get() && mIsRunning.get()) {
                // A timeout of -1 blocks the caller's thread until an input buffer frees up.
                int index = mCodec.dequeueInputBuffer(-1);

                if (index >= 0) {

                    ByteBuffer inputBuffer;
                    // Before Lollipop, the buffer array must be used and the buffer cleared by
                    // hand before writing.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = mCodec.getInputBuffers()[index];
                        inputBuffer.clear();
                    } else {
                        inputBuffer = mCodec.getInputBuffer(index);

                    }
                    if (inputBuffer != null) {
                        inputBuffer.put(data, offset, size);
                        // The data is written at position 0 of the codec buffer, so the queued
                        // offset is 0, not the caller's offset.
                        mCodec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
                    }
                }
            }


        }


        @Override
        public void run() {
            try {
                Log.d(TAG, "Worker: run");
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

                // Marks the start of the current FPS window, in wall-clock milliseconds.
                long timePerSecond = System.currentTimeMillis();
                int fps = 0;
                int totalFps = 0;

                while (mIsRunning.get()) {


                    if (mIsConfigured.get()) {
                        // A timeout of 0 makes this a poll; negative status indices are ignored,
                        // and the loop repeats without sleeping.
                        int outIndex = mCodec.dequeueOutputBuffer(bufferInfo, 0);

                        if (outIndex >= 0) {



                            // render the decoded frame to the surface
                            mCodec.releaseOutputBuffer(outIndex, true);



                            fps++;

                            // A window closes only on the first frame rendered after 1000 ms, so
                            // sparse output stretches the window.
                            if (System.currentTimeMillis() - timePerSecond > 1000){

                                totalFps += fps;

                                ctr++;
                                if (ctr == 3){
                                    ctr = 0;
                                    // Integer division truncates; for example, 89 frames over
                                    // three windows give 29.
                                    fpsAVG = totalFps/3;
                                    totalFps = 0;
                                }

                                Log.v(TAG, "FPS: "+fps+"  serverResolution : "+ srvrResolution);
                                fps = 0;
                                timePerSecond = System.currentTimeMillis();
                            }

                            // All decoded frames have been rendered, we can stop playing now
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                                // End of stream ends the thread, and finally clears mIsRunning.
                                // start() will not create a new worker until stop() clears
                                // mWorker.
                                return;
                            }
                        }


                    } else {
                        try {
                            // While unconfigured, the loop polls every 10 ms; an interrupt here
                            // just leads back to the mIsRunning check.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {




                // Runs however the loop ended, including end of stream or an exception, so
                // release() will not call stop() for a worker that has already exited.
                mIsRunning.set(false);
                Log.d(TAG, "Worker: finally");
            }
        }
    }
}
