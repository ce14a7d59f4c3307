package com.selreto.buddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.selreto.roadwarrior.core.RoadWarriorService;
import com.selreto.stubs.AndroidKeyStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The device's side of a run under Robolectric, for the tests and the start: the Android KeyStore
 * stand-in, and the RoadWarriorService that binding to the service reaches (Robolectric binds to
 * nothing by itself, and only records started services: startServices() hands them over).
 */
public final class Host {
    public static ServiceController<RoadWarriorService> service;

    private Host() {}

    public static void setUp() {
        AndroidKeyStoreStub.install();
        AndroidKeyStoreStub.reset();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(RoadWarriorService.class).create();
        Intent bind = new Intent(app, RoadWarriorService.class).setAction("com.selreto.roadwarrior.START_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RoadWarriorService.class), service.get().onBind(bind));
    }

    /** Delivers the intents that started RoadWarriorService, as Android would. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (RoadWarriorService.class.getName().equals(started.getComponent().getClassName())
                    && !RoadWarriorService.START_SERVICE.equals(started.getAction())) { // Robolectric lists binds too
                service.withIntent(started).startCommand(0, 1);
            }
        }
    }
}
