// Stands in for the host server's command log replay contract, which the module implements.
package org.galdevo;

import java.util.Map;

import org.galdevo.dtxn.TransactionCreator;
import org.json_voltpatches.JSONObject;
import org.voltcore.utils.InstanceId;

public interface CommandLogReinitiator {
    interface Callback {
        void onReplayCompletion();
    }

    void setCallback(Callback callback);
    void setInitiator(TransactionCreator initiator);
    void generateReplayPlan(long snapshotInstanceIdTimestamp, long snapshotTxnId, int partitionCount,
            boolean isMPINode, JSONObject elasticOperationMetadata);
    void setSnapshotTxnId(RestoreAgent.SnapshotInfo snapshotInfo);
    void initPartitionTracking();
    void replay();
    boolean hasReplayedSegments();
    boolean hasReplayedTxns();
    Long getMaxLastSeenTxn();
    InstanceId getInstanceId();
    Map<Integer, Long> getMaxLastSeenTxnByPartition();
    void returnAllSegments();
    void resumeElasticOperationIfNecessary();
}
