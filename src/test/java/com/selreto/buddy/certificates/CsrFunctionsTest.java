/*
 * Runs CSR creation end to end: a CSR is stored through CSRs.add and KeyGeneratorWorker is run on
 * it synchronously. The resulting key pair and PEM-encoded PKCS#10 file are then parsed back to
 * check the key size, each subject attribute and the requested extensions. A second test checks
 * which algorithm, key size, curve and subject inputs make CSRs.add return null, and that the
 * worker reports failure for an unknown id.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.selreto.buddy.datasets.CSRs;
import com.selreto.buddy.datasets.certificates.BasicCertificate.KeyAlgorithmType;
import com.selreto.buddy.datasets.certificates.BasicCertificate.MessageDigestType;
import com.selreto.buddy.datasets.certificates.CSR;
import com.selreto.buddy.ui.certificates.CertificatesActivity.KeyGeneratorWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.pkcs.PKCS10CertificationRequest;

import java.io.File;
import java.io.FileReader;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/** pki/CSRFunctions.kt through KeyGeneratorWorker, and the parameters CSRs accepts. */
@RunWith(RobolectricTestRunner.class)
public class CsrFunctionsTest {

    private static CSR.SubjectNameFieldsType f(String name, String value) {
        return new CSR.SubjectNameFieldsType(name, value);
    }

    /**
     * Builds the worker with the CSR id under INPUT_CSR_ID and blocks on the future from
     * startWork, so the worker has finished by the time its Result is returned.
     */
    private static ListenableWorker.Result generate(String csrId) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        return TestListenableWorkerBuilder.from(ctx, KeyGeneratorWorker.class)
                .setInputData(new Data.Builder().putString(KeyGeneratorWorker.INPUT_CSR_ID, csrId).build())
                .build().startWork().get();
    }

    /**
     * Returns the value of the first attribute in the first RDN of that type; a type missing from
     * the subject gives an empty array and an ArrayIndexOutOfBoundsException.
     */
    private static String rdn(X500Name name, ASN1ObjectIdentifier type) {
        return name.getRDNs(type)[0].getFirst().getValue().toString();
    }

    @Test
    public void requestCarriesEveryTemplateAttributeAndTheClientExtensions() throws Exception {
        // A 3072-bit RSA key with eight template fields; every field but CN is checked below.
        String id = CSRs.INSTANCE.add(KeyAlgorithmType.RSA, "3072", null, MessageDigestType.SHA256, List.of(
                f("CN", "Attr Device"), f("title", "Engineer"), f("serialNumber", "SN-42"), f("GN", "Ada"), f("SN", "Lovelace"),
                f("generationQualifier", "III"), f("emailAddress", "ada@example.org"), f("dnQualifier", "Android-Attr-000001")));
        assertEquals(ListenableWorker.Result.success(), generate(id));

        CSR csr = CSRs.INSTANCE.get(id);
        // The modulus bit length confirms that the key size string "3072" was applied.
        assertEquals(3072, ((RSAPublicKey) csr.getKeyPair().getPublic()).getModulus().bitLength());
        PKCS10CertificationRequest p10;
        // The request is read as PEM from files/csrs/ under the CSR's file name, and PEMParser
        // returns it as a PKCS10CertificationRequest.
        try (PEMParser pem = new PEMParser(new FileReader(new File(RuntimeEnvironment.getApplication().getFilesDir(), "csrs/" + csr.getFileName())))) {
            p10 = (PKCS10CertificationRequest) pem.readObject();
        }
        X500Name s = p10.getSubject();
        assertEquals("Engineer", rdn(s, BCStyle.T));
        assertEquals("SN-42", rdn(s, BCStyle.SERIALNUMBER));
        assertEquals("Ada", rdn(s, BCStyle.GIVENNAME));
        assertEquals("Lovelace", rdn(s, BCStyle.SURNAME));
        assertEquals("III", rdn(s, BCStyle.GENERATION));
        assertEquals("ada@example.org", rdn(s, BCStyle.EmailAddress));
        assertEquals("Android-Attr-000001", rdn(s, BCStyle.DN_QUALIFIER));

        // The PKCS#9 extensionRequest attribute carries the requested extensions as its first
        // value; indexing [0] assumes the attribute is present.
        Extensions ext = Extensions.getInstance(
                p10.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0].getAttrValues().getObjectAt(0));
        // KeyUsage equality compares the encoded bits, so no bit other than digitalSignature and
        // keyAgreement may be set.
        assertEquals(new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement), KeyUsage.fromExtensions(ext));
        assertEquals(new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth), ExtendedKeyUsage.fromExtensions(ext));
        // fromExtensions returns null when basic constraints are absent, so this needs the
        // extension present with cA false.
        assertFalse(BasicConstraints.fromExtensions(ext).isCA());
    }

    @Test
    public void refusesParametersOutsideTheLists() throws Exception {
        List<CSR.SubjectNameFieldsType> cn = List.of(f("CN", "Refused"));
        // The refused cases, each returning null: RSA 1024, EC on secp192r1, EC with no curve, and
        // RSA 2048 with no subject fields.
        assertNull(CSRs.INSTANCE.add(KeyAlgorithmType.RSA, "1024", null, MessageDigestType.SHA256, cn));
        assertNull(CSRs.INSTANCE.add(KeyAlgorithmType.EC, null, "secp192r1", MessageDigestType.SHA256, cn));
        assertNull(CSRs.INSTANCE.add(KeyAlgorithmType.EC, null, null, MessageDigestType.SHA256, cn));
        assertNull(CSRs.INSTANCE.add(KeyAlgorithmType.RSA, "2048", null, MessageDigestType.SHA256, List.of()));
        // The worker fails for a CSR it does not know.
        assertEquals(ListenableWorker.Result.failure(), generate("no-such-csr"));
    }
}
