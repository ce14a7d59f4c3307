/*
 * Imports client certificates through the certificates screen once a test CA is stored.
 * screenWithCa stores that CA with CertificateImporter directly, so each test has a known issuer
 * without going through the picker. A PEM chain carries no private key, so it must meet a CSR
 * saved earlier on the screen, and that CSR's record is consumed. A PKCS#12 file carries its own
 * key and is opened with the password passed to importClient. The data sets outlive a test method,
 * so records are found by common name through client, which fails if two records share a name.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.pki.X509CertificateFunctionsKt;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

/** C3: client certificates imported as a PEM chain for a stored CSR's key, or as PKCS#12 with its password. */
@RunWith(RobolectricTestRunner.class)
public class ImportClientTest {

    /**
     * Opens the screen, then stores pki's CA through the importer instead of the UI, so client
     * imports in the test have an issuer to chain to.
     */
    private static CertScreen screenWithCa(TestCerts pki) throws Exception {
        CertScreen screen = CertScreen.open();
        CertificateImporter.INSTANCE.importCertChain(List.of(pki.ca), null, null, null, false);
        return screen;
    }

    /** The one stored client certificate with this common name (the data sets outlive a test method). */
    static EECertificate client(String cn) {
        // Stays null when nothing matches, which lets tests assert that a refused import stored
        // nothing.
        EECertificate found = null;
        for (EECertificate c : EECertificates.INSTANCE) {
            // toString(true) is compared with the bare common name, so a subject with CN "Pem
            // Client" is found by client("Pem Client").
            if (c.toString(true).equals(cn)) {
                // A second match fails the test instead of quietly returning the later record.
                assertNull("two clients named " + cn, found);
                found = c;
            }
        }
        return found;
    }

    @Test
    public void pemChainTakesTheKeyOfTheStoredCsr() throws Exception {
        TestCerts pki = new TestCerts();
        CertScreen screen = screenWithCa(pki);
        screen.menu(R.id.certificates_gen_csr);
        CSRActivity form = screen.csrScreen().get();
        ((Spinner) form.findViewById(R.id.input_csr_prop_alg)).setSelection(1); // EC
        // Spinner index 1 picks EC. Idling the main looper lets the form handle the selection
        // before the first subject row is filled.
        CertScreen.idle();
        ((EditText) CertScreen.csrRow(form, 0).findViewById(R.id.input_csr_string)).setText("Pem Client");
        // saveCsr returns the new CSR's id, and the stored record is read back so its key pair can
        // be signed for.
        CSR csr = CSRs.INSTANCE.get(screen.saveCsr(form));

        // The CA signs a certificate for the CSR's public key; the user imports the PEM chain.
        X509Certificate signed = pki.client("CN=Pem Client,O=Selreto Test", new KeyPair(csr.getKeyPair().getPublic(), null), 365);
        // One PEM text holds the signed certificate followed by the CA. No password is passed
        // because a PEM chain has no key to unlock.
        screen.importClient("client.pem", TestCerts.pem(signed, pki.ca).getBytes(StandardCharsets.US_ASCII), null);

        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.applog_cert_import_snack)));
        EECertificate client = client("Pem Client");
        // The imported client takes the CSR's id and the CSR record is removed, so the pending
        // request turns into the certificate.
        assertEquals(csr.getId(), client.getId());
        assertNull(CSRs.INSTANCE.get(csr.getId()));
        // An EC key is kept with the certificate's record as well as in the Android KeyStore.
        assertEquals(csr.getKeyPair().getPrivate(), X509CertificateFunctionsKt.getPrivateKeyFromAndroidKeyStore(client.getId(), null));
        assertEquals(csr.getKeyPair().getPrivate(), client.getECCKey());
        // Compared with the number of stored skids, so the check holds even when earlier test
        // methods left records behind.
        assertEquals(EECertificates.INSTANCE.getSkids().size(), screen.list(CertItemType.EECertificate).getAdapter().getItemCount());
        // The consumed CSR no longer shows in the CSR list.
        assertEquals(0, screen.list(CertItemType.CSR).getAdapter().getItemCount());
    }

    @Test
    public void pkcs12NeedsItsPassword() throws Exception {
        TestCerts pki = new TestCerts();
        CertScreen screen = screenWithCa(pki);
        KeyPair keys = TestCerts.rsa();
        // A client certificate issued by pki's CA for a fresh RSA key, wrapped in PKCS#12 under
        // the password "right".
        byte[] p12 = pki.p12(pki.client("CN=P12 Client,O=Selreto Test", keys, 365), keys, "right");

        // A wrong password gives the generic import error and stores no record by that name.
        screen.importClient("client.p12", p12, "wrong");
        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.certificates_import_error)));
        assertNull(client("P12 Client"));

        // The same bytes with the right password import, and the key is stored in the Android
        // KeyStore under the new record's id.
        screen.importClient("client.p12", p12, "right");
        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.applog_cert_import_snack)));
        assertEquals(keys.getPrivate(), X509CertificateFunctionsKt.getPrivateKeyFromAndroidKeyStore(client("P12 Client").getId(), null));
    }

    @Test
    public void sameSubjectAndIssuerAsksToReplace() throws Exception {
        TestCerts pki = new TestCerts();
        CertScreen screen = screenWithCa(pki);
        KeyPair oldKeys = TestCerts.rsa();
        screen.importClient("old.p12", pki.p12(pki.client("CN=Same Name,O=Selreto Test", oldKeys, 365), oldKeys, "pw"), "pw");
        String oldId = client("Same Name").getId();

        KeyPair newKeys = TestCerts.rsa();
        // Same subject and issuer as the first import, but a new key and 730 days of validity, so
        // it is a different certificate that clashes by name.
        screen.importClient("new.p12", pki.p12(pki.client("CN=Same Name,O=Selreto Test", newKeys, 730), newKeys, "pw"), "pw");
        // The import stops at a confirmation dialog whose title names the subject. Until the
        // dialog is answered the old record keeps its id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertTrue(title.getText().toString().contains("Same Name"));
        assertEquals(oldId, client("Same Name").getId());

        // Confirming the dialog replaces the record: it gets a new id, the new key is stored under
        // that id, and no key remains under the old id.
        CertScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        String newId = client("Same Name").getId();
        assertNotEquals(oldId, newId);
        assertEquals(newKeys.getPrivate(), X509CertificateFunctionsKt.getPrivateKeyFromAndroidKeyStore(newId, null));
        assertNull(X509CertificateFunctionsKt.getPrivateKeyFromAndroidKeyStore(oldId, null));
    }
}
