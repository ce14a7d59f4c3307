/*
 * Round-trips NDP packages through NdpOut and NdpIn inside a temporary folder. The write helper
 * builds a package from a payload file with fixed product and application IDs and META, and
 * destroys the writer whatever happens. The tests read packages back, checking verify, header
 * fields, encryption and password state, and the payload bytes, and destroy each reader
 * afterwards. Further tests show that changed or truncated packages fail verification and that
 * plain or missing files are rejected. The last test shows the writers are limited to
 * NDP_JNI_SLOTS at a time and that destroy frees a slot.
 */
package com.selreto.buddy.ndpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selreto.NDPP.NdpIOException;
import com.selreto.NDPP.NdpIn;
import com.selreto.NDPP.NdpOut;
import com.selreto.NDPP.NdpSlotException;
import com.selreto.NDPP.NdpValues;
import com.selreto.NDPP.NdpValues.DataCompressionType;
import com.selreto.NDPP.NdpValues.EncryptionType;
import com.selreto.NDPP.NdpValues.SignatureType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** M4: NDP packages written by NdpOut and read back by NdpIn (libndpp stand-in). */
public class NdpPackageTest {
    /**
     * Contains a non-ASCII letter, and getMetaData must return it unchanged.
     */
    private static final String META = "<Algorithm><UUID>a-1</UUID><Name>Ålg</Name></Algorithm>";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File payload() throws IOException {
        File f = tmp.newFile();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 2000; i++) s.append("line ").append(i).append('\n');
        Files.write(f.toPath(), s.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A null password leaves the package without one. destroy runs in finally, so a failing
     * generateFile still frees the writer's slot.
     */
    private File write(File data, SignatureType sig, DataCompressionType comp, EncryptionType enc, String password) throws IOException {
        File out = tmp.newFile();
        NdpOut ndp = new NdpOut(tmp.getRoot().getPath());
        try {
            ndp.setProductID(NdpValues.PRODID_IPGRANITE);
            ndp.setApplicationID(NdpValues.Type_CustomAlg);
            ndp.setSignatureType(sig);
            ndp.setDataCompressionType(comp);
            ndp.setEncryptionType(enc);
            if (password != null) ndp.setPassword(password);
            ndp.setMetaData(META);
            ndp.setDataFromFile(data);
            ndp.generateFile(out);
        } finally {
            ndp.destroy();
        }
        return out;
    }

    @Test
    public void writesAndReadsBackEveryFormat() throws Exception {
        File data = payload();
        byte[] expected = Files.readAllBytes(data.toPath());
        // Four signature types, crossed with every compression type and every encryption type.
        for (SignatureType sig : new SignatureType[]{SignatureType.NONE, SignatureType.HASH_SHA256, SignatureType.HASH_SHA384, SignatureType.HASH_SHA512})
            for (DataCompressionType comp : DataCompressionType.values())
                for (EncryptionType enc : EncryptionType.values()) {
                    String what = sig + "/" + comp + "/" + enc;
                    // Only NCRYPT packages get a password; the checks below expect isEncrypted and
                    // requiresPassword to follow the encryption type.
                    boolean encrypted = enc == EncryptionType.NCRYPT;
                    File pkg = write(data, sig, comp, enc, encrypted ? "s3cret" : null);
                    assertTrue(what, NdpIn.isNdpFile(pkg));
                    NdpIn in = new NdpIn(tmp.getRoot().getPath(), pkg);
                    try {
                        assertTrue(what, in.verify());
                        assertEquals(what, NdpValues.PRODID_IPGRANITE, in.getProductID());
                        assertEquals(what, NdpValues.Type_CustomAlg, in.getApplicationID());
                        assertEquals(what, META, in.getMetaData());
                        assertEquals(what, encrypted, in.isEncrypted());
                        assertEquals(what, encrypted, in.requiresPassword());
                        if (encrypted) {
                            // getData must fail on an encrypted package until the password is set,
                            // and then requiresPassword turns false.
                            assertThrows(what, NdpIOException.class, in::getData);
                            in.setPassword("s3cret");
                            assertFalse(what, in.requiresPassword());
                        }
                        // getData returns a file whose bytes must equal the original payload for
                        // every combination.
                        assertArrayEquals(what, expected, Files.readAllBytes(in.getData().toPath()));
                    } finally {
                        in.destroy();
                    }
                }
        // XZ really compresses the payload
        assertTrue(write(data, SignatureType.NONE, DataCompressionType.XZ, EncryptionType.NONE, null).length() < expected.length / 4);
    }

    @Test
    public void wrongPasswordGetsNoPayload() throws Exception {
        File pkg = write(payload(), SignatureType.HASH_SHA256, DataCompressionType.XZ, EncryptionType.NCRYPT, "right");
        NdpIn in = new NdpIn(tmp.getRoot().getPath(), pkg);
        // A wrong password keeps the package locked, and a later right one still unlocks it.
        in.setPassword("wrong");
        assertTrue(in.requiresPassword());
        assertThrows(NdpIOException.class, in::getData);
        in.setPassword("right");
        assertFalse(in.requiresPassword());
        assertTrue(in.getData().isFile());
        in.destroy();
    }

    @Test
    public void damagedPackageFailsVerify() throws Exception {
        File pkg = write(payload(), SignatureType.HASH_SHA512, DataCompressionType.NONE, EncryptionType.NONE, null);
        try (RandomAccessFile f = new RandomAccessFile(pkg, "rw")) {   // one payload byte changed
            // Reads the byte 74 from the end, then seeks back because the read moved the file
            // pointer.
            f.seek(pkg.length() - 64 - 10);
            int b = f.read();
            f.seek(pkg.length() - 64 - 10);
            // Flipping the lowest bit changes exactly one byte.
            f.write(b ^ 1);
        }
        NdpIn in = new NdpIn(tmp.getRoot().getPath(), pkg);
        assertFalse(in.verify());
        in.destroy();

        File cut = write(payload(), SignatureType.NONE, DataCompressionType.XZ, EncryptionType.NONE, null);
        // Cutting 5 bytes makes both verify and getData fail.
        try (RandomAccessFile f = new RandomAccessFile(cut, "rw")) { f.setLength(cut.length() - 5); }
        in = new NdpIn(tmp.getRoot().getPath(), cut);
        assertFalse(in.verify());
        assertThrows(NdpIOException.class, in::getData);
        in.destroy();
    }

    @Test
    public void tellsOtherFilesApart() throws Exception {
        File plain = payload();
        // A plain text file is not recognized, and opening it as a package throws
        // NdpSlotException.
        assertFalse(NdpIn.isNdpFile(plain));
        assertThrows(NdpSlotException.class, () -> new NdpIn(tmp.getRoot().getPath(), plain));
        // A missing file throws rather than returning false.
        assertThrows(NdpIOException.class, () -> NdpIn.isNdpFile(new File(tmp.getRoot(), "missing")));
        NdpOut out = new NdpOut(tmp.getRoot().getPath());
        assertThrows(NdpIOException.class, () -> out.setDataFromFile(new File(tmp.getRoot(), "missing")));
        out.destroy();
    }

    @Test
    public void destroyFreesTheSlot() throws Exception {
        List<NdpOut> all = new ArrayList<>();
        try {
            // Fills every slot, so one more writer must be refused.
            for (int i = 0; i < NdpValues.NDP_JNI_SLOTS; i++) all.add(new NdpOut(tmp.getRoot().getPath()));
            assertThrows(NdpSlotException.class, () -> new NdpOut(tmp.getRoot().getPath()));
            NdpOut first = all.remove(0);
            first.destroy();
            // Once destroyed, a writer throws IOException both on a second destroy and on any
            // setter.
            assertThrows(IOException.class, first::destroy);
            assertThrows(IOException.class, () -> first.setProductID(1));
            // The freed slot can be taken again.
            all.add(new NdpOut(tmp.getRoot().getPath()));
        } finally {
            // Destroys the writers still held, so no slot stays taken after the test.
            for (NdpOut o : all) o.destroy();
        }
    }
}
