/*
 * Bound Android service that pulls length-prefixed media packets from a server over two TCP
 * connections and plays them: video on port 7007 goes to a VideoDecoder drawing onto a Surface,
 * and audio on port 7008 goes to a streaming AudioTrack. start() stores the server address,
 * surface and volume and launches one worker thread per socket. setParms() can later hand in a new
 * surface and make the video thread reconfigure the decoder. Both workers loop while
 * LetServceRunning is set; stop() clears it, interrupts them, stops the decoder and closes the
 * sockets. The UI side polls throughput, resolution changes and connection liveness through
 * consume-once getters.
 */
package com.obroren.htcviveclient;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import com.obroren.htcviveclient.Model.ByteUtils;
import com.obroren.htcviveclient.Model.MediaPacket;
import com.obroren.htcviveclient.Model.ResolutionChangeEvent;
import com.obroren.htcviveclient.Model.VideoPacket;
import com.obroren.htcviveclient.decoder.VideoDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

/**
 * Service that receives the video and audio streams over TCP sockets
 * and feeds them to the video decoder and the audio track.
 */
public class Stream extends Service {
    public interface ServiceCallbacks {

    }

    private ServiceCallbacks serviceCallbacks;

    private String TAG="HVD_STRM";


    private String serverAdr;
    /**
     * bufsize is the AudioTrack buffer size in bytes computed in innitalizeAudio; min_buffer_size
     * is the platform minimum it is derived from.
     */
    private int bufsize,min_buffer_size;
    private static final int SAMPLE_RATE = 44100; // Hertz

    private Surface surface;
    private int screenWidth,screenHeight;

    /**
     * Stays true until the first config packet has configured the decoder, so the first config
     * never counts as a resolution change.
     */
    private boolean first_time = true;
    private final String AUDIO_MIME_TYPE = "audio/vnd.wav";


    /**
     * Supplies a replacement surface while streaming. Setting LetUpdatesAvailable makes the next
     * video packet, even a non-config one, reconfigure the decoder with the stored stream settings
     * onto this surface. The resolution baseline is reset to the new screen height.
     */
    public void setParms(Surface surface, int screenWidth, int screenHeight) {
        Log.d(TAG,"setParms");
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.Resolution = screenHeight;
        this.surface=surface;
        LetUpdatesAvailable.set(true);
        LetServceRunning.set(true);
        // Recreates the video worker if stop() has cleared it.
        if (videoRecThread == null) {
            videoRecThread =new videoThread();
            videoRecThread.start();
        }
    }

    /**
     * Starts a session: stores the parameters and launches each worker only if it is not already
     * running. Note that sH is stored as height and sW as width.
     */
    public void start(Surface surf,String sAdr,int sH, int sW,float v){
        Log.d(TAG,"start");
        this.serverAdr=sAdr;
        this.screenHeight=sH;
        this.Resolution = sH;
        this.screenWidth=sW;
        this.surface=surf;
        this.volume=v;
        LetServceRunning.set(true);
        // Clears pending surface and resolution updates, and zeroes the last-reception time so
        // isConnectionDead() reports true until the first video packet arrives.
        LetUpdatesAvailable.set(false);
        LetResolutionUpdates = false;
        lastReceptionTimeastamp = 0L;
        if (audioRecThread == null) {
            audioRecThread = new audioThread();
            audioRecThread.start();
        }
        if (videoRecThread == null) {
            videoRecThread =new videoThread();
            videoRecThread.start();
        }
    }

    /**
     * ctr counts completed windows of over one second within the current averaging period; it is
     * only touched by the video thread.
     */
    private int ctr = 0;
    private int temp = 0;
    private int updateBitrate = 0;
    /**
     * Average payload bytes per window over the last avgTimeInterval windows. It is volatile
     * because the video thread writes it and UI callers read it.
     */
    private volatile int Throughput = 0;
    /**
     * Compared against each config packet's bitrate field. It starts as the screen height and is
     * replaced by the packet value when a change is applied.
     */
    private int Resolution = 0;
    private final int avgTimeInterval = 10;
    /**
     * Set by the video thread when a new Throughput average is ready, and cleared by getThroughput
     * so each average is returned only once.
     */
    private volatile boolean threshold_changed;

    private long lastReceptionTimeastamp;

    /**
     * Returns a fresh average once, then 0 until the next one. For example, 10 windows totaling
     * 5,000,000 bytes give 500,000 on the first call and 0 on the next call.
     */
    public int getThroughput(){
        if (threshold_changed){
            threshold_changed = false;
            return this.Throughput;
        }
        else return 0;
    }

    public void setStreamingStatus(boolean flag){
        Log.d(TAG,"setStreamingStatus: "+flag);
        this.LetIsStreaming=flag;
    }

    public boolean getStreamingStatus(){
        return LetIsStreaming;
    }

    /**
     * Consume-once check: returns true a single time after the video thread has applied a
     * resolution change.
     */
    public boolean getResolutionUpdateStatus(){
        if (LetResolutionUpdates){
            LetResolutionUpdates = false;
            return true;
        }
        return false;
    }

    /**
     * Local binder letting a client in the same process get this service instance directly through
     * onBind.
     */
    public class MyServiceBinder extends Binder {
        public Stream getService(){
            return Stream.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    public void setServiceCallbacks(ServiceCallbacks serviceCallbacks){
        this.serviceCallbacks=serviceCallbacks;
    }

    /**
     * Held in fields so stop() can close them from another thread, which unblocks any reads still
     * pending on those sockets.
     */
    private  Socket  streamRecvrSrvr  = null;
    private Socket audioRecvrSrvr = null;

    private VideoDecoder videoDecoder = null;

    private AudioTrack audio;
    private final int SAMPLES_PER_FRAME = 1024;
    private final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Set by setParms and by a changed config packet; the video thread clears it once it has
     * applied the update.
     */
    private AtomicBoolean LetUpdatesAvailable = new AtomicBoolean(false);
    private IBinder mBinder = new MyServiceBinder();
    /**
     * Both worker loops exit once this is false.
     */
    private AtomicBoolean LetServceRunning = new AtomicBoolean(true);
    private audioThread audioRecThread = null;
    private videoThread videoRecThread = null;
    private boolean LetIsStreaming = false;
    private boolean LetResolutionUpdates = false;
    private float volume;

    public Stream(){
        super();
        this.LetServceRunning.set(true);
    }


    /**
     * Builds the AudioTrack and applies the stored volume percentage. It must run before any
     * audio.write or audio.play, which is why audioThread calls it first.
     */
    public void innitalizeAudio(){
        Log.d(TAG,"innitalizeAudio");
        min_buffer_size = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT); // min_buffer_size will be in bytes, the min buffer size needed for streamming

        // Default is 10 frames of 1024, or 10240 bytes. If the platform minimum is larger, for
        // example 14144, it rounds up to (13+1)*1024*2 = 28672.
        int bufferSize = SAMPLES_PER_FRAME * 10;
        if (bufferSize < min_buffer_size)
            bufferSize = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;

        bufsize = bufferSize;

        // The result is multiplied by eight, so the default case gives 81920 bytes.
        bufsize*=8;

        audio = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufsize,
                AudioTrack.MODE_STREAM);

        float max = AudioTrack.getMaxVolume();
        // Volume is a percentage of the track maximum; for example, a maximum of 1.0 and a volume
        // of 50 give 0.5.
        float temp_volume = (max * this.volume) / 100;

        Log.d(TAG,"max volume : "+max);
        Log.d(TAG,"req volume % : "+this.volume);
        Log.d(TAG,"set volume : "+temp_volume);

        audio.setVolume(temp_volume);

    }

    public void pause(){
        Log.d(TAG,"pause called");
        if(videoDecoder != null)
            videoDecoder.pause();
    }

    public void resume(){
        Log.d(TAG,"resume called");
        if(videoDecoder != null)
            videoDecoder.resume();
    }

    /**
     * Runs stop() only while the service is still marked running, then releases the decoder for
     * good and ends the service.
     */
    public void StopService(){
        Log.d(TAG,"stopservice called");
        if (LetServceRunning.get()){
            stop();
        }
        if(videoDecoder != null){
            Log.d(TAG,"releasing videodecoder");
            videoDecoder.release();
            Log.d(TAG,"released videodecoder");
        }
        Log.d(TAG,"stopSelf");
        stopSelf();
    }

    /**
     * Stores the percentage for the next innitalizeAudio call and applies it at once if a track
     * exists. A local copy is used because closeAudioRecvServer may set audio to null on another
     * thread.
     */
    public void setVolume(float volume){
        float max = AudioTrack.getMaxVolume();
        float temp_volume = (max * volume) / 100;
        this.volume = volume;
        AudioTrack track = audio;
        if (track != null)
            track.setVolume(temp_volume);
    }

    public void stop(){
        Log.d(TAG,"stop");
        // The flag is cleared before the sockets are closed so that the resulting IOExceptions in
        // the video loop are swallowed instead of triggering reconnect attempts.
        LetServceRunning.set(false);
        if(videoRecThread != null){
            videoRecThread.interrupt();
            Log.d(TAG,"videoRecThread.interrupt");
            videoRecThread = null;
        }
        if(audioRecThread != null){
            audioRecThread.interrupt();
            Log.d(TAG,"audioRecThread.interrupt");
            audioRecThread = null;
        }
        if(videoDecoder != null){
            Log.d(TAG,"stopping videodecoder: ");
            try{
                videoDecoder.stop();
            }
            catch (IllegalStateException e){
                e.printStackTrace();
                Log.e(TAG,"mediacodec moved to error state in stop ");
            }
        }
        // Closing the sockets unblocks any worker still inside a blocking read.
        closeStreamRecvServer();
        closeAudioRecvServer();
    }


    /**
     * Returns true only when an open socket was actually closed, and false if it was absent,
     * already closed or failed to close.
     */
    private boolean closeStreamRecvServer(){
        Log.d(TAG,"closeStreamRecvServer");
        if(streamRecvrSrvr != null) {
            if (streamRecvrSrvr.isClosed()){
                return false;
            }
            try {
                streamRecvrSrvr.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    /**
     * Closes the audio socket the same way and also releases the AudioTrack and clears it, so a
     * later session must create a new track through innitalizeAudio.
     */
    private boolean closeAudioRecvServer(){
        Log.d(TAG,"closeAudioRecvServer");
        if(audioRecvrSrvr != null) {
            if (audioRecvrSrvr.isClosed()){
                return false;
            }
            try {
                audioRecvrSrvr.close();
                if(audio!=null) {
                    try{audio.release();
                    Log.d(TAG,"released audio track");
                    }
                    catch (Exception e){
                        Log.e(TAG,"got exception in releasing audio");
                        e.printStackTrace();
                    }
                    audio = null;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
        return true;
    }

    private class videoThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG, "videoThread: run");
            // Up to 50 failed connections or stream IOExceptions, with a 100 ms pause after each,
            // before the thread gives up.
            int attempt=50;
            if (videoDecoder == null) {
                videoDecoder = new VideoDecoder();
            }
            videoDecoder.start();
            VideoPacket.StreamSettings streamSettings = null;
            long startTime = System.currentTimeMillis();
            int bytes = 0;
            while(attempt != 0 ) {
                try {
                    // A fresh socket is opened on each attempt, and the finally block closes it
                    // again.
                    streamRecvrSrvr = new Socket(serverAdr, 7007);
                    streamRecvrSrvr.setReuseAddress(true);
                    DataInputStream dataInputStream = new DataInputStream(streamRecvrSrvr.getInputStream());
                    while (true) {
                        if (!LetServceRunning.get()) {
                            Log.d(TAG,"videoThread: "+"LetServceRunning: "+LetServceRunning.get());
                            break;
                        }

                        try {

                            // Polls available() so the running flag is rechecked between packets
                            // rather than blocking in a read while no data arrives.
                            if (dataInputStream.available() > 0) {
                                byte[] encoded_size = new byte[4];

                                dataInputStream.readFully(encoded_size, 0, 4);
                                // Each packet is a 4-byte length followed by exactly that many
                                // payload bytes. A misread length would desynchronise every packet
                                // after it.
                                int size = ByteUtils.bytesToInt(encoded_size);
                                byte[] packetArray = readPacket(dataInputStream, size);
                                VideoPacket mediaPacket = VideoPacket.fromArray(packetArray);

                                // Throughput counts payload bytes of every packet on this socket,
                                // excluding the 4-byte prefix. Windows close only when a packet
                                // arrives, so each lasts at least one second.
                                bytes += size;
                                long currentTime = System.currentTimeMillis();
                                if ((currentTime - startTime) > 1000) {
                                    ctr++;
                                    // After 10 windows the total is averaged; for example,
                                    // 3,000,000 bytes gives a Throughput of 300,000.
                                    if (ctr == avgTimeInterval) {
                                        int avgBandWidth = bytes / avgTimeInterval;
                                        Throughput = avgBandWidth;
                                        bytes = 0;
                                        ctr = 0;
                                        threshold_changed = true;
                                    }
                                    startTime = System.currentTimeMillis();
                                }

                                if (mediaPacket.type == MediaPacket.Type.VIDEO) {
                                    lastReceptionTimeastamp = System.currentTimeMillis();
                                    byte[] raw = mediaPacket.data;

                                    // Enters the configuration branch for a config packet, or for
                                    // any video packet after setParms when settings are already
                                    // known. In the second case that packet's data is not decoded.
                                    if (mediaPacket.flag == VideoPacket.Flag.CONFIG || (LetUpdatesAvailable.get() && streamSettings != null)) {
                                        Log.d(TAG,"screen height  "+Resolution);
                                        Log.d(TAG,"screen width  "+screenWidth);
                                        Log.d(TAG,"resolution "+Resolution);
                                        Log.d(TAG,"config packet resolution "+mediaPacket.bitrate);
                                        Log.d(TAG,"updateAvailable "+LetUpdatesAvailable.get());
                                        Log.d(TAG,"first_time "+first_time);
                                        // A config packet after the first one with a new bitrate
                                        // value counts as a resolution change. It parses new
                                        // settings, flags the change for getResolutionUpdateStatus
                                        // and posts the old and new values, for example (1080,
                                        // 720), on the EventBus.
                                        if(mediaPacket.bitrate != Resolution && (mediaPacket.flag == VideoPacket.Flag.CONFIG && !first_time )){
                                            LetUpdatesAvailable.set(true);
                                            streamSettings = VideoPacket.getStreamSettings(raw);
                                            LetResolutionUpdates = true;
                                            EventBus.getDefault().post(new ResolutionChangeEvent(Resolution,mediaPacket.bitrate));
                                            Log.d(TAG,"streamSettings"+streamSettings);
                                        }
                                        // Parses settings from this packet unless a pending update
                                        // already supplied them. For a non-config packet after
                                        // setParms, this check keeps the stored settings.
                                        if (!(LetUpdatesAvailable.get()) || streamSettings == null) {
                                            streamSettings = VideoPacket.getStreamSettings(raw);
                                        }
                                        // Clearing here makes each setParms or resolution change
                                        // trigger exactly one reconfiguration.
                                        LetUpdatesAvailable.set(false);
                                        setStreamingStatus(true);

                                        // On a value change the decoder is stopped and restarted
                                        // before configure, and Resolution is updated so the same
                                        // value does not trigger again. Otherwise it is configured
                                        // in place.
                                        if(!first_time && (mediaPacket.bitrate != Resolution)) {
                                            Resolution = mediaPacket.bitrate;
                                            videoDecoder.stop();
                                            videoDecoder.start();
                                            videoDecoder.configure(surface, screenWidth, screenHeight, streamSettings.sps, streamSettings.pps);
                                            Log.d(TAG,"re configure");
                                        }
                                        else{
                                            first_time=false;
                                            Log.d(TAG,"screen height  , resolution "+Resolution);
                                            Log.d(TAG,"config packet , resolution "+mediaPacket.bitrate);
                                            videoDecoder.configure(surface, screenWidth, screenHeight, streamSettings.sps, streamSettings.pps);
                                            Log.d(TAG,"configure");
                                        }
                                        first_time=false;
                                        Log.d(TAG,"first_time: "+first_time);


                                    } else if (mediaPacket.flag == VideoPacket.Flag.END) {
                                        // End packets are only logged; the loop keeps reading.
                                        Log.e(TAG,"need close stream");
                                    } else {
                                        try {
                                            Log.v(TAG, "decodeSample");
                                            // Every other video packet is passed to the decoder
                                            // with its timestamp and flag. Codec state errors are
                                            // logged so one bad sample does not end the stream.
                                            videoDecoder.decodeSample(
                                                    raw,
                                                    0,
                                                    raw.length,
                                                    mediaPacket.presentationTimeStamp,
                                                    mediaPacket.flag.getFlag(),
                                                    mediaPacket.bitrate);
                                        } catch (IllegalStateException e) {
                                            Log.e(TAG,"mediacodec moved to error state in startConnection ");
                                        }

                                    }
                                } else {
                                    Log.d(TAG, "Not a video packet.");
                                }
                            }

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // While running, the IOException is rethrown to the outer catch, which
                            // counts an attempt and reconnects. After stop(), it is dropped and
                            // the next running check exits the loop.
                            if (LetServceRunning.get())
                                throw e;
                        }
                        catch (Exception e) {
                            // any other failure ends the stream without reconnecting
                            e.printStackTrace();
                            break;
                        }
                    }

                    // Leaving the read loop normally, because of a stop or a non-IO error, ends
                    // the retry loop.
                    attempt=0;
                } catch (IOException e) {
                    // Each failure uses one of the 50 attempts; the 100 ms sleep spaces out
                    // reconnects.
                    attempt--;
                    try {
                        Thread.sleep(100);
                        Log.e(TAG,"videoThread: "+"attempts: "+attempt);
                    } catch (InterruptedException ignore) {
                        Log.e(TAG, "videoThread: ignore: " + ignore.getMessage());
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    Log.d(TAG,"videoThread: "+"finally");
                    closeStreamRecvServer();
                }
            }
        }
    }

    private class audioThread extends Thread {

        @Override
        public void run() {
            Log.d(TAG,"audioThread: run");
            innitalizeAudio();
            // play() is called on a separate short-lived thread so this worker can go straight to
            // connecting.
            Thread thr = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        audio.play();
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e(TAG,"audio play failed ");
                    }finally {
                        Log.d(TAG,"audioThread: "+"play finally");   
                    }
                }
            });
            thr.start();
            int attempt = 50;
            while(attempt != 0){
                try {
                    audioRecvrSrvr = new Socket(serverAdr, 7008);
                    audioRecvrSrvr.setReuseAddress(true);
                    Log.d(TAG,"audioThread: "+"audioRecvrSrvr");
                    DataInputStream dataInputStream = new DataInputStream(audioRecvrSrvr.getInputStream());
                    Log.d(TAG,"audioThread: "+"dataInputStream");
                    // attempt is zeroed before reading begins, so once a connection succeeds the
                    // stream is never reopened; receiveStream handles its own IOExceptions and
                    // returns.
                    attempt = 0;
                    receiveStream(dataInputStream);

                }catch (IOException e){

                    Log.e(TAG,"audioThread: "+"IOException: "+e.getMessage());
                    e.printStackTrace();

                    attempt--;
                    try {
                        Thread.sleep(100);
                        Log.e(TAG,"audioThread: "+"attempts: "+attempt);
                    } catch (InterruptedException ignore) {
                        Log.e(TAG, "audioThread: ignore: " + ignore.getMessage());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "audioThread: Exception: " + e.getMessage());

                }
                finally {
                    // Runs after each attempt and also releases the AudioTrack once a connected
                    // stream has ended.
                    closeAudioRecvServer();
                    Log.d(TAG,"audioThread: "+"finally");
                }
            }
        }


        /**
         * Reads framed packets while running and writes AUDIO payloads straight into the track. An
         * IOException ends the method, while other exceptions are logged and reading continues.
         */
        private void receiveStream(DataInputStream inputStream) {
            Log.e(TAG,"audioThread:receiveStream");
            while (LetServceRunning.get()) {
                try {

                    if (inputStream.available() > 0) {

                        byte[] packetSize = new byte[4];

                        inputStream.readFully(packetSize, 0, 4);
                        int size =  ByteUtils.bytesToInt(packetSize);

                        byte[] packetArray = readPacket(inputStream, size);
                        VideoPacket mediaPacket = VideoPacket.fromArray(packetArray);


                        if (mediaPacket.type == MediaPacket.Type.AUDIO) {
                            byte[] raw = mediaPacket.data;

                            // In MODE_STREAM, write may block until the track has room, which
                            // gives the socket read its pacing.
                            audio.write(raw,0,raw.length);
                            Log.v(TAG,"audioThread: "+"write");



                        } else {
                            Log.e(TAG,"Not an audio packet.");
                        }
                    }

                }catch (IOException e){
                    e.printStackTrace();
                    Log.e(TAG,"audioThread:receiveStream: "+" IOException Error: "+ e);
                    break;
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG,"audioThread:receiveStream: "+" Error: "+ e);
                }
            }
            Log.d(TAG,"audioThread: "+"LetServceRunning: "+LetServceRunning.get());
        }
    }

    /**
     * Reads exactly size bytes, looping because read may return fewer bytes than asked. A size of
     * 0 gives an empty array, a negative size throws IllegalArgumentException, and end of stream
     * throws EOFException.
     */
    private static byte[] readPacket(DataInputStream in, int size) throws IOException {
        if (size < 0) {
            throw new IllegalArgumentException("Invalid packet size: " + size);
        }
        byte[] chunk = new byte[8192];
        // Initial capacity is capped at the chunk size, so a large declared size does not allocate
        // memory up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int remaining = size;
        while (remaining > 0) {
            // For example, size 20000 takes at least three reads of up to 8192, 8192 and 3616
            // bytes.
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * True when no video packet has arrived for over 5 seconds, and also right after start()
     * because the timestamp is zeroed there. Audio packets do not refresh it.
     */
    public boolean isConnectionDead() {
        return System.currentTimeMillis() - lastReceptionTimeastamp > 5000L;
    }

    public long getLastDataTimestamp(){
        return lastReceptionTimeastamp;
    }
}
