package com.selreto.buddy.cm;

import static com.selreto.buddy.utility.UtilityKt.versionCompare;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** versionCompare decides which release is newer (software list, stale update at start). */
public class VersionCompareTest {
    @Test
    public void comparesNumericallyPerPart() {
        assertEquals(1, versionCompare("4.3.0", "4.2.3"));
        assertEquals(-1, versionCompare("4.2.3", "4.3.0"));
        assertEquals(0, versionCompare("4.2.3", "4.2.3"));
        assertEquals(1, versionCompare("4.2.10", "4.2.9"));     // not as text
        assertEquals(1, versionCompare("10.0", "9.9.9"));
        assertEquals(1, versionCompare("4.2.3.1", "4.2.3"));    // more parts is newer
        assertEquals(-1, versionCompare("4.2", "4.2.0"));
    }
}
