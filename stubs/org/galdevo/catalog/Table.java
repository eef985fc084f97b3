// Stands in for the host server's catalog table.
package org.galdevo.catalog;

public class Table {
    private final String m_name;
    private final boolean m_replicated;

    public Table(String name, boolean replicated) {
        m_name = name;
        m_replicated = replicated;
    }

    public String getTypeName() {
        return m_name;
    }

    public boolean getIsreplicated() {
        return m_replicated;
    }
}
