// Stands in for the host server's end-of-log message of one partition's replay.
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;

public class Iv2EndOfLogMessage extends VoltMessage {
    private final int m_pid;

    public Iv2EndOfLogMessage(int pid) {
        m_pid = pid;
    }

    public int getPid() { return m_pid; }
}
