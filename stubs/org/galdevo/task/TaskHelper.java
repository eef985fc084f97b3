// Stands in for the host server's helper handed to a task: the id of the scope it runs in (for
// PARTITIONS, the partition).
package org.galdevo.task;

public class TaskHelper {
    private final int m_scopeId;

    public TaskHelper(int scopeId) {
        m_scopeId = scopeId;
    }

    public int getScopeId() {
        return m_scopeId;
    }
}
