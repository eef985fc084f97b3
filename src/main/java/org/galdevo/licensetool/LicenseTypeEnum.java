/*
 * Lists the license types and converts each one to and from a one-letter code and a display name,
 * and tells whether a type is a trial. The two from-methods accept any case and surrounding
 * whitespace, so the output of charCode and fullName always maps back. They reject any other text
 * with a RuntimeException.
 */
package org.galdevo.licensetool;

public enum LicenseTypeEnum {
    ENTERPRISE_LICENSE,
    PRO_LICENSE,
    TRIAL_LICENSE,
    PRO_TRIAL_LICENSE,
    AWS_LICENSE;

    /**
     * PRO_TRIAL_LICENSE maps to "r" because "p" already belongs to PRO_LICENSE, and the codes must
     * stay distinct for fromCharCode to map them back one to one.
     */
    String charCode() {
        switch (this) {
            case ENTERPRISE_LICENSE: return "e";
            case PRO_LICENSE: return "p";
            case TRIAL_LICENSE: return "t";
            case PRO_TRIAL_LICENSE: return "r";
            case AWS_LICENSE: return "a";
            // Every constant has a case above, so no current constant reaches this branch.
            default: throw new RuntimeException("oh no");
        }
    }

    static LicenseTypeEnum fromCharCode(String charCode) {
        // Example: " E " is lowercased and trimmed to "e" and yields ENTERPRISE_LICENSE; a null
        // argument throws NullPointerException before the switch.
        switch (charCode.toLowerCase().trim()) {
            case "e": return ENTERPRISE_LICENSE;
            case "p": return PRO_LICENSE;
            case "t": return TRIAL_LICENSE;
            case "r": return PRO_TRIAL_LICENSE;
            case "a": return AWS_LICENSE;
        }

        throw new RuntimeException("Unable to convert char: " + charCode + " to LicenseTypeEnum.");
    }

    String fullName() {
        switch (this) {
            case ENTERPRISE_LICENSE: return "Enterprise Edition";
            case PRO_LICENSE: return "Pro Edition";
            case TRIAL_LICENSE: return "Trial Edition";
            case PRO_TRIAL_LICENSE: return "Pro Trial Edition";
            case AWS_LICENSE: return "AWS Marketplace";
            default: throw new RuntimeException("oh no");
        }
    }

    static LicenseTypeEnum fromFullName(String name) {
        // Matching ignores case and outer spaces, so "PRO EDITION " maps to PRO_LICENSE.
        switch (name.toLowerCase().trim()) {
            case "enterprise edition": return ENTERPRISE_LICENSE;
            case "pro edition": return PRO_LICENSE;
            case "trial edition": return TRIAL_LICENSE;
            case "pro trial edition": return PRO_TRIAL_LICENSE;
            case "aws marketplace": return AWS_LICENSE;
        }

        throw new RuntimeException("Unable to convert name: \"" + name + "\" to LicenseTypeEnum.");
    }

    /**
     * Only the two trial types return true; all others fall through to false.
     */
    boolean isTrial() {
        switch (this) {
            case TRIAL_LICENSE:
            case PRO_TRIAL_LICENSE:
                return true;
        }
        return false;
    }
}
