// Stands in for the host server's description of a table in a snapshot.
package org.galdevo;

public class SnapshotTableInfo {
    private final String m_name;
    private final boolean m_replicated;

    public SnapshotTableInfo(String name, boolean replicated) {
        m_name = name;
        m_replicated = replicated;
    }

    public String getName() {
        return m_name;
    }

    public boolean isReplicated() {
        return m_replicated;
    }
}
