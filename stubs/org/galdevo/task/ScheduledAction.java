// Stands in for the host server's scheduled action: after a delay, call a procedure or just the
// callback; the callback gets the result and gives the next action (null ends the task).
package org.galdevo.task;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class ScheduledAction {
    final long m_delayNanos;
    final Function<ActionResult, ScheduledAction> m_callback;
    final String m_procedure;
    final Object[] m_parameters;

    private ScheduledAction(long delay, TimeUnit unit, Function<ActionResult, ScheduledAction> callback,
            String procedure, Object[] parameters) {
        m_delayNanos = unit.toNanos(delay);
        m_callback = callback;
        m_procedure = procedure;
        m_parameters = parameters;
    }

    public static ScheduledAction procedureCall(long delay, TimeUnit unit,
            Function<ActionResult, ScheduledAction> callback, String procedure, Object... parameters) {
        return new ScheduledAction(delay, unit, callback, procedure, parameters);
    }

    public static ScheduledAction callback(long delay, TimeUnit unit, Function<ActionResult, ScheduledAction> callback) {
        return new ScheduledAction(delay, unit, callback, null, null);
    }
}
