/*
 * Checks how the VPN service behaves when Android starts it rather than the user, and how a
 * connection pauses and resumes with the screen and the network type. Each test installs a client
 * certificate and adds a profile pointing at the gateway stub on HOST; afterwards it stops the
 * engine and the gateway. Progress is read from the connect screen, from the engine's log buffer
 * and from the gateway's hello and bye counts, while idleUntil waits on the asynchronous engine.
 */
package com.selreto.buddy.connect;

import static com.selreto.buddy.connect.Screen.HOST;
import static com.selreto.buddy.connect.Screen.idleUntil;
import static com.selreto.buddy.connect.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.VpnService;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.profiles.AlwaysOnDefault;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.roadwarrior.core.ProfileManager;
import com.selreto.roadwarrior.core.VpnStatus;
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
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

/** P9: the service started by Android (always-on, restart), and pausing on screen off or mobile data. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTest {
    /**
     * The application context supplies resources and also sends the broadcasts the service reacts
     * to.
     */
    private final Context c = RuntimeEnvironment.getApplication();
    private VpnGatewayStub gateway;
    private String certId;
    private Profile profile;
    private MainActivity a;
    @Rule
    public final TestName name = new TestName();

    @Before
    public void setUp() throws Exception {
        Screen.setUp();
        gateway = Screen.gateway();
        certId = new TestCerts().installClient("CN=Always,O=Selreto Test", 365);
        // The profile is named after the running test method, so each test has its own profile
        // name.
        profile = Screen.addProfile(certId, name.getMethodName(), HOST, Connection.ProtocolType.UDP);
    }

    @After
    public void tearDown() throws Exception {
        // Both are stopped after every test, whether it passed or failed.
        Screen.stopEngine();
        gateway.stop();
    }

    @Test
    public void alwaysOnStartIsAdoptedByTheScreen() throws Exception {
        ProfileFunctionsKt.setAlwaysOnDefault(new AlwaysOnDefault(certId, profile.getId()));   // as the card's default button

        // Android starts the always-on VPN through the VpnService action, without a profile, before the app is opened.
        Host.service.withIntent(new Intent(VpnService.SERVICE_INTERFACE)).startCommand(0, 1);
        // The service is started with the VpnService action and no profile, so it has to take the
        // profile from the always-on default set above. The engine's completion line in the log
        // buffer shows the tunnel is up before any activity exists.
        idleUntil(10_000, () -> Arrays.stream(VpnStatus.getLogBuffer())
                .anyMatch(l -> "Initialization Sequence Completed".equals(l.getString(c))));
        // The controller is kept so the activity can be recreated later.
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        a = opened.get();
        connected();

        // The screen adopts the connection that is already running: the profile name, the tunnel
        // address and the single endpoint all come from the engine started without the screen.
        assertEquals(profile.toString(), text(a, R.id.text_connect_prof_name));
        assertEquals(Screen.TUNNEL, text(a, R.id.text_connect_local_ip));
        assertEquals(HOST + ":1194 (UDP)", Screen.rowText(Screen.row(a, R.id.recycler_view_connect_points, 0),
                R.id.text_check_conn_point));
        // Starting from the always-on default also records the profile as the last connected one.
        assertEquals(profile.getName(), ProfileManager.getLastConnectedProfile().mName);

        // The screen turned: the endpoint is still listed once.
        a = opened.recreate().get();
        // After recreation the connected status is awaited again. The list must then hold exactly
        // one row, not a second copy of the endpoint.
        connected();
        Screen.row(a, R.id.recycler_view_connect_points, 0);
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.recycler_view_connect_points)).getAdapter().getItemCount());
    }

    @Test
    public void restartReconnectsTheLastConnectedProfile() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.connect(a, profile);
        assertEquals(profile.getName(), ProfileManager.getLastConnectedProfile().mName);

        // The process was stopped: Android restarts the service with a null intent.
        Host.service.get().onStartCommand(null, 0, 2);
        // The hello count goes from 1 to 2 because the restarted service opens a new session with
        // the same gateway.
        idleUntil(10_000, () -> gateway.getHellos() == 2);
        connected();
        // The restart leaves its own message in the engine log.
        assertTrue(Arrays.stream(VpnStatus.getLogBuffer())
                .anyMatch(l -> c.getString(R.string.rw_service_restarted).equals(l.getString(c))));

        // After a disconnect there is nothing to restart.
        a.findViewById(R.id.button_conn_disconnect).performClick();
        // Disconnecting ends the management link and clears the last connected profile, so a later
        // start with a null intent finds nothing to restart and creates no management.
        idleUntil(5_000, () -> Host.service.get().getManagement() == null);
        assertNull(ProfileManager.getLastConnectedProfile());
        Host.service.get().onStartCommand(null, 0, 3);
        assertNull(Host.service.get().getManagement());
    }

    @Test
    public void screenOffAndMobileDataPauseWhenSet() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.connect(a, profile);

        // Not set: the screen going off changes nothing.
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Without the setting, the status still reads connected after the frames have run.
        Screen.frames();
        assertEquals(c.getString(R.string.rw_state_connected), text(a, R.id.text_connect_status));
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        // commit writes at once, so the next broadcast already sees both settings.
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean("disconnect_on_sleep", true).putBoolean("disconnect_on_mobile_data", true).commit();
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the setting on, screen off shows the screen-off state and the gateway receives one
        // bye. Screen on then reconnects, which raises hellos to 2.
        idleUntil(5_000, () -> c.getString(R.string.rw_state_screenoff).equals(text(a, R.id.text_connect_status)));
        idleUntil(5_000, () -> gateway.getByes() == 1);
        c.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        connected();
        assertEquals(2, gateway.getHellos());

        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        // Switching the active network to cellular pauses the connection with the no-network
        // state. Switching back to Wi-Fi reconnects, which is the third hello.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), transport(NetworkCapabilities.TRANSPORT_CELLULAR));
        idleUntil(5_000, () -> c.getString(R.string.rw_state_nonetwork).equals(text(a, R.id.text_connect_status)));
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), transport(NetworkCapabilities.TRANSPORT_WIFI));
        connected();
        assertEquals(3, gateway.getHellos());
    }

    /**
     * Waits up to 10 seconds for the connected status on the current activity a, so it follows a
     * after recreation.
     */
    private void connected() throws InterruptedException {
        String connected = c.getString(R.string.rw_state_connected);
        idleUntil(10_000, () -> connected.equals(text(a, R.id.text_connect_status)));
    }

    private static NetworkCapabilities transport(int transport) {
        // Builds capabilities holding only the given transport; the shadow then sets them on the
        // active network.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        return caps;
    }
}
