package com.jalvera.portal.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;
import android.view.SurfaceView;

import com.jalvera.portal.StreamingFlopMode;
import com.jalvera.portal.example.AndroidHost;
import com.obroren.htcviveclient.connection.ClientStates;
import com.obroren.htcviveclient.connection.ClientStatesCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.HeadsetStreamingServer;

@RunWith(RobolectricTestRunner.class)
public class StreamingProviderTest {

    private static final String HEADSET = "127.0.0.1";

    private final AtomicInteger decoded = new AtomicInteger();
    private final Outcomes outcomes = new Outcomes();
    private final StreamingProvider provider = StreamingProvider.getInstance();
    private AndroidHost host;
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric's MediaCodec; each sample queued to it counts as decoded.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
                    decoded.incrementAndGet();
                    out.put(in);
                }));
        host = new AndroidHost("http://127.0.0.1:9");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.initializeStreaming(activity, new ClientStatesCallback() {
        });
    }

    @Test
    public void streamsTheHeadsetsViewThenSuspendsResumesAndStops() throws Exception {
        HeadsetStreamingServer headset = new HeadsetStreamingServer(sample(), HeadsetStreamingServer.Answer.ACCEPT);
        headset.start();
        provider.startVideoStreaming(HEADSET, activity, new SurfaceView(activity), outcomes, 720, 30,
                StreamingFlopMode.NOTFLOP.toString());
        assertTrue(host.runUntil(() -> decoded.get() > 5, 10000));
        assertEquals(List.of("+" + HEADSET), outcomes.lines);
        assertEquals(ClientStates.STATE_DISPLAYING, provider.getClientStates());

        provider.suspandStreaming(outcomes);
        assertTrue(host.runUntil(() -> provider.getClientStates() == ClientStates.STATE_SUSPANDED, 5000));
        provider.resumeStreaming(outcomes);
        assertTrue(host.runUntil(() -> provider.getClientStates() == ClientStates.STATE_DISPLAYING, 5000));
        int beforeResume = decoded.get();
        assertTrue(host.runUntil(() -> decoded.get() > beforeResume + 5, 5000));

        provider.stopVideoStreaming(false, activity, null, outcomes, null);
        assertTrue(host.runUntil(() -> provider.getClientStates() == ClientStates.STATE_IDLE, 5000));
        assertTrue(host.runUntil(() -> outcomes.lines.size() == 4, 5000));
        assertEquals(List.of("+" + HEADSET, "+" + HEADSET, "+" + HEADSET, "+" + HEADSET), outcomes.lines);
        assertEquals(List.of("AUTH", "start", "suspand", "resume", "stop"),
                headset.commands.stream().filter(c -> !c.equals("ADBR") && !c.equals("keepAlive")).toList());
        provider.releaseStreaming();
        headset.stop();
    }

    @Test
    public void aHeadsetThatDoesNotListenOrRejectsFails() throws Exception {
        provider.startVideoStreaming(HEADSET, activity, new SurfaceView(activity), outcomes, 720, 30, "Not-Flop");
        assertTrue(host.runUntil(() -> outcomes.lines.size() == 1, 5000));
        assertEquals(ClientStates.STATE_IDLE, provider.getClientStates());

        HeadsetStreamingServer headset = new HeadsetStreamingServer(sample(), HeadsetStreamingServer.Answer.REJECT);
        headset.start();
        provider.startVideoStreaming(HEADSET, activity, new SurfaceView(activity), outcomes, 720, 30, "Not-Flop");
        assertTrue(host.runUntil(() -> outcomes.lines.size() == 2, 5000));
        assertEquals(List.of("-" + HEADSET, "-" + HEADSET), outcomes.lines);
        assertEquals(ClientStates.STATE_IDLE, provider.getClientStates());
        assertEquals(0, decoded.get());
        headset.stop();
    }

    private static byte[] sample() throws Exception {
        try (InputStream in = StreamingProviderTest.class.getResourceAsStream("/stubs/headset-view.h264")) {
            return in.readAllBytes();
        }
    }

    /** Records "+ip" for each onSuccess and "-ip" for each onFail. */
    private static class Outcomes implements StreamingCallback {
        final List<String> lines = new CopyOnWriteArrayList<>();

        public void onSuccess(String ip) {
            lines.add("+" + ip);
        }

        public void onFail(String ip) {
            lines.add("-" + ip);
        }

        public void onViewModeChanged(boolean fullScreen) {
        }

        public void onFlopModeChanged(StreamingFlopMode mode) {
        }

        public void onSDSupportSelectedChanged(int index) {
        }

        public void onStreamingSelectedChanged(String deviceId) {
        }

        public void onErrorHintDone() {
        }
    }
}
