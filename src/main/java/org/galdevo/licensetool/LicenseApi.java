/*
 * Read-only accessors over a parsed license: issue and expiry dates, trial and edition flags, host
 * limit, feature permissions, licensee and issuer details, and signature and format fields. Only
 * verify declares a checked exception, so a failed check can surface as LicenseException rather
 * than as false.
 */
package org.galdevo.licensetool;

import java.io.File;
import java.util.Calendar;

/**
 * What the product asks of a license file. All methods but initializeFromFile need a license
 * initialized by it.
 */
public interface LicenseApi {
    boolean initializeFromFile(File license);
    Calendar expires();
    Calendar issued();
    boolean isAnyKindOfTrial();
    boolean isEnterpriseTrial();
    boolean isProTrial();
    boolean isAWSMarketplace();
    boolean isEnterprise();
    boolean isPro();
    int maxHostcount();
    boolean verify() throws LicenseException;
    boolean isCommandLoggingAllowed();
    boolean isDrReplicationAllowed();
    boolean isDrActiveActiveAllowed();
    String licensee();
    String note();
    boolean hardExpiration();
    boolean secondaryInitialization();
    String getSignature();
    String getLicenseType();
    boolean isUnrestricted();
    String getIssuerCompany();
    String getIssuerUrl();
    String getIssuerEmail();
    String getIssuerPhone();
    int getVersion();
    int getScheme();
}
