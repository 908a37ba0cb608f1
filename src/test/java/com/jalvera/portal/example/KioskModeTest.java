/*
 * Turns kiosk mode off and sets a password on two headsets. A headset that drops and reconnects
 * must be sent both settings again. After the host restarts, the stored password must still be
 * returned and sent to a newly connected headset.
 */
package com.jalvera.portal.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import stubs.Headset;

/** Job: kiosk mode. */
@RunWith(RobolectricTestRunner.class)
public class KioskModeTest {

    /**
     * optBoolean defaults to true, so a message that lacks kioskmodeenable fails OFF instead of
     * passing.
     */
    private static final Predicate<JSONObject> OFF = m -> !m.optBoolean("kioskmodeenable", true);
    private static final Predicate<JSONObject> PASSWORD = m -> "2468".equals(m.optString("kioskmodepass"));

    @Test
    public void kioskSettingsReachTheHeadsetsAgainOnReconnectAndThePasswordOutlivesARestart() throws Exception {
        SignedInHost run = new SignedInHost();
        Headset one = SignedInHost.headset("HS-1");
        Headset two = SignedInHost.headset("HS-2");
        run.controller.refreshDeviceList("One,Two", "HS-1,HS-2", "NA,NA");
        run.connect(one, two);

        run.controller.setKioskMode(false);
        run.awaitEach("setkioskmodeenable", OFF, one, two);
        run.controller.setKioskModePassword("2468");
        // The password message must also carry kiosk mode off, so setting the password does not
        // undo the earlier setting.
        run.awaitEach("setkioskmodepassword", PASSWORD.and(OFF), one, two);

        two.close();
        assertTrue(run.host.runUntil(() -> ExampleHost.lines.contains("OnDeviceUpdate HS-2  28 Connecting"), 10000));
        Headset back = SignedInHost.headset("HS-2");
        run.connect(back);
        run.awaitEach("setkioskmodepassword", PASSWORD.and(OFF), back);
        run.awaitEach("setkioskmodeenable", OFF, back);

        run.host.stop();
        // Restarting the host builds a new activity and controller, so the password read back here
        // must come from what the controller stored.
        run.start();
        assertEquals("2468", run.controller.getKioskModePassword());
        run.controller.refreshDeviceList("One", "HS-1", "NA");
        Headset later = SignedInHost.headset("HS-1");
        run.connect(later);
        run.awaitEach("setkioskmodepassword", PASSWORD, later);
        run.host.stop();
    }
}
