/*
 * Checks the certificates screen's three tabs with one client certificate, its CA and one CSR
 * stored before the screen is shown. For each list's first card it reads the name, the HTML given
 * to the details view and which buttons are visible. A second CSR without a key pair is then added
 * and the activity is paused and resumed, and the first CSR card is expected to show a progress
 * bar. Every helper works on the card at adapter position 0 of a tab's list.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.certificates.BasicCertificate;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** C1: the three tabs list client certificates, CA certificates and CSRs, each card with its details and buttons. */
@RunWith(RobolectricTestRunner.class)
public class CertificatesTabsTest {

    /**
     * findViewHolderForAdapterPosition gives null when no holder is laid out at position 0, so an
     * empty list fails here with a NullPointerException rather than with an assertion.
     */
    private static View card(CertScreen screen, CertItemType type) {
        return screen.list(type).findViewHolderForAdapterPosition(0).itemView;
    }

    private static int shown(View card, int id) {
        return card.findViewById(id).getVisibility();
    }

    private static String name(View card) {
        return ((TextView) card.findViewById(R.id.text_cert_item_name)).getText().toString();
    }

    /**
     * Reads the HTML last passed to loadDataWithBaseURL, as recorded by Robolectric's WebView
     * shadow; if the card never loaded its details, the shadow holds null and this throws.
     */
    private static String details(View card) {
        return shadowOf((WebView) card.findViewById(R.id.web_cert_item_details)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Stores an RSA 2048, SHA-256 CSR with a CN and a fixed dnQualifier and returns its id; with
     * withKey a ready key pair is set directly, so the CSR is complete without running the key
     * generator.
     */
    private static String addCsr(String cn, boolean withKey) {
        String id = CSRs.INSTANCE.add(BasicCertificate.KeyAlgorithmType.RSA, "2048", null, BasicCertificate.MessageDigestType.SHA256,
                List.of(new CSR.SubjectNameFieldsType("CN", cn), new CSR.SubjectNameFieldsType("dnQualifier", "Android-Tab-1")));
        if (withKey) CSRs.INSTANCE.setKeyPair(id, TestCerts.rsa());
        return id;
    }

    @Test
    public void tabsListCertificatesAndCsrsWithTheirDetails() throws Exception {
        // The data goes in after host() and before show(), so the lists shown are built from it.
        CertScreen.host();
        new TestCerts().installClient("CN=Tab Client,O=Tab Org,C=ZA", 365);
        addCsr("Tab Request", true);
        CertScreen screen = CertScreen.show();

        TabLayout tabs = screen.activity.findViewById(R.id.tabs_certificates);
        assertEquals(3, tabs.getTabCount());
        // Tab positions follow the CertItemType ordinals, and the client certificate tab is
        // expected to be the one selected on opening.
        assertEquals(CertItemType.EECertificate.ordinal(), tabs.getSelectedTabPosition());

        View ee = card(screen, CertItemType.EECertificate);
        assertEquals("Tab Client", name(ee));
        assertTrue(details(ee).contains("Tab Org"));
        assertEquals(View.VISIBLE, shown(ee, R.id.button_cert_item_remove));
        assertEquals(View.VISIBLE, shown(ee, R.id.button_cert_item_renew));
        assertEquals(View.VISIBLE, shown(ee, R.id.button_cert_item_clone));
        assertEquals(View.GONE, shown(ee, R.id.button_cert_item_export));

        // The CA is valid and has a client certificate: it cannot be removed.
        View ca = card(screen, CertItemType.CACertificate);
        assertEquals("Test Root CA", name(ca));
        assertTrue(details(ca).contains("Selreto Test"));
        assertEquals(View.GONE, shown(ca, R.id.button_cert_item_remove));
        assertEquals(View.GONE, shown(ca, R.id.button_cert_item_renew));
        assertEquals(View.GONE, shown(ca, R.id.button_cert_item_export));

        View csr = card(screen, CertItemType.CSR);
        assertEquals("Tab Request", name(csr));
        assertTrue(details(csr).contains("Android-Tab-1"));
        assertEquals(View.VISIBLE, shown(csr, R.id.button_cert_item_export));
        assertEquals(View.VISIBLE, shown(csr, R.id.button_cert_item_remove));
        assertEquals(View.GONE, shown(csr, R.id.button_cert_item_clone));
        // A CSR that already has its key pair shows no progress bar.
        assertEquals(View.GONE, shown(csr, R.id.progress_csr_busy));

        // A CSR whose key pair is still being made: a progress bar instead of export and remove.
        addCsr("A Pending Request", false);
        // Pausing and resuming is how the test makes the lists pick up the CSR added after show().
        screen.controller.pause().resume();
        // The new keyless CSR is expected at position 0, ahead of "Tab Request".
        View pending = card(screen, CertItemType.CSR);
        assertEquals("A Pending Request", name(pending));
        assertEquals(View.VISIBLE, shown(pending, R.id.progress_csr_busy));
        assertEquals(View.GONE, shown(pending, R.id.button_cert_item_export));
        assertEquals(View.GONE, shown(pending, R.id.button_cert_item_remove));
    }
}
