package org.galdevo.examples;

import java.nio.ByteBuffer;

import org.galdevo.PartitionDRGateway.DRConflictResolutionFlag;
import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;
import org.galdevo.compiler.DDLCompiler;
import org.galdevo.dr2.DRConflictManagerImpl;

/**
 * D5: plays the engine's conflict callback. Each argument is one conflict on table KV (ID, VALUE):
 * KIND:ID:VALUE:REMOTE_CLUSTER:REMOTE_TS:LOCAL_CLUSTER:LOCAL_TS[:uk], KIND one of insert
 * (insert/insert), update (update/update), updel (update of a row deleted here), delmissing
 * (delete of a row missing here); uk marks an insert clash on a unique key that is not the
 * primary key. The rows go to DRConflictManagerImpl as serialized meta and tuple tables; the
 * decision of each is printed, the conflict log (divergence warnings) goes to the DRAGENT log.
 */
public class DRConflictExample {
    static ByteBuffer meta(int clusterId, long timestamp, boolean onPk) {
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo(DDLCompiler.DR_CLUSTER_ID_COLUMN_NAME, VoltType.TINYINT),
                new VoltTable.ColumnInfo(DDLCompiler.DR_TIMESTAMP_COLUMN_NAME, VoltType.BIGINT),
                new VoltTable.ColumnInfo(DDLCompiler.DR_CONFLICTS_ON_PK_COLUMN_NAME, VoltType.TINYINT));
        t.addRow(clusterId, timestamp, onPk ? 1 : 0);
        return serialize(t);
    }

    static ByteBuffer tuple(int id, String value) {
        VoltTable t = new VoltTable(new VoltTable.ColumnInfo("ID", VoltType.INTEGER),
                new VoltTable.ColumnInfo("VALUE", VoltType.STRING));
        t.addRow(id, value);
        return serialize(t);
    }

    static ByteBuffer serialize(VoltTable t) {
        ByteBuffer buf = ByteBuffer.allocate(t.getSerializedSize());
        t.flattenToBuffer(buf);
        buf.flip();
        return buf;
    }

    public static void main(String[] args) {
        DRConflictManagerImpl manager = new DRConflictManagerImpl();
        for (String arg : args) {
            String[] f = arg.split(":");
            String kind = f[0];
            int id = Integer.parseInt(f[1]);
            String value = f[2];
            int remoteCluster = Integer.parseInt(f[3]);
            long remoteTs = Long.parseLong(f[4]);
            int localCluster = Integer.parseInt(f[5]);
            long localTs = Long.parseLong(f[6]);
            boolean onPk = !(f.length > 7 && f[7].equals("uk"));
            ByteBuffer newMeta = meta(remoteCluster, remoteTs, false);
            ByteBuffer newTuple = tuple(id, value);
            // the row as the remote cluster saw it before its change, and the row as it is here
            ByteBuffer expectedMeta = meta(localCluster, 0, false);
            ByteBuffer expectedTuple = tuple(id, "old");
            ByteBuffer localMeta = meta(localCluster, localTs, onPk);
            ByteBuffer localTuple = tuple(id, "local");
            int resolution;
            switch (kind) {
            case "insert":
                resolution = manager.resolveConflict(0, remoteCluster, remoteTs, "KV", DRRecordType.INSERT,
                        DRConflictType.NO_CONFLICT, null, null, null, null,
                        DRConflictType.CONSTRAINT_VIOLATION, localMeta, localTuple, newMeta, newTuple);
                break;
            case "update":
                resolution = manager.resolveConflict(0, remoteCluster, remoteTs, "KV", DRRecordType.UPDATE,
                        DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, localMeta, localTuple, expectedMeta, expectedTuple,
                        DRConflictType.NO_CONFLICT, null, null, newMeta, newTuple);
                break;
            case "updel":
                resolution = manager.resolveConflict(0, remoteCluster, remoteTs, "KV", DRRecordType.UPDATE,
                        DRConflictType.EXPECTED_ROW_MISSING, null, null, expectedMeta, expectedTuple,
                        DRConflictType.NO_CONFLICT, null, null, newMeta, newTuple);
                break;
            case "delmissing":
                resolution = manager.resolveConflict(0, remoteCluster, remoteTs, "KV", DRRecordType.DELETE,
                        DRConflictType.EXPECTED_ROW_MISSING, null, null, expectedMeta, expectedTuple,
                        DRConflictType.NO_CONFLICT, null, null, null, null);
                break;
            default:
                System.out.println(arg + ": unknown kind " + kind);
                continue;
            }
            boolean accept = (resolution & (1 << DRConflictResolutionFlag.ACCEPT_CHANGE.ordinal())) != 0;
            boolean convergent = (resolution & (1 << DRConflictResolutionFlag.CONVERGENT.ordinal())) != 0;
            System.out.println(arg + " -> accept=" + accept + " convergent=" + convergent);
        }
    }
}
