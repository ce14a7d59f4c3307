/*
 * Drives MainActivity under Robolectric through connecting a profile to a local VPN gateway and
 * through three ways of disconnecting: the connect screen's button, a launch intent extra, and the
 * DisconnectActivity behind the foreground notification. A fourth test checks that the connection
 * timer does not tick too often after the activity is recreated. Each test starts from setUp,
 * which prepares the host, starts the gateway on HOST:1194 and adds a UDP profile named after the
 * test method; tearDown stops the engine and then the gateway. Waits go through idleUntil, which
 * pumps the main looper and delivers started services until a condition holds or a timeout fails
 * the test. Every disconnect test ends with assertClosedOnce on the application log.
 */
package com.selreto.buddy.connect;

import static com.selreto.buddy.connect.Screen.HOST;
import static com.selreto.buddy.connect.Screen.TUNNEL;
import static com.selreto.buddy.connect.Screen.idleUntil;
import static com.selreto.buddy.connect.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.ui.DisconnectActivity;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.MainActivityConnectedViewModel;
import com.selreto.stubs.VpnGatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

import java.time.Duration;

/** P7 connect and P8 disconnect, run from the main screen against the engine and gateway stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Application context used to resolve every expected string, so the assertions follow the
     * app's own resources.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * Started fresh for each test, so getByes counts only this test's disconnects and must read
     * exactly 1 after one.
     */
    private VpnGatewayStub gateway;
    private Profile profile;
    /**
     * The method name becomes the profile's name, and clickCard finds the card to tap by that
     * name.
     */
    @Rule
    public final TestName name = new TestName();

    @Before
    public void setUp() throws Exception {
        // Must run before the engine starts, because it sets the engine's timeout and retry system
        // properties.
        Screen.setUp();
        // Retries for up to 30 s while another process still holds port 1194.
        gateway = Screen.gateway();
        String certId = new TestCerts().installClient("CN=Connect,O=Selreto Test", 365);
        // The profile's single connection points at HOST over UDP and is attached to the
        // certificate just installed.
        profile = Screen.addProfile(certId, name.getMethodName(), HOST, Connection.ProtocolType.UDP);
    }

    @After
    public void tearDown() throws Exception {
        // The engine is stopped and awaited first, so the service no longer has a management
        // object when the gateway goes away.
        Screen.stopEngine();
        gateway.stop();
    }

    @Test
    public void tapConnectsAndTheButtonDisconnects() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Tapping the card's text starts a connect, and the first status shown is the VPN
        // permission request.
        Screen.clickCard(a, profile, R.id.layout_profile_text);
        assertEquals(c.getString(R.string.state_user_vpn_permission), text(a, R.id.text_connect_status));
        Screen.consent(a, true);
        // Waits for traffic as well as the connected state, because the received-bytes field reads
        // "0 B" until data arrives.
        idleUntil(10_000, () -> c.getString(R.string.rw_state_connected).equals(text(a, R.id.text_connect_status))
                && !"0 B".equals(text(a, R.id.text_connect_total_bytes_rcv)));

        assertEquals(HOST, text(a, R.id.text_connect_gateway));
        assertEquals(TUNNEL, text(a, R.id.text_connect_local_ip));
        assertEquals("AES-256 GCM", text(a, R.id.text_connect_algorithm));
        assertTrue(text(a, R.id.text_connect_current_bps_rcv).endsWith("bitps"));
        assertTrue(text(a, R.id.text_connect_max_bps_sent).endsWith("bitps"));
        assertTrue(text(a, R.id.text_connect_timer).matches("\\d\\d:\\d\\d"));
        // Row 0 of the connection points list, with its pending bindings applied, so its texts are
        // current.
        View row = Screen.row(a, R.id.recycler_view_connect_points, 0);
        // The row shows host, port 1194 and the protocol in parentheses, matching the profile's
        // single UDP connection.
        assertEquals(HOST + ":1194 (UDP)", Screen.rowText(row, R.id.text_check_conn_point));
        assertTrue(Screen.visible(row, R.id.image_check_ok));
        assertTrue(profile.getLog().exportLog().contains("Initialization Sequence Completed"));

        a.findViewById(R.id.button_conn_disconnect).performClick();
        // A null management object means the engine has ended.
        idleUntil(5_000, () -> Host.service.get().getManagement() == null);
        // The profile list is back on screen after the disconnect.
        assertNotNull(a.findViewById(R.id.recycler_view_profiles));
        assertEquals(1, gateway.getByes());
        // Exactly one toast, the connection-closed one, so the disconnect is reported once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(c.getString(R.string.toast_connection_closed), ShadowToast.getTextOfLatestToast());
        assertClosedOnce();
    }

    @Test
    public void launchExtraDisconnects() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.connect(first.get(), profile);
        // The first activity is torn down while the VPN stays connected.
        first.pause().stop().destroy();
        // Waits until the connected view model's state is stored in Paper's default book before
        // starting a new activity.
        idleUntil(2_000, () -> Paper.book().contains("ConnectedViewModelStorage"));

        // This extra asks a newly launched MainActivity to disconnect the running VPN.
        Intent launch = new Intent(c, MainActivity.class).putExtra("com.selreto.roadwarrior.DISCONNECT_VPN", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idleUntil(5_000, () -> Host.service.get().getManagement() == null);

        assertNotNull(a.findViewById(R.id.recycler_view_profiles));
        assertEquals(1, gateway.getByes());
        assertClosedOnce();
    }

    @Test
    public void notificationOpensDisconnectActivity() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.connect(a, profile);

        // Reads the service's last foreground notification and the intent saved in its content
        // PendingIntent.
        Notification n = shadowOf(Host.service.get()).getLastForegroundNotification();
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DisconnectActivity.class.getName(), opened.getComponent().getClassName());
        DisconnectActivity d = Robolectric.buildActivity(DisconnectActivity.class, opened).setup().get();
        // Lets the confirmation dialog appear before its positive button is clicked.
        Screen.frames();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.frames();
        assertTrue(d.isFinishing());

        // Waits both for the engine to end and for the original activity to show the profile list
        // again.
        idleUntil(5_000, () -> Host.service.get().getManagement() == null && a.findViewById(R.id.recycler_view_profiles) != null);
        assertEquals(1, gateway.getByes());
        assertClosedOnce();
    }

    @Test
    public void timerTicksOnceASecondAfterTheScreenTurns() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.connect(controller.get(), profile);
        // Turning the device while connected creates the connection view again.
        MainActivity a = controller.recreate().get();
        Screen.frames();
        int[] ticks = {0};
        // Counts every value the recreated activity's timer emits.
        new ViewModelProvider(a).get(MainActivityConnectedViewModel.class).getTimer().observeForever(t -> ticks[0]++);
        // Advances the main looper by 10 s of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds allow about ten ticks, and the bound adds two of slack; a second timer
        // ticking alongside would give about 20 and fail.
        assertTrue(ticks[0] + " ticks", ticks[0] <= 12);
    }

    /** One closing line in the application log, with the byte totals. */
    private void assertClosedOnce() {
        // The closed line is formatted with profile.toString(), as the app is expected to log it.
        String closed = c.getString(R.string.applog_connection_closed, profile.toString());
        // Filled with "@" so the fixed text before the first placeholder can be cut out; the byte
        // totals vary. Example: a format "rcv %1$s, sent %2$s" becomes "rcv @, sent @", giving the
        // prefix "rcv ".
        String details = c.getString(R.string.applog_connection_closed_details, "@", "@");
        String log = ApplicationLog.INSTANCE.getLog().exportLog();
        // Equal first and last index means at most one occurrence, since both are -1 when it is
        // missing; the next check rules that out. The whole log is the failure message.
        assertEquals(log, log.indexOf(closed), log.lastIndexOf(closed));
        assertTrue(log, log.contains(closed + " " + details.substring(0, details.indexOf('@'))));
    }
}
