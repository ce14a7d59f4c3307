/*
 * Checks the check screen opened from a profile card. The screen probes each connection of the
 * profile, shows per row whether the gateway answered and how long it took, and returns to the
 * profile list on stop or back. The gateway stub answers on UDP and TCP port 1194 and counts
 * probes and connections. A UDP socket bound to a second loopback address takes a probe without
 * answering, which keeps a check running. The toolbar title changing to its done text marks the
 * end of a check.
 */
package com.selreto.buddy.connect;

import static com.selreto.buddy.connect.Screen.HOST;
import static com.selreto.buddy.connect.Screen.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.stubs.VpnGatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

/** P6: the card's check button probes each connection of the profile against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    /**
     * Used here only to read string resources.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    private VpnGatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        Screen.setUp();
        gateway = Screen.gateway();
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void checkProbesEachConnectionAndStopReturns() throws Exception {
        Profile profile = Screen.addProfile(new TestCerts().installClient("CN=Check,O=Selreto Test", 365), "Check",
                HOST, Connection.ProtocolType.UDP);
        // The added connections go into the list held by the profile's first device, after the UDP
        // 1194 connection from addProfile. This gives three rows: UDP 1194, TCP 1194 and UDP 443.
        List<Connection> more = profile.getDevices().get(0).getConnections();
        more.add(new Connection(HOST, Connection.ProtocolType.TCP, Connection.PortType.P1194, 1));
        more.add(new Connection(HOST, Connection.ProtocolType.UDP, Connection.PortType.P443, 2));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        Screen.clickCard(a, profile, R.id.button_profile_check);
        String done = c.getString(R.string.check_title_check_done);
        // Waits up to 15 seconds for the toolbar title to show the done text.
        idleUntil(15_000, () -> done.equals(title(a)));

        assertEquals(profile.toString(), Screen.text(a, R.id.text_check_prof_name));
        for (int i = 0; i < 2; i++) { // the gateway answers the UDP probe and TCP
            View row = Screen.row(a, R.id.recycler_view_check_connections, i);
            assertTrue(Screen.visible(row, R.id.image_check_ok));
            // A good row shows its round trip as a whole number of milliseconds, such as "12 ms".
            assertTrue(Screen.rowText(row, R.id.text_check_time).matches("\\d+ ms"));
        }
        // Nothing answers on port 443, so the third row shows the not-ok mark and no time. The
        // stub counts one UDP probe and one TCP connection, one for each answered row.
        View refused = Screen.row(a, R.id.recycler_view_check_connections, 2);
        assertEquals(HOST + ":443 (UDP)", Screen.rowText(refused, R.id.text_check_conn_point));
        assertTrue(Screen.visible(refused, R.id.image_check_not_ok));
        assertFalse(Screen.visible(refused, R.id.text_check_time));
        assertEquals(1, gateway.getUdpProbes());
        assertEquals(1, gateway.getTcpConnections());

        a.findViewById(R.id.button_check_stop).performClick();
        Screen.frames();
        // The profile list being present again shows that stop returned to it.
        assertNotNull(a.findViewById(R.id.recycler_view_profiles));

        // Back also leaves a check.
        Screen.clickCard(a, profile, R.id.button_profile_check);
        assertNotNull(a.findViewById(R.id.button_check_stop));
        // Back also leaves the check for the list, and it does not finish the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        Screen.frames();
        assertNotNull(a.findViewById(R.id.recycler_view_profiles));
        assertFalse(a.isFinishing());
    }

    @Test
    public void checkLeftAndResumedKeepsFinishedRows() throws Exception {
        Profile profile = Screen.addProfile(new TestCerts().installClient("CN=Resume,O=Selreto Test", 365), "Resume",
                HOST, Connection.ProtocolType.UDP);
        // a second gateway that takes the probe and never answers, so its check runs for the full timeout
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.2", 1194))) {
            profile.getDevices().get(0).getConnections().add(
                    new Connection("127.0.0.2", Connection.ProtocolType.UDP, Connection.PortType.P1194, 1));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = controller.get();

            Screen.clickCard(a, profile, R.id.button_profile_check);
            long end = System.currentTimeMillis() + 5_000;
            // The loop spins without sleeping or idling the looper until the first row shows ok,
            // and fails after 5 seconds.
            while (!Screen.visible(Screen.row(a, R.id.recycler_view_check_connections, 0), R.id.image_check_ok))
                assertTrue("timed out", System.currentTimeMillis() < end);
            // The app goes to the background while the second check waits, and comes back.
            controller.pause().stop();
            // Pause and stop, then restart and resume, take the activity through the background
            // while the second probe is still waiting.
            controller.restart().resume();
            String done = c.getString(R.string.check_title_check_done);
            idleUntil(15_000, () -> done.equals(title(a)));

            // The first row keeps its result across the round trip, and the second ends as not ok
            // after its timeout.
            assertTrue(Screen.visible(Screen.row(a, R.id.recycler_view_check_connections, 0), R.id.image_check_ok));
            assertTrue(Screen.visible(Screen.row(a, R.id.recycler_view_check_connections, 1), R.id.image_check_not_ok));
        }
    }

    private static String title(MainActivity a) {
        // String.valueOf turns a missing title into the text "null". That never equals the done
        // text, so the wait simply goes on.
        return String.valueOf(((CollapsingToolbarLayout) a.findViewById(R.id.toolbar_layout_main)).getTitle());
    }
}
