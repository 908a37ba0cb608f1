package com.jalvera.portal.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.BiServer;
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
        new SignIn(server, "kiosk@example.com", "kiosk");
        new Licence(server);
        new CmsBackend(server, new File("target/example-data"));
        BiServer bi = new BiServer(server);
        String address = server.start();
        System.out.println("[run] stand-ins at " + address);
        AndroidHost host = new AndroidHost(address);
        host.start();
        host.runFor(Integer.getInteger("example.seconds", 30) * 1000L);
        // The stop's BI event goes out on a flush job, which starts once the event is stored.
        JobRunner.held = true;
        host.stop();
        host.runFor(1000);
        JobRunner.held = false;
        host.runUntil(() -> !bi.records.isEmpty() && JobRunner.idle(), 10000);
        bi.records.forEach(record -> System.out.println("[bi] " + record));
        server.stop();
    }
}
