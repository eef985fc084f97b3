package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.compiler.DDLCompiler;
import org.junit.jupiter.api.Test;

/** D5: the default resolver's decision per conflict type, as bits ACCEPT_CHANGE (1) and CONVERGENT (2). */
public class DRConflictManagerTest {
    private static final int ACCEPT = 1, CONVERGENT = 2;
    private final DRConflictManagerImpl m_manager = new DRConflictManagerImpl();

    private static ByteBuffer table(VoltTable t) {
        ByteBuffer buf = ByteBuffer.allocate(t.getSerializedSize());
        t.flattenToBuffer(buf);
        buf.flip();
        return buf;
    }

    private static ByteBuffer meta(int clusterId, long ts, boolean onPk) {
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo(DDLCompiler.DR_CLUSTER_ID_COLUMN_NAME, VoltType.TINYINT),
                new VoltTable.ColumnInfo(DDLCompiler.DR_TIMESTAMP_COLUMN_NAME, VoltType.BIGINT),
                new VoltTable.ColumnInfo(DDLCompiler.DR_CONFLICTS_ON_PK_COLUMN_NAME, VoltType.TINYINT));
        t.addRow(clusterId, ts, onPk ? 1 : 0);
        return table(t);
    }

    private static ByteBuffer tuple(String v) {
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("V", VoltType.STRING));
        t.addRow(v);
        return table(t);
    }

    private int insert(int remoteCluster, long remoteTs, int localCluster, long localTs, boolean onPk) {
        return m_manager.resolveConflict(0, remoteCluster, remoteTs, "T", DRRecordType.INSERT,
                DRConflictType.NO_CONFLICT, null, null, null, null,
                DRConflictType.CONSTRAINT_VIOLATION, meta(localCluster, localTs, onPk), tuple("local"),
                meta(remoteCluster, remoteTs, false), tuple("remote"));
    }

    private int update(DRConflictType deleteType, int remoteCluster, long remoteTs, int localCluster, long localTs) {
        boolean missing = deleteType == DRConflictType.EXPECTED_ROW_MISSING;
        return m_manager.resolveConflict(0, remoteCluster, remoteTs, "T", DRRecordType.UPDATE,
                deleteType, missing ? null : meta(localCluster, localTs, false), missing ? null : tuple("local"),
                meta(localCluster, 0, false), tuple("old"),
                DRConflictType.NO_CONFLICT, null, null, meta(remoteCluster, remoteTs, false), tuple("remote"));
    }

    @Test
    public void lastWriterWinsPerConflictType() {
        // insert/insert on the primary key: later timestamp wins, a tie goes to the higher cluster id
        assertEquals(ACCEPT | CONVERGENT, insert(2, 1000, 1, 900, true));
        assertEquals(CONVERGENT, insert(1, 1000, 2, 1000, true));
        assertEquals(ACCEPT | CONVERGENT, insert(2, 1000, 1, 1000, true));
        // a clash on another unique key is rejected and flagged divergent
        assertEquals(0, insert(2, 1000, 1, 900, false));
        // update/update: the local row changed after the remote's expected version
        assertEquals(CONVERGENT, update(DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, 2, 1000, 1, 1200));
        assertEquals(ACCEPT | CONVERGENT, update(DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, 2, 1000, 1, 900));
        // update of a row deleted here cannot be resolved: rejected and divergent
        assertEquals(0, update(DRConflictType.EXPECTED_ROW_MISSING, 2, 1000, 1, 900));
        // delete of a missing row: nothing to apply, the clusters agree the row is gone
        assertEquals(CONVERGENT, m_manager.resolveConflict(0, 2, 1000, "T", DRRecordType.DELETE,
                DRConflictType.EXPECTED_ROW_MISSING, null, null, meta(1, 0, false), tuple("old"),
                DRConflictType.NO_CONFLICT, null, null, null, null));
        // a delete whose row was changed here is applied by the default resolver
        assertEquals(ACCEPT | CONVERGENT, m_manager.resolveConflict(0, 2, 1000, "T", DRRecordType.DELETE,
                DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, meta(1, 1200, false), tuple("local"),
                meta(1, 0, false), tuple("old"),
                DRConflictType.NO_CONFLICT, null, null, null, null));
    }

    @Test
    public void naiveResolverLeavesConflictsUnresolved() {
        m_manager.setDRConflictResolver(NaiveDRConflictResolver.class);
        // a resolvable conflict left unresolved is ignored and flagged divergent
        assertEquals(0, insert(2, 1000, 1, 900, true));
        // one that cannot be resolved is rejected; the naive resolver flags no divergence
        assertEquals(CONVERGENT, update(DRConflictType.EXPECTED_ROW_MISSING, 2, 1000, 1, 900));
    }
}
