// Stands in for the host server's export control operations.
package org.galdevo.export;

public enum StreamControlOperation {
    RELEASE
}
