// Stands in for the host server's catalog column: its index in the table and its type.
package org.galdevo.catalog;

public class Column {
    private final int m_index;
    private final int m_type;

    public Column(int index, int type) {
        m_index = index;
        m_type = type;
    }

    public int getIndex() {
        return m_index;
    }

    /** A VoltType value. */
    public int getType() {
        return m_type;
    }
}
