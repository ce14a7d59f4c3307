/*
 * Generates OpenVPN configs with ProfileFunctionsKt.generateOpenVPNConfig and checks the text
 * against the default preferences it reads. The first test walks the proxy modes: none, the device
 * proxy queried through the management interface, and a manual HTTP or SOCKS proxy written into
 * every connection block, while an incomplete manual setting gives no proxy. The second test
 * covers the certificate blocks, cipher order, retry and ping lines for normal and always-on
 * configs, and the priority order of remotes. It also covers a managed profile with imported
 * algorithms, and the null result when nothing can be generated. Preferences persist within a
 * test, so each step builds on the values set before it.
 */
package com.selreto.buddy.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.selreto.buddy.Host;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.datasets.profiles.Connection;
import com.selreto.buddy.datasets.profiles.Device;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.other.AlgorithmPackages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The OpenVPN configuration generated from a profile, its certificate and the settings. */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnConfigTest {
    /**
     * Manual proxy host, expected verbatim in each proxy line.
     */
    private static final String PROXY = "127.0.0.1";
    /**
     * Folder for the generated algorithm package; JUnit removes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Splits on each opening tag and keeps the text up to the matching closing tag, so each result
     * is one block's body. The text before the first block has no closing tag and is dropped. A
     * config with two blocks gives two strings, in file order.
     */
    private static List<String> connections(String config) {
        List<String> blocks = new ArrayList<>();
        for (String part : config.split("<connection>\n")) if (part.contains("</connection>")) blocks.add(part.substring(0, part.indexOf("</connection>")));
        return blocks;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void proxyModesAreWrittenIntoEveryConnection() throws Exception {
        Host.setUp();
        String certId = new TestCerts().installClient("CN=Ivy,O=Selreto Test,C=SE", 365);
        Profile p = TestProfiles.make("Proxied", false, "",
                new Connection("one.example.org", Connection.ProtocolType.UDP, Connection.PortType.P1194, 0),
                new Connection("two.example.org", Connection.ProtocolType.TCP, Connection.PortType.P443, 1));
        EECertificates.INSTANCE.get(certId).addProfile(p);

        String none = ProfileFunctionsKt.generateOpenVPNConfig(p, false);      // mode 0
        // With no proxy_mode stored, no proxy directive appears anywhere.
        assertFalse(none.contains("management-query-proxy") || none.contains("-proxy "));

        prefs().edit().putInt("proxy_mode", 1).commit();                        // the device's proxy
        String device = ProfileFunctionsKt.generateOpenVPNConfig(p, false);
        // Mode 1 asks the management interface for a proxy and writes no fixed proxy line.
        assertTrue(device.contains("\nmanagement-query-proxy\n"));
        assertFalse(device.contains("http-proxy") || device.contains("socks-proxy"));

        // Mode 2 with type 0 writes an HTTP proxy; the port is stored as a string.
        prefs().edit().putInt("proxy_mode", 2).putInt("proxy_type", 0).putString("proxy_addr", PROXY).putString("proxy_port", "3128").commit();
        for (String block : connections(ProfileFunctionsKt.generateOpenVPNConfig(p, false)))
            assertTrue(block, block.contains("http-proxy " + PROXY + " 3128\n"));

        prefs().edit().putInt("proxy_type", 1).commit();
        List<String> socks = connections(ProfileFunctionsKt.generateOpenVPNConfig(p, false));
        // Two connection points give two blocks, and each block carries its own proxy line.
        assertEquals(2, socks.size());
        for (String block : socks) assertTrue(block, block.contains("socks-proxy " + PROXY + " 3128\n") && !block.contains("http-proxy"));

        prefs().edit().putString("proxy_port", "").commit();                   // manual without a port: no proxy
        String incomplete = ProfileFunctionsKt.generateOpenVPNConfig(p, false);
        // An empty port gives no proxy at all, not even the management query.
        assertFalse(incomplete.contains("-proxy ") || incomplete.contains("management-query-proxy"));
    }

    @Test
    public void localAndRemoteProfilesAndAlwaysOn() throws Exception {
        Host.setUp();
        TestCerts certs = new TestCerts();
        String certId = certs.installClient("CN=Jack,O=Selreto Test,C=SE", 365);
        EECertificate cert = EECertificates.INSTANCE.get(certId);
        Profile local = TestProfiles.make("Local", false, "",
                new Connection("second.example.org", Connection.ProtocolType.TCP, Connection.PortType.P443, 2),
                new Connection("first.example.org", Connection.ProtocolType.UDP, Connection.PortType.P1194, 1));
        cert.addProfile(local);

        String config = ProfileFunctionsKt.generateOpenVPNConfig(local, false);
        assertTrue(config.contains("<ca>\n-----BEGIN CERTIFICATE-----") && config.contains("<cert>\n-----BEGIN CERTIFICATE-----"));
        assertTrue(config.contains("\nmanagement-external-key\n"));                // RSA key stays in the key store
        // With no custom algorithms the cipher list is the three built-ins in this order, and no
        // algorithm path is written.
        assertTrue(config.contains("\ndata-ciphers AES-256-GCM:AES-256-CBC:CAMELLIA-256-CBC\n"));
        assertFalse(config.contains("roadwarrior-algorithm-path"));
        // Fast hunt is on by default: a retry limit of 2, a starting retry delay of 2 with a cap
        // of 300, and a poll timeout of 20.
        assertTrue(config.contains("\nconnect-retry-max 2\nconnect-retry 2 300\n") && config.contains("\nserver-poll-timeout 20\n"));
        // A normal config exits after 1200 seconds without pings and never restarts.
        assertTrue(config.contains("\nping-exit 1200\n") && !config.contains("ping-restart"));
        List<String> blocks = connections(config);                               // sorted by priority
        // Priority 1 sorts before priority 2 even though it was added second; the UDP remote adds
        // explicit-exit-notify and the TCP one uses tcp-client.
        assertEquals("remote first.example.org 1194 udp\nexplicit-exit-notify\n", blocks.get(0));
        assertEquals("remote second.example.org 443 tcp-client\n", blocks.get(1));

        String alwaysOn = ProfileFunctionsKt.generateOpenVPNConfig(local, true);
        // The always-on form drops the retry limit and the ping exit, restarts after 300 seconds
        // without pings, and ignores pushed ping-exit and inactive options.
        assertFalse(alwaysOn.contains("connect-retry-max") || alwaysOn.contains("ping-exit 1200"));
        assertTrue(alwaysOn.contains("\nping-restart 300\npull-filter ignore \"ping-exit\"\npull-filter ignore \"inactive\"\n"));

        // With fast hunt off the retry limit becomes 3, the starting delay 5 and the poll timeout
        // 60.
        prefs().edit().putBoolean("fast_hunt", false).commit();
        String slow = ProfileFunctionsKt.generateOpenVPNConfig(local, false);
        assertTrue(slow.contains("\nconnect-retry-max 3\nconnect-retry 5 300\n") && slow.contains("\nserver-poll-timeout 60\n"));

        // a managed profile: the certificate's algorithms come first, and their folder is named
        cert.setManagedSystem("sys-9", "Managed system");
        cert.setAlgorithmsToImport(List.of(AlgorithmPackages.make(tmp.getRoot(), "6f1c2d3e-0000-4000-8000-000000000009", "TWOFISH", "sys-9").getPath()));
        // disconnect performs the staged import, as in AlgorithmsTest.
        ProfileFunctionsKt.disconnect(null, cert, null);
        // Creates the managed profile under system sys-9, the same system as the imported
        // algorithms.
        cert.newOrUpdatedManagedProfile("Managed", "", List.of(new Device("", new ArrayList<>(List.of(
                new Connection("managed.example.org", Connection.ProtocolType.UDP, Connection.PortType.P443, 0))))),
                "sys-9", "managed-1", new Date(), Profile.OCSPPolicyType.None);
        String remote = ProfileFunctionsKt.generateOpenVPNConfig(cert.getProfile("managed-1"), false);
        // The imported TWOFISH pair comes before the built-ins.
        assertTrue(remote.contains("\ndata-ciphers TWOFISH-256-GCM:TWOFISH-256-CBC:AES-256-GCM:AES-256-CBC:CAMELLIA-256-CBC\n"));
        // Imported files sit under algorithms, then the certificate id, then the system id, inside
        // the app's files directory.
        File algorithms = new File(RuntimeEnvironment.getApplication().getFilesDir(), "algorithms/" + certId + "/sys-9");
        assertTrue(remote.contains("\nroadwarrior-algorithm-path \"" + algorithms.getAbsolutePath() + "\"\n"));
        assertTrue(remote.contains("remote managed.example.org 443 udp\n"));

        // no connection point, or no certificate: no configuration
        assertNull(ProfileFunctionsKt.generateOpenVPNConfig(TestProfiles.make("Empty", false, ""), false));
        Profile empty = TestProfiles.make("Empty", false, "");
        cert.addProfile(empty);
        // Even once it is attached to the certificate, a profile with no connection points still
        // yields null.
        assertNull(ProfileFunctionsKt.generateOpenVPNConfig(empty, false));
    }
}
