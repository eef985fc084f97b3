// Stands in for the host server's export row. A row is a column count (short, little-endian) and
// for each column a type byte and its value: 0 null, 1 long (8 bytes), 2 double, 3 string (int
// length and UTF-8 bytes); the metadata columns come first.
package org.galdevo.exportclient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ExportRow {
    public final String tableName;
    public final int partitionId;
    public final Object[] values;

    /** The schema's generation and column names (metadata columns first), and each value's type. */
    public final long generation;
    public final java.util.List<String> names;
    public final java.util.List<org.galdevo.VoltType> types;

    public ExportRow(String tableName, int partitionId, Object[] values) {
        this(tableName, partitionId, values, 0L, java.util.List.of());
    }

    public ExportRow(String tableName, int partitionId, Object[] values, long generation, java.util.List<String> names) {
        this.tableName = tableName;
        this.partitionId = partitionId;
        this.values = values;
        this.generation = generation;
        this.names = names;
        java.util.List<org.galdevo.VoltType> types = new java.util.ArrayList<>();
        for (Object v : values) {
            types.add(v instanceof Double ? org.galdevo.VoltType.FLOAT
                    : v instanceof Number ? org.galdevo.VoltType.BIGINT : org.galdevo.VoltType.STRING);
        }
        this.types = types;
    }

    /** The TIMESTAMP metadata column (milliseconds), 0 if the row has none. */
    public long getTimestamp() {
        int i = ExportRowSchema.METADATA_COLUMNS.indexOf("TIMESTAMP");
        return values.length > i && values[i] instanceof Number ? ((Number) values[i]).longValue() : 0L;
    }

    /** The row of the key columns only, under the table name with "_KEY" added. */
    public ExportRow extractKey(java.util.List<String> keyColumns) {
        java.util.List<String> keyNames = new java.util.ArrayList<>();
        java.util.List<Object> keyValues = new java.util.ArrayList<>();
        for (String column : keyColumns) {
            int i = names.indexOf(column);
            if (i >= 0 && i < values.length) {
                keyNames.add(column);
                keyValues.add(values[i]);
            }
        }
        return new ExportRow(tableName + "_KEY", partitionId, keyValues.toArray(), generation, keyNames);
    }

    public static ExportRow decodeRow(ExportRowSchema schema, int partitionId, ByteBuffer buf) {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        Object[] values = new Object[buf.getShort()];
        for (int i = 0; i < values.length; i++) {
            byte type = buf.get();
            switch (type) {
            case 0: values[i] = null; break;
            case 1: values[i] = buf.getLong(); break;
            case 2: values[i] = buf.getDouble(); break;
            case 3:
                byte[] s = new byte[buf.getInt()];
                buf.get(s);
                values[i] = new String(s, StandardCharsets.UTF_8);
                break;
            default: throw new IllegalArgumentException("Unknown column type " + type + " in row of " + schema);
            }
        }
        return schema == null ? new ExportRow(null, partitionId, values)
                : new ExportRow(schema.tableName, partitionId, values, schema.generation, schema.names);
    }

    /** The byte form decodeRow reads. */
    public static byte[] encodeRow(Object... values) {
        ByteBuffer b = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) values.length);
        for (Object v : values) {
            if (v == null) {
                b.put((byte) 0);
            } else if (v instanceof Double || v instanceof Float) {
                b.put((byte) 2).putDouble(((Number) v).doubleValue());
            } else if (v instanceof Number) {
                b.put((byte) 1).putLong(((Number) v).longValue());
            } else {
                byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
                b.put((byte) 3).putInt(s.length).put(s);
            }
        }
        byte[] out = new byte[b.position()];
        b.flip().get(out);
        return out;
    }
}
