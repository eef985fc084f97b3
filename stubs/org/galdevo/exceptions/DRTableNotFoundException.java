// Stands in for the host server's "DR table hash not found" failure of a binary log apply: the
// result table that tells the consumer which catalog version lacked the table.
package org.galdevo.exceptions;

import org.galdevo.VoltTable;
import org.galdevo.VoltType;

public class DRTableNotFoundException {
    public static VoltTable getClientResponseTable(long uniqueId, int catalogVersion) {
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("SOURCE_UNIQUEID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("CATALOG_VERSION", VoltType.INTEGER));
        t.addRow(uniqueId, catalogVersion);
        return t;
    }
}
