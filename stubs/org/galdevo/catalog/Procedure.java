// Stands in for the host server's catalog procedure: a (system) procedure by name.
package org.galdevo.catalog;

public class Procedure {
    private final String m_name;

    public Procedure(String name) {
        m_name = name;
    }

    public String getTypeName() {
        return m_name;
    }
}
