// Stands in for the host server's cluster operation mode.
package org.galdevo;

public enum OperationMode {
    INITIALIZING, RUNNING, PAUSED, SHUTTINGDOWN
}
