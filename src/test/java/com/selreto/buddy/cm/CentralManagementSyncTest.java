/*
 * Drives the whole central-management path through the UI against two local servers. An RwmsServer
 * serves data built by RwmsData, and a VpnGatewayStub listens on the profiles' port and is given
 * the RwmsServer's address to push. Clicking the bootstrap profile's card and accepting the VPN
 * consent connects. The sync then shows up as WorkManager work tagged "central_management_tag",
 * and the profile-updated toast marks its end. The disconnect applies what the sync staged, which
 * is checked in the profile list, in the generated OpenVPN config and on the algorithms screen.
 * waitUntil keeps background work and the main looper moving while the test waits.
 */
package com.selreto.buddy.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Device;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.algorithms.AlgorithmsActivity;
import com.selreto.stubs.VpnGatewayStub;
import com.selreto.stubs.rwms.RwmsServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** M1: a connect through the gateway stand-in starts the CM sync; the disconnect applies it. */
@RunWith(RobolectricTestRunner.class)
public class CentralManagementSyncTest {
    private static final String HOST = "127.0.0.1";
    private static final int GATEWAY_PORT = 1194;         // the profiles' port
    /**
     * Holds the RwmsServer's data folder and is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RwmsServer rwms;
    private VpnGatewayStub gateway;

    @After
    public void tearDown() {
        // The null checks let tearDown run when a test failed before starting a server.
        if (gateway != null) gateway.stop();
        if (rwms != null) rwms.stop();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds, each sleeping 25 ms of real time so background threads can progress.
        // That caps the wait near 30 seconds plus the time each round takes.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Host.startServices();
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));   // the sync's delay passes
        }
        // The condition is checked once more, so a timeout fails with a message instead of letting
        // the test go on.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Depth-first, it collects the text of v and of every TextView below it, so labels can be
     * found without knowing their view ids.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static View card(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_profiles);
        // The list is measured and laid out at a fixed 1080x1920 so the RecyclerView binds view
        // holders. findViewHolderForAdapterPosition returns null for positions that were never
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void connectSyncsAndDisconnectApplies() throws Exception {
        Host.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        // installClient returns the new certificate's id, which is used to find its record and as
        // the profile's certificate.
        String certId = new TestCerts().installClient("CN=Managed Buddy,O=Selreto Test", 365);
        // Port 0 lets the server take a free port, and rwms.address() then gives the address the
        // gateway pushes.
        rwms = RwmsServer.start(HOST, 0, RwmsData.make(tmp.newFolder("rwms"), HOST));
        gateway = VpnGatewayStub.start(HOST, GATEWAY_PORT, "10.8.0.2", rwms.address());
        EECertificate cert = EECertificates.INSTANCE.get(certId);
        // One UDP connection on port 1194 at priority 1, which matches the gateway's GATEWAY_PORT.
        List<Connection> conns = new ArrayList<>(List.of(new Connection(HOST, Connection.ProtocolType.UDP, Connection.PortType.P1194, 1)));
        // The profile with id "local" is the bootstrap profile that the managed one must replace.
        cert.addProfile(new Profile("local", "Bootstrap", "", new ArrayList<>(List.of(new Device("gw", conns))), false,
                new Date(), certId, "", Profile.OCSPPolicyType.None));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        card(activity, 0).findViewById(R.id.layout_profile_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the user consents to the VPN
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the VPN consent request with RESULT_OK, as if the user accepted.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        // connected: the sync is queued with the pushed management address, and runs after its delay
        WorkManager wm = WorkManager.getInstance(ctx);
        // Exactly one tagged work item must appear once connected.
        waitUntil(() -> infos(wm).size() == 1);
        String updated = ctx.getString(R.string.toast_managed_prof_updated);
        waitUntil(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // The single sync asked the server for status and software once each.
        assertEquals(1, rwms.requestCount("/rwms/v3/status"));
        assertEquals(1, rwms.requestCount("/rwms/v3/software"));

        activity.findViewById(R.id.button_conn_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // applied: the managed profile replaces the bootstrap one, the algorithm is imported
        assertTrue(texts(card(activity, 0)).contains(RwmsData.PROFILE_NAME));
        // Applying the sync removed the bootstrap profile from the certificate's record.
        assertNull(cert.getProfile("local"));
        Profile managed = cert.getProfile(RwmsData.PROFILE_ID);
        // The generated config lists the imported algorithm in data-ciphers, so the managed
        // profile refers to it.
        assertTrue(ProfileFunctionsKt.generateOpenVPNConfig(managed, false).contains("data-ciphers TESTALG-256-GCM:TESTALG-256-CBC:"));
        Activity algorithms = Robolectric.buildActivity(AlgorithmsActivity.class).setup().get();
        View list = algorithms.findViewById(R.id.recycler_view_algorithms);
        // the list is diffed off the main thread and posted back
        waitUntil(() -> {
            // Laid out 4000 pixels tall inside every round, so all algorithm rows are bound once
            // the diff is posted.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return texts(list).contains("TESTALG 256bit GCM");
        });

        // a later round given up because the connected profile is gone leaves no removal for the next disconnect
        cert.setProfilesToRemove(RwmsData.SYSTEM_ID, List.of(), new Date(System.currentTimeMillis() + 60_000));
        cert.updateManagedProfiles("gone");
        // Updating again for the real profile must leave it stored.
        cert.updateManagedProfiles(RwmsData.PROFILE_ID);
        assertNotNull(cert.getProfile(RwmsData.PROFILE_ID));
    }

    /**
     * Blocks on the WorkManager future and rethrows its checked exceptions unchecked, so the call
     * fits inside the BooleanSupplier lambdas.
     */
    private static List<WorkInfo> infos(WorkManager wm) {
        try {
            return wm.getWorkInfosByTag("central_management_tag").get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
