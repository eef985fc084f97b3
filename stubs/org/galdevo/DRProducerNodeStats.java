// Stands in for the host server's DR producer node statistics: one DRPRODUCERNODE row's values.
package org.galdevo;

public class DRProducerNodeStats {
    /** The row of a node whose producer is off. */
    public static final DRProducerNodeStats DISABLED_NODE_STATS = new DRProducerNodeStats((short) -1, (short) -1,
            DRRoleStats.State.DISABLED, "", Long.MIN_VALUE, Long.MIN_VALUE, 0, 0L);

    public final short clusterId;
    public final short consumerClusterId;
    public final DRRoleStats.State state;
    public final String syncSnapshotState;
    public final long rowsInSyncSnapshot;
    public final long rowsAckedForSyncSnapshot;
    public final int queueDepth;
    public final long remoteCreationTs;

    public DRProducerNodeStats(short clusterId, short consumerClusterId, DRRoleStats.State state,
            String syncSnapshotState, long rowsInSyncSnapshot, long rowsAckedForSyncSnapshot, int queueDepth,
            long remoteCreationTs) {
        this.clusterId = clusterId;
        this.consumerClusterId = consumerClusterId;
        this.state = state;
        this.syncSnapshotState = syncSnapshotState;
        this.rowsInSyncSnapshot = rowsInSyncSnapshot;
        this.rowsAckedForSyncSnapshot = rowsAckedForSyncSnapshot;
        this.queueDepth = queueDepth;
        this.remoteCreationTs = remoteCreationTs;
    }
}
