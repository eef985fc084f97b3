// Stands in for the host server's table row: the row a table's cursor is on; a table is itself a
// row, and cloneRow gives a row that stays put while the table moves on.
package org.galdevo;

public abstract class VoltTableRow {
    public abstract boolean advanceRow();

    public abstract Object get(int column);

    public abstract long getLong(int column);

    public abstract VoltTableRow cloneRow();
}
