// Stands in for the host server's contract of the DR consumer: what the producer side calls on the
// node's consumer (in XDCR the same node consumes).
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
}
