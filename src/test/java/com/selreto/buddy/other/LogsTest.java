/*
 * Exercises the log screens: the list in LogsActivity, the single-log viewer, its extended toggle
 * and its share action. Two profiles are added to one certificate, and lines are written to the
 * application log and to one profile's log. The list must therefore hold three rows, with the
 * unwritten profile's row disabled. Clicking the used row starts an intent that is replayed into
 * LogViewActivity, and its rendered HTML is read back from the WebView shadow after each menu
 * action. The same viewer is also started directly through newInstance, for the application log
 * and for a profile id given with no certificate.
 */
package com.selreto.buddy.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.profiles.TestProfiles;
import com.selreto.buddy.profiles.Ui;
import com.selreto.buddy.ui.logs.LogViewActivity;
import com.selreto.buddy.ui.logs.LogsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** O2: the logs list, a log opened in LogViewActivity (extended view), and shared as text. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /**
     * Returns the data last passed to loadDataWithBaseURL on the viewer's WebView, so each call
     * reflects the latest render after a menu click.
     */
    private static String shown(LogViewActivity view) {
        return shadowOf((WebView) view.findViewById(R.id.web_log_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void logsAreListedViewedAndShared() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Frank,O=Selreto Test,C=SE", 365);
        Profile used = TestProfiles.local("Used", "used.example.org");
        Profile unused = TestProfiles.local("Unused", "unused.example.org");
        EECertificates.INSTANCE.get(certId).addProfile(used);
        EECertificates.INSTANCE.get(certId).addProfile(unused);
        ApplicationLog.INSTANCE.writeLine(ApplicationLog.LogLevel.Info, "app started");
        // The first argument is a prefix placed before the message; the plain view hides it, while
        // the extended view and the export show it, as the later assertions check.
        used.getLog().writeLine("2026/01/02 03:04:05 >  ", "tunnel up");

        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        Ui.idle();
        Map<String, View> rows = new HashMap<>();
        for (View row : Ui.rows(logs.findViewById(R.id.recycler_view_logs))) {
            View name = row.findViewById(R.id.text_log_name);
            if (name != null) rows.put(Ui.text(row, R.id.text_log_name), row);
        }
        // One row for the application log plus one for each profile; rows without a name view were
        // skipped above.
        assertEquals(3, rows.size());
        assertTrue(rows.get("Application Log").findViewById(R.id.layout_log).isEnabled());
        View unusedRow = rows.get(unused.toString());
        // A profile whose log has nothing written gets a disabled row, with the empty-log
        // instruction in place of a link.
        assertFalse(unusedRow.findViewById(R.id.layout_log).isEnabled());
        assertEquals(logs.getString(R.string.log_empty), Ui.text(unusedRow, R.id.text_log_instruction));

        rows.get(used.toString()).findViewById(R.id.layout_log).performClick();
        Intent open = shadowOf(logs).getNextStartedActivity();
        assertEquals(LogViewActivity.class.getName(), open.getComponent().getClassName());
        LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class, open).setup().get();
        assertTrue(shown(view).contains("tunnel up"));
        // The default view shows message text only, without the prefix.
        assertFalse(shown(view).contains("2026/01/02"));
        // clickMenuItem goes through the activity's options-menu handling, so the WebView is
        // loaded again with the extended text.
        shadowOf(view).clickMenuItem(R.id.log_view_extended);
        assertTrue(shown(view).contains("2026/01/02 03:04:05"));

        shadowOf(view).clickMenuItem(R.id.log_view_export);
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser; the real send intent is carried as its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The exported text carries the profile's name and host and full lines with their prefix;
        // the text is also the assertion message, so a failure prints it.
        assertTrue(text, text.contains("Used") && text.contains("used.example.org") && text.contains("2026/01/02 03:04:05 >  tunnel up"));

        // the application log opens the same way, without profile info
        LogViewActivity appLog = Robolectric.buildActivity(LogViewActivity.class,
                LogViewActivity.newInstance(logs, null, "app_log")).setup().get();
        assertTrue(shown(appLog).contains("app started"));

        // an entry whose profile has no certificate closes its log screen
        LogViewActivity none = Robolectric.buildActivity(LogViewActivity.class,
                LogViewActivity.newInstance(logs, null, used.getId())).create().get();
        // Only create() runs here, and the finishing state is checked straight after it.
        assertTrue(none.isFinishing());
    }
}
