// Stands in for the host server's scheduled-task manager.
package org.galdevo.task;

import org.voltcore.logging.VoltLogger;

public class TaskManager {
    private static final VoltLogger log = new VoltLogger("HOST");
    private volatile boolean m_enabled = false;

    public void enableTasksOnPartitions() {
        m_enabled = true;
        log.info("Tasks enabled on this host's partitions");
    }

    public boolean tasksEnabled() {
        return m_enabled;
    }
}
