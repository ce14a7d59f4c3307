/*
 * Seeds the files directory and the Android key store with first-version data, then starts
 * MainActivity and checks both the loaded model and the files it rewrites. Three key entries
 * signed by one CA each pair with a certificates.json entry naming one profile id in
 * profiles.json, so the test can show that each profile lands only on its own certificate. The
 * rewritten files are checked by polling through waitFor, which is static and package-visible so
 * UpgradeV2Test can reuse it.
 */
package com.selreto.buddy.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.selreto.buddy.Host;
import com.selreto.buddy.R;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Profile;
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

/** O5: data saved by the first version (certificates.json, profiles.json, key in the key store) is upgraded on load. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeV1Test {

    /**
     * Polls up to 200 times with 50 ms sleeps, about ten seconds in all. It returns the text once
     * the file exists and contains every part, so a file that exists but is still partial is
     * simply read again on the next pass. If the time runs out it fails and names the parts it
     * waited for.
     */
    static String waitFor(File file, String... parts) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (file.exists()) {
                String text = Files.readString(file.toPath());
                boolean all = true;
                // The &= keeps checking every part, and any miss leaves the flag false.
                for (String p : parts) all &= text.contains(p);
                if (all) return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(file + " never held " + String.join(", ", parts));
    }

    @Test
    public void version1DataIsUpgradedAndSavedInCurrentFormat() throws Exception {
        Host.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        TestCerts certs = new TestCerts();
        KeyPair keys = TestCerts.rsa();
        KeyStore aks = KeyStore.getInstance("AndroidKeyStore");
        // KeyStore needs load before entries can be set; null means there is no input to read.
        aks.load(null);
        // The chain holds the client certificate and then the CA, and the private key is stored
        // with a null password.
        aks.setKeyEntry("old-cert", keys.getPrivate(), null,
                new Certificate[]{certs.client("CN=Legacy,O=Selreto Test,C=SE", keys, 365), certs.ca});
        KeyPair keys2 = TestCerts.rsa();   // a second certificate of the same CA
        aks.setKeyEntry("old-cert2", keys2.getPrivate(), null,
                new Certificate[]{certs.client("CN=Legacy Two,O=Selreto Test,C=SE", keys2, 365), certs.ca});
        KeyPair keys3 = TestCerts.rsa();   // and a third
        aks.setKeyEntry("old-cert3", keys3.getPrivate(), null,
                new Certificate[]{certs.client("CN=Legacy Three,O=Selreto Test,C=SE", keys3, 365), certs.ca});
        File files = ctx.getFilesDir();
        // The cert_id values are the key store aliases set above, and each profiles list names one
        // profile_id from profiles.json.
        Files.writeString(new File(files, "certificates.json").toPath(),
                "[{\"thumbprint\":\"00\",\"profiles\":[\"old-prof\"],\"cert_id\":\"old-cert\"},"
                + "{\"thumbprint\":\"01\",\"profiles\":[\"old-prof2\"],\"cert_id\":\"old-cert2\"},"
                + "{\"thumbprint\":\"02\",\"profiles\":[\"old-prof3\"],\"cert_id\":\"old-cert3\"}]");
        // Version-one connections store protocol and port as numbers; the first profile uses 1 and
        // 1, which the assertion below reads back as port 443 over TCP.
        Files.writeString(new File(files, "profiles.json").toPath(),
                "[{\"name\":\"Old office\",\"description\":\"\",\"connection\":[{\"address\":\"v1.example.org\",\"protocol\":1,\"port\":1}],"
                + "\"remote\":false,\"system_id\":\"\",\"system_name\":\"\",\"profile_id\":\"old-prof\",\"last_update\":\"2019/05/06 07:08:09\"},"
                + "{\"name\":\"Old branch\",\"description\":\"\",\"connection\":[{\"address\":\"v1b.example.org\",\"protocol\":0,\"port\":0}],"
                + "\"remote\":false,\"system_id\":\"\",\"system_name\":\"\",\"profile_id\":\"old-prof2\",\"last_update\":\"2019/05/06 07:08:09\"},"
                + "{\"name\":\"Old depot\",\"description\":\"\",\"connection\":[{\"address\":\"v1c.example.org\",\"protocol\":0,\"port\":0}],"
                + "\"remote\":false,\"system_id\":\"\",\"system_name\":\"\",\"profile_id\":\"old-prof3\",\"last_update\":\"2019/05/06 07:08:09\"}]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        View card = Ui.card(main, "Old office");
        assertNotNull(card);
        // The card's info line starts with the local type and the certificate's common name.
        assertTrue(Ui.text(card, R.id.text_profile_info).startsWith("Local: Legacy"));

        EECertificate cert = EECertificates.INSTANCE.get("old-cert");
        assertEquals("Legacy", cert.toString(true));
        Profile profile = cert.getProfile("old-prof");
        Connection conn = profile.getDevices().get(0).getConnections().get(0);
        assertEquals("v1.example.org:443 (TCP)", conn.toString());
        // The stored last_update is read as UTC to give this millisecond value.
        assertEquals(1557126489000L, profile.getLastUpdate().getTime());
        assertEquals("Old branch", EECertificates.INSTANCE.get("old-cert2").getProfile("old-prof2").getName());
        assertEquals("Old depot", EECertificates.INSTANCE.get("old-cert3").getProfile("old-prof3").getName());
        assertNull(cert.getProfile("old-prof2"));   // each profile goes to its own certificate only

        // re-saved in the current format, versions recorded
        waitFor(new File(files, "ee_certificates.json"), "\"id\": \"old-cert\"", "Legacy");
        // The profile file is named after the certificate id, and it now keeps the time in
        // ISO-8601 form with milliseconds and a Z suffix.
        waitFor(new File(files, "profiles_old-cert.json"), "\"lastUpdate\": \"2019-05-06T07:08:09.000Z\"", "v1.example.org");
        // buddy.json records version 3 for each upgraded dataset.
        waitFor(new File(files, "buddy.json"), "\"EECertificateVer\": 3", "\"ProfileVer\": 3", "\"CACertificateVer\": 3");
    }
}
