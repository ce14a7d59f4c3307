/*
 * Builds X.509 certificates with SpongyCastle for the tests. Each instance generates a 2048-bit
 * RSA key and a self-signed CA certificate for it, valid from a day ago to ten years on; client()
 * then issues end-entity certificates signed with that key and naming the CA's subject as issuer.
 * pem and p12 turn certificates into the PEM text and PKCS#12 bytes an import reads, and
 * installClient feeds the CA and then a fresh client chain through CertificateImporter. Serial
 * numbers come from one counter shared by all instances.
 */
package com.selreto.buddy;

import com.selreto.buddy.pki.CertificateImporter;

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

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Certificates made for the tests: a CA, and client certificates it signs. */
public final class TestCerts {
    /**
     * incrementAndGet gives every certificate this class issues in one JVM its own serial, across
     * instances and threads.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    /**
     * Milliseconds in a day (86,400,000); every validity here is a multiple of it.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Field initialisers run before the constructor body, so this key exists when the constructor
     * signs the CA with it.
     */
    public final KeyPair caKeys = rsa();
    public final X509Certificate ca;

    public TestCerts() throws Exception {
        this("CN=Test Root CA,O=Selreto Test");
    }

    public TestCerts(String caSubject) throws Exception {
        // -DAY backdates notBefore so the CA is already valid; 3650 days is about ten years;
        // keyCertSign and cRLSign are the usages the CA rules in CertificateValidationTest
        // require.
        ca = caCert(caSubject, caKeys, -DAY, 3650 * DAY, KeyUsage.keyCertSign | KeyUsage.cRLSign);
    }

    public static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A self-signed CA certificate valid from now+fromMs to now+toMs with the given key usage. */
    public static X509Certificate caCert(String subject, KeyPair keys, long fromMs, long toMs, int keyUsage) throws Exception {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name(subject);
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        // The same name as issuer and subject makes the certificate self-signed; the offsets are
        // added to now, so fromMs -DAY and toMs 3650*DAY span yesterday to ten years ahead.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(SERIAL.incrementAndGet()),
                new Date(now + fromMs), new Date(now + toMs), name, keys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        // Built from the same public key as the subject identifier, so both identifiers match, as
        // in a root.
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(keys.getPublic()));
        return sign(b, keys);
    }

    /** A client certificate for the key, signed by this CA, valid for the given number of days. */
    public X509Certificate client(String subject, KeyPair keys, long validDays) throws Exception {
        return client(subject, keys, validDays, KeyUsage.digitalSignature | KeyUsage.keyEncipherment, KeyPurposeId.id_kp_clientAuth);
    }

    public X509Certificate client(String subject, KeyPair keys, long validDays, int keyUsage, KeyPurposeId purpose) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509ExtensionUtils ext = new JcaX509ExtensionUtils();
        // The issuer name is parsed from the CA's encoded subject so it equals the CA's subject
        // exactly; validity runs from yesterday to validDays ahead, e.g. 365 gives a year.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now - DAY), new Date(now + validDays * DAY),
                new X500Name(subject), keys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        // A null purpose leaves the extended key usage out.
        if (purpose != null) b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        b.addExtension(Extension.subjectKeyIdentifier, false, ext.createSubjectKeyIdentifier(keys.getPublic()));
        // Built from the CA certificate, so it points at the CA's subject key identifier.
        b.addExtension(Extension.authorityKeyIdentifier, false, ext.createAuthorityKeyIdentifier(ca));
        return sign(b, caKeys);
    }

    private static X509Certificate sign(X509v3CertificateBuilder b, KeyPair signer) throws Exception {
        // Signs with SHA256withRSA and turns the SpongyCastle holder into a JCA X509Certificate.
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }

    public static String pem(X509Certificate... certs) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each certificate becomes its own PEM block of DER in base64, wrapped at 64 characters
        // with newline separators; no arguments give an empty string.
        for (X509Certificate c : certs) {
            sb.append("-----BEGIN CERTIFICATE-----\n")
              .append(Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(c.getEncoded()))
              .append("\n-----END CERTIFICATE-----\n");
        }
        return sb.toString();
    }

    public byte[] p12(X509Certificate client, KeyPair keys, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; null, null creates an empty one.
        ks.load(null, null);
        // The chain is client first, then the CA; the key's password also protects the store.
        ks.setKeyEntry("client", keys.getPrivate(), password.toCharArray(), new Certificate[]{client, ca});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, password.toCharArray());
        return out.toByteArray();
    }

    /** Imports the CA and a client certificate through the app's importer; returns the client certificate's id. */
    public String installClient(String subject, long validDays) throws Exception {
        // The CA goes in alone first, with no key, so the client chain's issuer is already stored.
        CertificateImporter.INSTANCE.importCertChain(List.of(ca), null, null, null, false);
        KeyPair keys = rsa();
        return CertificateImporter.INSTANCE.importCertChain(List.of(client(subject, keys, validDays), ca), keys.getPrivate(), null, null, false);
    }
}
