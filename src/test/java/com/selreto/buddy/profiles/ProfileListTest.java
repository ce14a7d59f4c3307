/*
 * Walks the main screen through three certificate states, building a fresh MainActivity after each
 * change of data. With no CA the snackbar action opens the CA tab; with a CA but no client
 * certificate it opens the client tab and the add button is hidden. With certificates and profiles
 * it lists one card per profile. The last state mixes a local profile, a managed profile tied to a
 * named system and a profile of an expired certificate, checks each card's label, edit button and
 * status colour, then expands one card's details.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.IPGSystems;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Device;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.ui.MainActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** P1: the main screen says which certificate is missing, then lists one card per profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    /**
     * Checks the snackbar shows the given message, taps its action, asserts the started activity
     * is the certificates screen and returns that intent so the caller can read which tab it
     * selects.
     */
    private static Intent snackbarAction(MainActivity main, int message) {
        assertEquals(main.getString(message), Ui.snackbarText(main));
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CertificatesActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void missingCertificatesAreReportedThenProfilesAreListed() throws Exception {
        Host.setUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // no CA: the action opens the CA tab (position 1)
        assertEquals(1, snackbarAction(main, R.string.main_no_root_cert).getIntExtra("select_fragment", -1));

        TestCerts certs = new TestCerts();
        // Only the CA is imported, with no private key, which turns the next screen's snackbar
        // into the missing-client-certificate message.
        CertificateImporter.INSTANCE.importCertChain(List.of(certs.ca), null, null, null, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // CA but no client certificate: the action opens the client tab (position 0)
        assertEquals(0, snackbarAction(main, R.string.main_no_cert).getIntExtra("select_fragment", -1));
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());

        KeyPair keys = TestCerts.rsa();
        // Given the client chain and its private key, importCertChain returns the id used below to
        // attach profiles.
        String certId = CertificateImporter.INSTANCE.importCertChain(
                List.of(certs.client("CN=Alice,O=Selreto Test,C=SE", keys, 365), certs.ca), keys.getPrivate(), null, null, false);
        EECertificates.INSTANCE.get(certId).addProfile(TestProfiles.local("Office", "vpn.example.com"));
        // Puts this certificate in a system with a display name; the managed card's label later
        // starts with that name instead of Local.
        IPGSystems.INSTANCE.addCertificateToSystem("sys-1", "Head office", certId);
        // The managed profile is created through the certificate with a system id and a managed
        // id, and its card is expected to hide the edit button.
        EECertificates.INSTANCE.get(certId).newOrUpdatedManagedProfile("Managed", "", List.of(new Device("", new ArrayList<>(List.of(
                new Connection("managed.example.org", Connection.ProtocolType.UDP, Connection.PortType.P1194, 0))))),
                "sys-1", "managed-1", new Date(), Profile.OCSPPolicyType.None);
        KeyPair oldKeys = TestCerts.rsa();
        // This client certificate gets a validity argument of -1 where the others use 365, and the
        // last flag is true here; its profile's card is expected to report the certificate as
        // expired.
        String expiredId = CertificateImporter.INSTANCE.importCertChain(
                List.of(certs.client("CN=Old,O=Selreto Test,C=SE", oldKeys, -1), certs.ca), oldKeys.getPrivate(), null, null, true);
        EECertificates.INSTANCE.get(expiredId).addProfile(TestProfiles.local("Stale", "stale.example.org"));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        // Three profiles in all (local, managed and stale), so three cards.
        assertEquals(3, Ui.rows(main.findViewById(R.id.recycler_view_profiles)).size());
        View card = Ui.card(main, "Office");
        assertNotNull(card);
        assertTrue(Ui.text(card, R.id.text_profile_info).startsWith("Local: Alice"));
        assertEquals(main.getString(R.string.prof_tap_to_connect), Ui.text(card, R.id.text_profile_status));
        assertEquals(View.VISIBLE, card.findViewById(R.id.button_profile_edit).getVisibility());
        // Only the stale card's status uses the error colour; the usable local profile's status
        // must differ from it.
        int error = main.getColor(R.color.colorTextError);
        assertNotEquals(error, ((TextView) card.findViewById(R.id.text_profile_status)).getCurrentTextColor());
        // a managed profile cannot be edited; a profile of an expired certificate says so in red
        View managed = Ui.card(main, "Managed");
        assertTrue(Ui.text(managed, R.id.text_profile_info).startsWith("Head office: Alice"));
        assertEquals(View.GONE, managed.findViewById(R.id.button_profile_edit).getVisibility());
        View stale = Ui.card(main, "Stale");
        assertEquals(main.getString(R.string.prof_cert_expired), Ui.text(stale, R.id.text_profile_status));
        assertEquals(error, ((TextView) stale.findViewById(R.id.text_profile_status)).getCurrentTextColor());

        // The details section starts hidden; the more button shows it and loads the details into
        // the WebView.
        View more = card.findViewById(R.id.layout_profile_more);
        assertEquals(View.GONE, more.getVisibility());
        card.findViewById(R.id.button_profile_more).performClick();
        assertEquals(View.VISIBLE, more.getVisibility());
        String details = shadowOf((WebView) card.findViewById(R.id.web_profile_details)).getLastLoadDataWithBaseURL().data;
        assertTrue(details, details.contains("Office") && details.contains("vpn.example.com"));
    }
}
