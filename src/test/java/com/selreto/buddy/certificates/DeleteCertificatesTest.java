/*
 * Tests removal from the certificates screen and the stores behind it. The first test removes one
 * client certificate through its card and confirmation dialog. It then moves the CA's expiry date
 * into the past and removes the CA, expecting the CA's remaining client certificate, key store
 * entries and cards to go with it. The second test adds and then removes 100 records of each kind
 * in quick succession, collects any uncaught exception from any thread, and waits for each JSON
 * file to end as an empty array.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CACertificates;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.IPGSystems;
import com.selreto.buddy.datasets.certificates.BasicCertificate;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.pki.X509CertificateFunctionsKt;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** C4: a client certificate deleted from its card; a CA certificate deleted with its client certificates. */
@RunWith(RobolectricTestRunner.class)
public class DeleteCertificatesTest {

    /** Presses the remove button on the card with this name. */
    private static void remove(CertScreen screen, CertItemType type, String name) {
        // Walks every adapter position looking for the card with a matching name; a position
        // without a laid-out holder would give null here.
        RecyclerView list = screen.list(type);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) card.findViewById(R.id.text_cert_item_name)).getText().toString().equals(name)) {
                card.findViewById(R.id.button_cert_item_remove).performClick();
                // Idling lets the confirmation dialog appear before the caller presses its button.
                CertScreen.idle();
                return;
            }
        }
        throw new AssertionError("no card " + name);
    }

    @Test
    public void deletesClientAndCaCertificates() throws Exception {
        CertScreen.host();
        // A CA with its own subject, so its card can be found by the name "Delete Root".
        TestCerts pki = new TestCerts("CN=Delete Root,O=Selreto Test");
        String gone = pki.installClient("CN=Delete Me,O=Selreto Test", 365);
        KeyPair keys = TestCerts.rsa();
        // A second client certificate from the same CA, imported as a client-then-CA chain with
        // its private key, so the CA still has a client after "Delete Me" is removed.
        String kept = CertificateImporter.INSTANCE.importCertChain(
                List.of(pki.client("CN=Keep Me,O=Selreto Test", keys, 365), pki.ca), keys.getPrivate(), null, null, false);
        CertScreen screen = CertScreen.show();

        remove(screen, CertItemType.EECertificate, "Delete Me");
        CertScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CertScreen.text(R.string.certificates_remove_confirm), screen.lastSnackbar());
        assertNull(EECertificates.INSTANCE.get(gone));
        // The private key must be gone from the Android key store as well as the record.
        assertNull(X509CertificateFunctionsKt.getPrivateKeyFromAndroidKeyStore(gone, null));
        assertEquals(1, screen.list(CertItemType.EECertificate).getAdapter().getItemCount());

        // While valid with a client certificate the CA has no remove button; once expired it has.
        View caCard = screen.list(CertItemType.CACertificate).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, caCard.findViewById(R.id.button_cert_item_remove).getVisibility());
        BasicCertificate ca = CACertificates.INSTANCE.iterator().next();
        // Re-adds the CA under its id with every field kept except the expiry date, which is set 7
        // days back: 7 × 86 400 000 ms = 604 800 000 ms before now.
        CACertificates.INSTANCE.add(new BasicCertificate(ca.getId(), ca.getSubjectInfo(), ca.getIssueDate(),
                new Date(System.currentTimeMillis() - 7L * 86400000), ca.getSerialNumber(), ca.getThumbprint(),
                ca.getSKID(), ca.getAKID(), ca.getKeyAlgorithm(), ca.getKeyLengthCurve()));
        // Pausing and resuming rebuilds the cards, so the CA card now reflects the past expiry
        // date.
        screen.controller.pause().resume();

        remove(screen, CertItemType.CACertificate, "Delete Root");
        CertScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CertScreen.text(R.string.certificates_ca_cert_remove_confirm), screen.lastSnackbar());
        // Removing the CA also removes "Keep Me", the CA's trusted certificate in the key store,
        // and every card in both tabs.
        assertTrue(CACertificates.INSTANCE.isEmpty());
        assertNull(EECertificates.INSTANCE.get(kept));
        assertNull(X509CertificateFunctionsKt.getTrustedCertificateFromAndroidKeyStore(ca.getId(), null));
        assertEquals(0, screen.list(CertItemType.CACertificate).getAdapter().getItemCount());
        assertEquals(0, screen.list(CertItemType.EECertificate).getAdapter().getItemCount());
        // With no CA left, the add button is expected on the CA tab.
        assertEquals(View.VISIBLE, screen.addButton(CertItemType.CACertificate).getVisibility());
    }

    @Test
    public void quickChangesAreSavedWithoutACrash() throws Exception {
        CertScreen.host();
        // Synchronized because the handler can be called from several background threads.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));   // on a device, the app's end
        try {
            List<String> csrs = new ArrayList<>();
            // Each round links client ee-i to CA ca-i, through the CA id and an AKID equal to the
            // CA's SKID. It also adds the client to one system and stores an EC secp256r1 CSR.
            for (int i = 0; i < 100; i++) {
                CACertificates.INSTANCE.add(new BasicCertificate("ca-" + i, "CN=Quick CA " + i, new Date(), new Date(), "1",
                        "ca-thumb-" + i, "ca-skid-" + i, "ca-skid-" + i, BasicCertificate.KeyAlgorithmType.RSA, "2048"));
                EECertificates.INSTANCE.add(new BasicCertificate("ee-" + i, "CN=Quick " + i, new Date(), new Date(), "2",
                        "ee-thumb-" + i, "ee-skid-" + i, "ca-skid-" + i, BasicCertificate.KeyAlgorithmType.RSA, "2048"), null, List.of(), "ca-" + i, null);
                IPGSystems.INSTANCE.addCertificateToSystem("quick-system", "Quick", "ee-" + i);
                csrs.add(CSRs.INSTANCE.add(BasicCertificate.KeyAlgorithmType.EC, null, "secp256r1", BasicCertificate.MessageDigestType.SHA256,
                        List.of(new CSR.SubjectNameFieldsType("CN", "Quick " + i))));
            }
            // The removals follow the adds at once, so many saves of each set are requested close
            // together.
            for (int i = 0; i < 100; i++) {
                EECertificates.INSTANCE.remove("ee-" + i, false);
                CACertificates.INSTANCE.remove("ca-" + i);
                CSRs.INSTANCE.remove(csrs.get(i));
            }
            // the last save of each set lands last
            File files = RuntimeEnvironment.getApplication().getFilesDir();
            for (String name : List.of("ca_certificates.json", "ee_certificates.json", "ipg_system.json", "csrs.json")) {
                File file = new File(files, name);
                // Polls each file up to 200 times at 50 ms, about 10 seconds, until it reads "[]";
                // the assertion then names the file that did not get there.
                for (int i = 0; i < 200 && !(file.exists() && Files.readString(file.toPath()).equals("[]")); i++) Thread.sleep(50);
                assertEquals(name, "[]", Files.readString(file.toPath()));
            }
        } finally {
            // Restored in finally, so later tests get the previous handler back even when an
            // assertion above fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Checked after restoring, so an exception on any thread during the saves fails the test.
        assertEquals(List.of(), crashes);
    }
}
