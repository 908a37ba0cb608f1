package com.jalvera.portal.example;

import static com.jalvera.portal.example.SignedInHost.VR;
import static org.junit.Assert.assertTrue;

import com.htc.vr.bilog.utils.Consts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubs.BiServer;
import stubs.Headset;
import stubs.StubServer;

/**
 * Job (BI): the events the controller sends through BiLoggerHelper while it runs, offline and then
 * online, reach the BI server.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalBiEventsTest {

    @Test
    public void theControllersEventsReachTheBiServerOnceOnline() throws Exception {
        // offline sign-in: its login and start events wait in the database
        SignedInHost run = new SignedInHost();
        StubServer server = new StubServer(0);
        BiServer bi = new BiServer(server);
        System.setProperty(Consts.SERVER_SETTING, server.start());

        Headset one = new Headset("HS-1", "com.jalvera.defaultscene:3", "com.jalvera.minilauncher:3");
        run.controller.refreshDeviceList("One", "HS-1", "NA");
        run.connect(one);
        assertTrue(run.host.runUntil(() -> "5".equals(one.packages.get(VR)), 20000));
        run.controller.startContent(VR);
        run.awaitEach("start", m -> VR.equals(m.optString("package")), one);
        run.controller.stopContent();
        run.controller.setSubscribe(SignedInHost.WT, false);
        // Each event's flush may run before that event is stored; the next event's flush takes it.
        run.controller.setSubscribe(SignedInHost.WT, true);

        List<String> expected = List.of("login", "app_start", "ml_connection", "course_installation",
                "course_end", "unsubscription");
        assertTrue(run.host.runUntil(() -> events(bi).containsAll(expected), 20000));
        run.host.stop();
        server.stop();
    }

    private static List<String> events(BiServer bi) {
        return bi.records.stream().map(record -> record.optString("a23")).collect(Collectors.toList());
    }
}
