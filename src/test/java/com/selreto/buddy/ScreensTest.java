/*
 * Walks one run of the app through every screen, each reached from the entry a user would use: a
 * drawer item, a menu item, a list row, the FAB or an intent like the VPN notification's.
 * Host.setUp, one installed client certificate and one log line come first; later counts and text
 * checks depend on exactly that data. fromDrawer and open work as a pair: a click makes the caller
 * record the intent it started, and open takes that intent, checks its target class and builds the
 * activity from it, so each screen receives the extras its caller put in.
 */
package com.selreto.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.ui.AboutActivity;
import com.selreto.buddy.ui.DisconnectActivity;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.SettingsActivity;
import com.selreto.buddy.ui.algorithms.AlgorithmsActivity;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivity;
import com.selreto.buddy.ui.logs.LogViewActivity;
import com.selreto.buddy.ui.logs.LogsActivity;
import com.selreto.buddy.ui.profiles.ProfileEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Every screen opens from its own entry and shows its views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Opens the drawer item on the main screen and starts the activity it asks for. */
    private static <T extends Activity> T fromDrawer(MainActivity main, int item, Class<T> expected) {
        NavigationView nav = main.findViewById(R.id.nav_view_main);
        // The drawer handler is called directly with the menu item, as a tap on that row would.
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        return open(main, expected);
    }

    private static <T extends Activity> T open(Activity caller, Class<T> expected) {
        // Robolectric records started activities instead of launching them; this takes the oldest
        // recorded intent, so each open consumes the one intent its click produced, and null means
        // the click started nothing.
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        // Runs whatever the new screen posted to the main thread while starting, so the checks
        // after open see its finished views.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void everyScreenOpensFromItsEntry() throws Exception {
        Host.setUp();
        // This is the only client certificate, so the EE tab's count of 1 and the profile editor's
        // one Spinner entry both rest on it; it is valid for 365 days.
        new TestCerts().installClient("CN=Screens,O=Selreto Test,C=ZA", 365);
        // The log viewer must later show this word.
        ApplicationLog.INSTANCE.writeLine(ApplicationLog.LogLevel.Info, "screens");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Certificates: three tabs; the EE tab lists the installed client certificate.
        CertificatesActivity certs = fromDrawer(main, R.id.nav_certificates, CertificatesActivity.class);
        TabLayout tabs = certs.findViewById(R.id.tabs_certificates);
        assertEquals(3, tabs.getTabCount());
        ViewPager2 pager = certs.findViewById(R.id.view_pager_certificates);
        assertEquals(0, pager.getCurrentItem());
        RecyclerView list = certs.findViewById(R.id.recycler_view_cert_items);
        // One row: the client certificate installed above.
        assertEquals(1, list.getAdapter().getItemCount());
        // CSRActivity from the Certificates menu.
        shadowOf(certs).clickMenuItem(R.id.certificates_gen_csr);
        // The CSR screen must show at least one subject field row.
        CSRActivity csr = open(certs, CSRActivity.class);
        assertTrue(((RecyclerView) csr.findViewById(R.id.recycler_view_csr)).getAdapter().getItemCount() > 0);

        AlgorithmsActivity algs = fromDrawer(main, R.id.nav_algorithms, AlgorithmsActivity.class);
        assertTrue(((RecyclerView) algs.findViewById(R.id.recycler_view_algorithms)).getAdapter().getItemCount() > 0);

        // Logs: the application log row opens LogViewActivity.
        LogsActivity logs = fromDrawer(main, R.id.nav_logs, LogsActivity.class);
        RecyclerView logList = logs.findViewById(R.id.recycler_view_logs);
        // A RecyclerView binds no rows until measured and laid out, so without these two calls the
        // findViewById below would find no row.
        logList.measure(0, 0);
        logList.layout(0, 0, 1000, 2000);
        // findViewById returns the first view with this id, taken here as the application log's
        // row.
        View appLogRow = logList.findViewById(R.id.layout_log);
        assertTrue(appLogRow.isEnabled());
        appLogRow.performClick();
        LogViewActivity logView = open(logs, LogViewActivity.class);
        WebView shown = logView.findViewById(R.id.web_log_view);
        // The HTML last handed to the WebView must hold the line written at the start.
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("screens"));

        SettingsActivity settings = fromDrawer(main, R.id.nav_settings, SettingsActivity.class);
        assertNotNull(settings.findViewById(R.id.switch_settings_auto_update));

        AboutActivity about = fromDrawer(main, R.id.nav_about, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.text_about_version)).getText().length() > 0);
        assertTrue(((TextView) about.findViewById(R.id.about_text)).getText().length() > 0);

        // ProfileEditActivity from the main screen's FAB (shown once a client certificate exists).
        View fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        ProfileEditActivity edit = open(main, ProfileEditActivity.class);
        assertNotNull(edit.findViewById(R.id.input_prof_edit_name));
        // The certificate picker offers only the one installed client certificate.
        assertEquals(1, ((Spinner) edit.findViewById(R.id.input_prof_edit_cert)).getCount());

        // DisconnectActivity, as the VPN notification starts it: its dialog shows.
        Intent disconnect = new Intent(main, DisconnectActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only the dialog matters here, so the activity itself is not kept; getLatestDialog
        // returns the most recently shown dialog.
        Robolectric.buildActivity(DisconnectActivity.class, disconnect).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
