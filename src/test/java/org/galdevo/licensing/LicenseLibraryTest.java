/*
 * Tests the licensing library's License.create writer and License reader, with a test key pair
 * written by Signer.main under the test.keys directory. It covers a full schema-3 licence with a
 * core limit, DR features and version ranges, and tampering that parses but fails verification. It
 * also covers argument checks in create, and the difference between schema 1 files, which the
 * licence tool's parser also reads, and schema-3 core-limit files, which it refuses.
 */
package org.galdevo.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job L5: the licence library, signing with a test key pair made on the classpath; and the two formats. */
class LicenseLibraryTest {
    /**
     * Milliseconds in a day, as a long so that 400 * DAY, about 3.46 * 10^10, does not overflow
     * int.
     */
    static final long DAY = 24L * 3600 * 1000;
    static File pub;
    @TempDir static Path dir;

    @BeforeAll
    static void makeKeys() {
        File keys = new File(System.getProperty("test.keys"), "org/galdevo/licensing");
        keys.mkdirs();
        pub = new File(keys, "pub_test.key");
        Signer.main(new String[] { pub.getPath(), new File(keys, "priv_test.key").getPath() });
    }

    /**
     * Writes a licence issued now and expiring 400 days later, with fixed edition, licensee and
     * note, and the given schema, limit, core flag, DR value and version ranges.
     */
    static File create(String name, int schema, int limit, boolean core, String dr,
            List<VersionValidation.VersionRange> versions) throws Exception {
        File f = dir.resolve(name).toFile();
        Date now = new Date();
        String sig = License.create(schema, f.getPath(), "Pro Edition", false, "Acme", now,
                new Date(now.getTime() + 400 * DAY), 3, limit, core, "note", dr, versions);
        // create returns an abbreviated signature: 16 word characters, three dots, then 16 more.
        assertTrue(sig.matches("\\w{16}\\.\\.\\.\\w{16}"));
        return f;
    }

    @Test
    void createWritesReadsBackAndVerifies() throws Exception {
        // Schema 3 with a 16-core limit, XDCR, and two version ranges, one closed and one with no
        // upper bound.
        File f = create("core.xml", 3, 16, true, "XDCR",
                List.of(new VersionValidation.VersionRange("9.0", "9.3"), new VersionValidation.VersionRange("10", null)));
        License lic = new License(f);
        assertTrue(lic.verifySignature(pub));
        assertEquals(3, lic.version);
        assertTrue(lic.isCoreLimit);
        assertEquals(16, lic.hostOrCoreLimit);
        // The XDCR value turns on both the active-passive and the active-active DR flags.
        assertTrue(lic.activePassiveDREnabled && lic.activeActiveDREnabled);
        assertEquals(2, lic.allowedGaldevoVersions.size());
        assertEquals(2, lic.scheme, "the soft-expiration bit is never saved");

        // The parser maps unlimited to UNLIMITED_VALUE, but the signature was made over 16, so
        // verification must fail.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("max=\"16\"", "max=\"unlimited\""));
        License tampered = new License(f);
        assertEquals(License.UNLIMITED_VALUE, tampered.hostOrCoreLimit);
        assertFalse(tampered.verifySignature(pub));
    }

    @Test
    void createChecksItsArguments() {
        Date now = new Date();
        Date later = new Date(now.getTime() + DAY);
        // An expiry one day before issue is refused, with a message saying it must be in the
        // future.
        IllegalArgumentException past = assertThrows(IllegalArgumentException.class, () -> License.create(3,
                dir.resolve("p.xml").toString(), "Pro Edition", false, "A", now, new Date(now.getTime() - DAY), 0, 2, false, "", null, null));
        assertTrue(past.getMessage().contains("must be in the future"));
        // A core limit with schema 2 is refused, and so is a version range whose bound is not a
        // number.
        assertThrows(IllegalArgumentException.class, () -> create("c.xml", 2, 8, true, null, null));
        assertThrows(IllegalArgumentException.class, () -> create("v.xml", 3, 8, false, null,
                List.of(new VersionValidation.VersionRange("nine", null))));
        // WAN is not an accepted DR value.
        assertThrows(IllegalArgumentException.class, () -> License.create(3,
                dir.resolve("d.xml").toString(), "Pro Edition", false, "A", now, later, 0, 2, false, "", "WAN", null));
    }

    @Test
    void theTwoSchemasDiffer() throws Exception {
        // schema 1 writes the oldest permit: the tool's parser reads it, as version 1
        File old = create("old.xml", 1, 4, false, "DR", null);
        // The licence tool's own License class reads schema 1 output as version 1, with max host
        // count 4.
        org.galdevo.licensetool.License asTool = new org.galdevo.licensetool.License(old);
        assertEquals(1, asTool.version);
        assertEquals(4, asTool.maxHostcount);
        assertTrue(new License(old).verifySignature(pub));
        // a core limit is only in the newer schema
        File core = create("core2.xml", 3, 8, true, null, null);
        // The tool's parser refuses a schema-3 core licence with its own LicenseException type.
        assertThrows(org.galdevo.licensetool.LicenseException.class, () -> new org.galdevo.licensetool.License(core));
    }

    @Test
    void brokenFileIsRefused() throws Exception {
        File f = create("b.xml", 3, 2, false, null, null);
        // Renaming the features element breaks the structure the parser expects.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("<features", "<feature"));
        assertThrows(LicenseException.class, () -> new License(f));
    }
}
