// Stands in for the host server's system tables, by the id the engine gives each.
package org.galdevo.sysprocs.saverestore;

public enum SystemTable {
    TOPICS_GROUP(1),
    TOPICS_GROUP_MEMBER(2);

    private final int m_id;

    SystemTable(int id) {
        m_id = id;
    }

    public int getId() {
        return m_id;
    }
}
