/*
 * Checks under Robolectric what the app must have once it starts: the application object is
 * RoadWarriorApplication and has registered two notification channels with their importances,
 * WorkManager is initialised once Host.setUp creates the manifest's providers, and the main
 * screen's drawer shows its six items above the profile list. The channel test calls no
 * Host.setUp, so the channels must come from the application's own creation.
 */
package com.selreto.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;

import org.robolectric.RuntimeEnvironment;

import androidx.work.WorkManager;

import com.google.android.material.navigation.NavigationView;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.roadwarrior.core.RoadWarriorApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationCreatesItsNotificationChannels() {
        Context context = RuntimeEnvironment.getApplication();
        // RuntimeEnvironment builds the application class the manifest names, so this confirms the
        // manifest's choice.
        assertTrue(context instanceof RoadWarriorApplication);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("roadwarrior_bg").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("roadwarrior_newstat").getImportance());
    }

    @Test
    public void startInitialisesWorkManagerThroughTheManifest() {
        // Robolectric creates no content providers itself, so without this WorkManager stays
        // uninitialised.
        Host.setUp();   // creates the manifest's providers, as the start of the process does
        assertTrue(WorkManager.isInitialized());
    }

    @Test
    public void mainActivityShowsItsDrawer() {
        Host.setUp();
        // Host.setUp comes first so the activity's bind to RoadWarriorService reaches the service
        // Host created.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        Menu menu = nav.getMenu();
        // Each id must exist and be visible; findItem returns null for an id the menu lacks.
        for (int id : new int[]{R.id.nav_profiles, R.id.nav_certificates, R.id.nav_algorithms, R.id.nav_logs,
                R.id.nav_settings, R.id.nav_about}) {
            assertNotNull(menu.findItem(id));
            assertTrue(menu.findItem(id).isVisible());
        }
        assertNotNull(activity.findViewById(R.id.recycler_view_profiles));
    }
}
