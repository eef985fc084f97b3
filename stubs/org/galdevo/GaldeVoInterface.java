// Stands in for the host server's view of the running node.
package org.galdevo;

public interface GaldeVoInterface {
    StatsAgent getStatsAgent();
    String getVersionString();
    GaldeVo.Configuration getConfig();
    org.voltcore.messaging.HostMessenger getHostMessenger();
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
}
