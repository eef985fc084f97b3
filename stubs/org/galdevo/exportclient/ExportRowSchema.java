// Stands in for the host server's export row schema: a stream's columns (the export metadata
// columns first) and the generation they belong to.
package org.galdevo.exportclient;

import java.util.List;

public class ExportRowSchema {
    /** The metadata columns every export row starts with. */
    public static final List<String> METADATA_COLUMNS = List.of(
            "TXN_ID", "TIMESTAMP", "SEQUENCE_NUMBER", "PARTITION_ID", "SITE_ID", "OPERATION");

    public final String tableName;
    public final int partitionId;
    public final long initialGenerationId;
    public final long generation;
    public final List<String> names;

    public ExportRowSchema(String tableName, int partitionId, long initialGenerationId, long generation,
            List<String> names) {
        this.tableName = tableName;
        this.partitionId = partitionId;
        this.initialGenerationId = initialGenerationId;
        this.generation = generation;
        this.names = names;
    }

    @Override
    public String toString() {
        return tableName + ":" + partitionId + " gen " + initialGenerationId + "/" + generation + " " + names;
    }
}
