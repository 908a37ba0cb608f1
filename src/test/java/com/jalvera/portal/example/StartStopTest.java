/*
 * Tests the host's lifecycle against a local HTTP server. Start binds a service, runs a foreground
 * service and reports the network online. Stop unbinds it and drops the foreground service. A
 * server address with no listener reports offline.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartStopTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startBindsTheServiceAndReportsOnlineThenStopUnbindsIt() throws Exception {
        // Port 0 lets the stub take any free port; start() returns the address the host is built
        // with.
        StubServer server = new StubServer(0);
        AndroidHost host = new AndroidHost(server.start());
        host.start();
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnNetworkStatusUpdate true"), 10000));
        assertNotNull(host.getForegroundService());
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        // After stop, the shadow application has recorded an unbinding, and the host holds no
        // foreground service.
        host.stop();
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertNull(host.getForegroundService());
        server.stop();
    }

    @Test
    public void anUnreachableServerReportsOffline() throws Exception {
        // Opening and closing a socket on port 0 leaves a port that was free a moment ago, so the
        // status probe should find no listener there.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AndroidHost host = new AndroidHost("http://127.0.0.1:" + closed.getLocalPort());
        host.start();
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnNetworkStatusUpdate false"), 10000));
        host.stop();

        // Without a port the scheme's own is probed, 443 here, where nothing listens.
        host = new AndroidHost("https://127.0.0.1");
        host.start();
        assertTrue(host.runUntil(() -> ExampleHost.lines.contains("OnNetworkStatusUpdate false"), 10000));
        host.stop();
    }
}
