/*
 * Checks downloading and installing a software update end to end against a local RwmsServer that
 * serves the folder built by RwmsData. Each test starts a fresh server on a temporary folder,
 * reads the software list through CMSoftwareList and records the chosen release in the shared
 * Updates object. It then drives SoftwareDownloadWorker directly or goes through the drawer of
 * MainActivity. Coroutines.run lets the suspend functions be called from plain Java, and waitUntil
 * pumps the main looper while background work finishes. Files on the server are rewritten partway
 * through some tests to change the list, the hash or the URL choice.
 */
package com.selreto.buddy.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.central_management.CMSoftwareList;
import com.selreto.buddy.central_management.SoftwareDownloadWorker;
import com.selreto.buddy.datasets.Updates;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.stubs.rwms.RwmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** M2 (download a software update) and M3 (install it), against the RWMS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    /**
     * The loopback host is both where the server listens and the gateway address written into the
     * served profile.
     */
    private static final String HOST = "127.0.0.1";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RwmsServer rwms;
    private File data;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        ctx = RuntimeEnvironment.getApplication();
        // The data folder is built before the server starts, because the server is handed the
        // folder when it starts.
        data = RwmsData.make(tmp.newFolder("rwms"), HOST);
        // Port 0 is passed, and every later request builds its address from rwms.address() rather
        // than from a fixed port.
        rwms = RwmsServer.start(HOST, 0, data);
    }

    /**
     * Stopping the server after each test releases its socket before the next setUp starts another
     * one.
     */
    @After
    public void tearDown() { rwms.stop(); }

    /** The software list read as CentralManagementWorker reads it, and the newer release made the waiting update. */
    private void updateWaiting() throws Exception {
        // The list comes from the v3 endpoint. Its version, date, hash, file name and URL pairs
        // are copied into Updates, so a later download is checked against this hash.
        CMSoftwareList.SoftwareListReturnType list = Coroutines.run(c ->
                CMSoftwareList.Companion.requestSoftwareList("v3", rwms.address(), c));
        Updates.INSTANCE.setWaiting(list.getVersion(), list.getReleaseDate(), list.getSha256(), list.getFilename(), list.getFullURLs());
    }

    /**
     * The server's copy of the update, used to compare bytes with the file the app saved.
     */
    private File updateFile() { return new File(data, "software/" + RwmsData.UPDATE_FILE); }

    /** Runs the main looper until the condition holds (work and LiveData finish on other threads). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up without failing after 1200 rounds of 25 ms, about 30 seconds; a condition still
        // false by then shows up as a failing assertion after the call.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling after each sleep delivers the results that background threads posted to the
            // main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void selectDrawerItem(MainActivity activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.activity_main);
        // The drawer is opened without animation, so its menu is usable at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        // A hidden item is out of the user's reach, so the test requires the item to be visible
        // before it acts.
        assertTrue(nav.getMenu().findItem(id).isVisible());
        nav.getMenu().performIdentifierAction(id, 0);
        // The action may post work to the main looper; idling runs that work before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawerDownloadsTheUpdate() throws Exception {
        updateWaiting();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        selectDrawerItem(activity, R.id.nav_download_update);
        NavigationView nav = activity.findViewById(R.id.nav_view_main);
        // The install item stays hidden until a downloaded file exists.
        assertFalse(nav.getMenu().findItem(R.id.nav_update_app).isVisible());     // nothing to install yet
        // The toast is the only signal that the download ended. The assertions below read its text
        // and the shared Updates state.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(ctx.getString(R.string.toast_sw_download), ShadowToast.getTextOfLatestToast());
        assertTrue(Updates.INSTANCE.getCanUpdate());
        assertEquals("4.3.0", Updates.INSTANCE.getVersion());
        assertArrayEquals(Files.readAllBytes(updateFile().toPath()),
                Files.readAllBytes(new File(Updates.INSTANCE.getFilepath()).toPath()));
        // Exactly one request to the download path shows the file was fetched once.
        assertEquals(1, rwms.requestCount("/download/" + RwmsData.UPDATE_FILE));
    }

    @Test
    public void downloadWithWrongHashIsRefused() throws Exception {
        updateWaiting();
        // the cache file cannot be written: a failed download, which may be tried again
        File cached = new File(ctx.getCacheDir(), RwmsData.UPDATE_FILE);
        // A directory at the cache file's path makes the write fail. The first call therefore
        // returns false, and the update stays waiting.
        assertTrue(cached.mkdirs());
        assertFalse(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(false, c)));
        assertTrue(Updates.INSTANCE.isWaiting());
        // Removing the directory lets the next attempt write again.
        assertTrue(cached.delete());

        // The file now differs from the one whose hash the list carried. The second download is
        // refused and leaves no file path and no installable update, but the update still waits.
        RwmsData.write(data, "software/" + RwmsData.UPDATE_FILE, "changed on the server after the list was read");
        assertFalse(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(false, c)));
        assertFalse(Updates.INSTANCE.getCanUpdate());
        assertTrue(Updates.INSTANCE.isWaiting());            // may be tried again
        assertNull(Updates.INSTANCE.getFilepath());

        // only the URLs for the current connection state are used
        RwmsData.write(data, "software/" + RwmsData.UPDATE_FILE + ".json", "{\"VPN\":true}");
        // A sidecar marks the URL as VPN only, and the list is read again, which also picks up the
        // changed file's hash. canDownload(false) and downloadSoftware(false) then find no usable
        // URL, while downloadSoftware(true) finds one and leaves the update installable.
        updateWaiting();
        assertFalse(Updates.INSTANCE.canDownload(false));
        assertFalse(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(false, c)));
        assertTrue(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(true, c)));
        assertTrue(Updates.INSTANCE.getCanUpdate());
    }

    @Test
    public void drawerInstallsTheDownloadedUpdate() throws Exception {
        updateWaiting();
        // The download runs first, outside the drawer, so the activity starts with a file ready
        // and shows the install item.
        assertTrue(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(false, c)));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        selectDrawerItem(activity, R.id.nav_update_app);
        // Choosing install opens a confirmation dialog; its positive button leads to a picker for
        // saving a file.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals(RwmsData.UPDATE_FILE, pick.getStringExtra(Intent.EXTRA_TITLE));
        // The picker request is answered as a user would answer it: with a file in the temporary
        // folder, returned with RESULT_OK.
        File chosen = new File(tmp.getRoot(), "Download-" + RwmsData.UPDATE_FILE);
        Uri uri = Uri.fromFile(chosen);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();

        // The app copies the downloaded bytes to the chosen file, asks the system to view that
        // same URI as an Android package, and finishes its activity.
        assertArrayEquals(Files.readAllBytes(updateFile().toPath()), Files.readAllBytes(chosen.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(uri, install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void softwareListPicksTheNewestReleaseOfBuddy() throws Exception {
        // Four releases now lie on the server: 4.2.3, 4.3.0, 4.10.0 and another product's 9.0.0.
        // The list picks 4.10.0, so versions are compared by number: 4.10.0 beats 4.3.0, where
        // text order would not.
        RwmsData.write(data, "software/buddy-4.2.3.apk", "the installed version");
        RwmsData.write(data, "software/buddy-4.10.0.apk", "update file of version 4.10.0");
        RwmsData.write(data, "software/other-9.0.0.apk", "another product");
        // This sidecar gives the other file a different product ID, which keeps it out of the
        // choice despite its higher version.
        RwmsData.write(data, "software/other-9.0.0.apk.json", "{\"ProductID\":\"0D1F5C9E-0000-0000-0000-000000000000\"}");
        // The sidecar gives a base URL. The full URL adds an http scheme and the file name, and it
        // is paired with the VPN flag false.
        RwmsData.write(data, "software/buddy-4.10.0.apk.json", "{\"URLList\":[{\"VPN\":false,\"URL\":\"" + rwms.address() + "/download\"}]}");
        CMSoftwareList.SoftwareListReturnType list = Coroutines.run(c ->
                CMSoftwareList.Companion.requestSoftwareList("v3", rwms.address(), c));
        assertEquals("4.10.0", list.getVersion());
        assertEquals("buddy-4.10.0.apk", list.getFilename());
        assertEquals(List.of(new kotlin.Pair<>("http://" + rwms.address() + "/download/buddy-4.10.0.apk", false)), list.getFullURLs());

        // Storing the list in Updates and downloading shows that the newer release is the one
        // saved.
        updateWaiting();
        assertTrue(Coroutines.run(c -> SoftwareDownloadWorker.Companion.downloadSoftware(false, c)));
        assertEquals("4.10.0", Updates.INSTANCE.getVersion());

        // nothing newer than the installed version: no URLs, so nothing waits
        for (String f : new String[]{RwmsData.UPDATE_FILE, "buddy-4.10.0.apk"}) assertTrue(new File(data, "software/" + f).delete());
        // With 4.3.0 and 4.10.0 deleted, only 4.2.3 and the other product remain, and the list
        // returns no URLs.
        list = Coroutines.run(c -> CMSoftwareList.Companion.requestSoftwareList("v3", rwms.address(), c));
        assertTrue(list.getFullURLs().isEmpty());
    }
}
