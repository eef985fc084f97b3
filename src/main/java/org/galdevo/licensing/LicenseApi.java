/*
 * Holds one License parsed by initializeFromFile and exposes its fields through plain getters.
 * Parse and signature failures are logged at debug level on the LICENSING logger and reported as
 * false, never thrown, so callers see only success or failure.
 */
package org.galdevo.licensing;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.voltcore.logging.VoltLogger;
import org.galdevo.licensetool.LicenseApiImpl;

/**
 * The server's view of one licence file. All methods but initializeFromFile need a licence read
 * by it. The signature is checked against the vendor key embedded in the code, and no other.
 */
public class LicenseApi {
    /**
     * Null until initializeFromFile succeeds, and a failed parse leaves the earlier value in
     * place; the instance getters dereference it, so they throw NullPointerException if no file
     * was ever read.
     */
    private License m_license;

    public boolean initializeFromFile(File license) {
        try {
            m_license = new License(license);
            return true;
        } catch (LicenseException e) {
            new VoltLogger("LICENSING").debug("Unable to parse supplied license file.", e);
            return false;
        }
    }

    public boolean verify() {
        try {
            // A LicenseException during the check yields false, the same answer as a signature
            // that does not match.
            return m_license.verifySignature(LicenseApiImpl.m_publickey);
        } catch (LicenseException e) {
            new VoltLogger("LICENSING").debug("Unable to verify license signature.", e);
            return false;
        }
    }

    public String getLicenseType() { return m_license.typeString; }
    public String licensee() { return m_license.licensee; }
    public String note() { return m_license.note; }
    public String getSignature() { return m_license.signature; }
    /**
     * The issuer fields are static on License, so these four work even before any file is read.
     */
    public String getIssuerCompany() { return License.issuerCompany; }
    public String getIssuerEmail() { return License.issuerEmail; }
    public String getIssuerUrl() { return License.issuerUrl; }
    public String getIssuerPhone() { return License.issuerPhone; }
    public boolean isTrial() { return m_license.isTrial; }
    public boolean useCoreLimit() { return m_license.isCoreLimit; }
    public boolean isUnrestricted() { return m_license.unrestricted; }
    public boolean isCommandLoggingAllowed() { return m_license.commandLoggingEnabled; }
    public boolean isDrReplicationAllowed() { return m_license.activePassiveDREnabled; }
    public boolean isDrActiveActiveAllowed() { return m_license.activeActiveDREnabled; }
    /**
     * One stored limit serves both kinds: with isCoreLimit true and a limit of 16, maxCorecount
     * gives 16 and maxHostcount 0; with it false the two results swap.
     */
    public int maxCorecount() { return m_license.isCoreLimit ? m_license.hostOrCoreLimit : 0; }
    public int maxHostcount() { return m_license.isCoreLimit ? 0 : m_license.hostOrCoreLimit; }
    public int getVersion() { return m_license.version; }
    public int getScheme() { return m_license.scheme; }
    public Calendar issued() { return m_license.issued; }
    public Calendar expires() { return m_license.expires; }
    /** null when every version is allowed. */
    public List<VersionValidation.VersionRange> getAllowedVersions() { return m_license.allowedGaldevoVersions; }
}
