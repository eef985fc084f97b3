// Stands in for the host server's scheduled-task manager.
package org.galdevo.task;

import org.voltcore.logging.VoltLogger;

public class TaskManager {
    private static final VoltLogger log = new VoltLogger("HOST");
    private volatile boolean m_enabled = false;

    public void enableTasksOnPartitions() {
        m_enabled = true;
        log.info("Tasks enabled on this host's partitions");
        m_systemTasks.forEach(this::startSystemTask);
    }

    private final java.util.Map<String, java.util.Map.Entry<TaskScope, java.util.function.Function<TaskHelper, ActionScheduler>>> m_systemTasks =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.ScheduledExecutorService m_ses =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Task manager");
                t.setDaemon(true);
                return t;
            });

    /** A task the system runs in every instance of the scope (for PARTITIONS, each partition led here) once tasks are enabled. */
    public void addSystemTask(String name, TaskScope scope, java.util.function.Function<TaskHelper, ActionScheduler> factory) {
        m_systemTasks.put(name, new java.util.AbstractMap.SimpleImmutableEntry<>(scope, factory));
        if (m_enabled) {
            startSystemTask(name, m_systemTasks.get(name));
        }
    }

    private void startSystemTask(String name, java.util.Map.Entry<TaskScope, java.util.function.Function<TaskHelper, ActionScheduler>> task) {
        for (int pid : org.galdevo.GaldeVo.instance().getCartographer().getPartitionIdsForLocalhost()) {
            if (pid != org.galdevo.iv2.Cartographer.MP_INIT_PID) {
                schedule(name, task.getValue().apply(new TaskHelper(pid)).getFirstScheduledAction());
            }
        }
    }

    private void schedule(String name, ScheduledAction action) {
        if (action == null) {
            return;
        }
        m_ses.schedule(() -> {
            if (action.m_procedure == null) {
                schedule(name, action.m_callback.apply(new ActionResult(null, null, null)));
                return;
            }
            org.galdevo.ClientInterface ci = org.galdevo.GaldeVo.instance().getClientInterface();
            ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), true, -1,
                    (org.galdevo.client.ProcedureCallback) response -> schedule(name, action.m_callback.apply(
                            new ActionResult(action.m_procedure, action.m_parameters, response))),
                    action.m_procedure, action.m_parameters);
        }, action.m_delayNanos, java.util.concurrent.TimeUnit.NANOSECONDS);
    }

    public boolean tasksEnabled() {
        return m_enabled;
    }
}
