/*
 * Immutable value for one replication row: the producing cluster id, the consumer cluster id, this
 * cluster's role state towards it, and the last error code as a byte.
 */
package org.galdevo.dr2;

import org.galdevo.DRRoleStats;

/** One DRPRODUCERCLUSTER row: this cluster's replication state towards one consumer cluster. */
public class DRProducerClusterStats {
    public final short clusterId;
    public final short consumerClusterId;
    public final DRRoleStats.State state;
    public final byte lastErrorCode;

    public DRProducerClusterStats(short clusterId, short consumerClusterId, DRRoleStats.State state, byte lastErrorCode) {
        this.clusterId = clusterId;
        this.consumerClusterId = consumerClusterId;
        this.state = state;
        this.lastErrorCode = lastErrorCode;
    }
}
