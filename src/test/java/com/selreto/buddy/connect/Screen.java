package com.selreto.buddy.connect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.roadwarrior.core.RoadWarriorManagement;
import com.selreto.stubs.VpnGatewayStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the connect tests share: the gateway, a profile pointing at it, and driving the main screen. */
final class Screen {
    /** The gateway stand-in's host; the profiles' ports are 1194 or 443 only. */
    static final String HOST = "127.0.0.1";
    /** The tunnel address the gateway stand-in pushes. */
    static final String TUNNEL = "10.8.0.6";

    private Screen() {}

    /** What every connect test starts from: the host, short engine timeouts. */
    static void setUp() {
        Host.setUp();
        fastEngine();
    }

    /** Stops a running engine and waits until it has ended (its end reaches the service). */
    static void stopEngine() throws InterruptedException {
        RoadWarriorManagement m = Host.service.get().getManagement();
        if (m != null)
            m.stopVPN(false);
        idleUntil(5_000, () -> Host.service.get().getManagement() == null);
    }

    /** Short engine timeouts, so an unanswered gateway fails within a second or so. */
    static void fastEngine() {
        System.setProperty("roadwarrior.engine.timeout.ms", "400");
        System.setProperty("roadwarrior.engine.retry.ms", "100");
    }

    /** The gateway stand-in on HOST:1194, pushing no management address (waits while another test process still holds the port). */
    static VpnGatewayStub gateway() throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                return VpnGatewayStub.start(HOST, 1194, TUNNEL, "");
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    /** A profile as ProfileEditActivity builds it: one unnamed device with one connection. */
    static Profile addProfile(String certId, String name, String address, Connection.ProtocolType protocol) {
        Profile p = new Profile();
        p.setName(name);
        Connection c = p.getDevices().get(0).getConnections().get(0);
        c.setAddress(address);
        c.setProtocol(protocol);
        EECertificates.INSTANCE.get(certId).addProfile(p);
        return p;
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    static void idleUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        frameUntil(timeoutMs, () -> {
            Host.startServices();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper until the condition holds. */
    static void frameUntil(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            frames();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** Taps the profile's card, gives the VPN consent and waits until the connect screen shows CONNECTED. */
    static void connect(Activity a, Profile profile) throws InterruptedException {
        clickCard(a, profile, R.id.layout_profile_text);
        consent(a, true);
        String connected = a.getString(R.string.rw_state_connected);
        idleUntil(10_000, () -> connected.equals(text(a, R.id.text_connect_status)));
    }

    /** The VPN consent the app asked for (request code VpnStart), or null; other requests are passed over. */
    static ShadowActivity.IntentForResult consentRequest(Activity a) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (r.requestCode == MainActivity.ActivityRequests.VpnStart.ordinal())
                return r;
        return null;
    }

    /** Answers the VPN consent dialog that the app started. */
    static void consent(Activity a, boolean given) {
        ShadowActivity.IntentForResult consent = consentRequest(a);
        assertNotNull("no VPN consent asked", consent);
        shadowOf(a).receiveResult(consent.intent, given ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Runs the main looper and lets a few frames pass (data binding updates views on a frame). */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** Clicks a view of the profile's card (the card's text, check button, ...). */
    static void clickCard(Activity a, Profile profile, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recycler_view_profiles);
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (profile.getName().equals(((TextView) card.findViewById(R.id.text_profile_name)).getText().toString())) {
                card.findViewById(viewId).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no card for " + profile.getName());
    }

    /** One row of a connections list (ConnectFragment's or CheckFragment's), its bindings applied. */
    static View row(Activity a, int listId, int index) throws InterruptedException {
        // The list adapter works out its changes off the main thread.
        frameUntil(5_000, () -> {
            RecyclerView list = a.findViewById(listId);
            layOut(list);
            return list.getChildCount() > index && !list.hasPendingAdapterUpdates();
        });
        View row = ((RecyclerView) a.findViewById(listId)).getChildAt(index);
        ViewDataBinding binding = DataBindingUtil.getBinding(row);
        if (binding != null)
            binding.executePendingBindings();
        return row;
    }

    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 2000);
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the shown snackbar, or null. */
    static String snackbar(Activity a) {
        View v = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
