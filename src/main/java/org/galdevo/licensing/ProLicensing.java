package org.galdevo.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.galdevo.RealGaldeVo;
import org.galdevo.StartAction;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.VoltFile;

public final class ProLicensing implements Licensing {

    private static final VoltLogger hostLog = new VoltLogger("LICENSING");
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");
    private static final String LICENSE_FILE_NAME = "license.xml";

    // 30 days to start warning about expiring pro licenses
    private static final int EXPIRATION_THRESHOLD = 60 * 24 * 30; // in minutes

    private GaldeVo.Configuration m_config;
    private LicenseApi m_licenseApi;
    private String m_licensePath;
    /**
     * This is true only when the license path came from the configuration rather than from the
     * default search.
     */
    private boolean m_pathFromConfig;
    /**
     * This is set only by validateLicense. It is false until validation succeeds and is reset to
     * false at the start of each validation.
     */
    private boolean m_valid;

    @Override
    public void readLicenseFile(GaldeVo.Configuration config) {
        // Clear all state in case this is called more than once
        m_licenseApi = null;
        m_licensePath = null;
        m_pathFromConfig = false;
        m_valid = false;

        if (!MiscUtils.isPro()) {
            GaldeVo.crashLocalGaldeVo("Internal error: not valid for Community Edition");
        }

        try {
            // save the config's reference for use later.
            m_config = config;
            findAndLoadLicense();
        } catch (Exception ex) {
            logError("Exception while attempting to load license file: %s", ex.getMessage());
            GaldeVo.crashLocalGaldeVo("Cannot find a valid license. See previous log messages for details.");
        }
    }

    /** Locate the GaldeVo license (check path from config, then default locations).  If we are running
     * the INITIALIZE command without a configured path, then we are successful if we find a valid license
     * anywhere (but we do not have to have a license at all in *any* directory).  Otherwise, it is fatal if
     * we cannot find a *valid* license in one of the default locations or at the path supplied
     * in the config.
     */
    private void findAndLoadLicense() {

        boolean mustLoad = true;
        boolean searchFailed = false;

        // For INITIALIZE without a path, a license is optional. The default search skips
        // voltdbroot, and a failed search is logged only as info.
        if (m_config.m_startAction == StartAction.INITIALIZE) {
            if (m_config.m_pathToLicense == null) {
                mustLoad = false;

                // build a list of the paths about which we issue messages
                List<String> noGood = new ArrayList<>();

                // customer didn't provide path to license, may go look in default directories
                if (!searchDefaultDirs(null, noGood)) {
                    logInfo("Unable to locate valid license file in default directories:\n\t%s", String.join("\n\t", noGood));
                    searchFailed = true;
                }
            } else {
                // if specified, license must exist, parse, and be valid.
                m_licenseApi = createLicenseApiImpl(m_config.m_pathToLicense, true);
                m_licensePath = m_config.m_pathToLicense;
                m_pathFromConfig = true;
            }
        } else {
            if (m_config.m_pathToLicense == null) {
                // build a list of the paths about which we issue messages
                List<String> noGood = new ArrayList<>();

                // customer didn't provide path to license, go look in default directories
                if (!searchDefaultDirs(m_config.m_galdevoRoot, noGood)) {
                    logError("Unable to locate valid license file in default directories:\n\t%s", String.join("\n\t", noGood));
                    searchFailed = true;
                }
            } else {
                // if specified, license must exist, parse, and be valid.
                m_licenseApi = createLicenseApiImpl(m_config.m_pathToLicense, true);
                m_licensePath = m_config.m_pathToLicense;
                m_pathFromConfig = true;
            }
        }

        if (m_licenseApi != null && m_licensePath != null) {
            // indicate which license has been loaded
            logInfo("Using GaldeVo license file %s", m_licensePath);
            // Full license details are logged only when the database is actually starting, not
            // during INITIALIZE.
            if (m_config.m_startAction != StartAction.INITIALIZE) {
                // log licensing information
                logLicensingInfo();
            }
            String type = m_licenseApi.getLicenseType();
            if (type == null || type.isEmpty()) {
                type = "Unknown";
            }
            String who = m_licenseApi.licensee();
            if (who == null || who.isEmpty()) {
                who = "Unknown";
            }
            consoleInfo("GaldeVo %s license, licensed to %s", type, who);
        }

        // The error message suggests --license only when the default-directory search was the
        // method that failed.
        if (mustLoad && m_licenseApi == null) {
            // no license could be loaded where one is required, that's fatal
            if (searchFailed) {
                logError("If you have a valid license, use the --license option to specify its path; otherwise, "
                       + "please contact info@licensing.example to request a license.");
            } else {
                logError("Please contact info@licensing.example to request a license.");
            }
            GaldeVo.crashLocalGaldeVo("Cannot find a valid license. See previous log messages for details.");
        }
    }

    /**
     * Attempt to load a valid permit from the default license paths (in order).
     * @param vdbRoot  if not {@code null}, the voltdbroot directory to search first
     * @param noGood  receives the paths which didn't yield valid permits
     * @return true on success; the search is aborted on first success
     */
    private boolean searchDefaultDirs(File vdbRoot, List<String> noGood) {
        String defaultNames[] = buildDefaultLicenseFilenames(vdbRoot);
        // Paths are tried in order, and the first valid license wins. Every path that fails, for
        // any reason, is added to noGood.
        for (String path : defaultNames) {
            LicenseApi api = createLicenseApiImpl(path, false);
            if (api != null) {
                m_licenseApi = api;
                m_licensePath = path;
                m_pathFromConfig = false;
                return true;
            } else {
                noGood.add(path);
            }
        }
        return false;
    }

    /**
     * Build default list of paths where a galdevo license might be present.
     * <p>
     *   The paths will be (in order)
     *   </br><code>{@code voltdbroot}/license.xml</code> (if {@code voltdbroot} is not {@code null})
     *   </br><code>user.dir/license.xml</code>
     *   </br><code>the GaldeVo jar's location/license.xml</code>
     *   </br><code>user.home/license.xml</code>
     * </p>
     * @param voltdbroot  if not {@code null}, the directory where galdevo_root files are located
     * @return a non-null array of paths with length from 2 to 4, inclusive
     */
    private static String[] buildDefaultLicenseFilenames(File voltdbroot) {
        // The array is sized for the most paths possible (voltdbroot, user.dir, jar location,
        // user.home). It is trimmed to the number actually filled at the return.
        String dirs[] = new String[4];
        int count = 0;
        if (voltdbroot != null) {
            dirs[count++] = new VoltFile(voltdbroot, LICENSE_FILE_NAME).getAbsolutePath();
        }
        dirs[count++] = System.getProperty("user.dir") + File.separator + LICENSE_FILE_NAME;

        try {
            // Where is GaldeVo.class located?
            String jarLoc = GaldeVo.class.getProtectionDomain()
                                        .getCodeSource()
                                        .getLocation()
                                        .toURI()
                                        .getPath();
            String jar = null;
            int lastSlashOff = jarLoc.lastIndexOf(File.separator);
            // If the location contains no File.separator, the license is looked for at the
            // file-system root.
            if (lastSlashOff < 0) {
                jar = File.separator + LICENSE_FILE_NAME;
            } else {
                jar = jarLoc.substring(0, lastSlashOff + 1) + LICENSE_FILE_NAME;
            }
            dirs[count++] = jar;
        } catch (URISyntaxException ex) {
            // can't find location of GaldeVo.jar for some reason, that's ok, just don't consult it.
        }
        dirs[count++] = System.getProperty("user.home") + File.separator + LICENSE_FILE_NAME;
        return Arrays.copyOf(dirs, count);
    }

    /**
     * The public entry point always logs a missing file.
     */
    public static LicenseApi createLicenseApiImpl(String pathToLicense) {
        return createLicenseApiImpl(pathToLicense, true);
    }

    /**
     * Attempt to load the given path as a License XML file, and if it's a valid license, return a LicenseApi instance
     * holding its data.
     *
     * @param pathToLicense
     *            the path to the License XML file
     * @param mustExist
     *            {@code true} to enable logging if the file doesn't exist, {@code false} if we don't care
     * @return a {@code LicenseApi} for the given license file, or {@code null} in case
     *         the license cannot be found or is invalid
     */
    private static LicenseApi createLicenseApiImpl(String pathToLicense, boolean mustExist) {
        LicenseApi licenseApi = new LicenseApi();
        File licenseFile = new File(pathToLicense);
        // The checks run in this order: file exists, then it parses, then its signature verifies.
        // mustExist controls only the missing-file error; parse and signature failures always log
        // a warning.
        if (!licenseFile.exists()) {
            if (mustExist) {
                logError("Unable to load license file '%s', file does not exist.", pathToLicense);
            }
            return null;
        }
        if (!licenseApi.initializeFromFile(licenseFile)) {
            logWarning("Unable to load license file '%s': could not parse license.", pathToLicense);
            return null;
        }

        if (!licenseApi.verify()) {
            logWarning("Unable to load license file '%s': invalid signature.", pathToLicense);
            return null;
        }

        return licenseApi;
    }

    @Override
    public void stageLicenseFile() {
        GaldeVo.crashLocalGaldeVo("No stageLicenseFile in this release");
    }

    @Override
    public void validateLicense() {
        m_valid = false;
        boolean globalFail = true;
        try {
            RealGaldeVo rvdb = (RealGaldeVo) GaldeVo.instance();
            DrRoleType drRole = DrRoleType.fromValue(rvdb.getCatalogContext().getCluster().getDrrole());
            int nodes = rvdb.getHostCount();
            // A join adds kfactor+1 hosts, so the limit is checked against the size after the
            // join. For example, 3 hosts with kfactor 1 are checked as 5.
            if (m_config.m_startAction == StartAction.JOIN) {
                int delta = rvdb.getCatalogContext().getDeployment().getCluster().getKfactor() + 1;
                logInfo("Expanding cluster: previous size %d, adding %d", nodes, delta);
                nodes += delta;
                // A failed join crashes only this node. The global crash below applies only when
                // this node is not joining, so a rejected joiner does not bring down the running
                // cluster.
                globalFail = false;
            }
            m_valid = validateLicense(m_licenseApi, nodes, m_config.m_sitesperhost, drRole, m_config.m_startAction);
        } catch (Exception ex) {
            GaldeVo.crashLocalGaldeVo("Exception while attempting to validate license", true, ex);
        }
        if (!m_valid) {
            String fail = "GaldeVo license constraints are not met.";
            if (globalFail) {
                // This is called before the local crash. The local crash still follows in case the
                // global call returns.
                GaldeVo.crashGlobalGaldeVo(fail, false, null);
            }
            GaldeVo.crashLocalGaldeVo(fail);
        }
    }

    public static boolean validateLicense(LicenseApi licenseApi,
                                          int numberOfNodes,
                                          int sitesPerHost,
                                          DrRoleType replicationRole,
                                          StartAction startAction) {
        if (licenseApi == null) {
            // no license - not valid.
            logError("No license API loaded; GaldeVo license is not valid.");
            return false;
        }

        // SimpleDateFormat is not thread-safe, so a new instance is created for each call rather
        // than shared.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        // The date is formatted before the expiry check because both the expired message and the
        // startup message use it.
        String expiresStr = sdf.format(licenseApi.expires().getTime());
        if (isExpired(licenseApi)) {
            String trial = licenseApi.isTrial() ? "trial " : "";
            logError("GaldeVo %slicense expired on %s.", trial, expiresStr);
            logError("Please contact info@licensing.example to request a new license.");
            return false;
        }

        // are we allowed to run this version at all?
        if (!thisVersionAllowed(licenseApi)) {
            String viol = "GaldeVo version %s is not permitted under the current license. "
                        + "Please contact GaldeVo at info@licensing.example.";
            logError(viol, GaldeVo.instance().getVersionString());
            return false;
        }

        String action = startAction.doesJoin() ? "join" : "start";
        // A license limits either cores or hosts, never both. Only the limit selected by
        // useCoreLimit is checked.
        if (licenseApi.useCoreLimit()) {
            // check maximum # sites
            int numberOfSites = numberOfNodes * sitesPerHost;
            if (numberOfSites > licenseApi.maxCorecount()) {
                String viol = "Attempting to %s using too many cores (%d, as %d hosts x %d sites per host). "
                            + "Current license only supports %d cores. "
                            + "Please contact GaldeVo at info@licensing.example.";
                logError(viol,
                         action, numberOfSites, numberOfNodes, sitesPerHost, licenseApi.maxCorecount());
                return false;
            }
        } else {
            // check maximum # hosts
            if (numberOfNodes > licenseApi.maxHostcount()) {
                String viol = "Attempting to %s with too many host nodes (%d). "
                            + "Current license only supports %d hosts. "
                            + "Please contact GaldeVo at info@licensing.example.";
                logError(viol, action, numberOfNodes, licenseApi.maxHostcount());
                return false;
            }
        }

        // check WAN replication
        if (!licenseApi.isDrReplicationAllowed()) {
            if (replicationRole != DrRoleType.NONE) {
                logError("GaldeVo license does not allow use of DR replication.");
                return false;
            }
        } else if (!licenseApi.isDrActiveActiveAllowed()) {
            if (replicationRole == DrRoleType.XDCR) {
                logError("GaldeVo license does not allow use of XDCR.");
                return false;
            }
        }

        // if we get here, the license is valid

        int minsLeft = remainingMinutes(licenseApi.expires());

        if (licenseApi.isTrial()) {
            consoleInfo("Starting GaldeVo with trial license. License expires on %s (%s remaining).",
                          expiresStr, minutesToString(minsLeft));
            consoleInfo("Please contact info@licensing.example to request a production license.");
        } else {
            String limit = licenseApi.useCoreLimit() ?
                String.format("%d cores", licenseApi.maxCorecount()) :
                String.format("%d nodes", licenseApi.maxHostcount());
            consoleInfo("Starting GaldeVo with valid commercial license."
                        +" License for %s expires on %s.",
                        limit, expiresStr);
            if (minsLeft < EXPIRATION_THRESHOLD) {
                consoleInfo("Warning: GaldeVo license expires in %s.", minutesToString(minsLeft));
            }
        }
        return true;
    }

    /**
     * Return the number of minutes remaining before the expiration time {@code exp}
     * has passed.  If the expiration time has passed, a non-positive number
     * is returned.
     * @param exp An expiration time
     * @return minutes until {@code exp} has passed, possibly negative or zero
     */
    private static int remainingMinutes(Calendar exp) {
        GregorianCalendar now = new GregorianCalendar(GaldeVo.REAL_DEFAULT_TIMEZONE);
        GregorianCalendar end = new GregorianCalendar(GaldeVo.REAL_DEFAULT_TIMEZONE);
        // The license is valid through the whole of its expiry date: the deadline is 23:59:59.000
        // on that calendar day, in GaldeVo.REAL_DEFAULT_TIMEZONE. Year, month and day are read from
        // exp in exp's own time zone and then applied in the default zone.
        end.set(exp.get(Calendar.YEAR), exp.get(Calendar.MONTH), exp.get(Calendar.DATE), 23, 59, 59);
        end.set(Calendar.MILLISECOND, 0);
        // Integer division truncates toward zero, so 59 seconds left gives 0 minutes, and
        // isExpired already treats 0 as expired. An expiry one day past the current moment gives
        // about 1440.
        long minsLeft = (end.getTime().getTime() - now.getTime().getTime())/(1000 * 60);
        // cast down, okay.
        return (int)Math.min(Math.max(minsLeft, Integer.MIN_VALUE), Integer.MAX_VALUE);

    }

    private static boolean isExpired(LicenseApi licenseApi) {
        return remainingMinutes(licenseApi.expires()) <= 0;
    }

    private static String minutesToString(int minsLeft) {
        // Zero and negative counts also take this branch, so an expired value prints as, for
        // example, "-5 minutes".
        if (minsLeft <= 60) {
            return String.format("%d minute%s", minsLeft, minsLeft == 1 ? "" : "s");
        }
        // Hours are rounded to the nearest hour, with halves rounding up. For example, 61 minutes
        // gives (61+30)/60 = 1 hour, and 90 minutes gives 2 hours.
        int hrsLeft = (minsLeft + 30)/60;
        if (hrsLeft <= 24) {
            return String.format("%d hour%s", hrsLeft, hrsLeft == 1 ? "" : "s");
        }
        // Days are rounded to the nearest day from the already rounded hours. For example, 1500
        // minutes gives 25 hours, then (25+12)/24 = 1 day, and 36 hours gives 2 days.
        int daysLeft = (hrsLeft + 12)/24;
        return String.format("%d day%s", daysLeft, daysLeft == 1 ? "" : "s");
    }

    private static boolean thisVersionAllowed(LicenseApi licenseApi) {
        boolean allowed = true;
        List<?> allowedVersions = licenseApi.getAllowedVersions();
        // A null or empty list of versions means every version is permitted. Otherwise the version
        // must fall in at least one range.
        if (allowedVersions != null && !allowedVersions.isEmpty()) {
            allowed = false;
            String thisVersion = GaldeVo.instance().getVersionString();
            for (Object obj : allowedVersions) {
                VersionValidation.VersionRange range = (VersionValidation.VersionRange)obj;
                boolean ok = VersionValidation.inRange(thisVersion, range);
                logInfo("Version check: %s in range %s? %s", thisVersion, range, ok);
                // The loop does not stop at the first match, so every range is checked and logged.
                allowed |= ok;
            }
        }
        return allowed;
    }

    @Override
    public void checkLicenseConsistency(ZooKeeper zk) {
        GaldeVo.crashLocalGaldeVo("No checkLicenseConsistency in this release");
    }

    @Override
    public boolean outputLicense(GaldeVo.Configuration config) {
        // A configuration already saved by readLicenseFile takes precedence over the one passed
        // in.
        if (m_config == null) {
            m_config = config;
        }

        File licFH = new VoltFile(m_licensePath != null ? m_licensePath : m_config.m_pathToLicense);
        if (!licFH.isFile() || !licFH.canRead()) {
            consoleError("Failed to get license %s", licFH.getAbsolutePath());
            return false;
        }
        // An output name of "-" means standard output.
        if (m_config.m_getOutput.equals("-")) {
            return copyToStdout(licFH);
        } else {
            return copyToFile(licFH, new File(m_config.m_getOutput), m_config.m_forceGetCreate);
        }
    }

    /**
     * Copy {@code source} to {@code target} and return {@code true} on success.
     * @param source  file to be copied
     * @param target  destination of copy (possible overwritten)
     * @param force   if true, will allow clobbering of {@code target} file
     *                if it exists
     * @return true on success
     */
    private static boolean copyToFile(File source, File target, boolean force) {
        // An existing target is refused unless force is set. With force, FileOutputStream
        // truncates the existing file.
        if (target.exists() && !force) {
            consoleError("Failed to save license, file already exists: %s", target);
            return false;
        }
        try (InputStream is = new FileInputStream(source);
                OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0){
                os.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            consoleError("Failed to copy license to %s: %s", target, ex.getMessage());
            return false;
        }
        consoleInfo("License saved as %s", target);
        return true;
    }

    /**
     * Dump contents of license to standard output.
     * @param source file to dump
     */
    private static boolean copyToStdout(File source) {
        // Only the input stream is closed; System.out stays open.
        try (InputStream is = new FileInputStream(source)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0){
                System.out.write(buffer, 0, length);
            }
        } catch (IOException ex) {
            consoleError("Failed to copy license to standard output: %s", ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public String prepareLicenseUpdate(String newLicFile) {
        return "INTERNAL ERROR - not implemented in this release";
    }

    @Override
    public String applyLicenseUpdate(String newLicFile) {
        return "INTERNAL ERROR - not implemented in this release";
    }

    @Override
    public void logLicensingInfo() {
        logLicensingInfo("License information");
    }

    /**
     * Any exception while gathering fields is downgraded to a warning, so logging can never stop
     * startup.
     */
    private void logLicensingInfo(String caption) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            logInfo("%s: %s %slicense, issued by %s to %s on %s", caption,
                      m_licenseApi.getLicenseType(),
                      m_licenseApi.isTrial() ? "trial " : "",
                      m_licenseApi.getIssuerCompany(),
                      m_licenseApi.licensee(),
                      sdf.format(m_licenseApi.issued().getTime()));
            logInfo("License key: %s", censorSignature(m_licenseApi.getSignature()));
            logInfo("License expires: %s%s", sdf.format(m_licenseApi.expires().getTime()), countdownStr(m_licenseApi));
            if (m_licenseApi.useCoreLimit()) {
                logInfo("License constraints: %s cores", limitStr(m_licenseApi.maxCorecount()));
            } else {
                logInfo("License constraints: %s hosts", limitStr(m_licenseApi.maxHostcount()));
            }
            if (m_licenseApi.isUnrestricted()) {
                logInfo("License features: Unrestricted");
            } else {
                logInfo("License features: CommandLogging=%s, DatabaseReplication=%s, DrActiveActive=%s",
                          m_licenseApi.isCommandLoggingAllowed(),
                          m_licenseApi.isDrReplicationAllowed(),
                          m_licenseApi.isDrActiveActiveAllowed());
            }
            String allowedVersions = VersionValidation.VersionRange.listToString(m_licenseApi.getAllowedVersions());
            if (allowedVersions != null) {
                logInfo("Licensed versions: %s", allowedVersions);
            }
        } catch (Exception ex) {
            logWarning("Exception while logging license information: %s", ex.getMessage());
        }
    }

    private static String countdownStr(LicenseApi licenseApi)
    {
        String str = "";
        int minsLeft = remainingMinutes(licenseApi.expires());
        // Trial licenses always show the countdown. Other licenses show it only within
        // EXPIRATION_THRESHOLD of expiry.
        if (minsLeft < EXPIRATION_THRESHOLD || licenseApi.isTrial()) {
            str = String.format(" (%s remaining)", minutesToString(minsLeft));
        }
        return str;
    }

    private static String limitStr(int n)
    {
        // Integer.MAX_VALUE is the value reported as "unlimited".
        return n == Integer.MAX_VALUE ? "unlimited" : String.valueOf(n);
    }

    @Override
    public String getLicenseSummary() {
        // On any exception, the summary is an empty string, not partial JSON. Only one of
        // corecount or hostcount appears, depending on the limit type.
        String info = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, yyyy");
            JSONObject jo = new JSONObject();
            jo.put("trial", m_licenseApi.isTrial());
            if (m_licenseApi.useCoreLimit()) {
                jo.put("corecount", m_licenseApi.maxCorecount());
            } else {
                jo.put("hostcount", m_licenseApi.maxHostcount());
            }
            jo.put("commandlogging", m_licenseApi.isCommandLoggingAllowed());
            jo.put("wanreplication", m_licenseApi.isDrReplicationAllowed());
            jo.put("expiration", sdf.format(m_licenseApi.expires().getTime()));
            jo.put("type", m_licenseApi.getLicenseType());
            info = jo.toString();
        } catch (Exception ex) {
            logWarning("Exception while summarizing license information: %s", ex.getMessage());
        }
        return info;
    }

    @Override
    public void populateLicenseInfo(VoltTable results) {
        // If an exception occurs, rows added before it remain in results.
        try {
            results.addRow("PERMIT_VERSION", Integer.toString(m_licenseApi.getVersion()));
            results.addRow("PERMIT_SCHEME", Integer.toString(m_licenseApi.getScheme()));
            addNotNull(results, "TYPE", m_licenseApi.getLicenseType());
            addNotNull(results, "ISSUER_COMPANY", m_licenseApi.getIssuerCompany());
            addNotNull(results, "ISSUER_EMAIL", m_licenseApi.getIssuerEmail());
            addNotNull(results, "ISSUER_URL", m_licenseApi.getIssuerUrl());
            addNotNull(results, "ISSUER_PHONE", m_licenseApi.getIssuerPhone());
            addNotNull(results, "ISSUE_DATE", m_licenseApi.issued());
            addNotNull(results, "LICENSEE", m_licenseApi.licensee());
            addNotNull(results, "EXPIRATION", m_licenseApi.expires());
            if (m_licenseApi.useCoreLimit()) {
                results.addRow("CORECOUNT_MAX", Integer.toString(m_licenseApi.maxCorecount()));
            } else {
                results.addRow("HOSTCOUNT_MAX", Integer.toString(m_licenseApi.maxHostcount()));
            }
            results.addRow("FEATURES_TRIAL", Boolean.toString(m_licenseApi.isTrial()));
            results.addRow("FEATURES_UNRESTRICTED", Boolean.toString(m_licenseApi.isUnrestricted()));
            results.addRow("FEATURES_COMMANDLOGGING", Boolean.toString(m_licenseApi.isCommandLoggingAllowed()));
            results.addRow("FEATURES_DRREPLICATION", Boolean.toString(m_licenseApi.isDrReplicationAllowed()));
            results.addRow("FEATURES_DRACTIVEACTIVE", Boolean.toString(m_licenseApi.isDrActiveActiveAllowed()));
            String allowedVersions = VersionValidation.VersionRange.listToString(m_licenseApi.getAllowedVersions());
            if (allowedVersions != null) {
                results.addRow("VERSIONS", allowedVersions);
            }
            addNotNull(results, "NOTE", m_licenseApi.note());
            addNotNull(results, "SIGNATURE", censorSignature(m_licenseApi.getSignature()));
        } catch (Exception ex) {
            logWarning("Exception while populating license information: %s", ex.getMessage());
        }
    }

    private void addNotNull(VoltTable results, String name, String value) {
        if (value != null) {
            results.addRow(name, value);
        }
    }

    private void addNotNull(VoltTable results, String name, Calendar value) {
        if (value != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d, yyyy");
            results.addRow(name, sdf.format(value.getTime()));
        }
    }

    private static String censorSignature(String sig) {
        String out = null;
        if (sig != null) {
            // Whitespace is removed first so that line breaks inside the signature do not count
            // toward its length.
            sig = sig.replaceAll("\\s+", "");
            int len = sig.length();
            // Only a signature longer than 32 characters produces output, shown as its first and
            // last 16 characters. For example, a 100-character signature becomes a 35-character
            // string. A shorter or null signature gives null, so the SIGNATURE row is omitted and
            // the log prints "null".
            if (len > 32) {
                out = sig.substring(0, 16) + "..." + sig.substring(len - 16, len);
            }
        }
        return out;
    }

    @Override
    public String getLicenseType() {
        return m_licenseApi.getLicenseType();
    }

    @Override
    public boolean isTrialLicense() {
        return m_licenseApi.isTrial();
    }

    @Override
    public String getLicensee() {
        return m_licenseApi.licensee();
    }

    /**
     * An unrecognised feature name is reported as not allowed.
     */
    @Override
    public boolean isFeatureAllowed(String feature) {
        switch(feature) {
        case "CMDLOG": return m_licenseApi.isCommandLoggingAllowed();
        case "DR": return m_licenseApi.isDrReplicationAllowed();
        case "XDCR": return m_licenseApi.isDrActiveActiveAllowed();
        default:
            logWarning("isFeatureAllowed called with unknown feature name '%s'", feature);
            return false;
        }
    }


    private static void logError(String str, Object... args) {
        hostLog.error(String.format(str, args));
    }

    private static void logWarning(String str, Object... args) {
        hostLog.warn(String.format(str, args));
    }

    private static void logInfo(String str, Object... args) {
        hostLog.info(String.format(str, args));
    }

    private static void consoleError(String str, Object... args) {
        consoleLog.error(String.format(str, args));
    }

    @SuppressWarnings("unused")
    private static void consoleWarning(String str, Object... args) {
        consoleLog.warn(String.format(str, args));
    }

    private static void consoleInfo(String str, Object... args) {
        consoleLog.info(String.format(str, args));
    }
}
