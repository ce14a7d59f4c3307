package com.selreto.buddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.selreto.roadwarrior.core.RoadWarriorService;
import com.selreto.stubs.AndroidKeyStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * The device's side of a run under Robolectric, for the tests and the start: the Android KeyStore
 * stand-in, the manifest's content providers (Android creates them when the process starts,
 * Robolectric does not), and the RoadWarriorService that binding to the service reaches
 * (Robolectric binds to nothing by itself, and only records started services: startServices()
 * hands them over).
 */
public final class Host {
    public static ServiceController<RoadWarriorService> service;

    private Host() {}

    public static void setUp() {
        AndroidKeyStoreStub.install();
        AndroidKeyStoreStub.reset();
        Application app = RuntimeEnvironment.getApplication();
        createProviders(app);
        service = Robolectric.buildService(RoadWarriorService.class).create();
        Intent bind = new Intent(app, RoadWarriorService.class).setAction("com.selreto.roadwarrior.START_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RoadWarriorService.class), service.get().onBind(bind));
    }

    @SuppressWarnings("unchecked")
    private static void createProviders(Application app) {
        try {
            // Robolectric runs the tests of a class in one process: the singletons that the
            // providers set up at the last test's start go, as they do with a process.
            for (Field f : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"),
                    WorkManagerImpl.class.getDeclaredField("sDefaultInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
            for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
