package com.selreto.buddy.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.CACertificates;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.pki.CertificateImporter;
import com.selreto.buddy.pki.CertificateValidation;
import com.selreto.buddy.pki.CertificateValidation.ExpiryType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** The rules of pki/CertificateValidation.kt as CertificateImporter applies them. */
@RunWith(RobolectricTestRunner.class)
public class CertificateValidationTest {
    /**
     * HOUR is 3,600,000 ms; DAY, 86,400,000 ms, stays long because HOUR is long.
     */
    private static final long HOUR = 3600_000L, DAY = 24 * HOUR;
    private static final CertificateImporter importer = CertificateImporter.INSTANCE;
    private static final CertificateValidation.Companion rules = CertificateValidation.Companion;
    /**
     * Incremented before each use, so every certificate here gets a new serial.
     */
    private static long serial = System.nanoTime();

    @Before
    public void host() {
        Host.setUp();
    }

    /** A certificate for the key, issued by issuer (null: self-signed), valid over [now+from, now+to]. */
    private static X509Certificate issue(String subject, KeyPair keys, X509Certificate issuer, PrivateKey signer,
                                         long from, long to, boolean ca, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        X500Name name = new X500Name(subject);
        // With no issuer the subject also serves as issuer, making the certificate self-signed.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
                issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(++serial), new Date(now + from), new Date(now + to), name, keys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // 0 leaves the key usage extension out entirely, which the "No Key Usage" case needs.
        if (keyUsage != 0) b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // Every non-CA certificate is marked for client authentication.
        if (!ca) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        // A self-signed certificate points at its own key; an issued one points at its issuer's
        // subject key identifier.
        b.addExtension(Extension.authorityKeyIdentifier, false,
                issuer == null ? ext.createAuthorityKeyIdentifier(keys.getPublic()) : ext.createAuthorityKeyIdentifier(issuer));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    private static X509Certificate root(String subject, KeyPair keys, long to) throws Exception {
        // A root is self-signed, valid from a day ago until to, a CA, with certificate and CRL
        // signing usages.
        return issue(subject, keys, null, keys.getPrivate(), -DAY, to, true, KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    private static String text(int id) {
        return CertScreen.text(id);
    }

    @Test
    public void expiryStatusAndMessage() {
        long now = System.currentTimeMillis();
        // 31 days out is OK and 29 days is Warn, so the warning threshold lies between them; 2
        // hours out still warns, and 2 hours past is Expired.
        assertEquals(ExpiryType.OK, rules.getExpiryStatus(new Date(now + 31 * DAY)));
        assertEquals(ExpiryType.Warn, rules.getExpiryStatus(new Date(now + 29 * DAY)));
        assertEquals(ExpiryType.Warn, rules.getExpiryStatus(new Date(now + 2 * HOUR)));
        assertEquals(ExpiryType.Expired, rules.getExpiryStatus(new Date(now - 2 * HOUR)));

        assertEquals(text(R.string.cert_expired), rules.getExpiryString(new Date(now - 2 * HOUR)));
        assertEquals(text(R.string.cert_warn_today), rules.getExpiryString(new Date(now + 2 * HOUR)));
        // 36 hours out reads "1 day" and 10 days plus an hour reads "10 days", so the count keeps
        // only whole days.
        assertEquals(text(R.string.cert_warn) + " 1 day", rules.getExpiryString(new Date(now + 36 * HOUR)));
        assertEquals(text(R.string.cert_warn) + " 10 days", rules.getExpiryString(new Date(now + 10 * DAY + HOUR)));
        // Beyond the warning range only the valid prefix and a space are checked.
        assertTrue(rules.getExpiryString(new Date(now + 60 * DAY)).startsWith(text(R.string.cert_valid) + " "));
    }

    @Test
    public void caCertificateRules() throws Exception {
        KeyPair keys = TestCerts.rsa();
        X509Certificate good = root("CN=Rule Root", keys, 365 * DAY);
        // checkValidCACert signals a failure by throwing, so returning normally is the pass.
        rules.checkValidCACert(good);
        assertTrue(rules.isRootCACert(good));

        int ku = KeyUsage.keyCertSign | KeyUsage.cRLSign;
        // Each case alters one property of the good root: no CA flag, no cRLSign, no key usage at
        // all, a window starting a day ahead, and one that ended a day ago.
        assertThrows(CertificateImporter.CACertificateConstraintsException.class, () -> rules.checkValidCACert(
                issue("CN=Not A CA", keys, null, keys.getPrivate(), -DAY, DAY, false, ku)));
        assertThrows(CertificateImporter.CACertificateKeyUsagesException.class, () -> rules.checkValidCACert(
                issue("CN=No CRL Sign", keys, null, keys.getPrivate(), -DAY, DAY, true, KeyUsage.keyCertSign)));
        assertThrows(CertificateImporter.CACertificateKeyUsagesException.class, () -> rules.checkValidCACert(
                issue("CN=No Key Usage", keys, null, keys.getPrivate(), -DAY, DAY, true, 0)));
        assertThrows(CertificateImporter.CACertificateNotYetValidException.class, () -> rules.checkValidCACert(
                issue("CN=Later", keys, null, keys.getPrivate(), DAY, 2 * DAY, true, ku)));
        assertThrows(CertificateImporter.CACertificateExpiredException.class, () -> rules.checkValidCACert(
                issue("CN=Gone", keys, null, keys.getPrivate(), -2 * DAY, -DAY, true, ku)));

        // An intermediate CA is no root, and a chain of it alone has none.
        X509Certificate intermediate = issue("CN=Rule Intermediate", TestCerts.rsa(), good, keys.getPrivate(), -DAY, DAY, true, ku);
        assertFalse(rules.isRootCACert(intermediate));
        assertThrows(CertificateImporter.CACertificateNoRootException.class,
                () -> importer.importCertChain(List.of(intermediate), null, null, null, false));
    }

    @Test
    public void aCaIsReplacedOnlyByANewerIssueOfItself() throws Exception {
        KeyPair keys = TestCerts.rsa();
        // importCertChain returns the id under which the CA is stored.
        String id = importer.importCertChain(List.of(root("CN=Renewed Root", keys, 100 * DAY)), null, null, null, false);
        // Counted now to prove below that a replacement adds no entry.
        int count = CACertificates.INSTANCE.getSkids().size();

        // Same subject and key, so the same key identifier, but expiring at 50 days rather than
        // 100, so it is older.
        assertThrows(CertificateImporter.CACertificateOlderException.class,
                () -> importer.importCertChain(List.of(root("CN=Renewed Root", keys, 50 * DAY)), null, null, null, false));
        // The same key gives the same key identifier under a different subject, so it collides.
        assertThrows(CertificateImporter.CACertificateSKIDCollision.class,
                () -> importer.importCertChain(List.of(root("CN=Other Name", keys, 200 * DAY)), null, null, null, false));

        X509Certificate newer = root("CN=Renewed Root", keys, 200 * DAY);
        // Expiring at 200 days, it replaces the stored entry under the same id, and the stored
        // expiry and certificate become the new ones.
        assertEquals(id, importer.importCertChain(List.of(newer), null, null, null, false));
        assertEquals(count, CACertificates.INSTANCE.getSkids().size());
        assertEquals(newer.getNotAfter(), CACertificates.INSTANCE.get(id).getExpiryDate());
        assertEquals(newer, CACertificates.INSTANCE.getX509Certificate(CACertificates.INSTANCE.get(id)));
        // Importing the now-stored certificate again counts as a duplicate.
        assertThrows(CertificateImporter.CertificateDuplicateException.class,
                () -> importer.importCertChain(List.of(newer), null, null, null, false));
    }

    @Test
    public void clientChainsEndAtAStoredCa() throws Exception {
        KeyPair rootKeys = TestCerts.rsa(), icaKeys = TestCerts.rsa(), keys = TestCerts.rsa();
        X509Certificate root = root("CN=Chain Root", rootKeys, 365 * DAY);
        // Only the root is stored; the intermediate is never imported alone, only passed in a
        // chain.
        String rootId = importer.importCertChain(List.of(root), null, null, null, false);
        X509Certificate ica = issue("CN=Chain Intermediate", icaKeys, root, rootKeys.getPrivate(), -DAY, 300 * DAY, true,
                KeyUsage.keyCertSign | KeyUsage.cRLSign);
        int ku = KeyUsage.digitalSignature | KeyUsage.keyAgreement;

        // Through an intermediate that comes with the chain: anchored at the stored root.
        X509Certificate ee = issue("CN=Chain Client", keys, ica, icaKeys.getPrivate(), -DAY, 200 * DAY, false, ku);
        // The chain is the client certificate, then its intermediate; the stored entry records the
        // root it reached.
        String id = importer.importCertChain(List.of(ee, ica), keys.getPrivate(), null, null, false);
        assertEquals(rootId, EECertificates.INSTANCE.get(id).getRootCAID());

        // Without the intermediate, or with a signature the chain does not verify: unknown issuer.
        X509Certificate alone = issue("CN=Chain Alone", keys, ica, icaKeys.getPrivate(), -DAY, 200 * DAY, false, ku);
        // The intermediate is neither stored nor supplied, so the issuer cannot be found.
        assertThrows(CertificateImporter.EECertificateUnknownIssuerException.class,
                () -> importer.importCertChain(List.of(alone), keys.getPrivate(), null, null, false));
        // Names the intermediate as issuer but is signed by an unrelated key, so the signature
        // fails and the importer reports it with the same unknown-issuer exception.
        X509Certificate forged = issue("CN=Chain Forged", keys, ica, TestCerts.rsa().getPrivate(), -DAY, 200 * DAY, false, ku);
        assertThrows(CertificateImporter.EECertificateUnknownIssuerException.class,
                () -> importer.importCertChain(List.of(forged, ica), keys.getPrivate(), null, null, false));
    }
}
