/*
 * Writes the folder of files that RwmsServer serves in these tests: a system record, one profile
 * whose single connection points at the given host, one algorithm file and one update file under
 * software/. make builds the whole folder once per test, and tests call write again later to add
 * or change single files.
 */
package com.selreto.buddy.cm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A data folder for the RWMS stand-in: a system, one managed profile, one algorithm, one update file. */
final class RwmsData {
    static final String SYSTEM_ID = "5b0c7e52-3f0a-4c51-9d5e-1a2b3c4d5e6f";
    static final String PROFILE_ID = "7d1e9c3a-2b4f-4e8a-9c6d-0f1e2d3c4b5a";
    static final String PROFILE_NAME = "Managed test profile";
    static final String ALGORITHM = "TESTALG";
    static final String UPDATE_FILE = "buddy-4.3.0.apk";

    private RwmsData() {}

    static File make(File dir, String gatewayHost) throws IOException {
        write(dir, "system.json", "{\"ID\":\"" + SYSTEM_ID + "\",\"Name\":\"Test RWMS system\"}");
        // The profile file is named by PROFILE_ID and holds one device with one UDP connection on
        // port 1194, priority 1, to gatewayHost.
        write(dir, "profiles/" + PROFILE_ID + ".json", "{\"Name\":\"" + PROFILE_NAME + "\",\"Description\":\"served\","
                + "\"Devices\":[{\"name\":\"gw\",\"connections\":[{\"gatewayAddress\":\"" + gatewayHost
                + "\",\"protocol\":\"UDP\",\"port\":\"1194\",\"priority\":1}]}]}");
        write(dir, "algorithms/" + ALGORITHM + ".conf", "name=" + ALGORITHM + "\nkeysize=256\n");
        write(dir, "software/" + UPDATE_FILE, "update file of version 4.3.0");
        return dir;
    }

    static void write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
