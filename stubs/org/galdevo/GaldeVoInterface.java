// Stands in for the host server's view of the running node.
package org.galdevo;

import java.util.concurrent.ScheduledExecutorService;

import org.voltcore.messaging.HostMessenger;
import org.galdevo.elastic.ElasticService;
import org.galdevo.task.TaskManager;

public interface GaldeVoInterface {
    StatsAgent getStatsAgent();
    String getVersionString();
    GaldeVo.Configuration getConfig();
    HostMessenger getHostMessenger();
    SnapshotCompletionMonitor getSnapshotCompletionMonitor();
    boolean rejoining();
    boolean rejoinDataPending();
    void recoveryComplete(String requestId);
    CatalogContext getCatalogContext();
    CommandLog getCommandLog();
    ClientInterface getClientInterface();
    org.galdevo.iv2.Cartographer getCartographer();
    /** The node's DR consumer; null unless this cluster consumes. */
    ConsumerDRGateway getConsumerDRGateway();
    boolean getReplicationActive();
    void setReplicationActive(boolean active);
    /** When the cluster was first created (milliseconds). */
    long getClusterCreateTime();
    ElasticService getElasticService();
    ScheduledExecutorService getSES(boolean priority);
    NodeDRGateway getNodeDRGateway();
    TaskManager getTaskManager();
    void reportNodeStartupProgress(int completed, int total);
    void onExecutionSiteRejoinCompletion(long transferred);
    /** Export: the overflow (queue) folder, the topics folder and the cursor folder. */
    java.io.File getExportOverflowPath();
    java.io.File getTopicsDataPath();
    String getExportCursorPath();
    boolean isClusterComplete();
    org.galdevo.snmp.SnmpTrapSender getSnmpTrapSender();
    OperationMode getMode();
    /** Tells the node a DR sync snapshot finished loading. */
    void onSyncSnapshotCompletion();
    /** Runs work after delay, then every period (-1: once); the future cancels it. */
    java.util.concurrent.ScheduledFuture<?> scheduleWork(Runnable work, long initialDelay, long delay,
            java.util.concurrent.TimeUnit unit);
    /** Who the partition's scheduler tells when unique ids become durable (install or remove). */
    void configureDurabilityUniqueIdListener(int partition, org.galdevo.iv2.SpScheduler.DurableUniqueIdListener listener,
            boolean install);
    OpsAgent getOpsAgent(OpsSelector selector);
}
