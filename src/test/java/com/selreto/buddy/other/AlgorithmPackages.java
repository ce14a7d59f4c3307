/*
 * Builds an algorithm package: it writes a one-line conf file into a folder named after the UUID
 * and hands it to RwmsServer.pack with its metadata and the target dir/uuid.bcp.
 */
package com.selreto.buddy.other;

import com.selreto.stubs.rwms.RwmsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Algorithm packages as central management delivers them, packed as the RWMS stand-in packs them. */
public final class AlgorithmPackages {
    private AlgorithmPackages() {}

    public static File make(File dir, String uuid, String name, String systemId) throws Exception {
        File work = new File(dir, uuid);
        work.mkdirs();
        File conf = new File(work, name + ".conf");
        // For the name "aes" this writes "aes.conf" containing "cipher aes".
        Files.writeString(conf.toPath(), "cipher " + name + "\n");
        return RwmsServer.pack(work, conf, Map.of("UUID", uuid, "Name", name, "Slot", 1, "DSVersion", "1.0",
                "SDK", "1.0", "SystemID", systemId), new File(dir, uuid + ".bcp"));
    }
}
