/*
 * Checks the server licence check. A licence built and signed with a key pair made by this test is
 * refused by a child JVM running LicenseCheckExample, which must exit non-zero with signature
 * errors, and by ProLicensing.createLicenseApiImpl. The other tests parse such licences without
 * accepting the signature and call ProLicensing.validateLicense directly. They check expiry at day
 * granularity, host and core limits, allowed version ranges and the DR role against the licence's
 * DR features.
 */
package org.galdevo.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.galdevo.StartAction;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.utils.Encoder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job L6: the server licence check refuses any licence not signed with the vendor key. */
class ProLicensingTest {
    @TempDir static Path dir;
    static String pub;
    static String priv;

    @BeforeAll
    static void makeKeys() throws Exception {
        // A fresh pair for each class run, hex encoded because buildAndSignLicense takes the keys
        // as hex strings; licences signed with it are ones the server is expected to refuse.
        KeyPair kp = new Signer().createKeyPair();
        pub = Encoder.hexEncode(kp.getPublic().getEncoded());
        priv = Encoder.hexEncode(kp.getPrivate().getEncoded());
    }

    /** A licence signed with this test's own key, expiring in the given number of days. */
    static File licence(String name, int days, int limit, boolean core, boolean dr, boolean xdcr,
            List<VersionValidation.VersionRange> versions) throws Exception {
        // Issue time is now in UTC; expiry adds the day count to a clone, so issued is left
        // unchanged.
        GregorianCalendar issued = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        GregorianCalendar expires = (GregorianCalendar) issued.clone();
        expires.add(GregorianCalendar.DATE, days);
        // Schema 3, with the given limit, core flag, DR and XDCR features and version ranges.
        License lic = new License(3, "Pro Edition", false, "Acme", issued, expires, 0, limit, core, "", dr, xdcr, versions);
        lic.buildAndSignLicense(pub, priv);
        File f = dir.resolve(name).toFile();
        lic.writeLicenseToFile(f);
        return f;
    }

    @Test
    void serverRefusesASelfMadeLicence() throws Exception {
        File f = licence("self.xml", 30, 4, false, true, true, null);
        // Runs the example in a child JVM with the same java.home and class path, with stderr
        // merged into stdout so all messages come through one stream.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "org.galdevo.examples.LicenseCheckExample", "start", f.getPath())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, p.waitFor());
        assertTrue(out.contains("invalid signature"), out);
        assertTrue(out.contains("Cannot find a valid license"), out);
        assertFalse(out.contains("licence valid"), out);
        // The in-process factory returns null for the same file instead of an API object.
        assertNull(ProLicensing.createLicenseApiImpl(f.getPath()));
    }

    // The tests below start behind the signature check: they parse a licence without verifying
    // it and call the validation rules directly.
    static LicenseApi parsed(File f) {
        LicenseApi api = new LicenseApi();
        // Parsing succeeds for a well-formed file even though verify fails, which lets the tests
        // below reach the rules.
        assertTrue(api.initializeFromFile(f));
        assertFalse(api.verify(), "only the vendor key verifies");
        return api;
    }

    static boolean valid(LicenseApi api, int hosts, int sitesPerHost, DrRoleType role) {
        // Always uses StartAction.CREATE; only the host count, sites per host and DR role change
        // between calls.
        return ProLicensing.validateLicense(api, hosts, sitesPerHost, role, StartAction.CREATE);
    }

    @Test
    void expiryIsTheEndOfTheExpiryDay() throws Exception {
        // Expired a day ago fails. Expiring today, with 0 days added, still passes although the
        // check runs after the issue time, so the cutoff is the end of the expiry day.
        assertFalse(valid(parsed(licence("old.xml", -1, 4, false, false, false, null)), 1, 8, DrRoleType.NONE));
        assertTrue(valid(parsed(licence("today.xml", 0, 4, false, false, false, null)), 1, 8, DrRoleType.NONE));
    }

    @Test
    void hostOrCoreLimit() throws Exception {
        LicenseApi hosts = parsed(licence("hosts.xml", 30, 2, false, false, false, null));
        // A host limit of 2 allows two hosts at any site count and refuses three even with one
        // site each.
        assertTrue(valid(hosts, 2, 100, DrRoleType.NONE));
        assertFalse(valid(hosts, 3, 1, DrRoleType.NONE));
        LicenseApi cores = parsed(licence("cores.xml", 30, 16, true, false, false, null));
        // A core limit of 16 allows 2 hosts times 8 sites = 16 and refuses 3 times 8 = 24, so
        // cores count as hosts times sites per host.
        assertTrue(valid(cores, 2, 8, DrRoleType.NONE));
        assertFalse(valid(cores, 3, 8, DrRoleType.NONE));
        // A missing licence is refused rather than throwing.
        assertFalse(valid(null, 1, 1, DrRoleType.NONE));
    }

    @Test
    void allowedVersions() throws Exception {
        // A range of 9.0 to 9.3 alone refuses the running version, and adding an open range from
        // 1.0 admits it. So the running version lies outside 9.0 to 9.3 and at or above 1.0.
        assertFalse(valid(parsed(licence("v9.xml", 30, 4, false, false, false,
                List.of(new VersionValidation.VersionRange("9.0", "9.3")))), 1, 8, DrRoleType.NONE));
        assertTrue(valid(parsed(licence("v1.xml", 30, 4, false, false, false,
                List.of(new VersionValidation.VersionRange("9.0", "9.3"), new VersionValidation.VersionRange("1.0", null)))), 1, 8, DrRoleType.NONE));
    }

    @Test
    void drRoleAgainstTheFeatures() throws Exception {
        LicenseApi none = parsed(licence("nodr.xml", 30, 4, false, false, false, null));
        // With no DR features the MASTER role is refused. With DR only, REPLICA passes but XDCR
        // fails, and XDCR needs the xdcr feature as well.
        assertFalse(valid(none, 1, 8, DrRoleType.MASTER));
        LicenseApi dr = parsed(licence("dr.xml", 30, 4, false, true, false, null));
        assertTrue(valid(dr, 1, 8, DrRoleType.REPLICA));
        assertFalse(valid(dr, 1, 8, DrRoleType.XDCR));
        assertTrue(valid(parsed(licence("xdcr.xml", 30, 4, false, true, true, null)), 1, 8, DrRoleType.XDCR));
    }
}
