// Stands in for the host server's snapshot formats.
package org.galdevo;

public enum SnapshotFormat {
    NATIVE, STREAM, INDEX
}
