package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The part of the Android host that Robolectric leaves out: it records startService and bindService
 * without running them. This creates each started service and hands it its intent, hands bindService
 * the service's own binder, and runs the loopers until nothing is left to do.
 */
final class Host {
    /**
     * One controller per service class, keyed by class name, so every intent for a class reaches
     * the same instance until that service stops itself.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application application;
    private static int startId;

    private Host() {
    }

    /**
     * Each test gets a new Application, so controllers kept from an earlier test are dropped the
     * first time a call sees the new one.
     */
    private static ShadowApplication shadowApplication() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            services.clear();
        }
        return shadowOf(app);
    }

    /** Creates the service (or takes the running one) and gives every bindService call its binder. */
    static <T extends Service> T bind(Class<T> serviceClass) {
        ShadowApplication app = shadowApplication();
        Intent intent = new Intent(application, serviceClass);
        T service = serviceClass.cast(controller(intent).get());
        // Registered under the intent's component, so a bindService from the code under test is
        // handed the binder of this same instance.
        app.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** The running instance of a service, or null. */
    static <T extends Service> T service(Class<T> serviceClass) {
        shadowApplication();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : serviceClass.cast(controller.get());
    }

    /** Tells MediaPlayer that every source is playable media of this length, prepared at once. */
    static void media(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Runs the started services and every looper until all are idle. */
    static void run() {
        ShadowApplication app = shadowApplication();
        // The round cap ends the run after 200 rounds even if work keeps arriving; it does not
        // fail the test.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            // Drains every start request first; start ids keep counting up across runs, beginning
            // at 1.
            while ((intent = app.getNextStartedService()) != null) {
                controller(intent).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            // Before the loopers, because finished AsyncTasks post their results to the main
            // looper.
            awaitAsyncTasks();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // Returns only after a round in which nothing was started and every looper was already
            // idle.
            if (!busy) {
                return;
            }
        }
    }

    /** Waits for the AsyncTasks queued so far (a real thread runs them one at a time); their results then wait on the main looper. */
    private static void awaitAsyncTasks() {
        // The serial executor runs tasks in order, so once this empty marker is done, every task
        // queued before it is done too.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        try {
            // A timeout, interruption or failure of the marker becomes an IllegalStateException
            // that fails the test.
            marker.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ServiceController<? extends Service> controller(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        // A service that called stopSelf is destroyed and replaced, as the next startService would
        // create a new one.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                // create() runs onCreate before any start command or bind reaches the service.
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }
}
