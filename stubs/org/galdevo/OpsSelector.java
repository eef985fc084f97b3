// Stands in for the host server's kinds of operator action.
package org.galdevo;

public enum OpsSelector {
    STATISTICS
}
