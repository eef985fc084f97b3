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
}
