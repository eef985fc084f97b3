// Stands in for the host server's restore agent: the snapshot a recovery starts from.
package org.galdevo;

import java.util.Map;

public class RestoreAgent {
    public static class SnapshotInfo {
        public final long txnId;
        /** The last transaction id per partition that the snapshot covers. */
        public final Map<Integer, Long> partitionToTxnId;

        public SnapshotInfo(long txnId, Map<Integer, Long> partitionToTxnId) {
            this.txnId = txnId;
            this.partitionToTxnId = partitionToTxnId;
        }
    }
}
