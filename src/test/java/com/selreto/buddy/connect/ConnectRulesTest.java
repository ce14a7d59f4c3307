/*
 * Checks the rules the connect screen and its jobs follow. A certificate's expiry and the VPN
 * consent decide whether a connection starts at all. A gateway that never answers ends in the
 * failure screen. Engine state reports drive the connect screen's title, status and endpoint rows,
 * and byte counts are turned into text. Each test adds a profile with a freshly installed client
 * certificate and stops the engine afterwards. Some states are fed straight through VpnStatus
 * rather than coming from a running engine.
 */
package com.selreto.buddy.connect;

import static com.selreto.buddy.connect.Screen.HOST;
import static com.selreto.buddy.connect.Screen.idleUntil;
import static com.selreto.buddy.connect.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.logs.ApplicationLog;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.roadwarrior.core.RoadWarriorService;
import com.selreto.roadwarrior.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.util.List;

/** The rules the connect and disconnect jobs rest on: the expiry and consent gates, failures, engine states. */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private TestCerts certs;

    @Before
    public void setUp() throws Exception {
        Screen.setUp();
        certs = new TestCerts();
    }

    @After
    public void tearDown() throws Exception {
        Screen.stopEngine();
    }

    @Test
    public void expiryAndConsentGateTheConnection() throws Exception {
        // A validity of 10 is near enough to expiry to bring up the warning dialog below; the
        // profiles with 365 in the other tests connect without it.
        Profile soon = Screen.addProfile(certs.installClient("CN=Soon,O=Selreto Test", 10), "Soon", HOST,
                Connection.ProtocolType.UDP);
        // An expired certificate passes no import validation; the app's own upgrade path skips it.
        KeyPair keys = TestCerts.rsa();
        // A validity of -1, against 10 and 365 elsewhere, gives a certificate that has already
        // expired.
        String expiredId = CertificateImporter.INSTANCE.importCertChain(
                List.of(certs.client("CN=Expired,O=Selreto Test", keys, -1), certs.ca), keys.getPrivate(), null, null, true);
        Profile expired = Screen.addProfile(expiredId, "Expired", HOST, Connection.ProtocolType.UDP);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Expired: refused with its snackbar, nothing asked.
        Screen.clickCard(a, expired, R.id.layout_profile_text);
        // The expired card is refused with a snackbar. No consent is requested, and the profile
        // list stays on screen.
        assertEquals(c.getString(R.string.cert_expired), Screen.snackbar(a));
        assertNull(Screen.consentRequest(a));
        assertNotNull(a.findViewById(R.id.recycler_view_profiles));

        // Near expiry: asks to confirm, then asks for the VPN consent.
        Screen.clickCard(a, soon, R.id.layout_profile_text);
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        // The warning message starts with the cert_warn text. Confirming it moves on to the
        // consent step, which the status shows.
        assertTrue(((TextView) warn.findViewById(android.R.id.message)).getText().toString()
                .startsWith(c.getString(R.string.cert_warn)));
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.frames();
        assertEquals(c.getString(R.string.state_user_vpn_permission), text(a, R.id.text_connect_status));

        // Consent refused: back to the list, the refusal logged, no engine.
        Screen.consent(a, false);
        Screen.frames();
        // After a refused consent the list returns, and the application log records the
        // cancellation.
        assertNotNull(a.findViewById(R.id.recycler_view_profiles));
        assertTrue(ApplicationLog.INSTANCE.getLog().exportLog()
                .contains(c.getString(R.string.state_user_vpn_permission_cancelled)));
        Host.startServices();
        // Even with the services started there is no management link, so no engine was launched.
        assertNull(Host.service.get().getManagement());
    }

    @Test
    public void unansweredGatewayEndsInTheFailurePath() throws Exception {
        Profile profile = Screen.addProfile(certs.installClient("CN=Nobody,O=Selreto Test", 365), "Nobody", HOST,
                Connection.ProtocolType.UDP);
        // The socket holds the gateway port without answering, so the engine's poll times out.
        try (DatagramSocket silent = silentGateway()) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.clickCard(a, profile, R.id.layout_profile_text);
            Screen.consent(a, true);
            String close = c.getString(R.string.conn_close_button);
            // The disconnect button showing the close label marks the end of the failure path; the
            // wait lasts at most 10 seconds.
            idleUntil(10_000, () -> close.equals(text(a, R.id.button_conn_disconnect)));

            // The failure shows in several places: a toast, an application log line naming the
            // profile, the not-connected title, and the endpoint row marked not ok with the server
            // poll error. The profile's own log keeps the engine's timeout text.
            assertEquals(c.getString(R.string.toast_connection_failed), ShadowToast.getTextOfLatestToast());
            assertTrue(ApplicationLog.INSTANCE.getLog().exportLog()
                    .contains(c.getString(R.string.applog_connection_failed, profile.toString())));
            assertEquals(c.getString(R.string.conn_title_not_connected), title(a));
            View row = Screen.row(a, R.id.recycler_view_connect_points, 0);
            assertTrue(Screen.visible(row, R.id.image_check_not_ok));
            assertEquals(c.getString(R.string.conn_error_server_poll), Screen.rowText(row, R.id.text_check_errors));
            assertTrue(profile.getLog().exportLog().contains("Server poll timeout"));

            // Close returns to the profile list.
            a.findViewById(R.id.button_conn_disconnect).performClick();
            Screen.frames();
            assertNotNull(a.findViewById(R.id.recycler_view_profiles));
        }
    }

    @Test
    public void engineStatesDriveTheConnectScreen() throws Exception {
        Profile profile = Screen.addProfile(certs.installClient("CN=States,O=Selreto Test", 365), "States", HOST,
                Connection.ProtocolType.UDP);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.clickCard(a, profile, R.id.layout_profile_text);
        Screen.consent(a, true);
        // The service start is not delivered: the test reports as the engine would.

        VpnStatus.updateRemote("gw.example,443,tcp-client");
        // The remote "gw.example,443,tcp-client" set just before becomes the row "gw.example:443
        // (TCP)", built from host, port and protocol. A RECONNECTING report with no-push-reply
        // puts its two-line error under that row and leaves the title at connecting.
        VpnStatus.updateStateString("TCP_CONNECT", "");
        VpnStatus.updateStateString("RECONNECTING", "no-push-reply");
        Screen.frames();
        assertEquals(c.getString(R.string.conn_title_connecting), title(a));
        View row = Screen.row(a, R.id.recycler_view_connect_points, 0);
        assertEquals("gw.example:443 (TCP)", Screen.rowText(row, R.id.text_check_conn_point));
        assertEquals(c.getString(R.string.conn_error_no_push_reply1) + "\n" + c.getString(R.string.conn_error_no_push_reply2),
                Screen.rowText(row, R.id.text_check_errors));

        VpnStatus.updateRemote(HOST + ",1194,udp");
        VpnStatus.updateStateString("CONNECTED", "SUCCESS,10.1.2.3," + HOST + ",1194,,,");
        Screen.frames();
        assertEquals(c.getString(R.string.conn_title_connected), title(a));
        assertEquals("10.1.2.3", text(a, R.id.text_connect_local_ip));
        assertEquals(HOST, text(a, R.id.text_connect_gateway));
        // The second row, for the UDP endpoint now connected, gets the ok mark.
        assertTrue(Screen.visible(Screen.row(a, R.id.recycler_view_connect_points, 1), R.id.image_check_ok));
        assertTrue(ApplicationLog.INSTANCE.getLog().exportLog()
                .contains(c.getString(R.string.applog_connect, profile.toString())));

        // After the first connection, a retry means reconnecting; its message is the wait.
        VpnStatus.updateStateString("CONNECTRETRY", "5");
        // Once connected, CONNECTRETRY turns the title to reconnecting. An unknown state name is
        // shown as the unknown-state text followed by the name, here ": FOO".
        VpnStatus.updateStateString("FOO", "");
        Screen.frames();
        assertEquals(c.getString(R.string.conn_title_reconnecting), title(a));
        assertEquals(c.getString(R.string.unknown_state) + ": FOO", text(a, R.id.text_connect_status));

        // The engine ending while reconnecting is a failure.
        VpnStatus.updateStateString("NOPROCESS", "");
        // NOPROCESS while reconnecting turns the button into close, as in the failure path.
        Screen.frames();
        assertEquals(c.getString(R.string.conn_close_button), text(a, R.id.button_conn_disconnect));
    }

    @Test
    public void byteCountsReadAsText() {
        // Byte counts step by 1024: 1023 stays in bytes, 1536 / 1024 gives 1.5 kB, and 3 << 20 =
        // 3145728 gives 3.0 MB.
        assertEquals("0 B", RoadWarriorService.humanReadableByteCount(0, false));
        assertEquals("1023 B", RoadWarriorService.humanReadableByteCount(1023, false));
        assertEquals("1.5 kB", RoadWarriorService.humanReadableByteCount(1536, false));
        assertEquals("3.0 MB", RoadWarriorService.humanReadableByteCount(3L << 20, false));
        // Rates: bits, decimal prefixes.
        assertEquals("800 bit", RoadWarriorService.humanReadableByteCount(100, true));
        // Rates multiply by 8 and step by 1000: 100 bytes give 800 bit, 1000 bytes give 8000 bits
        // or 8.0 kbit, and 150000 bytes give 1200000 bits or 1.2 Mbit.
        assertEquals("8.0 kbit", RoadWarriorService.humanReadableByteCount(1000, true));
        assertEquals("1.2 Mbit", RoadWarriorService.humanReadableByteCount(150_000, true));
    }

    private static String title(Activity a) {
        // Reads the collapsing toolbar's title, which the connect screen sets for each state.
        return ((CollapsingToolbarLayout) a.findViewById(R.id.toolbar_layout_main)).getTitle().toString();
    }

    /** Holds the gateway's port without ever answering. */
    private static DatagramSocket silentGateway() throws Exception {
        // Binding is retried every 200 ms for up to 30 seconds while another socket still holds
        // the port. Once the deadline has passed, the BindException is thrown to the test.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                return new DatagramSocket(new InetSocketAddress(HOST, 1194));
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(200);
            }
        }
    }
}
