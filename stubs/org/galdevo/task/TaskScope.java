// Stands in for the host server's task scopes: where a task runs.
package org.galdevo.task;

public enum TaskScope {
    /** One instance per partition this host leads. */
    PARTITIONS
}
