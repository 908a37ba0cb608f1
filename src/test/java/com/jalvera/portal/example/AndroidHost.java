package com.jalvera.portal.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.htc.vr.bilog.utils.Consts;
import com.jalvera.portal.ForegroundService;
import com.obroren.htcviveclient.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric for the example host. It installs the host app.
 * Robolectric records startService, bindService and stopService but runs no service, so this
 * creates ForegroundService when the controller binds it (after InitCMSController has started
 * it) and destroys it when it is stopped. It keeps the main looper turning while the
 * controller's threads work, and JobRunner runs the scheduled jobs that are due.
 */
public class AndroidHost {

    private static final long STEP_MS = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ExampleHost> activity;
    private ServiceController<ForegroundService> foregroundService;

    /**
     * @param server the base URL for the server setting, the stand-ins' address on this machine
     */
    public AndroidHost(String server) {
        System.setProperty(Consts.SERVER_SETTING, server);
        ExampleHost.lines.clear();
        // The Unity app that loads the library, installed at version 1.
        PackageInfo hostApp = new PackageInfo();
        hostApp.packageName = "com.jalvera.ccs";
        hostApp.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(hostApp);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ForegroundService.class),
                new ComponentName(app, ForegroundService.class), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return createForegroundService().queryLocalInterface(descriptor);
                    }
                });
        ServiceController<Stream> stream = Robolectric.buildService(Stream.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, Stream.class),
                new ComponentName(app, Stream.class), stream.get().onBind(null));
    }

    private synchronized IBinder createForegroundService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !ForegroundService.class.getName().equals(started.getComponent().getClassName()));
        foregroundService = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        return foregroundService.get().onBind(started);
    }

    public ExampleHost start() {
        activity = Robolectric.buildActivity(ExampleHost.class).setup();
        return activity.get();
    }

    public void stop() {
        activity.pause().stop().destroy();
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (foregroundService != null
                    && ForegroundService.class.getName().equals(stopped.getComponent().getClassName())) {
                foregroundService.destroy();
                foregroundService = null;
            }
        }
        runFor(200);
    }

    public ForegroundService getForegroundService() {
        return foregroundService == null ? null : foregroundService.get();
    }

    /**
     * Turns the main looper, its clock keeping pace with real time, until the condition holds or
     * the time is up.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        for (long waited = 0; !condition.getAsBoolean(); waited += STEP_MS) {
            if (waited > timeoutMs) {
                return false;
            }
            runFor(STEP_MS);
        }
        return true;
    }

    public void runFor(long ms) {
        for (long ran = 0; ran < ms; ran += STEP_MS) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            JobRunner.runDue();
        }
    }
}
