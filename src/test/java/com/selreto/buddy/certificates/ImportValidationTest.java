/*
 * Imports client certificates that each break one rule and compares the last snackbar with the
 * expected string resource. JUnit creates a new instance for each test method, so the constructor
 * gives every run its own CA, stored through CertificateImporter, and its own open screen. Most
 * cases go through importP12, which uses a fresh RSA key and the password "pw". The certificate
 * without a key usage extension is built by hand with the certificate builder instead. The closing
 * loop checks that none of the refused common names ended up stored.
 */
package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.pki.CertificateImporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** C3: client certificates that break the rules of CertificateValidation are refused with their messages. */
@RunWith(RobolectricTestRunner.class)
public class ImportValidationTest {
    private final TestCerts pki;
    private final CertScreen screen;

    public ImportValidationTest() throws Exception {
        pki = new TestCerts();
        screen = CertScreen.open();
        CertificateImporter.INSTANCE.importCertChain(List.of(pki.ca), null, null, null, false);
    }

    /** Imports the certificate as PKCS#12 with a fresh key and returns the message shown. */
    private String importP12(String subject, long days, int keyUsage, KeyPurposeId purpose, TestCerts issuer) throws Exception {
        // A new key pair for each case keeps one refused import from sharing a key with another.
        KeyPair keys = TestCerts.rsa();
        // issuer picks the signing CA, so passing a TestCerts other than pki produces a
        // certificate from an issuer that was never imported.
        X509Certificate cert = issuer.client(subject, keys, days, keyUsage, purpose);
        screen.importClient("c.p12", issuer.p12(cert, keys, "pw"), "pw");
        // Only the latest snackbar is returned, so each case has to raise its own message to be
        // told apart.
        return screen.lastSnackbar();
    }

    private static String msg(int id) {
        return CertScreen.text(id);
    }

    @Test
    public void refusesClientCertificatesBreakingTheRules() throws Exception {
        // digitalSignature plus keyEncipherment, together with clientAuth, is the baseline. Each
        // case below changes one thing from it.
        int ku = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;
        KeyPurposeId client = KeyPurposeId.id_kp_clientAuth;

        // A validity of -1 days gives a certificate that has already expired.
        assertEquals(msg(R.string.certificates_expired_error), importP12("CN=Expired", -1, ku, client, pki));
        assertEquals(msg(R.string.certificates_ee_subject_error), importP12("O=No Common Name", 365, ku, client, pki));
        // Dropping digitalSignature from the key usages is refused.
        assertEquals(msg(R.string.certificates_ee_key_usages_error),
                importP12("CN=No Signature", 365, KeyUsage.keyEncipherment, client, pki));
        // Adding keyAgreement to the baseline is refused with the same message, so extra usages
        // fail as well as missing ones.
        assertEquals(msg(R.string.certificates_ee_key_usages_error),
                importP12("CN=Both", 365, ku | KeyUsage.keyAgreement, client, pki));
        // serverAuth in place of clientAuth, and below no extended key usage at all, both give the
        // extended-key-usage error.
        assertEquals(msg(R.string.certificates_ee_ext_key_usages_error),
                importP12("CN=Server", 365, ku, KeyPurposeId.id_kp_serverAuth, pki));
        assertEquals(msg(R.string.certificates_ee_ext_key_usages_error),
                importP12("CN=No Purpose", 365, ku, null, pki));
        // Signed by a second root that was never stored, so the issuer is unknown.
        assertEquals(msg(R.string.certificates_ee_unknown_issuer_error),
                importP12("CN=Stranger", 365, ku, client, new TestCerts("CN=Other Root")));

        // A client certificate without the key usage extension.
        KeyPair keys = TestCerts.rsa();
        // Issued by the stored CA, with serial 10 and a validity of one day (86400000 ms), for the
        // subject "CN=No Key Usage".
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(X500Name.getInstance(pki.ca.getSubjectX500Principal().getEncoded()),
                BigInteger.TEN, new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=No Key Usage"), keys.getPublic());
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(client));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        // The subject and authority key identifiers tie this certificate to the stored CA, so the
        // missing key usage extension is the only fault left.
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(pki.ca));
        X509Certificate noKu = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKeys.getPrivate())));
        screen.importClient("noku.p12", pki.p12(noKu, keys, "pw"), "pw");
        // A certificate with no key usage extension gives the same key-usages error as one with
        // the wrong usages.
        assertEquals(msg(R.string.certificates_ee_key_usages_error), screen.lastSnackbar());

        // A PEM client certificate whose key is in no stored CSR.
        screen.importClient("nokey.pem", TestCerts.pem(pki.client("CN=No Key", TestCerts.rsa(), 365), pki.ca)
                .getBytes(StandardCharsets.US_ASCII), null);
        // A PEM chain brings no key, and no stored CSR holds this fresh RSA key, so the no-key
        // error is shown.
        assertEquals(msg(R.string.certificates_ee_no_key_error), screen.lastSnackbar());

        // The same file twice: it asks to replace, then refuses the duplicate.
        keys = TestCerts.rsa();
        byte[] p12 = pki.p12(pki.client("CN=Twice", keys, 365), keys, "pw");
        screen.importClient("twice.p12", p12, "pw");
        // The first import of the file succeeds.
        assertEquals(msg(R.string.applog_cert_import_snack), screen.lastSnackbar());
        // The same subject and issuer raises the replace dialog. Confirming it then meets the
        // duplicate check, because the certificate is identical.
        screen.importClient("twice.p12", p12, "pw");
        CertScreen.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(msg(R.string.certificates_duplicate_error), screen.lastSnackbar());

        // Each common name is passed as the assertion message, so a failure names the case that
        // was stored anyway.
        for (String cn : new String[]{"Expired", "No Signature", "Both", "Server", "No Purpose", "Stranger", "No Key Usage", "No Key"}) {
            assertNull(cn, ImportClientTest.client(cn));
        }
    }
}
