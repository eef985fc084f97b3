// Stands in for the host server's result table: typed columns, rows, a row cursor, and a byte form
// (column count, per column type and name, row count, then per row a null flag and value per column;
// strings and byte arrays int-length prefixed, big-endian).
package org.galdevo;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class VoltTable extends VoltTableRow {
    public static class ColumnInfo {
        public final String name;
        public final VoltType type;

        public ColumnInfo(String name, VoltType type) {
            this.name = name;
            this.type = type;
        }
    }

    private final ColumnInfo[] m_columns;
    private final List<Object[]> m_rows = new ArrayList<>();
    private int m_position = -1;

    public VoltTable(ColumnInfo... columns) {
        m_columns = columns.clone();
    }

    public ColumnInfo[] getTableSchema() {
        return m_columns.clone();
    }

    public int getColumnCount() {
        return m_columns.length;
    }

    public String getColumnName(int index) {
        return m_columns[index].name;
    }

    public VoltType getColumnType(int index) {
        return m_columns[index].type;
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < m_columns.length; i++) {
            if (m_columns[i].name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No column named " + name);
    }

    /** Adds a row; numbers are converted to their column's type, a wrong count or type is refused. */
    public void addRow(Object... values) {
        if (values.length != m_columns.length) {
            throw new IllegalArgumentException("Row has " + values.length + " values for " + m_columns.length + " columns");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = convert(values[i], m_columns[i].type);
        }
        m_rows.add(row);
    }

    private static Object convert(Object v, VoltType type) {
        if (v == null || type.classFromType().isInstance(v)) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            switch (type) {
            case TINYINT: return n.byteValue();
            case SMALLINT: return n.shortValue();
            case INTEGER: return n.intValue();
            case BIGINT: return n.longValue();
            case FLOAT: return n.doubleValue();
            default: break;
            }
        }
        if (type == VoltType.STRING) {
            return v.toString();
        }
        throw new IllegalArgumentException("Value " + v + " does not fit column type " + type);
    }

    public int getRowCount() {
        return m_rows.size();
    }

    public void resetRowPosition() {
        m_position = -1;
    }

    public boolean advanceRow() {
        if (m_position + 1 >= m_rows.size()) {
            return false;
        }
        m_position++;
        return true;
    }

    /** A one-row table holding the current row, positioned on it. */
    public VoltTable cloneRow() {
        VoltTable row = new VoltTable(m_columns);
        row.m_rows.add(m_rows.get(m_position).clone());
        row.m_position = 0;
        return row;
    }

    /** The value at the current row, or null. */
    public Object get(int column) {
        return m_rows.get(m_position)[column];
    }

    public long getLong(int column) {
        Object v = get(column);
        return v == null ? Long.MIN_VALUE : ((Number) v).longValue();
    }

    public long getLong(String column) {
        return getLong(getColumnIndex(column));
    }

    public String getString(int column) {
        return (String) get(column);
    }

    public String getString(String column) {
        return getString(getColumnIndex(column));
    }

    public byte[] getVarbinary(String column) {
        return (byte[]) get(getColumnIndex(column));
    }

    public int getSerializedSize() {
        int size = 8;
        for (ColumnInfo c : m_columns) {
            size += 1 + 4 + c.name.getBytes(StandardCharsets.UTF_8).length;
        }
        for (Object[] row : m_rows) {
            for (int i = 0; i < row.length; i++) {
                size += 1 + (row[i] == null ? 0 : valueSize(row[i]));
            }
        }
        return size;
    }

    private static int valueSize(Object v) {
        if (v instanceof String) return 4 + ((String) v).getBytes(StandardCharsets.UTF_8).length;
        if (v instanceof byte[]) return 4 + ((byte[]) v).length;
        if (v instanceof Byte) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 4;
        return 8;
    }

    /**
     * This stub writes an int column count and a null-flag byte before every value, unlike the
     * host server's table, whose byte form starts with length and header fields and marks nulls by
     * reserved values instead of flags.
     */
    public void flattenToBuffer(ByteBuffer buf) {
        buf.putInt(m_columns.length);
        for (ColumnInfo c : m_columns) {
            buf.put(c.type.getValue());
            putBytes(buf, c.name.getBytes(StandardCharsets.UTF_8));
        }
        buf.putInt(m_rows.size());
        for (Object[] row : m_rows) {
            for (Object v : row) {
                buf.put((byte) (v == null ? 1 : 0));
                if (v instanceof String) putBytes(buf, ((String) v).getBytes(StandardCharsets.UTF_8));
                else if (v instanceof byte[]) putBytes(buf, (byte[]) v);
                else if (v instanceof Byte) buf.put((Byte) v);
                else if (v instanceof Short) buf.putShort((Short) v);
                else if (v instanceof Integer) buf.putInt((Integer) v);
                else if (v instanceof Long) buf.putLong((Long) v);
                else if (v instanceof Double) buf.putDouble((Double) v);
            }
        }
    }

    /** Reads a table written by flattenToBuffer, from the buffer's position. */
    public static VoltTable fromBuffer(ByteBuffer buf) {
        ColumnInfo[] columns = new ColumnInfo[buf.getInt()];
        for (int i = 0; i < columns.length; i++) {
            VoltType type = VoltType.get(buf.get());
            columns[i] = new ColumnInfo(new String(getBytes(buf), StandardCharsets.UTF_8), type);
        }
        VoltTable table = new VoltTable(columns);
        int rows = buf.getInt();
        for (int r = 0; r < rows; r++) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (buf.get() == 1) {
                    continue;
                }
                switch (columns[i].type) {
                case TINYINT: row[i] = buf.get(); break;
                case SMALLINT: row[i] = buf.getShort(); break;
                case INTEGER: row[i] = buf.getInt(); break;
                case BIGINT: row[i] = buf.getLong(); break;
                case FLOAT: row[i] = buf.getDouble(); break;
                case STRING: row[i] = new String(getBytes(buf), StandardCharsets.UTF_8); break;
                case VARBINARY: row[i] = getBytes(buf); break;
                }
            }
            table.m_rows.add(row);
        }
        return table;
    }

    private static void putBytes(ByteBuffer buf, byte[] bytes) {
        buf.putInt(bytes.length);
        buf.put(bytes);
    }

    private static byte[] getBytes(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getInt()];
        buf.get(bytes);
        return bytes;
    }

    /** The table as JSON: its columns (name, type) and rows. */
    public String toJSONString() {
        org.json_voltpatches.JSONObject json = new org.json_voltpatches.JSONObject();
        org.json_voltpatches.JSONArray schema = new org.json_voltpatches.JSONArray();
        for (ColumnInfo c : m_columns) {
            schema.put(new org.json_voltpatches.JSONObject().put("name", c.name).put("type", c.type.name()));
        }
        org.json_voltpatches.JSONArray rows = new org.json_voltpatches.JSONArray();
        for (Object[] row : m_rows) {
            org.json_voltpatches.JSONArray r = new org.json_voltpatches.JSONArray();
            for (Object v : row) {
                r.put(v == null ? org.json_voltpatches.JSONObject.NULL : v);
            }
            rows.put(r);
        }
        return json.put("schema", schema).put("data", rows).toString();
    }

    /** Appends the other table's current row. */
    public void add(VoltTable other) {
        m_rows.add(other.m_rows.get(other.m_position).clone());
    }

    /** The value at the current row, read as the given type. */
    public Object get(int column, VoltType type) {
        // The type argument is ignored in this stub, so the stored value comes back as it is,
        // unlike the host server's row, which reads the column as the given type.
        return get(column);
    }
}
