/*
 * Imports CA certificates into the certificates screen by handing PEM bytes to the document picker
 * through CertScreen, and checks the screen's state before and after each import. The first import
 * goes through the CA tab's add button. After it that button hides and the client-import and CSR
 * menu items appear. The second import goes through the options menu while the keyguard reports an
 * unsecured device, so the unsecured-device snackbar is expected as well. The stored CA data set
 * is then searched for the second CA, which shows it was persisted and not only listed.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.view.View;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CACertificates;
import com.selreto.buddy.datasets.certificates.BasicCertificate;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** C2: a CA certificate imported from a PEM file chosen in the document picker. */
@RunWith(RobolectricTestRunner.class)
public class ImportCaTest {

    @Test
    public void importsCaCertificatesFromPemFiles() throws Exception {
        CertScreen screen = CertScreen.open();
        // No CA yet: the CA tab offers its add button; client import and CSRs are not offered.
        View add = screen.addButton(CertItemType.CACertificate);
        // With no CA stored, the CA tab shows its add button.
        assertEquals(View.VISIBLE, add.getVisibility());
        // Client import and CSR generation both start hidden until a CA exists.
        assertFalse(screen.menuShown(R.id.certificates_add_ee));
        assertFalse(screen.menuShown(R.id.certificates_gen_csr));

        TestCerts first = new TestCerts("CN=First Root,O=Selreto Test");
        add.performClick();
        // The picker is given the CA as US-ASCII PEM text under the name first.pem.
        screen.pick("first.pem", TestCerts.pem(first.ca).getBytes(StandardCharsets.US_ASCII));

        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.applog_ca_cert_import_snack)));
        assertEquals(1, screen.list(CertItemType.CACertificate).getAdapter().getItemCount());
        // Once a CA is stored the tab's add button is gone, so the second CA below has to come in
        // through the options menu.
        assertEquals(View.GONE, screen.addButton(CertItemType.CACertificate).getVisibility());
        assertTrue(screen.menuShown(R.id.certificates_add_ee));
        assertTrue(screen.menuShown(R.id.certificates_gen_csr));

        // A second CA through the menu, on a device without a lock screen: imported, with the warning.
        shadowOf(screen.activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // The keyguard was just marked as not secure, so this import must still succeed and must
        // also raise the unsecured-device warning.
        TestCerts second = new TestCerts("CN=Second Root,O=Selreto Test");
        screen.menu(R.id.certificates_add_ca);
        // The file is named .crt but holds PEM text, and it is accepted the same way as the .pem
        // file.
        screen.pick("second.crt", TestCerts.pem(second.ca).getBytes(StandardCharsets.US_ASCII));
        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.certificates_device_unsecured)));
        assertEquals(2, screen.list(CertItemType.CACertificate).getAdapter().getItemCount());
        boolean stored = false;
        // Each stored entry's X509Certificate is compared with the generated one, so a count of 2
        // alone can't pass; the |= keeps the loop going after a match.
        for (BasicCertificate c : CACertificates.INSTANCE) stored |= second.ca.equals(CACertificates.INSTANCE.getX509Certificate(c));
        assertTrue(stored);
    }
}
