/*
 * Streams a headset's view from start to finish. A signed-in controller with two connected
 * headsets streams HS-1 from a stub streaming server, while Robolectric's AVC decoder counts the
 * samples. The test then uses the overlay's show, hide, suspend, resume, flop, size, quality and
 * device controls, and finally stops. Each step waits through await for its event lines in
 * ExampleHost.lines and then clears them, so no step can match lines left from an earlier one. The
 * server's starts list records each stream start, and the quality pick inspects it.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalvera.portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Headset;
import stubs.HeadsetStreamingServer;

/** Job: stream a headset's view. */
@RunWith(RobolectricTestRunner.class)
public class StreamViewTest {

    /**
     * Incremented by the decoder callback and read by the waits, so it counts every sample given
     * to the decoder so far.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    /**
     * Set by the test before await, view, grid and qualities use it.
     */
    private SignedInHost run;

    @Test
    public void theOverlayShowsTheHeadsetsViewAndItsControlsReachTheController() throws Exception {
        // Robolectric's MediaCodec; each sample queued to it counts as decoded.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
                    decoded.incrementAndGet();
                    // Passes each input sample through unchanged as the decoder's output.
                    out.put(in);
                }));
        run = new SignedInHost();
        Headset one = SignedInHost.headset("HS-1");
        Headset two = SignedInHost.headset("HS-2");
        // The names, serials and regions are parallel comma-separated lists: name "1" belongs to
        // HS-1 and "2" to HS-2, as the name label shows later.
        run.controller.refreshDeviceList("1,2", "HS-1,HS-2", "NA,NA");
        run.connect(one, two);
        // Both stand-in headsets connect from 127.0.0.1, where this one listens.
        HeadsetStreamingServer server = new HeadsetStreamingServer(sample(), HeadsetStreamingServer.Answer.ACCEPT);
        server.start();
        try {
            // Sets up the streaming view; the first four numbers are the normal view's position
            // and size (10, 20, 640, 360), the last four the full-screen area (0, 0, 1280, 720).
            run.controller.InitStreamingView(10, 20, 640, 360, 0, 0, 1280, 720);
            run.controller.SetStreamingTarget("HS-1");
            run.controller.StartStreaming();
            await("OnStreamingEvent 40 1");
            assertTrue(run.controller.isStreaming());
            ViewGroup content = run.activity.findViewById(android.R.id.content);
            // The SurfaceView is the third child from the end of the activity's content view.
            assertTrue(content.getChildAt(content.getChildCount() - 3) instanceof SurfaceView);
            // The device grid holds the two connected headsets, and the quality list holds four
            // choices.
            assertEquals(2, grid().getAdapter().getCount());
            assertEquals(4, qualities().getAdapter().getCount());
            assertEquals("1", ((TextView) view(R.id.streamingdevicenamenormal)).getText().toString());
            // view returns null for an id the layout lacks, so this checks that both hints exist.
            assertTrue(view(R.id.loadinghint) != null && view(R.id.errorhint) != null);
            // More than five samples decoded within 5 s shows that frames are flowing.
            assertTrue(run.host.runUntil(() -> decoded.get() > 5, 5000));

            run.controller.ShowStreamingView();
            assertTrue(run.host.runUntil(run.controller::IsStreamingViewVisible, 2000));
            run.controller.HideStreamingView();
            assertTrue(run.host.runUntil(() -> !run.controller.IsStreamingViewVisible(), 2000));
            run.controller.SuspendStreaming();
            assertTrue(run.host.runUntil(() -> run.controller.getStreamingClientState().equals("STATE_SUSPANDED"), 5000));
            run.controller.ResumeStreaming();
            assertTrue(run.host.runUntil(() -> run.controller.getStreamingClientState().equals("STATE_DISPLAYING"), 5000));
            // A snapshot taken after resume, so the next wait needs new samples and not ones
            // decoded before the suspend.
            int resumedAt = decoded.get();
            assertTrue(run.host.runUntil(() -> decoded.get() > resumedAt + 5, 5000));

            // The flop button twice in normal mode: the headset keeps the last choice for its next
            // start (the restart below).
            view(R.id.flopbutton).performClick();
            view(R.id.flopbutton).performClick();
            await("OnStreamingEvent 55 Flop", "OnStreamingEvent 55 Not-Flop");

            run.controller.SetStreamingViewSize(1);
            // GetStreamingViewSize reports the size that was just set.
            await("OnStreamingEvent 39 1");
            assertEquals(1, run.controller.GetStreamingViewSize());
            // In full screen a pick restarts the stream with it.
            view(R.id.supportlistbutton).performClick();
            // Gives the click's UI work 100 ms to run before the list's visibility is read.
            run.host.runFor(100);
            assertEquals(View.VISIBLE, view(R.id.SDSupportListLayout).getVisibility());
            pick(qualities(), 2);
            // A quality pick in full screen gives a pick line, then a stop line and a new start
            // line, and the server sees a second start.
            await("OnStreamingEvent 43 2", "OnStreamingEvent 41 1", "OnStreamingEvent 40 1");
            assertEquals(2, server.starts.size());
            // The second start asks for height 720 and keeps Not-Flop, the last of the two flop
            // clicks.
            assertEquals(720, server.starts.get(1).get("height").getAsInt());
            assertEquals("Not-Flop", server.starts.get(1).get("flopMode").getAsString());

            view(R.id.devicelistbutton).performClick();
            assertEquals(View.VISIBLE, view(R.id.devicelistlayout).getVisibility());
            // Position 1 in the grid is HS-2, so the stream restarts on it, and the label changes
            // to its name "2".
            pick(grid(), 1);
            await("OnStreamingEvent 42 HS-2", "OnStreamingEvent 41 1", "OnStreamingEvent 40 1");
            assertEquals("HS-2", run.controller.GetStreamingViewingDevice());
            assertEquals("2", ((TextView) view(R.id.streamingdevicenamenormal)).getText().toString());
            // The full-screen button returns the view to size 0.
            view(R.id.fullscreenbutton).performClick();
            await("OnStreamingEvent 39 0");

            run.controller.StopStreaming();
            await("OnStreamingEvent 41 1");
            // After the stop, the controller can start again and its client falls back to
            // STATE_IDLE.
            assertTrue(run.controller.isStreamingStartable());
            assertTrue(run.host.runUntil(() -> run.controller.getStreamingClientState().equals("STATE_IDLE"), 5000));
        } finally {
            server.stop();
        }
        run.host.stop();
    }

    /** Waits for the lines, in order, and clears the lines for the next step. */
    private void await(String... expected) {
        assertTrue(String.join(", ", expected) + " in " + ExampleHost.lines, run.host.runUntil(() -> {
            int at = 0;
            for (String line : ExampleHost.lines) {
                if (at < expected.length && line.equals(expected[at])) {
                    at++;
                }
            }
            return at == expected.length;
        }, 10000));
        // Cleared only after a match, so each await starts from lines that the previous step did
        // not use.
        ExampleHost.lines.clear();
    }

    private View view(int id) {
        return run.activity.findViewById(id);
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) view(R.id.mygridview);
    }

    private AdapterView<?> qualities() {
        return (AdapterView<?>) view(R.id.supportListView);
    }

    private static void pick(AdapterView<?> list, int position) {
        // Clicks the row the adapter builds for that position, passing the position as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * StreamViewFailureTest also uses this: the bytes of the H.264 resource that the stub
     * streaming server sends.
     */
    static byte[] sample() throws Exception {
        try (InputStream in = StreamViewTest.class.getResourceAsStream("/stubs/headset-view.h264")) {
            return in.readAllBytes();
        }
    }
}
