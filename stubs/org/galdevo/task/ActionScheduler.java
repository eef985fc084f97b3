// Stands in for the host server's task contract: a task gives its first action; each action's
// callback gives the next.
package org.galdevo.task;

public interface ActionScheduler {
    ScheduledAction getFirstScheduledAction();
}
