/*
 * Generates a CSR through the form and exports it through the create-document flow, checking the
 * bytes written. A second export is answered with a document whose name lacks .csr; the document
 * is expected to be deleted through the documents provider, with a "file exists" message. Finally
 * the CSR is removed. The nested Documents provider is registered under the external storage
 * documents authority, so the delete reaches it and its URI can be checked.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.ui.certificates.CSRActivity;
import com.selreto.buddy.ui.certificates.CertificatesActivityViewModel.CertItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** C7: a CSR exported to the document the user chose, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class ExportCsrTest {

    /** The documents provider behind the document picker: it records the document deleted. */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /**
         * Static so the test can read it after the provider instance has handled the call; it
         * keeps the last URI deleted.
         */
        static Uri deleted;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches a provider through call with
            // METHOD_DELETE_DOCUMENT and the document URI under EXTRA_URI; any other method is
            // ignored.
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
                deleted = extras.getParcelable(DocumentsContract.EXTRA_URI);
            }
            return null;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the remaining operations do
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void exportsAndDeletesACsr() throws Exception {
        CertScreen screen = CertScreen.open();
        CertificateImporter.INSTANCE.importCertChain(List.of(new TestCerts().ca), null, null, null, false);
        screen.menu(R.id.certificates_gen_csr);
        CSRActivity form = screen.csrScreen().get();
        ((EditText) CertScreen.csrRow(form, 0).findViewById(R.id.input_csr_string)).setText("Export Me");
        // Row 0 is the common name, and saveCsr is expected to return the new CSR's id.
        CSR csr = CSRs.INSTANCE.get(screen.saveCsr(form));
        File csrFile = new File(new File(form.getFilesDir(), "csrs"), csr.getFileName());

        screen.cardButton(CertItemType.CSR, 0, R.id.button_cert_item_export).performClick();
        Intent create = screen.started(Intent.ACTION_CREATE_DOCUMENT);
        // application/pkcs10 is the PKCS#10 media type offered to the picker, and the suggested
        // title is the stored file name.
        assertEquals("application/pkcs10", create.getType());
        assertEquals(csr.getFileName(), create.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(csr.getFileName().startsWith("Export Me_Android-"));
        File chosen = new File(form.getCacheDir(), "Export Me.csr");
        // Answering with a file URI in the cache dir plays the user's pick, and the exported bytes
        // must equal the stored PEM file byte for byte.
        screen.answer(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertArrayEquals(Files.readAllBytes(csrFile.toPath()), Files.readAllBytes(chosen.toPath()));
        assertTrue(new String(Files.readAllBytes(chosen.toPath())).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));

        // A document whose name does not end in .csr: deleted again, the user is told the file exists.
        Robolectric.buildContentProvider(Documents.class).create(Documents.AUTHORITY);
        // The document id names a .txt file in Download, so the export does not accept it.
        Uri other = DocumentsContract.buildDocumentUri(Documents.AUTHORITY, "primary:Download/Export Me (1).txt");
        screen.cardButton(CertItemType.CSR, 0, R.id.button_cert_item_export).performClick();
        screen.answer(screen.started(Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK, new Intent().setData(other));
        assertEquals(CertScreen.text(R.string.certificates_csr_file_exists), screen.lastSnackbar());
        assertEquals(other, Documents.deleted);

        screen.cardButton(CertItemType.CSR, 0, R.id.button_cert_item_remove).performClick();
        // Idling makes the confirmation dialog show before its button is pressed.
        CertScreen.idle();
        CertScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(CertScreen.text(R.string.certificates_csr_remove_confirm), screen.lastSnackbar());
        assertNull(CSRs.INSTANCE.get(csr.getId()));
        // Removal deletes the PEM file under files/csrs as well as the record.
        assertFalse(csrFile.exists());
        assertEquals(0, screen.list(CertItemType.CSR).getAdapter().getItemCount());
    }
}
