// Stands in for the host server's catalog database: its tables.
package org.galdevo.catalog;

import java.util.List;

public class Database {
    private final List<Table> m_tables;

    public Database(List<Table> tables) {
        m_tables = tables;
    }

    public List<Table> getTables() {
        return m_tables;
    }
}
