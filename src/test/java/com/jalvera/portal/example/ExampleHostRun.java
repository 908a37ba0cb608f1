package com.jalvera.portal.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.CmsBackend;
import stubs.Licence;
import stubs.SignIn;
import stubs.StubServer;

/**
 * The start: runs the example host under Robolectric with the stand-ins beside it, for
 * -Dexample.seconds (default 30), printing the listener's lines. Left out of the test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(Integer.getInteger("example.port", 0));
        new SignIn(server, System.getProperty("example.account", "kiosk@example.com"),
                System.getProperty("example.password", "kiosk"));
        new Licence(server);
        new CmsBackend(server, new File(System.getProperty("example.data", "target/example-data")));
        String address = server.start();
        System.out.println("[run] stand-ins at " + address);
        AndroidHost host = new AndroidHost(address);
        host.start();
        host.runFor(Integer.getInteger("example.seconds", 30) * 1000L);
        host.stop();
        server.stop();
    }
}
