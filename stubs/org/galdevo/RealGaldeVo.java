// Stands in for the host server's running node: cluster size, catalog, statistics agent, start-up
// configuration, messenger and snapshot completion monitor; it never rejoins. The host sets the
// command log, client interface, cartographer and DR consumer it starts; replication is inactive
// until DR activates it.
package org.galdevo;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.iv2.Cartographer;
import org.voltcore.messaging.HostMessenger;

public class RealGaldeVo implements GaldeVoInterface {
    public static final String VERSION = "1.0";

    private final int m_hostCount;
    private final CatalogContext m_catalogContext;
    private final StatsAgent m_statsAgent = new StatsAgent();
    private final GaldeVo.Configuration m_config = new GaldeVo.Configuration();
    private final SnapshotCompletionMonitor m_snapshotMonitor = new SnapshotCompletionMonitor();
    private HostMessenger m_hostMessenger;
    private CommandLog m_commandLog;
    private ClientInterface m_clientInterface = new ClientInterface();
    private Cartographer m_cartographer = new Cartographer();
    private ConsumerDRGateway m_consumerDRGateway;
    private volatile boolean m_replicationActive = false;
    private final long m_clusterCreateTime = System.currentTimeMillis();

    /** One host, no replication, k-factor 0. */
    public RealGaldeVo() {
        this(1, new CatalogContext(new Cluster(DrRoleType.NONE.value()), new DeploymentType(new ClusterType(0))));
    }

    public RealGaldeVo(int hostCount, CatalogContext catalogContext) {
        m_hostCount = hostCount;
        m_catalogContext = catalogContext;
    }

    public int getHostCount() {
        return m_hostCount;
    }

    @Override
    public CatalogContext getCatalogContext() {
        return m_catalogContext;
    }

    @Override
    public StatsAgent getStatsAgent() {
        return m_statsAgent;
    }

    @Override
    public String getVersionString() {
        return VERSION;
    }

    @Override
    public GaldeVo.Configuration getConfig() {
        return m_config;
    }

    /** The host creates its messenger at start-up. */
    public void setHostMessenger(HostMessenger hostMessenger) {
        m_hostMessenger = hostMessenger;
    }

    @Override
    public HostMessenger getHostMessenger() {
        return m_hostMessenger;
    }

    @Override
    public SnapshotCompletionMonitor getSnapshotCompletionMonitor() {
        return m_snapshotMonitor;
    }

    @Override
    public boolean rejoining() {
        return false;
    }

    @Override
    public boolean rejoinDataPending() {
        return false;
    }

    @Override
    public void recoveryComplete(String requestId) {
    }

    public void setCommandLog(CommandLog commandLog) {
        m_commandLog = commandLog;
    }

    @Override
    public CommandLog getCommandLog() {
        return m_commandLog;
    }

    @Override
    public ClientInterface getClientInterface() {
        return m_clientInterface;
    }

    @Override
    public Cartographer getCartographer() {
        return m_cartographer;
    }

    @Override
    public ConsumerDRGateway getConsumerDRGateway() {
        return m_consumerDRGateway;
    }

    @Override
    public boolean getReplicationActive() {
        return m_replicationActive;
    }

    @Override
    public void setReplicationActive(boolean active) {
        m_replicationActive = active;
    }

    @Override
    public long getClusterCreateTime() {
        return m_clusterCreateTime;
    }
}
