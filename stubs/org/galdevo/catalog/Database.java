// Stands in for the host server's catalog database: its tables and export connectors.
package org.galdevo.catalog;

import java.util.List;

public class Database {
    private final CatalogMap<Table> m_tables = new CatalogMap<>();
    private final CatalogMap<Connector> m_connectors = new CatalogMap<>();

    public Database(List<Table> tables) {
        for (Table t : tables) {
            m_tables.add(t.getTypeName(), t);
        }
    }

    public CatalogMap<Table> getTables() {
        return m_tables;
    }

    public CatalogMap<Connector> getConnectors() {
        return m_connectors;
    }
}
