// Stands in for the host server's snapshot completion notification contract.
package org.galdevo;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

public interface SnapshotCompletionInterest {
    class SnapshotCompletionEvent {
        public final Map<Integer, Long> partitionTxnIds;
        public final String requestId;
        public final boolean truncationSnapshot;
        public final boolean didSucceed;
        /** The snapshot's nonce (its request id unless given). */
        public final String nonce;
        /** Per consumer partition: the DR trackers of each producer cluster's partitions. */
        public final Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>> drMixedClusterSizeConsumerState;

        public SnapshotCompletionEvent(Map<Integer, Long> partitionTxnIds, String requestId,
                boolean truncationSnapshot, boolean didSucceed) {
            this(partitionTxnIds, requestId, truncationSnapshot, didSucceed, requestId, new java.util.HashMap<>());
        }

        public SnapshotCompletionEvent(Map<Integer, Long> partitionTxnIds, String requestId,
                boolean truncationSnapshot, boolean didSucceed, String nonce,
                Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>> drMixedClusterSizeConsumerState) {
            this.partitionTxnIds = partitionTxnIds;
            this.requestId = requestId;
            this.truncationSnapshot = truncationSnapshot;
            this.didSucceed = didSucceed;
            this.nonce = nonce;
            this.drMixedClusterSizeConsumerState = drMixedClusterSizeConsumerState;
        }
    }

    CountDownLatch snapshotCompleted(SnapshotCompletionEvent event);
}
