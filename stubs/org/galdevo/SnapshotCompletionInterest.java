// Stands in for the host server's snapshot completion notification contract.
package org.galdevo;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Both shorter event constructors leave requestId null, and the first also leaves nonce null. The
 * nonce-only form gives an empty, unmodifiable map of partition transaction ids, while the DR
 * tracker map always starts empty and can be changed.
 */
public interface SnapshotCompletionInterest {
    class SnapshotCompletionEvent {
        public final String nonce;
        public final Map<Integer, Long> partitionTxnIds;
        public final String requestId;
        public final boolean truncationSnapshot;
        public final boolean didSucceed;
        /** Per consumer partition: the DR trackers of each producer cluster's partitions. */
        public final Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>> drMixedClusterSizeConsumerState = new java.util.HashMap<>();

        public SnapshotCompletionEvent(Map<Integer, Long> partitionTxnIds, String requestId,
                boolean truncationSnapshot, boolean didSucceed) {
            this(null, partitionTxnIds, requestId, truncationSnapshot, didSucceed);
        }

        public SnapshotCompletionEvent(String nonce, Map<Integer, Long> partitionTxnIds, boolean didSucceed) {
            this(nonce, partitionTxnIds, null, false, didSucceed);
        }

        public SnapshotCompletionEvent(String nonce, boolean didSucceed) {
            this(nonce, Map.of(), null, false, didSucceed);
        }

        private SnapshotCompletionEvent(String nonce, Map<Integer, Long> partitionTxnIds, String requestId,
                boolean truncationSnapshot, boolean didSucceed) {
            this.nonce = nonce;
            this.partitionTxnIds = partitionTxnIds;
            this.requestId = requestId;
            this.truncationSnapshot = truncationSnapshot;
            this.didSucceed = didSucceed;
        }
    }

    CountDownLatch snapshotCompleted(SnapshotCompletionEvent event);
}
