/*
 * Writes version-two JSON for one CA, one end-entity certificate, its profile and an algorithm
 * set, with buddy.json giving those versions, and stores the matching key store entries. Starting
 * MainActivity loads all of it. The test checks the profile card, the upgraded connection, and
 * that the old algorithm set and its file are gone. It then polls, with the waitFor from
 * UpgradeV1Test, until each file has been rewritten with version-3 fields.
 */
package com.selreto.buddy.other;

import static com.selreto.buddy.other.UpgradeV1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.profiles.Ui;
import com.selreto.buddy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/** O5: data saved by version 2 (buddy.json versions 2) is read through the V2 adapters and re-saved in the current format. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeV2Test {

    /**
     * Builds one certificate object in the version-two layout from a real certificate's subject
     * and its serial in hexadecimal, with thumbprint and key ids derived from id. AKID is fixed to
     * the CA's SKID, so both entries point at the CA. more is inserted before the closing brace,
     * so a non-empty value must start with a comma.
     */
    private static String cert(String id, X509Certificate c, String more) {
        return "{\"id\":\"" + id + "\",\"subjectInfo\":\"" + c.getSubjectDN() + "\",\"issueDate\":\"2024-01-01T00:00:00.000Z\","
                + "\"expiryDate\":\"2099-01-01T00:00:00.000Z\",\"serialNumber\":\"" + c.getSerialNumber().toString(16) + "\","
                + "\"thumbprint\":\"" + id + "-thumb\",\"SKID\":\"" + id + "-skid\",\"AKID\":\"ca-2-skid\"" + more + "}";
    }

    @Test
    public void version2DataIsReadAndResavedInCurrentFormat() throws Exception {
        Host.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        File files = ctx.getFilesDir();
        TestCerts certs = new TestCerts();
        KeyPair keys = TestCerts.rsa();
        X509Certificate client = certs.client("CN=Second,O=Selreto Test,C=SE", keys, 365);
        KeyStore aks = KeyStore.getInstance("AndroidKeyStore");
        aks.load(null);
        // These aliases are the same ids that the JSON below gives the CA and the end-entity
        // certificate.
        aks.setCertificateEntry("ca-2", certs.ca);
        aks.setKeyEntry("ee-2", keys.getPrivate(), null, new Certificate[]{client, certs.ca});
        // A real file named by the old algorithm set, so that its deletion can be checked.
        File oldAlgorithm = new File(files, "old.conf");
        Files.writeString(oldAlgorithm.toPath(), "cipher OLD\n");

        Files.writeString(new File(files, "buddy.json").toPath(), "{\"AlgorithmVer\":2,\"CACertificateVer\":2,\"EECertificateVer\":2,"
                + "\"CSRVer\":2,\"ProfileVer\":2,\"IPGSystemVer\":2,\"SecureDataVer\":1}");
        Files.writeString(new File(files, "ca_certificates.json").toPath(), "[" + cert("ca-2", certs.ca, "") + "]");
        // The input has no key algorithm or key length; the rewrite checked below must contain RSA
        // and 2048.
        Files.writeString(new File(files, "ee_certificates.json").toPath(), "[" + cert("ee-2", client,
                ",\"ECCKey\":null,\"certChain\":[\"" + client.getSubjectDN() + "\",\"" + certs.ca.getSubjectDN() + "\"],\"rootCAID\":\"ca-2\"") + "]");
        // Version two stores the protocol as a name and the port as an enum name such as P443, not
        // the numbers used in version one.
        Files.writeString(new File(files, "profiles_ee-2.json").toPath(), "[{\"id\":\"prof-2\",\"name\":\"Branch\",\"description\":\"\","
                + "\"devices\":[{\"name\":\"\",\"connections\":[{\"address\":\"v2.example.org\",\"protocol\":\"TCP\",\"port\":\"P443\",\"priority\":0}]}],"
                + "\"remote\":false,\"lastUpdate\":\"2021-02-03T04:05:06.000Z\",\"systemID\":\"\"}]");
        // The file field holds the absolute path of old.conf.
        Files.writeString(new File(files, "algorithms_ee-2.json").toPath(), "[{\"id\":\"alg-2\",\"name\":\"OLD\",\"slot\":1,\"builtIn\":false,"
                + "\"keyLength\":256,\"authentication\":1,\"lastUpdate\":\"2021-02-03T04:05:06.000Z\",\"file\":\"" + oldAlgorithm + "\",\"systemID\":\"sys\"}]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        assertNotNull(Ui.card(main, "Branch"));
        assertTrue(Ui.text(Ui.card(main, "Branch"), R.id.text_profile_info).startsWith("Local: Second"));
        EECertificate cert = EECertificates.INSTANCE.get("ee-2");
        // The P443 enum name shows as port 443 in the connection's string form.
        assertEquals("v2.example.org:443 (TCP)", cert.getProfile("prof-2").getDevices().get(0).getConnections().get(0).toString());
        // algorithm sets of version 2 are dropped, with their files
        assertFalse(cert.getAlgorithmsIterator().hasNext());
        assertFalse(oldAlgorithm.exists());

        waitFor(new File(files, "ee_certificates.json"), "\"keyAlgorithm\": \"RSA\"", "\"keyLengthCurve\": \"2048\"", "\"rootCAID\": \"ca-2\"");
        waitFor(new File(files, "ca_certificates.json"), "\"keyAlgorithm\": \"RSA\"", "\"id\": \"ca-2\"");
        // Profiles gain an ocspPolicy field, written as None for upgraded ones.
        waitFor(new File(files, "profiles_ee-2.json"), "\"ocspPolicy\": \"None\"", "v2.example.org");
        waitFor(new File(files, "buddy.json"), "\"EECertificateVer\": 3", "\"CACertificateVer\": 3", "\"ProfileVer\": 3", "\"AlgorithmVer\": 3");
    }
}
