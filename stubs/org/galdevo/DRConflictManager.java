// Stands in for the host server's hook for XDCR conflicts: the engine's conflict callback hands
// each conflict, as serialized meta and tuple tables, to the replication module's manager.
package org.galdevo;

import java.nio.ByteBuffer;

import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;

public interface DRConflictManager {
    int resolveConflict(int partitionId, int remoteClusterId, long remoteTimestamp,
            String tableName, DRRecordType action,
            DRConflictType deleteConflict, ByteBuffer existingMetaTableForDelete, ByteBuffer existingTupleTableForDelete,
            ByteBuffer expectedMetaTableForDelete, ByteBuffer expectedTupleTableForDelete,
            DRConflictType insertConflict, ByteBuffer existingMetaTableForInsert, ByteBuffer existingTupleTableForInsert,
            ByteBuffer newMetaTableForInsert, ByteBuffer newTupleTableForInsert);
}
