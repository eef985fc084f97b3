// Stands in for the host server's description of a table in a snapshot.
package org.galdevo;

public class SnapshotTableInfo {
    private final String m_name;

    public SnapshotTableInfo(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
