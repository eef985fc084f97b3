/*
 * Exercises the licence tool through its command-line entry points. A key pair is written once by
 * Signer.main under the test.keys directory at the package path. Each test creates licence files
 * through License.main or the interactive CreateLicenseCLI and reads them back with License.
 * Checks cover signing and verifying, the fields written per licence type, refusal of tampered
 * files and of a foreign public key, the legacy copy written with an interactive licence, hard
 * versus soft expiry, and rejection of broken files and bad arguments.
 */
package org.galdevo.licensetool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs L1-L4: the licence tools, signing with a test key pair that L1 makes on the classpath. */
class LicenseToolTest {
    /**
     * Key files written once by makeKeys and shared by all tests; the tests verify signatures
     * against pub.
     */
    static File pub;
    static File priv;
    @TempDir static Path dir;

    @BeforeAll
    static void makeKeys() {
        // The test.keys system property names the root; the keys go under the package's own path
        // inside it.
        File keys = new File(System.getProperty("test.keys"), "org/galdevo/licensetool");
        keys.mkdirs();
        pub = new File(keys, "pub_test.key");
        priv = new File(keys, "priv_test.key");
        // Signer.main takes the public key path first, then the private key path.
        Signer.main(new String[] { pub.getPath(), priv.getPath() });
    }

    /**
     * Runs License.main with the arguments create, the output path in the temp directory, and then
     * the given fields in order, and returns the written file.
     */
    static File create(String name, String... rest) throws Exception {
        File f = dir.resolve(name).toFile();
        String[] args = new String[rest.length + 2];
        args[0] = "create";
        args[1] = f.getPath();
        System.arraycopy(rest, 0, args, 2, rest.length);
        License.main(args);
        return f;
    }

    @Test
    void signerWritesAMatchingHexKeyPair() throws Exception {
        Signer signer = new Signer();
        KeyPair kp = new KeyPair(signer.readPublicKeyFromFile(pub), signer.readPrivateKeyFromFile(priv));
        // The public key file holds nothing but hex digits.
        assertTrue(Files.readString(pub.toPath()).matches("[0-9A-Fa-f]+"));
        String sig = signer.signContent(kp, "permit".getBytes());
        // A signature over the bytes of permit must verify for the same bytes and fail for
        // different ones.
        assertTrue(signer.verifyContent(kp.getPublic(), "permit".getBytes(), sig));
        assertFalse(signer.verifyContent(kp.getPublic(), "other".getBytes(), sig));
    }

    @Test
    void createWritesASignedLicenceThatVerifies() throws Exception {
        // After the path come the type code, licensee, issue and expiry dates, an expiry flag, max
        // host count, note and two DR flags; the p code gives a pro licence with both DR features
        // on.
        File f = create("pro.xml", "p", "Acme Corp", "2026-01-01", "2099-12-31", "true", "4", "a note", "true", "true");
        License lic = new License(f);
        assertEquals(LicenseTypeEnum.PRO_LICENSE, lic.type);
        assertEquals("Acme Corp", lic.licensee);
        assertEquals(4, lic.maxHostcount);
        assertTrue(lic.hardExpiration);
        assertTrue(lic.activePassiveDREnabled && lic.activeActiveDREnabled);
        assertTrue(lic.verifySignature(pub));
        // Verified twice: on the parsed object with the public key file, and through the verify
        // command's argument form.
        assertTrue(License.verify(new String[] { "verify", f.getPath(), pub.getPath() }));
    }

    @Test
    void verifyRefusesATamperedFileAndAnotherKey() throws Exception {
        File f = create("ent.xml", "e", "Acme", "2026-01-01", "2099-12-31", "true", "3", "n", "false");
        // Raising max from 3 to 30 in the saved XML leaves the signature as it was, so
        // verification must fail.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("max=\"3\"", "max=\"30\""));
        assertFalse(License.verify(new String[] { "verify", f.getPath(), pub.getPath() }));

        File g = create("ent2.xml", "e", "Acme", "2026-01-01", "2099-12-31", "true", "3", "n", "false");
        File otherPub = dir.resolve("other.pub").toFile();
        // A second key pair in the temp directory; its public key must not verify a licence signed
        // with the test pair.
        Signer.main(new String[] { otherPub.getPath(), dir.resolve("other.priv").toString() });
        assertFalse(License.verify(new String[] { "verify", g.getPath(), otherPub.getPath() }));
    }

    @Test
    void interactiveToolWritesNewAndLegacyFiles() throws Exception {
        File f = dir.resolve("acme.xml").toFile();
        // Scripted answers to the prompts in order, ending with the output path and a confirming
        // yes; the assertions below tie the 5 to the max host count.
        String answers = "2\nAcme Corp\n2026-01-01\n2099-01-01\nno\n5\n2\nhello\n" + f.getPath() + "\nyes\n";
        InputStream in = System.in;
        // System.in is replaced for the tool and restored in finally, so the rest of the run gets
        // the real stdin back even if the tool throws.
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        try {
            CreateLicenseCLI.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        License lic = new License(f);
        assertEquals(LicenseTypeEnum.PRO_LICENSE, lic.type);
        assertFalse(lic.hardExpiration);
        assertEquals(5, lic.maxHostcount);
        assertTrue(lic.verifySignature(pub));

        // soft and not a trial: the legacy copy is type o, with no type, licensee or scheme
        License legacy = new License(dir.resolve("acme.legacy.xml").toFile());
        assertEquals(LicenseTypeEnum.ENTERPRISE_LICENSE, legacy.type);
        assertNull(legacy.licensee);
        assertEquals(0, legacy.scheme);
        assertTrue(legacy.verifySignature(pub));
    }

    @Test
    void expiryIsHardOrSoftBySchemeAndTrial() throws Exception {
        // The e code with the expiry flag false gives a soft expiry; the t code makes a trial
        // licence that expires hard.
        assertFalse(new License(create("soft.xml", "e", "A", "2026-01-01", "2099-01-01", "false", "2", "n", "false")).hardExpiration);
        License trial = new License(create("trial.xml", "t", "A", "2026-01-01", "2099-01-01", "true", "2", "n", "false"));
        assertEquals(LicenseTypeEnum.TRIAL_LICENSE, trial.type);
        assertTrue(trial.hardExpiration);
        // legacy files carry no scheme: only the trial flag makes them hard
        assertFalse(new License(create("o.xml", "o", "A", "2026-01-01", "2099-01-01", "true", "2", "n", "false")).hardExpiration);
        assertTrue(new License(create("x.xml", "x", "A", "2026-01-01", "2099-01-01", "false", "2", "n", "false")).hardExpiration);
    }

    @Test
    void brokenOrWrongTypeIsRefused() throws Exception {
        File f = create("b.xml", "e", "A", "2026-01-01", "2099-01-01", "true", "2", "n", "false");
        // Dropping the closing license tag leaves XML that the constructor cannot parse, reported
        // as LicenseException.
        Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("</license>", ""));
        assertThrows(LicenseException.class, () -> new License(f));
        // An unknown type code and an expiry that is not a date both make creation throw.
        assertThrows(RuntimeException.class, () -> create("q.xml", "q", "A", "2026-01-01", "2099-01-01", "true", "2", "n", "false"));
        assertThrows(RuntimeException.class, () -> create("d.xml", "e", "A", "2026-01-01", "soon", "true", "2", "n", "false"));
    }
}
