// Stands in for the host server's table row: the row a table's cursor is on; a table is itself a
// row, and cloneRow gives a row that stays put while the table moves on.
package org.galdevo;

public abstract class VoltTableRow {
    public abstract boolean advanceRow();

    public abstract Object get(int column);

    public abstract long getLong(int column);

    public abstract VoltTableRow cloneRow();

    public String getString(int column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    /** A TIMESTAMP column as microseconds since the epoch. */
    public long getTimestampAsLong(int column) {
        Object v = get(column);
        return v instanceof org.galdevo.types.TimestampType
                ? ((org.galdevo.types.TimestampType) v).asExactJavaDate().getTime() * 1000L : ((Number) v).longValue();
    }

    public byte[] getVarbinary(int column) {
        return (byte[]) get(column);
    }

    /** The length of a VARBINARY column's value. */
    public int getVarbinaryLen(int column) {
        byte[] v = getVarbinary(column);
        return v == null ? 0 : v.length;
    }
}
