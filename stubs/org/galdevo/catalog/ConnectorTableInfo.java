// Stands in for the host server's catalog link from a connector to one of its streams.
package org.galdevo.catalog;

public class ConnectorTableInfo {
    private final Table m_table;

    public ConnectorTableInfo(Table table) {
        m_table = table;
    }

    public Table getTable() { return m_table; }
}
