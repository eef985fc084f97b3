// Stands in for the host server's catalog cluster entry.
package org.galdevo.catalog;

public class Cluster {
    private final String m_drrole;

    public Cluster(String drrole) {
        m_drrole = drrole;
    }

    /** The DR role, as DrRoleType.value() spells it. */
    public String getDrrole() {
        return m_drrole;
    }
}
