/*
 * Drives CSRActivity from the certificates screen's menu: it picks EC with the second curve and
 * the country ZA, then tries to save without the required common name. It then saves with a name
 * and parses the resulting PKCS#10 file to check its signature and subject. A second test rebinds
 * one row view from the email field to the common name and checks that the email row's input
 * settings are cleared.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.pki.CountryCodes;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.File;
import java.io.FileReader;
import java.security.interfaces.ECPublicKey;
import java.util.List;

/** C5: a CSR generated in CSRActivity gets its key pair and PKCS#10 file from KeyGeneratorWorker. */
@RunWith(RobolectricTestRunner.class)
public class GenerateCsrTest {

    /**
     * Returns the first value of the first RDN of that type, failing with an index error when the
     * type is absent.
     */
    private static String rdn(X500Name name, org.spongycastle.asn1.ASN1ObjectIdentifier type) {
        return name.getRDNs(type)[0].getFirst().getValue().toString();
    }

    @Test
    public void generatesAnEcCsrFromTheTemplate() throws Exception {
        CertScreen screen = CertScreen.open();
        CertificateImporter.INSTANCE.importCertChain(List.of(new TestCerts().ca), null, null, null, false);

        screen.menu(R.id.certificates_gen_csr);
        CSRActivity csr = screen.csrScreen().get();

        // EC with the second curve; the label beside the second spinner names the curve.
        ((Spinner) csr.findViewById(R.id.input_csr_prop_alg)).setSelection(1);
        // Idling runs the spinner's selection callback, after which the length label is expected
        // to name the curve.
        CertScreen.idle();
        assertEquals(CertScreen.text(R.string.csr_prop_curve),
                ((TextView) csr.findViewById(R.id.text_csr_prop_key_len)).getText().toString());
        ((Spinner) csr.findViewById(R.id.input_csr_prop_key_len)).setSelection(1);

        // The template's fields: CN (required) first, the country (row 5) from the ISO 3166 list.
        Spinner country = CertScreen.csrRow(csr, 5).findViewById(R.id.input_csr_country);
        // Selects the entry whose code is ZA; the loop does not stop at a match, so the last match
        // would win.
        for (int i = 0; i < country.getCount(); i++) {
            if (((CountryCodes.Country) country.getItemAtPosition(i)).getCode().equals("ZA")) country.setSelection(i);
        }
        CertScreen.idle();

        // The required common name left empty: refused, nothing stored.
        shadowOf(csr).clickMenuItem(R.id.csr_save);
        // Idle before checking, so the save's snackbar and any finish call have run.
        CertScreen.idle();
        assertFalse(csr.isFinishing());
        assertTrue(CertScreen.snackbars(csr).contains(CertScreen.text(R.string.csr_errors_found)));
        assertTrue(CSRs.INSTANCE.isEmpty());

        ((EditText) CertScreen.csrRow(csr, 0).findViewById(R.id.input_csr_string)).setText("Generated Device");
        // saveCsr is expected to return the stored CSR's id.
        CSR stored = CSRs.INSTANCE.get(screen.saveCsr(csr));
        // The second entry of the curve list is expected to be secp384r1.
        assertEquals("secp384r1", stored.getEccCurve());
        // The completion snackbar appears on the certificates screen, not on the form.
        assertTrue(screen.snackbars().contains(CertScreen.text(R.string.certificates_csr_complete)));
        assertEquals(1, screen.list(CertItemType.CSR).getAdapter().getItemCount());

        // The PKCS#10 file: signed by the CSR's own EC key, with the subject from the form.
        File file = new File(new File(csr.getFilesDir(), "csrs"), stored.getFileName());
        PKCS10CertificationRequest p10;
        try (PEMParser pem = new PEMParser(new FileReader(file))) {
            p10 = (PKCS10CertificationRequest) pem.readObject();
        }
        assertTrue(stored.getKeyPair().getPublic() instanceof ECPublicKey);
        // A valid signature under the CSR's stored public key shows the request was signed with
        // that key pair.
        assertTrue(p10.isSignatureValid(new JcaContentVerifierProviderBuilder().build(stored.getKeyPair().getPublic())));
        assertEquals("Generated Device", rdn(p10.getSubject(), BCStyle.CN));
        assertEquals("ZA", rdn(p10.getSubject(), BCStyle.C));
        // The dnQualifier, which the test never fills in, is expected to start with "Android-".
        assertTrue(rdn(p10.getSubject(), BCStyle.DN_QUALIFIER).startsWith("Android-"));
    }

    @Test
    public void aRecycledEmailRowTakesAPlainTextField() throws Exception {
        CertScreen screen = CertScreen.open();
        CertificateImporter.INSTANCE.importCertChain(List.of(new TestCerts().ca), null, null, null, false);
        screen.menu(R.id.certificates_gen_csr);
        CSRActivity csr = screen.csrScreen().get();
        RecyclerView rows = csr.findViewById(R.id.recycler_view_csr);

        // Scrolling rebinds the email row's view (row 6) to the common name (row 0).
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        // Binding row 6 first gives the holder the email row's settings, and rebinding to row 0
        // must undo them.
        rows.getAdapter().bindViewHolder(row, 6);
        rows.getAdapter().bindViewHolder(row, 0);
        EditText name = row.itemView.findViewById(R.id.input_csr_string);
        // The input type must be the plain text class with no email variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType());
        // No input filter, such as a length limit, may remain from the email row.
        assertEquals(0, name.getFilters().length);
        // -1 is TextInputLayout's value for no counter limit, so no maximum is left over from the
        // email row.
        assertEquals(-1, ((TextInputLayout) row.itemView.findViewById(R.id.text_layout_csr_string)).getCounterMaxLength());
    }
}
