// Stands in for the host server's command log statistics source: its column names.
package org.galdevo;

public class CommandLogStats {
    public enum StatName {
        OUTSTANDING_BYTES, OUTSTANDING_TXNS, IN_USE_SEGMENT_COUNT, SEGMENT_COUNT, FSYNC_INTERVAL
    }
}
