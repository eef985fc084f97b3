// Stands in for the host server's join coordinator base: a mailbox registered with the host's
// messenger; the subclass drives the join of this host.
package org.galdevo.rejoin;

import java.io.File;
import java.util.Map;

import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.galdevo.AbstractTopology;
import org.galdevo.catalog.Database;

public abstract class JoinCoordinator {
    protected final HostMessenger m_messenger;
    private final long m_hsId;

    public JoinCoordinator(HostMessenger messenger) {
        m_messenger = messenger;
        m_hsId = messenger.registerMailbox(this::deliver);
    }

    public long getHSId() {
        return m_hsId;
    }

    public void send(long hsId, VoltMessage msg) {
        msg.m_sourceHSId = m_hsId;
        m_messenger.send(hsId, msg);
    }

    public void close() {
        m_messenger.removeMailbox(m_hsId);
    }

    /** Empties the overflow directory under voltroot left by an earlier run of this node. */
    protected void clearOverflowDir(String voltroot) {
        File[] files = new File(voltroot, "join_overflow").listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public abstract void initialize() throws InterruptedException;

    public abstract int getHostsJoining();

    public abstract AbstractTopology getTopology();

    public abstract boolean startJoin(Database catalog);

    public abstract void setPartitionsToHSIds(Map<Integer, Long> partsToHSIds);

    public abstract void deliver(VoltMessage message);
}
