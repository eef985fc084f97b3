// Stands in for the host server's export data source: the constants and states shared by the
// export modes.
package org.galdevo.export;

public class ExportDataSource {
    public static final long NULL_COMMITTED_SEQNO = -1L;

    public enum StreamStartAction {
        RECOVER, REJOIN, SNAPSHOT_RESTORE
    }

    public enum StreamStatus {
        ACTIVE, DROPPED, BLOCKED
    }
}
