/*
 * Exposes the fields of a parsed License through the LicenseApi interface. All of it rests on the
 * single m_license field: initializeFromFile must succeed before any other instance method is
 * called, except the issuer accessors, or those reads hit a null reference. verify hands the
 * embedded hex-encoded public key to the License's own signature check. secondaryInitialization
 * adds an environment check that applies only to AWS-type licenses.
 */
package org.galdevo.licensetool;

import java.io.File;
import java.util.Calendar;

import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.AWSIdentityReader;

/**
 * LicenseTool implementation of LicenseApi.
 * Allows GaldeVo product to interact with a license file.
 */
public class LicenseApiImpl implements LicenseApi {
    // The license and its parameters.  All license methods rely on this object
    // being initialized via initializeFromFile()
    private License m_license = null;

    // Need this public key so that we verify the license before using it here
    public static final String m_publickey =
            "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D751229" +
            "52DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D" +
            "58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B" +
            "1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC302355413" +
            "5A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCC" +
            "B292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B979" +
            "94AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B4491671" +
            "23E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA3" +
            "7F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E" +
            "807B552564014C3BFECF492A0381850002818100EC07B7A0379689611E0F563ED8" +
            "805F7C395DEA7EF4F8F363A4F89697937760E1133DBDDFC30221A24CFDCF8BED01" +
            "E4F156C79F1E2E0A68671D1136A714582706E42146B7AB1D67A192DC4B89D4E027" +
            "2A07501E3C3C562E034EF701A1B090704EB69AF7CE851C9C19CDFAF42D6C609913" +
            "2ED11CD44B38C79BA23EE7B5AC175490";

    @Override
    public boolean initializeFromFile(File license)
    {
        // The field is assigned only when the License constructor returns normally, so a failed
        // parse keeps whatever value was there before and returns false.
        try {
            m_license = new License(license);
            return true;
        }
        catch (LicenseException e) {
            // The parse failure is logged only at debug level, so callers learn of it only through
            // the false result.
            VoltLogger log = new VoltLogger("HOST");
            log.debug("Unable to parse supplied license file.", e);
            return false;
        }
    }

    @Override
    public Calendar expires()
    {
        // Hands back the License's own Calendar reference, not a copy, so a caller that changes it
        // changes the loaded license.
        return m_license.expires;
    }

    @Override
    public Calendar issued()
    {
        return m_license.issued;
    }

    @Override
    public boolean isAnyKindOfTrial()
    {
        // Covers both TRIAL_LICENSE and PRO_TRIAL_LICENSE, unlike the two checks below, which each
        // test one type.
        return m_license.type.isTrial();
    }

    @Override
    public boolean isEnterpriseTrial()
    {
        return m_license.type == LicenseTypeEnum.TRIAL_LICENSE;
    }

    @Override
    public boolean isProTrial()
    {
        return m_license.type == LicenseTypeEnum.PRO_TRIAL_LICENSE;
    }

    @Override
    public boolean isAWSMarketplace() {
        return m_license.type == LicenseTypeEnum.AWS_LICENSE;
    }

    @Override
    public boolean isEnterprise()
    {
        return m_license.type == LicenseTypeEnum.ENTERPRISE_LICENSE;
    }

    @Override
    public boolean isPro()
    {
        return m_license.type == LicenseTypeEnum.PRO_LICENSE;
    }

    @Override
    public int maxHostcount()
    {
        return m_license.maxHostcount;
    }

    @Override
    public boolean verify() throws LicenseException
    {
        // The key is passed as hex text and the check itself happens inside License; any
        // LicenseException it raises reaches the caller.
        return m_license.verifySignature(m_publickey);
    }

    @Override
    public boolean isCommandLoggingAllowed()
    {
        return m_license.commandLoggingEnabled;
    }

    @Override
    public boolean isDrReplicationAllowed()
    {
        return m_license.activePassiveDREnabled;
    }

    @Override
    public boolean isDrActiveActiveAllowed()
    {
        return m_license.activeActiveDREnabled;
    }

    @Override
    public String licensee()
    {
        return m_license.licensee;
    }

    @Override
    public String note()
    {
        return m_license.note;
    }

    @Override
    public boolean hardExpiration()
    {
        return m_license.hardExpiration;
    }

    @Override
    public boolean secondaryInitialization()
    {
        // Only AWS-type licenses get this extra check, and every other type returns true.
        if (m_license.type == LicenseTypeEnum.AWS_LICENSE) {
            if (!AWSIdentityReader.verify()) {
                VoltLogger log = new VoltLogger("HOST");
                // This is logged at error level, unlike the debug-level parse failure, because the
                // license file loaded but is refused on this host.
                log.error("AWS licenses are only valid on paid GaldeVo AWS Marketplace instances.");
                return false;
            }
        }
        return true;
    }

    @Override
    public String getSignature()
    {
        return m_license.signature;
    }

    @Override
    public String getLicenseType()
    {
        // Returns the display name, e.g. "Pro Edition" for PRO_LICENSE, which
        // LicenseTypeEnum.fromFullName maps back to the constant.
        return m_license.type.fullName();
    }

    @Override
    public boolean isUnrestricted()
    {
        return m_license.unrestricted;
    }

    @Override
    public String getIssuerCompany()
    {
        // The issuer company, web address and email are fixed in this class and the phone comes
        // from a static on License, so none of the four need an initialized license.
        return "GaldeVo";
    }

    @Override
    public String getIssuerUrl()
    {
        return "http://vendor.example/";
    }

    @Override
    public String getIssuerEmail()
    {
        return "support@vendor.example";
    }

    @Override
    public String getIssuerPhone()
    {
        return License.issuerPhone;
    }

    @Override
    public int getVersion()
    {
        return m_license.version;
    }

    @Override
    public int getScheme()
    {
        return m_license.scheme;
    }
}
