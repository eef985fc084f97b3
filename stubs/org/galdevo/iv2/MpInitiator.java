// Stands in for the host server's multi-partition initiator: its partition id.
package org.galdevo.iv2;

public class MpInitiator {
    public static final int MP_INIT_PID = 16383;
}
