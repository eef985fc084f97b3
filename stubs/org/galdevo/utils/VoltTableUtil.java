// Stands in for the host server's table helpers: a large buffer carried as a table of VARBINARY
// chunks, and joined back.
package org.galdevo.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.galdevo.VoltTable;
import org.galdevo.VoltType;

public class VoltTableUtil {
    private static final int CHUNK = 1024 * 1024;

    /** The buffer's readable bytes as rows of at most 1 MB in one VARBINARY column. */
    public static VoltTable splitLargeBuffer(ByteBuf buf) {
        VoltTable table = new VoltTable(new VoltTable.ColumnInfo("DATA", VoltType.VARBINARY));
        while (buf.isReadable()) {
            byte[] chunk = new byte[Math.min(CHUNK, buf.readableBytes())];
            buf.readBytes(chunk);
            table.addRow((Object) chunk);
        }
        return table;
    }

    /** The table's chunks, in row order, as one buffer. */
    public static ByteBuf joinLargeBuffer(VoltTable table) {
        ByteBuf buf = Unpooled.buffer();
        table.resetRowPosition();
        while (table.advanceRow()) {
            buf.writeBytes((byte[]) table.get(0));
        }
        table.resetRowPosition();
        return buf;
    }

    /**
     * A table of large buffers by destination: a PARTITION_ID column and a DATA column, each
     * partition's chunks in row order; joined back per partition.
     */
    public static java.util.Map<Integer, ByteBuf> joinLargeBuffers(VoltTable table) {
        java.util.Map<Integer, ByteBuf> bufs = new java.util.TreeMap<>();
        table.resetRowPosition();
        while (table.advanceRow()) {
            bufs.computeIfAbsent((int) table.getLong(0), p -> Unpooled.buffer()).writeBytes((byte[]) table.get(1));
        }
        table.resetRowPosition();
        return bufs;
    }
}
