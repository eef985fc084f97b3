// Stands in for the host server's running node: cluster size, catalog, statistics agent, start-up
// configuration, messenger and snapshot completion monitor; it never rejoins. The host sets the
// command log, client interface, cartographer and DR consumer it starts; replication is inactive
// until DR activates it.
package org.galdevo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.galdevo.elastic.ElasticService;
import org.galdevo.task.TaskManager;

import org.galdevo.catalog.Cluster;
import org.galdevo.compiler.deploymentfile.ClusterType;
import org.galdevo.compiler.deploymentfile.DeploymentType;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.iv2.Cartographer;

public class RealGaldeVo implements GaldeVoInterface {
    public static final String VERSION = "1.0";

    private final int m_hostCount;
    private final CatalogContext m_catalogContext;
    private final StatsAgent m_statsAgent = new StatsAgent();
    private final GaldeVo.Configuration m_config = new GaldeVo.Configuration();
    private final SnapshotCompletionMonitor m_snapshotMonitor = new SnapshotCompletionMonitor();
    private HostMessenger m_hostMessenger;
    private CommandLog m_commandLog;
    private ClientInterface m_clientInterface;
    private Cartographer m_cartographer = new Cartographer();
    private ConsumerDRGateway m_consumerDRGateway;
    private volatile boolean m_replicationActive = false;
    private final long m_clusterCreateTime = System.currentTimeMillis();
    private final TaskManager m_taskManager = new TaskManager();
    private final ScheduledExecutorService m_ses = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Periodic work");
        t.setDaemon(true);
        return t;
    });
    private ElasticService m_elasticService;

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

    public void setClientInterface(ClientInterface clientInterface) {
        m_clientInterface = clientInterface;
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

    public void setConsumerDRGateway(ConsumerDRGateway gateway) {
        m_consumerDRGateway = gateway;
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

    public void setElasticService(ElasticService service) {
        m_elasticService = service;
    }

    @Override
    public ElasticService getElasticService() {
        return m_elasticService;
    }

    @Override
    public ScheduledExecutorService getSES(boolean priority) {
        return m_ses;
    }

    private NodeDRGateway m_nodeDRGateway;

    /** The node's producer; null (the default) when DR is off on this node. */
    public void setNodeDRGateway(NodeDRGateway gateway) {
        m_nodeDRGateway = gateway;
    }

    @Override
    public NodeDRGateway getNodeDRGateway() {
        return m_nodeDRGateway;
    }

    @Override
    public TaskManager getTaskManager() {
        return m_taskManager;
    }

    @Override
    public void reportNodeStartupProgress(int completed, int total) {
        new VoltLogger("HOST").info("Node startup progress: " + completed + " of " + total + " sites joined");
    }

    @Override
    public void onExecutionSiteRejoinCompletion(long transferred) {
        new VoltLogger("HOST").info("All sites of this node have joined");
    }

    /** The export folders, under the node's root folder. */
    @Override
    public java.io.File getExportOverflowPath() {
        return new java.io.File(m_config.m_galdevoRoot, "export_overflow");
    }

    @Override
    public java.io.File getTopicsDataPath() {
        return new java.io.File(m_config.m_galdevoRoot, "topics_overflow");
    }

    @Override
    public String getExportCursorPath() {
        return new java.io.File(m_config.m_galdevoRoot, "export_cursor").getPath();
    }

    /** Every host of the cluster is up. */
    @Override
    public boolean isClusterComplete() {
        return true;
    }

    /** No SNMP here. */
    @Override
    public org.galdevo.snmp.SnmpTrapSender getSnmpTrapSender() {
        return null;
    }

    private volatile OperationMode m_mode = OperationMode.RUNNING;

    @Override
    public OperationMode getMode() {
        return m_mode;
    }

    public void setMode(OperationMode mode) {
        m_mode = mode;
    }

    @Override
    public void onSyncSnapshotCompletion() {
        new VoltLogger("HOST").info("DR sync snapshot loaded");
    }

    @Override
    public java.util.concurrent.ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long delay,
            java.util.concurrent.TimeUnit unit) {
        if (delay > 0) {
            return m_ses.scheduleWithFixedDelay(work, initialDelay, delay, unit);
        }
        return m_ses.schedule(work, initialDelay, unit);
    }

    private final java.util.Map<Integer, org.galdevo.iv2.SpScheduler.DurableUniqueIdListener> m_durabilityListeners =
            new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void configureDurabilityUniqueIdListener(int partition,
            org.galdevo.iv2.SpScheduler.DurableUniqueIdListener listener, boolean install) {
        if (install) {
            m_durabilityListeners.put(partition, listener);
        } else {
            m_durabilityListeners.remove(partition, listener);
        }
    }

    @Override
    public OpsAgent getOpsAgent(OpsSelector selector) {
        return new OpsAgent(m_statsAgent);
    }
}
