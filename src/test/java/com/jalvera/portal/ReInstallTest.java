/*
 * Checks that a package-replaced broadcast aimed at the app's own package starts the activity
 * named in the assertion.
 */
package com.jalvera.portal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReInstallTest {

    @Test
    public void packageReplacedRelaunchesTheHostApp() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        // The broadcast is delivered through the main looper, so the looper must be idled before a
        // started activity can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.jalvera.ccs", "com.unity3d.player.UnityPlayerActivity"), started.getComponent());
    }
}
