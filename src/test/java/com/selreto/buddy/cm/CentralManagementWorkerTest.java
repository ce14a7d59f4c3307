/*
 * Runs CentralManagementWorker through TestListenableWorkerBuilder against an RwmsServer on a free
 * port, giving it the certificate id and the server's address. Each test checks what the worker
 * stages and then what ProfileFunctionsKt.disconnect applies. setUp installs a client certificate
 * with a unique common name, because the data sets outlive test methods, and builds the server's
 * data folder with RwmsData. Tests then edit that folder between syncs to change what the server
 * serves. Request counts on the server show which items were fetched again and which were skipped.
 * The last test builds packages with NdpOut to check which ones updateManagedAlgorithms imports.
 */
package com.selreto.buddy.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.selreto.NDPP.NdpOut;
import com.selreto.NDPP.NdpValues;
import com.selreto.buddy.Host;
import com.selreto.buddy.TestCerts;
import com.selreto.buddy.central_management.CMProfileList;
import com.selreto.buddy.central_management.CentralManagementWorker;
import com.selreto.buddy.datasets.EECertificates;
import com.selreto.buddy.datasets.IPGSystems;
import com.selreto.buddy.datasets.algorithms.Algorithm;
import com.selreto.buddy.datasets.certificates.EECertificate;
import com.selreto.buddy.datasets.profiles.Profile;
import com.selreto.buddy.datasets.profiles.ProfileFunctionsKt;
import com.selreto.buddy.utility.HTTPCommsException;
import com.selreto.stubs.rwms.RwmsServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules of the M1 sync: CentralManagementWorker run as WorkManager runs it, changes applied at disconnect. */
@RunWith(RobolectricTestRunner.class)
public class CentralManagementWorkerTest {
    private static final String HOST = "127.0.0.1";
    /**
     * One hour in milliseconds. It moves file modification times ahead so that a later sync treats
     * the data as changed.
     */
    private static final long HOUR = 3600_000L;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private RwmsServer rwms;
    private File data;
    private String certId;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // System.nanoTime in the common name keeps this certificate apart from any left by earlier
        // methods.
        certId = new TestCerts().installClient("CN=Managed Buddy " + System.nanoTime() + ",O=Selreto Test", 365);
        data = RwmsData.make(tmp.newFolder("rwms"), HOST);
        // Port 0 gives a free port, and rwms.address() reports it to the worker.
        rwms = RwmsServer.start(HOST, 0, data);
    }

    @After
    public void tearDown() { rwms.stop(); }

    /**
     * Builds the worker with the certificate id and the server address as inputs, and blocks on
     * startWork() until its Result is ready.
     */
    private ListenableWorker.Result sync() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CentralManagementWorker w = TestListenableWorkerBuilder.from(ctx, CentralManagementWorker.class)
                .setInputData(new Data.Builder().putString(CentralManagementWorker.INPUT_CERT_ID, certId)
                        .putString(CentralManagementWorker.INPUT_MANAGEMENT_IP, rwms.address()).build())
                .build();
        return w.startWork().get();
    }

    private EECertificate cert() { return EECertificates.INSTANCE.get(certId); }

    /**
     * Copies the record's algorithm iterator into a list so tests can count and index the
     * algorithms.
     */
    private List<Algorithm> algorithms() {
        List<Algorithm> l = new ArrayList<>();
        cert().getAlgorithmsIterator().forEachRemaining(l::add);
        return l;
    }

    /**
     * Reads a whole file as UTF-8, for comparing algorithm files byte for byte as text.
     */
    private static String text(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

    @Test
    public void syncStagesAndDisconnectApplies() throws Exception {
        ListenableWorker.Result r = sync();
        assertTrue(r instanceof ListenableWorker.Result.Success);
        // The output flag reports that profiles were updated on this run.
        assertTrue(r.getOutputData().getBoolean(CentralManagementWorker.OUTPUT_PROFILES_UPDATED, false));
        Profile managed = cert().getProfile(RwmsData.PROFILE_ID);
        assertEquals(RwmsData.PROFILE_NAME, managed.getName());
        assertTrue(managed.getRemote());
        assertEquals(RwmsData.SYSTEM_ID, managed.getSystemID$buddy());
        // The managed profile is stored right away, but the algorithm is only staged and is not
        // listed until disconnect.
        assertTrue(algorithms().isEmpty());                                  // staged only
        assertEquals(1, rwms.statusBodies().size());
        // Whitespace is stripped, so the check doesn't depend on how the status JSON is formatted.
        assertTrue(rwms.lastStatusBody().replaceAll("\\s", "").contains("\"Buddy\":{\"Platform\":\"Android\""));

        // Disconnecting from the managed profile applies the staged changes checked below: the
        // system link and the algorithm import.
        ProfileFunctionsKt.disconnect(null, cert(), RwmsData.PROFILE_ID);

        // The certificate is now linked to the server's system.
        assertTrue(IPGSystems.INSTANCE.get(RwmsData.SYSTEM_ID).getCertificates().contains(certId));
        List<Algorithm> algs = algorithms();
        assertEquals(1, algs.size());
        assertEquals(RwmsData.ALGORITHM, algs.get(0).getName());
        // The imported algorithm's file holds exactly the text of the server's TESTALG.conf.
        assertEquals(text(new File(data, "algorithms/TESTALG.conf")), text(algs.get(0).getFile()));
        assertTrue(ProfileFunctionsKt.generateOpenVPNConfig(managed, false).contains("TESTALG-256-GCM:TESTALG-256-CBC"));

        // nothing changed on the server: nothing is fetched again
        sync();
        // Nothing changed on the server, so the profile and the algorithm were each fetched only
        // once, by the first sync.
        assertEquals(1, rwms.requestCount("/rwms/v3/profile/" + RwmsData.PROFILE_ID));
        assertEquals(1, rwms.requestCount("/rwms/v3/algorithm/" + algs.get(0).getId()));
    }

    @Test
    public void laterSyncUpdatesAndRemoves() throws Exception {
        // Inserts a LastUpdateUTC field before Description in the managed profile's JSON, giving
        // the profile a timestamp that later syncs compare.
        RwmsData.write(data, "profiles/" + RwmsData.PROFILE_ID + ".json", text(new File(data, "profiles/" + RwmsData.PROFILE_ID + ".json"))
                .replace("\"Description\"", "\"LastUpdateUTC\":\"2024-01-01 00:00:00\",\"Description\""));
        // A second profile with its own timestamp and one TCP connection on port 443.
        RwmsData.write(data, "profiles/second.json", "{\"Name\":\"Second\",\"LastUpdateUTC\":\"2024-01-01 00:00:00\","
                + "\"Devices\":[{\"name\":\"gw\",\"connections\":[{\"gatewayAddress\":\"" + HOST + "\",\"protocol\":\"TCP\",\"port\":\"443\",\"priority\":1}]}]}");
        sync();
        // The first apply stores "second" and gives the algorithm the id that is requested again
        // later.
        ProfileFunctionsKt.disconnect(null, cert(), RwmsData.PROFILE_ID);
        assertNotNull(cert().getProfile("second"));
        String algId = algorithms().get(0).getId();

        // the server renames one profile, drops the other, and changes the algorithm
        String p = text(new File(data, "profiles/" + RwmsData.PROFILE_ID + ".json"));
        // The profile's timestamp moves from January to February and its name changes.
        RwmsData.write(data, "profiles/" + RwmsData.PROFILE_ID + ".json", p.replace("2024-01-01", "2024-02-01").replace(RwmsData.PROFILE_NAME, "Renamed"));
        assertTrue(new File(data, "profiles/second.json").delete());
        // The profiles folder and the conf get modification times an hour ahead, so the next sync
        // fetches both again, as the counts of 2 show.
        new File(data, "profiles").setLastModified(System.currentTimeMillis() + HOUR);
        File conf = new File(data, "algorithms/TESTALG.conf");
        // The algorithm's new content is a different keysize line.
        RwmsData.write(data, "algorithms/TESTALG.conf", "name=TESTALG\nkeysize=512\n");
        conf.setLastModified(System.currentTimeMillis() + HOUR);

        sync();
        assertEquals(2, rwms.requestCount("/rwms/v3/profile/" + RwmsData.PROFILE_ID));
        assertEquals(2, rwms.requestCount("/rwms/v3/algorithm/" + algId));
        ProfileFunctionsKt.disconnect(null, cert(), RwmsData.PROFILE_ID);

        assertEquals("Renamed", cert().getProfile(RwmsData.PROFILE_ID).getName());
        // The profile the server dropped is removed once the changes are applied.
        assertNull(cert().getProfile("second"));
        List<Algorithm> algs = algorithms();
        assertEquals(1, algs.size());
        // The algorithm is replaced in place: there is still one entry, now holding the new
        // content.
        assertEquals("name=TESTALG\nkeysize=512\n", text(algs.get(0).getFile()));

        // the algorithm is withdrawn
        assertTrue(conf.delete());
        // Two hours ahead, past the earlier one-hour mark, so the folder reads as newer again
        // after the deletion.
        new File(data, "algorithms").setLastModified(System.currentTimeMillis() + 2 * HOUR);
        sync();
        ProfileFunctionsKt.disconnect(null, cert(), RwmsData.PROFILE_ID);
        // The withdrawn algorithm is gone from the record after the next apply.
        assertTrue(algorithms().isEmpty());
    }

    @Test
    public void tokenIsTheUserId() throws Exception {
        // only API v2 served: the token is asked for v3, then v2, and v2 is used from there on
        RwmsData.write(data, "server.json", "{\"APIs\":[\"v2\"]}");
        // With server.json listing only v2, the worker asks for a v3 token first, falls back to
        // v2, and uses v2 for the profile list and the status.
        sync();
        assertEquals(1, rwms.requestCount("/rwms/v3/token"));
        assertEquals(1, rwms.requestCount("/rwms/v2/token"));
        assertEquals(1, rwms.requestCount("/rwms/v2/profiles"));
        assertEquals(1, rwms.requestCount("/rwms/v2/status"));
        // Only one token was issued across the fallback.
        assertEquals(1, rwms.issuedTokens().size());
        assertNotNull(cert().getProfile(RwmsData.PROFILE_ID));

        // a user id the server did not issue is refused
        HTTPCommsException e = assertThrows(HTTPCommsException.class, () -> Coroutines.run(c ->
                CMProfileList.Companion.requestProfileList("v2", rwms.address(), "not-a-token", c)));
        // A token the server did not issue is answered with 403, which reaches the caller as an
        // HTTPCommsException with the code in its message.
        assertTrue(e.getMessage(), e.getMessage().contains("403"));

        // no API served: no token, nothing synced, and the worker still ends
        RwmsData.write(data, "server.json", "{\"APIs\":[]}");
        // The count is taken before the sync, so an unchanged count after it shows no profile list
        // was requested.
        int profilesAsked = rwms.requestCount("/rwms/v2/profiles");
        // With an empty API list the worker still ends in Success.
        assertTrue(sync() instanceof ListenableWorker.Result.Success);
        assertEquals(profilesAsked, rwms.requestCount("/rwms/v2/profiles"));
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // The server is stopped before the sync, so its requests can't connect and the worker ends
        // in Failure.
        rwms.stop();
        assertTrue(sync() instanceof ListenableWorker.Result.Failure);
    }

    /** An algorithm package as the RWMS builds it: metadata, and a tar holding <Name>.conf. */
    private File algorithmPackage(String name, int product, int application, String password) throws Exception {
        // Three temp files: the conf named after the algorithm, the tar, and the finished package.
        File conf = tmp.newFile(name + ".conf"), tar = tmp.newFile(), out = tmp.newFile();
        // The conf holds a single line naming the algorithm, which is checked again after import.
        RwmsData.write(tmp.getRoot(), conf.getName(), "name=" + name + "\n");
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            t.putArchiveEntry(new TarArchiveEntry(conf, conf.getName()));
            // The conf's bytes are copied in between putting and closing the archive entry.
            Files.copy(conf.toPath(), t);
            t.closeArchiveEntry();
        }
        // NdpOut works in the temporary folder.
        NdpOut ndp = new NdpOut(tmp.getRoot().getPath());
        ndp.setProductID(product);
        ndp.setApplicationID(application);
        ndp.setSignatureType(NdpValues.SignatureType.HASH_SHA256);
        ndp.setDataCompressionType(NdpValues.DataCompressionType.XZ);
        // A password turns on NCRYPT encryption. Without one the package is left unencrypted.
        ndp.setEncryptionType(password == null ? NdpValues.EncryptionType.NONE : NdpValues.EncryptionType.NCRYPT);
        if (password != null) ndp.setPassword(password);
        // The metadata gives the algorithm's name, slot 3, and the RwmsData system id. The UUID is
        // the name followed by "-id".
        ndp.setMetaData("<Algorithm><UUID>" + name + "-id</UUID><Name>" + name + "</Name><Slot>3</Slot><DSVersion>1.0</DSVersion>"
                + "<SDK>1.0</SDK><SystemID>" + RwmsData.SYSTEM_ID + "</SystemID></Algorithm>");
        ndp.setDataFromFile(tar);
        ndp.generateFile(out);
        // destroy is called only after generateFile has written the package.
        ndp.destroy();
        return out;
    }

    @Test
    public void importTakesOnlyThisAppsPackages() throws Exception {
        // The system is registered first, so packages naming SYSTEM_ID have a system to belong to.
        IPGSystems.INSTANCE.addSystem(RwmsData.SYSTEM_ID, "Test RWMS system");
        List<String> staged = new ArrayList<>();
        // An empty file that is not a package at all.
        staged.add(tmp.newFile("not-a-package.bcp").getPath());
        // A wrong product, a wrong type, a password-protected package and a good one. Only GOOD is
        // expected to be imported.
        staged.add(algorithmPackage("OTHERPRODUCT", NdpValues.PRODID_KEYSTONE, NdpValues.Type_CustomAlg, null).getPath());
        staged.add(algorithmPackage("OTHERTYPE", NdpValues.PRODID_IPGRANITE, NdpValues.Type_AndroidBuddyCustomAlg, null).getPath());
        staged.add(algorithmPackage("LOCKED", NdpValues.PRODID_IPGRANITE, NdpValues.Type_CustomAlg, "secret").getPath());
        staged.add(algorithmPackage("GOOD", NdpValues.PRODID_IPGRANITE, NdpValues.Type_CustomAlg, null).getPath());
        // Stages the paths on the record and runs the algorithm import step directly, without a
        // sync or a disconnect.
        cert().setAlgorithmsToImport(staged);
        cert().updateManagedAlgorithms();

        List<Algorithm> algs = algorithms();
        assertEquals(1, algs.size());
        assertEquals("GOOD", algs.get(0).getName());
        // The slot comes from the package metadata.
        assertEquals(3, algs.get(0).getSlot());
        // The stored file holds the conf taken out of the package's tar.
        assertEquals("name=GOOD\n", text(algs.get(0).getFile()));
    }
}
