// Stands in for the host server's snapshot path kinds.
package org.galdevo.sysprocs.saverestore;

public enum SnapshotPathType {
    SNAP_PATH, SNAP_CL, SNAP_AUTO, SNAP_NO_PATH
}
