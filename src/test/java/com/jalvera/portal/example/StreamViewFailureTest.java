/*
 * Starts streaming on a signed-in controller with one connected headset, against a stub streaming
 * server that never answers, rejects AUTH, or is not listening. Each start must end in the failure
 * line and leave the controller not streaming.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.HeadsetStreamingServer;

/** Job: stream a headset's view, from a headset whose streaming server fails the start. */
@RunWith(RobolectricTestRunner.class)
public class StreamViewFailureTest {

    @Test
    public void theStartFailsWhenStreamingMonitorThreadTimesOut() throws Exception {
        SignedInHost run = new SignedInHost();
        run.controller.refreshDeviceList("1", "HS-1", "NA");
        run.connect(SignedInHost.headset("HS-1"));
        // NONE records the AUTH command but sends no reply, so only the monitor's timeout can end
        // this start.
        HeadsetStreamingServer server = new HeadsetStreamingServer(StreamViewTest.sample(),
                HeadsetStreamingServer.Answer.NONE);
        server.start();
        try {
            run.controller.InitStreamingView(10, 20, 640, 360, 0, 0, 1280, 720);
            run.controller.SetStreamingTarget("HS-1");
            long started = System.currentTimeMillis();
            run.controller.StartStreaming();
            // The 15 s wait leaves room past the 10 s monitor.
            assertTrue(run.host.runUntil(() -> ExampleHost.lines.contains("OnStreamingEvent 40 0"), 15000));
            // The client waits for the AUTH reply; the monitor gives the start 10 s.
            assertTrue(System.currentTimeMillis() - started >= 9000);
            assertFalse(run.controller.isStreaming());
            // Nothing after AUTH reached the server.
            assertEquals(List.of("AUTH"), server.commands);
        } finally {
            server.stop();
        }
        run.host.stop();
    }

    @Test
    public void theStartFailsAtOnceWhenTheStreamingServerDoesNotListenOrRejectsAuth() throws Exception {
        SignedInHost run = new SignedInHost();
        run.controller.refreshDeviceList("1", "HS-1", "NA");
        run.connect(SignedInHost.headset("HS-1"));
        run.controller.InitStreamingView(10, 20, 640, 360, 0, 0, 1280, 720);
        // No server runs yet, so this start finds nothing listening.
        failsAtOnce(run);
        HeadsetStreamingServer server = new HeadsetStreamingServer(StreamViewTest.sample(),
                HeadsetStreamingServer.Answer.REJECT);
        server.start();
        try {
            // REJECT answers AUTH with a rejection, and again AUTH is the only command seen.
            failsAtOnce(run);
            assertEquals(List.of("AUTH"), server.commands);
        } finally {
            server.stop();
        }
        run.host.stop();
    }

    /** Starts streaming HS-1 and sees the start fail well before the monitor's 10 s. */
    private static void failsAtOnce(SignedInHost run) {
        // Cleared so that a failure line from an earlier start cannot satisfy the wait below.
        ExampleHost.lines.clear();
        run.controller.SetStreamingTarget("HS-1");
        run.controller.StartStreaming();
        // The 5 s limit is half the monitor's 10 s, so passing shows the failure came without
        // waiting for the timeout.
        assertTrue(run.host.runUntil(() -> ExampleHost.lines.contains("OnStreamingEvent 40 0"), 5000));
        assertFalse(run.controller.isStreaming());
    }
}
