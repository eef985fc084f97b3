package org.galdevo.licensing;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;

/**
 * The server's licence check, as the host calls it: find and read the licence at start-up,
 * validate it once the catalog exists, and report on it.
 */
public interface Licensing {
    void readLicenseFile(GaldeVo.Configuration config);
    void stageLicenseFile();
    void validateLicense();
    void checkLicenseConsistency(ZooKeeper zk);
    boolean outputLicense(GaldeVo.Configuration config);
    String prepareLicenseUpdate(String newLicFile);
    String applyLicenseUpdate(String newLicFile);
    void logLicensingInfo();
    String getLicenseSummary();
    void populateLicenseInfo(VoltTable results);
    String getLicenseType();
    boolean isTrialLicense();
    String getLicensee();
    boolean isFeatureAllowed(String feature);
}
