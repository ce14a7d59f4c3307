package com.selreto.buddy.other;

import com.selreto.NDPP.NdpOut;
import com.selreto.NDPP.NdpValues;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Algorithm packages as central management delivers them: NDP, product 1, application 4, a tar holding Name.conf. */
public final class AlgorithmPackages {
    private AlgorithmPackages() {}

    public static File make(File dir, String uuid, String name, String systemId) throws Exception {
        File work = new File(dir, uuid);
        work.mkdirs();
        File conf = new File(work, name + ".conf");
        Files.writeString(conf.toPath(), "cipher " + name + "\n");
        File tar = new File(work, name + ".tar");
        try (TarArchiveOutputStream t = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            t.putArchiveEntry(new TarArchiveEntry(conf, name + ".conf"));
            Files.copy(conf.toPath(), t);
            t.closeArchiveEntry();
        }
        String meta = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Algorithm><UUID>" + uuid + "</UUID><Name>" + name
                + "</Name><Slot>1</Slot><DSVersion>1.0</DSVersion><SDK>1.0</SDK><SystemID>" + systemId + "</SystemID></Algorithm>";
        File out = new File(dir, uuid + ".bcp");
        NdpOut ndp = new NdpOut(work.getPath());
        try {
            ndp.setProductID(NdpValues.PRODID_IPGRANITE);
            ndp.setApplicationID(NdpValues.Type_CustomAlg);
            ndp.setSignatureType(NdpValues.SignatureType.HASH_SHA256);
            ndp.setDataCompressionType(NdpValues.DataCompressionType.XZ);
            ndp.setEncryptionType(NdpValues.EncryptionType.NONE);
            ndp.setMetaData(meta);
            ndp.setDataFromFile(tar);
            ndp.generateFile(out);
        } finally {
            ndp.destroy();
        }
        return out;
    }
}
