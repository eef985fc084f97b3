// Stands in for the host server's contract of the DR consumer: what the producer side calls on the
// node's consumer (in XDCR the same node consumes), and what the host calls to start, run and stop it.
package org.galdevo;

import java.util.concurrent.ExecutionException;

import org.galdevo.ProducerDRGateway.MeshMemberInfo;

public interface ConsumerDRGateway {
    void restart(boolean isBlocking) throws InterruptedException, ExecutionException;
    void deactivateConsumerDispatcher(byte producerClusterId);
    void resetDrAppliedTracker(byte clusterId);
    void producerTopologyUpdated(MeshMemberInfo existingCluster);
    void queueStartCursors(MeshMemberInfo newMeshMember);
    void startConsumerDispatcher(MeshMemberInfo member);
    void populateEmptyTrackersIfNeeded(byte producerClusterId, int producerPartitionCount);
    void acceptPromotion();
    void updateCatalog(CatalogContext catalog, String newConnectionSource, byte snapshotSource);
    void swapTables(java.util.Set<org.voltcore.utils.Pair<String, Long>> swappedTables);
    java.util.Map<Byte, DRRoleStats.State> getStates();
    void setInitialConversationMembership(byte dataSourceCluster, java.util.List<MeshMemberInfo> expectedClusterMembers);
    void initialize(StartAction startAction, boolean doActualRecover);
    void shutdown(boolean isRestart, boolean isBlocking) throws InterruptedException, ExecutionException;
    DRConsumerMpCoordinator getDRConsumerMpCoordinator();
    void clusterUnrecoverable(byte clusterId, Throwable t);
    boolean isSafeForReset(byte clusterId);
    void pauseConsumerDispatcher(byte clusterId);
    void resumeConsumerDispatcher(byte clusterId);
    void addLocallyLedPartition(int partitionId);
    void dropLocal();
    boolean isSafeForDropLocal();
    void handleProducerClusterElasticChange(byte producerClusterId, int newProducerPartitionCount);
    void logActiveConversations();
}
