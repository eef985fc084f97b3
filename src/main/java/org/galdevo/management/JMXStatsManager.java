/*
 * Starts the JMX side of the server and keeps the list of beans to notify. initialize runs only
 * once. It creates the statistics, snapshot and system information beans over one shared stats
 * agent, opens an RMI registry on JMX_PORT and registers each bean as domain:type=name. It then
 * starts a password-checked RMI connector server on that same port. sendNotification walks the
 * registered beans and hands each the same running counter.
 */
package org.galdevo.management;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.voltcore.logging.VoltLogger;
import org.galdevo.StatsAgent;
import org.galdevo.StatsManager;
import org.galdevo.GaldeVo;

public class JMXStatsManager implements StatsManager {
    private static final VoltLogger HOST_LOG = new VoltLogger("HOST");
    public static final String STATISTICS_DOMAIN = "com.galdevo.statistics";
    public static final String SNAPSHOT_DOMAIN = "com.galdevo.snapshot";
    public static final String SYSINFO_DOMAIN = "com.galdevo.systeminformation";
    public static final String JMX_SYS_PROP = "volt.rmi.agent.port";
    /**
     * Read once when the class loads. It defaults to 9090, and a non-numeric property makes
     * parseInt throw, so the class fails to initialize.
     */
    public static final int JMX_PORT = Integer.parseInt(System.getProperty(JMX_SYS_PROP, "9090"));
    public static final String JMX_PASSWORD_FILE_PROP = "volt.rmi.password.file";

    // Number of notifications sent so far
    private long m_notificationCounter = 0L;

    // The stats agent
    private StatsAgent m_statsAgent = null;

    // The list of beans to notify
    private List<VoltMBeanBase> m_beans = null;

    public JMXStatsManager() {
        // Every bean built in initialize shares this one agent, taken from the server singleton.
        m_statsAgent = GaldeVo.instance().getStatsAgent();
        m_beans = new ArrayList<VoltMBeanBase>();
    }

    private boolean m_initialized = false;
    @Override
    public void initialize() throws JMException, IOException {
        // The check and the set happen under the lock, so two concurrent callers cannot both
        // register. The flag is set before any work, so a call that throws later still leaves it
        // set, and later calls return at once.
        synchronized (this) {
            if (m_initialized) {
                HOST_LOG.debug("Skipping JMXStatsManager registration - already initialized.");
                return;
            }
            m_initialized = true;
        }

        final TableStatistics tableStats = new TableStatistics(m_statsAgent);
        final ProcedureStatistics procedureStats = new ProcedureStatistics(m_statsAgent);
        final LatencyStatistics latencyStats = new LatencyStatistics(m_statsAgent);
        final NodeMemoryStatistics nodeMemoryStats = new NodeMemoryStatistics(m_statsAgent);
        final RebalanceStatistics rebalanceStats = new RebalanceStatistics(m_statsAgent);
        final KSafetyStatistics kSafetyStats = new KSafetyStatistics(m_statsAgent);
        final PartitionCountStatistics partititionCountStats = new PartitionCountStatistics(m_statsAgent);
        final SnapshotStatus snapshotStatus = new SnapshotStatus(m_statsAgent);
        final SystemInformation sysInfo = new SystemInformation(m_statsAgent);

        final MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

        // Create the RMI registry
        try {
            LocateRegistry.createRegistry(JMX_PORT);
        } catch (RemoteException e1) {
            HOST_LOG.error("JMX service unable to bind to port " + JMX_PORT);
            HOST_LOG.debug("Unable to register JMX endpoint for GaldeVo server on port " + JMX_PORT +
                    ". Verify that port is not in use or configure a different JMX port using -D" + JMX_SYS_PROP + " when starting GaldeVo. Error message: " +
                    e1.getMessage()
                    );
            // The exception is rethrown after logging, so initialize fails instead of going on
            // without a registry.
            throw e1;
        }

        // Pairs a bean with the domain and type that form its ObjectName.
        final class RegTuple {
            public final VoltMBeanBase bean;
            public final String domain;
            public final String type;

            public RegTuple(final VoltMBeanBase aBean, final String aDomain, final String aType) {
                bean = aBean;
                domain = aDomain;
                type = aType;
            }
        }

        final RegTuple regs[] = {
                new RegTuple(tableStats, STATISTICS_DOMAIN, "Table"),
                new RegTuple(procedureStats, STATISTICS_DOMAIN, ProcedureStatistics.TYPE),
                new RegTuple(latencyStats, STATISTICS_DOMAIN, LatencyStatistics.TYPE),
                new RegTuple(nodeMemoryStats, STATISTICS_DOMAIN, NodeMemoryStatistics.TYPE),
                new RegTuple(rebalanceStats, STATISTICS_DOMAIN, "Rebalance"),
                new RegTuple(kSafetyStats, STATISTICS_DOMAIN, KSafetyStatistics.TYPE),
                new RegTuple(partititionCountStats, STATISTICS_DOMAIN, PartitionCountStatistics.TYPE),
                new RegTuple(snapshotStatus, SNAPSHOT_DOMAIN, "Status"),
                new RegTuple(sysInfo, SYSINFO_DOMAIN, "Information"),

        };

        for (int ii = 0; ii < regs.length; ii++) {
            // For example, the procedure bean gets the name com.galdevo.statistics:type=Procedure.
            final String beanname = regs[ii].domain + ":type=" + regs[ii].type;
            try {
                mbeanServer.registerMBean( regs[ii].bean, ObjectName.getInstance(beanname));
                // Only beans whose registration succeeded are added, so sendNotification reaches
                // just those.
                m_beans.add(regs[ii].bean);
            } catch (InstanceAlreadyExistsException ex) {
                HOST_LOG.fatal("Invalid double registration of JMX bean " + beanname + " " + ex.getMessage());
                // A name that is already taken stops initialize; beans registered before it stay
                // registered and listed.
                throw ex;
            }
        }

        // If volt.rmi.server.hostname is set, it overrides the local host name lookup.
        String hostname = System.getProperty("volt.rmi.server.hostname");
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                HOST_LOG.error("Can not resolve RMI server hostname while staring RMI server. JMX will be disabled and management tools may not function.");
                HOST_LOG.info("You can configure a different hostname using -Dvolt.rmi.server.hostname when starting GaldeVo.");
                throw e;
            }
        }
        JMXServiceURL jmxServiceURL  = new JMXServiceURL (
                "service:jmx:rmi://" + hostname + ":" + JMX_PORT + "/jndi/rmi://" + hostname + ":" + JMX_PORT + "/jmxrmi");
        // Clients log in as a user of the password file (lines "user password"); without one, none can.
        Map<String, Object> env = new HashMap<>();
        // volt.rmi.password.file chooses the file; otherwise the default jmxremote.password under
        // the running Java home is used.
        env.put("jmx.remote.x.password.file", System.getProperty(JMX_PASSWORD_FILE_PROP,
                System.getProperty("java.home") + "/conf/management/jmxremote.password"));
        final JMXConnectorServer jmxServer =
            JMXConnectorServerFactory.newJMXConnectorServer (jmxServiceURL, env, mbeanServer);

        // Starting binds the connector into the registry created above, after which remote clients
        // can reach the registered beans.
        jmxServer.start();
    }

    @Override
    public void sendNotification() {
        // Every registered bean is handed the same counter value, so the first round sends 0 to
        // each.
        for (final VoltMBeanBase mb : m_beans) {
            mb.sendNotification(m_notificationCounter);
        }
        // The counter goes up once per round, not once per bean.
        ++m_notificationCounter;
    }
}
