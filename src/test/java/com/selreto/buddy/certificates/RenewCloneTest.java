/*
 * Installs one client certificate with a four-part subject, then opens the CSR form from its
 * card's renew and clone buttons and saves a CSR from each. Renew keeps the subject read-only and
 * the algorithm fixed. Clone fills the form's rows from the subject and leaves them editable. In
 * both cases the subject's DN part carries over to the saved CSR under the name dnQualifier.
 * fields turns a saved CSR's subject into a name-to-value map so each part can be checked.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** C6: a client certificate renewed, or cloned, into a new CSR. */
@RunWith(RobolectricTestRunner.class)
public class RenewCloneTest {

    /**
     * Keys are the field names as stored, such as "CN" or "dnQualifier". If a name repeats, the
     * last value wins.
     */
    private static Map<String, String> fields(CSR csr) {
        Map<String, String> m = new HashMap<>();
        for (CSR.SubjectNameFieldsType f : csr.getSubjectNameFields()) m.put(f.getName(), f.getValue());
        return m;
    }

    /**
     * Returns the string input of the subject row at this index of the form.
     */
    private static EditText text(CSRActivity form, int row) {
        return CertScreen.csrRow(form, row).findViewById(R.id.input_csr_string);
    }

    @Test
    public void renewsAndClonesAClientCertificate() throws Exception {
        CertScreen.host();
        new TestCerts().installClient("CN=Field Unit,O=Selreto Test,C=ZA,DN=Android-Pixel-abc123", 365);
        // The certificate is installed before show(), so its card sits at position 0 when the
        // screen appears.
        CertScreen screen = CertScreen.show();

        // Renew: the subject as it is, read only, with the algorithm fixed.
        screen.cardButton(CertItemType.EECertificate, 0, R.id.button_cert_item_renew).performClick();
        CSRActivity renew = screen.csrScreen().get();
        // The algorithm spinner is disabled on renew.
        assertFalse(renew.findViewById(R.id.input_csr_prop_alg).isEnabled());
        assertEquals("Field Unit", text(renew, 0).getText().toString());
        // The row's text layout is disabled, so on renew the subject can't be edited.
        assertFalse(CertScreen.csrRow(renew, 0).findViewById(R.id.text_layout_csr_string).isEnabled());
        // The saved CSR keeps all four parts of the subject, with DN read back as dnQualifier.
        Map<String, String> renewed = fields(CSRs.INSTANCE.get(screen.saveCsr(renew)));
        assertEquals("Field Unit", renewed.get("CN"));
        assertEquals("Selreto Test", renewed.get("O"));
        assertEquals("ZA", renewed.get("C"));
        assertEquals("Android-Pixel-abc123", renewed.get("dnQualifier"));

        // Clone: the template's fields filled from the subject, editable; the qualifier kept.
        screen.cardButton(CertItemType.EECertificate, 0, R.id.button_cert_item_clone).performClick();
        CSRActivity clone = screen.csrScreen().get();
        assertEquals("Field Unit", text(clone, 0).getText().toString());
        // Row 1 of the clone form holds O from the subject. C is not checked on the form.
        assertEquals("Selreto Test", text(clone, 1).getText().toString());
        // The clone form's rows are enabled, unlike renew's.
        assertTrue(CertScreen.csrRow(clone, 0).findViewById(R.id.text_layout_csr_string).isEnabled());
        // Only CN is changed. O and the qualifier must come through from the subject unchanged.
        text(clone, 0).setText("Second Unit");
        Map<String, String> cloned = fields(CSRs.INSTANCE.get(screen.saveCsr(clone)));
        assertEquals("Second Unit", cloned.get("CN"));
        assertEquals("Selreto Test", cloned.get("O"));
        assertEquals("Android-Pixel-abc123", cloned.get("dnQualifier"));

        // One CSR from renew and one from clone.
        assertEquals(2, screen.list(CertItemType.CSR).getAdapter().getItemCount());
        View csrCard = screen.list(CertItemType.CSR).findViewHolderForAdapterPosition(0).itemView;
        // A saved CSR's card shows its export button.
        assertEquals(View.VISIBLE, csrCard.findViewById(R.id.button_cert_item_export).getVisibility());
    }
}
