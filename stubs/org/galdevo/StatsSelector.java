// Stands in for the host server's statistics selectors.
package org.galdevo;

public enum StatsSelector {
    TABLE, INDEX, PROCEDURE, LATENCY_COMPRESSED, MEMORY, INITIATOR, IOSTATS, KSAFETY, PARTITIONCOUNT,
    REBALANCE, SNAPSHOTSTATUS, SYSTEMINFORMATION
}
