// Example for job L5: makes a licence through licensing.License.create, then reads it back and
// verifies it with the public key file given. The signing key is the classpath resource
// org/galdevo/licensing/priv_test.key (made by licensing.Signer).
package org.galdevo.examples;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.galdevo.licensing.License;

public class LicenseLibraryExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.out.println("Usage: FILE PUBKEY SCHEMA(1-3) TYPE LICENSEE EXPIRES(YYYY-MM-DD) LIMIT [core] [DR|XDCR]");
            System.exit(-1);
        }
        Date expires = new SimpleDateFormat("yyyy-MM-dd").parse(args[5]);
        boolean core = args.length > 7 && args[7].equals("core");
        String dr = args.length > 7 + (core ? 1 : 0) ? args[7 + (core ? 1 : 0)] : null;
        String sig;
        try {
            sig = License.create(Integer.parseInt(args[2]), args[0], args[3], false, args[4], new Date(),
                    expires, 0, Integer.parseInt(args[6]), core, "", dr, null);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
            System.exit(-1);
            return;
        }
        System.out.println("written " + args[0] + ", signature " + sig);

        License lic = new License(new File(args[0]));
        System.out.printf("read back: %s, licensee %s, version %d, %s limit %d, expires %tF, DR %b, XDCR %b%n",
                lic.typeString, lic.licensee, lic.version, lic.isCoreLimit ? "core" : "host", lic.hostOrCoreLimit,
                lic.expires, lic.activePassiveDREnabled, lic.activeActiveDREnabled);
        System.out.println("valid: " + lic.verifySignature(new File(args[1])));
    }
}
