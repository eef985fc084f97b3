/*
 * Prompts on standard input for each license setting, offers defaults that depend on the chosen
 * type, derives an output file name and shows a summary to confirm. On approval it calls
 * License.create twice, first for the new-format file and then for a legacy-format copy with a
 * rewritten type code. All settings are locals reset at the top of an endless loop, so a bad
 * answer or a rejected summary starts over from the first question. The loop is left only by
 * returning after the create calls succeed or throw.
 */
package org.galdevo.licensetool;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Scanner;

public class CreateLicenseCLI {

    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);

        // Set up defaults
        Date today = new Date(System.currentTimeMillis());
        // The one formatter both prints and parses every date, so typed dates must match the
        // year-month-day pattern shown in the prompts.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // loop until the license is written; each restart resets the defaults
        while (true) {

            // defaults
            LicenseTypeEnum licenseType = LicenseTypeEnum.ENTERPRISE_LICENSE;
            boolean activePassive = false;
            boolean activeActive = false;
            String licensee = "";
            Date issueDate = null;
            // Calendar months are zero-based, so 1 is the second month. Only AWS licenses keep
            // this value, because every other type replaces it with the parsed expiration answer.
            Date expireDate = new GregorianCalendar(2050, 1, 1).getTime();
            boolean hardExpiration = true;
            int hostCount = 3;
            String note = "";
            // Placeholders only: both names are always recomputed from the answers before anything
            // is written.
            String filenameNew = "license-" + sdf.format(today) + ".xml";
            String filenameOld = "license-" + sdf.format(today) + ".legacy.xml";

            System.out.println("Welcome to the GaldeVo license creation tool.");
            System.out.println("Leave an answer blank to accept the default value in brackets.");
            System.out.println("Press CTRL-C to quit at any time.");

            // Determine license type
            System.out.print("\nWhat type of license is this\n" +
                    " 1) Enterprise license\n" +
                    " 2) Pro license\n" +
                    " 3) Enterprise Trial license\n" +
                    " 4) Pro Trial license\n" +
                    " 5) AWS Marketplace license\n" +
                    "Your choice: ");
            String choiceTemp = scanner.nextLine().trim();
            int licenseCode = 0;
            try {
                // A blank answer also fails to parse here, so the license type has no default and
                // must be typed.
                licenseCode = Integer.parseInt(choiceTemp);
            } catch (NumberFormatException e) {
                System.out.print("Invalid non-integer input. Restarting.\n\n");
                continue;
            }

            // Only choices 1 through 5 are accepted; for example, 6 prints the invalid-input
            // message and restarts the loop.
            if (licenseCode == 1) {
                licenseType = LicenseTypeEnum.ENTERPRISE_LICENSE;
            } else if (licenseCode == 2) {
                licenseType = LicenseTypeEnum.PRO_LICENSE;
            } else if (licenseCode == 3) {
                licenseType = LicenseTypeEnum.TRIAL_LICENSE;
            } else if (licenseCode == 4) {
                licenseType = LicenseTypeEnum.PRO_TRIAL_LICENSE;
            } else if (licenseCode == 5) {
                licenseType = LicenseTypeEnum.AWS_LICENSE;
            } else {
                System.out.printf("Invalid input %d. Restarting.\n\n", licenseCode);
                continue;
            }

            // Determine licensee
            if (licenseType.isTrial()) {
                licensee = "GaldeVo Trial User";
            }
            if (licenseType == LicenseTypeEnum.AWS_LICENSE) {
                licensee = "AWS Marketplace User";
            }
            System.out.print("\nWhat is the name of the licensee?");
            if (licensee.length() > 0) {
                System.out.printf(" [%s]", licensee);
            }
            System.out.print(": ");
            String licenseeTemp = scanner.nextLine().trim();
            if (licenseeTemp.length() > 0) {
                licensee = licenseeTemp;
            }

            // Determine issue date
            String defaultDate = sdf.format(today);
            System.out.println("\nPlease use YYYY-MM-DD format for dates.");
            System.out.printf("What should the issue date be [%s]: ", defaultDate);
            String issueDateTemp = scanner.nextLine().trim();
            // A blank answer means today.
            if (issueDateTemp.length() == 0) {
                issueDateTemp = defaultDate;
            }
            try {
                issueDate = sdf.parse(issueDateTemp);
            } catch (ParseException e) {
                System.out.printf("Input is not formatted properly: %s. Restarting.\n\n", issueDateTemp);
                continue;
            }

            // Determine expire date
            if (licenseType != LicenseTypeEnum.AWS_LICENSE) {
                System.out.println("\nPlease use YYYY-MM-DD format for dates.");
                String defaultExpirationCore = "";
                String defaultExpiration = "";
                // Only trials get a default, 70 days after today. Other types have an empty
                // default, so a blank answer hands an empty string to parse, which throws and
                // restarts the loop.
                if (licenseType.isTrial()) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(today.getTime());
                    cal.add(Calendar.DAY_OF_MONTH, 70);
                    defaultExpirationCore = sdf.format(cal.getTime());
                    defaultExpiration = " [" + defaultExpirationCore + "]";
                }
                System.out.printf("When should the license expire%s: ", defaultExpiration);
                String expireDateTemp = scanner.nextLine().trim();
                if (expireDateTemp.length() == 0) {
                    expireDateTemp = defaultExpirationCore;
                }
                try {
                    expireDate = sdf.parse(expireDateTemp);
                } catch (ParseException e) {
                    System.out.printf("Input is not formatted properly: %s. Restarting.\n\n", expireDateTemp);
                    continue;
                }

                // Determine soft vs hard
                String defaultExpirationType = "yes";
                System.out.printf("\nShould GaldeVo fail to start after expiration [%s]: ", defaultExpirationType);
                String expireTypeTemp = scanner.nextLine().trim().toLowerCase();
                if (expireTypeTemp.length() == 0) {
                    expireTypeTemp = defaultExpirationType;
                }
                // Any answer containing a "y" counts as hard: "no" gives soft, while "maybe" gives
                // hard.
                hardExpiration = expireTypeTemp.contains("y");
            }

            // Determine host count
            String defaultHostCount = "3";
            // Only TRIAL_LICENSE raises the default to 12; PRO_TRIAL_LICENSE keeps 3.
            if (licenseType == LicenseTypeEnum.TRIAL_LICENSE) {
                defaultHostCount = "12";
            }
            System.out.printf("\nHow many nodes will this license support [%s]:", defaultHostCount);
            String hostCountTemp = scanner.nextLine().trim();
            if (hostCountTemp.length() == 0) {
                hostCountTemp = defaultHostCount;
            }
            try {
                hostCount = Integer.parseInt(hostCountTemp);
            } catch (NumberFormatException e) {
                System.out.printf("Input is not an integer number: %s. Restarting.\n\n", hostCountTemp);
                continue;
            }

            // Determine WAN license
            System.out.print("\nDoes this license support multiple clusters?\n" +
                      " 1) Single cluster only\n" +
                      " 2) Active-passive replication\n" +
                      " 3) Active-active replication\n" +
                      "Your choice [1]: ");
            String wanTemp = scanner.nextLine().trim();
            if (wanTemp.length() == 0) {
                wanTemp = "1";
            }
            int wanType;
            try {
                wanType = Integer.parseInt(wanTemp);
            } catch (NumberFormatException e) {
                System.out.printf("Input is not an integer number: %s. Restarting.\n\n", wanTemp);
                continue;
            }
            // The levels are cumulative: 3 or more sets both flags, 2 sets only active-passive,
            // and 1 or less sets neither.
            if (wanType >= 2) {
                activePassive = true;
            }
            if (wanType >= 3) {
                activeActive = true;
            }

            // Determine "note"
            System.out.print("\nAdd an optional one-line note? Press return to leave empty\n: ");
            note = scanner.nextLine().trim();

            // determine filename

            // AWS licenses always use "GaldeVo" as the slug; others use the licensee name
            String slug = "GaldeVo";
            // Outside AWS, whitespace is stripped from the licensee, so "Example Org" gives
            // "ExampleOrg". An empty licensee gives "Anonymous" for non-trials. The trial default
            // licensee collapses back to "GaldeVo".
            if (licenseType != LicenseTypeEnum.AWS_LICENSE) {
                if (!licenseType.isTrial()) {
                    slug = "Anonymous";
                }
                if ((licensee != null) && (licensee.length() > 0)) {
                    slug = licensee.replaceAll("\\s", "");
                }
                if (slug.equals("GaldeVoTrialUser")) {
                    slug = "GaldeVo";
                }
            }

            // figure out the license type string
            String typeStr = "Enterprise";
            if (licenseType == LicenseTypeEnum.AWS_LICENSE) {
                typeStr = "AWS";
            }
            if (licenseType == LicenseTypeEnum.PRO_LICENSE) {
                typeStr = "Pro";
            }
            if (licenseType.isTrial()) {
                typeStr = "Trial";
            }

            // figure out the date string
            String dateStr = "Issued-" + sdf.format(issueDate);
            if (licenseType != LicenseTypeEnum.AWS_LICENSE) {
                dateStr = "Expires-" + sdf.format(expireDate);
            }

            filenameNew = String.format("%s-%s_%s.xml", slug, typeStr, dateStr);
            System.out.printf("\nFilename to write license to [%s]: ", filenameNew);
            String filenameTemp = scanner.nextLine().trim();
            // A typed name without the extension gets it added, so "custom" becomes "custom.xml",
            // which keeps the four-character cut below correct.
            if (filenameTemp.length() != 0) {
                filenameNew = filenameTemp;
                if (!filenameNew.endsWith(".xml")) filenameNew += ".xml";
            }
            assert(filenameNew.endsWith(".xml"));

            // Cuts the trailing ".xml" and appends ".legacy.xml", so "custom.xml" becomes
            // "custom.legacy.xml".
            filenameOld = filenameNew.substring(0, filenameNew.length() - 4) + ".legacy.xml";

            // print out all the choices for review
            System.out.println("\n== REVIEW YOUR CHOICES== \n");

            if (licenseType == LicenseTypeEnum.ENTERPRISE_LICENSE) {
                System.out.println("GaldeVo Commercial License:");
            }
            if (licenseType == LicenseTypeEnum.PRO_LICENSE) {
                System.out.println("GaldeVo Pro License:");
            }
            // Checked separately from the other headers because isTrial covers more than one enum
            // value.
            if (licenseType.isTrial()) {
                System.out.println("GaldeVo Trial License:");
            }
            if (licenseType == LicenseTypeEnum.AWS_LICENSE) {
                System.out.println("GaldeVo AWS Marketplace License:");
            }

            System.out.printf("  Issue Date: %s\n", sdf.format(issueDate));
            System.out.printf("  Licensee Name: %s\n", licensee);
            if (licenseType != LicenseTypeEnum.AWS_LICENSE) {
                System.out.printf("  Expiration Date: %s (%s)\n", sdf.format(expireDate), hardExpiration ? "hard" : "soft");
            }
            System.out.printf("  Host Count: %d\n", hostCount);
            System.out.printf("  Includes Active-Passive DR: %s\n", activePassive ? "yes" : "no");
            System.out.printf("  Includes Active-Active DR: %s\n", activeActive ? "yes" : "no");
            System.out.printf("  Note: %s\n", note.length() == 0 ? "<none>" : note);
            System.out.printf("  Filename (new format): %s\n", filenameNew);
            System.out.printf("  Filename (legacy format): %s\n", filenameOld);

            // get user approval for license choices
            System.out.print("\nIs this correct [yes]: ");
            String correctTemp = scanner.nextLine().trim().toLowerCase();
            if (correctTemp.length() == 0) {
                correctTemp = "yes";
            }
            // Any answer containing "y" approves. Anything else restarts the loop, and every
            // answer and default is lost.
            if (correctTemp.contains("y")) {

                // generate the license
                String[] createArgs = new String[] { "CreateLicenseCLI", filenameNew, licenseType.charCode(), licensee, sdf.format(issueDate),
                        sdf.format(expireDate), hardExpiration ? "true" : "false", String.valueOf(hostCount), note, activePassive ? "true" : "false", activeActive ? "true" : "false" };


                // Drops the tool-name slot, so every index here is one lower than in createArgs: 0
                // is the file name, 1 the type, 2 the licensee and 7 the note.
                String[] stringArgs = new String[createArgs.length - 1];
                for (int ii = 1; ii < createArgs.length; ii++) {
                    stringArgs[ii - 1] = String.valueOf(createArgs[ii]);
                }
                stringArgs[0] = "\"" + stringArgs[0] + "\"";
                // The CSV shows the type's full name instead of the short code passed to
                // License.create.
                stringArgs[1] = "\"" + licenseType.fullName() + "\"";
                stringArgs[2] = "\"" + stringArgs[2] + "\"";
                // The free-text fields are quoted so an embedded comma cannot split the CSV field.
                stringArgs[7] = "\"" + stringArgs[7] + "\"";

                String csvLine = String.join(",", stringArgs);
                System.out.println("\nCSV\n" + csvLine + "\n");

                try {
                    // Writes the new-format file first; if it throws, the legacy file is never
                    // attempted.
                    License.create(createArgs);

                    // write old format license file too
                    createArgs[1] = filenameOld;
                    // Trials and hard-expiring licenses get "x"; only a non-trial with soft
                    // expiration gets "o".
                    if (licenseType.isTrial() || hardExpiration) {
                        createArgs[2] = "x";
                    } else {
                        createArgs[2] = "o";
                    }
                    License.create(createArgs);
                } catch (FileNotFoundException e) {
                    System.err.println("Unable to create license. See error below.");
                    System.err.println(e.getMessage());
                    // Failures return instead of restarting, so all answers must be entered again
                    // in a new run.
                    return;
                } catch (LicenseException e) {
                    System.err.println("Unable to create license. See error below.");
                    e.printStackTrace();
                    return;
                } finally {
                    // Runs on success and on both caught failures. Closing this Scanner also
                    // closes System.in, so nothing can read the console afterwards.
                    scanner.close();
                }
                System.out.println("\nLicenses successfully written to disk.");
                // The scanner was already closed by the finally block, and a second close has no
                // effect.
                scanner.close();
                return;
            } else {
                System.out.println("\nLet's try again then...\n\n");
                continue;
            }
        } // end while
    }
}
