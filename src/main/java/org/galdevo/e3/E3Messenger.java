/*
 * Keeps one host messenger mailbox per partition on this host, records its HSId in m_mailboxes,
 * and publishes that HSId as decimal text in an ephemeral ZooKeeper node. Every message arriving
 * at these mailboxes goes through deliver, which passes gap fill messages to the single handler
 * and routes forwarded acknowledgements to end points looked up by id and partition. forwardAck
 * and getReplicasFor read the ZooKeeper nodes back to reach the other hosts' mailboxes for the
 * same partition. The mailbox map is guarded by the instance lock, while end points sit in a
 * concurrent map, so registering them takes no lock.
 */
package org.galdevo.e3;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.voltcore.utils.CoreUtils;
import org.voltcore.zk.ZKUtil;

/**
 * The E3 mailboxes of this host: one per partition, published in ZooKeeper under
 * /db/e3_mailboxes/&lt;partition&gt;/&lt;hostId&gt; so other hosts find the replicas. Gap fill
 * messages go to the handler; a forwarded acknowledgement goes to the end point with the same id
 * and partition.
 */
public class E3Messenger {
    private static final VoltLogger s_log = new VoltLogger("EXPORT");
    /**
     * Root of the registry: each partition gets a persistent child, and each host an ephemeral
     * node below that child.
     */
    static final String MAILBOXES = "/db/e3_mailboxes";

    /** An acknowledgement forwarded from the master's reader to the replicas' readers. */
    static class AckMessage extends VoltMessage {
        /**
         * Together with m_partitionId, selects the receiving end point through key().
         */
        final String m_endPointId;
        final int m_partitionId;
        final long m_seqNo;
        final long m_ackedTimestamp;
        final long m_generationId;

        AckMessage(String endPointId, int partitionId, long seqNo, long ackedTimestamp, long generationId) {
            m_endPointId = endPointId;
            m_partitionId = partitionId;
            m_seqNo = seqNo;
            m_ackedTimestamp = ackedTimestamp;
            m_generationId = generationId;
        }
    }

    private final HostMessenger m_hostMessenger;
    private final Consumer<GapFillMessage> m_handler;
    /**
     * Partition id to the HSId of this host's mailbox for it; read and written only under the
     * instance lock.
     */
    private final Map<Integer, Long> m_mailboxes = new HashMap<>();
    /**
     * Keyed by key(id, partition); registering another end point with the same key replaces the
     * earlier one.
     */
    private final Map<String, E3MessengerEndPoint> m_endPoints = new ConcurrentHashMap<>();

    public E3Messenger(HostMessenger hostMessenger, Consumer<GapFillMessage> handler) {
        m_hostMessenger = hostMessenger;
        m_handler = handler;
    }

    public ZooKeeper getZK() {
        return m_hostMessenger.getZK();
    }

    public int getHostId() {
        return m_hostMessenger.getHostId();
    }

    /**
     * Joins id and partition with '@', e.g. id "r1" and partition 3 give "r1@3".
     */
    private static String key(String id, int partitionId) {
        return id + '@' + partitionId;
    }

    private String partitionPath(int partitionId) {
        return ZKUtil.joinZKPath(MAILBOXES, Integer.toString(partitionId));
    }

    /**
     * Runs for each message reaching any of this host's E3 mailboxes; messages of other types are
     * dropped without a log entry.
     */
    private void deliver(VoltMessage message) {
        if (message instanceof GapFillMessage) {
            m_handler.accept((GapFillMessage) message);
        } else if (message instanceof AckMessage) {
            AckMessage ack = (AckMessage) message;
            E3MessengerEndPoint endPoint = m_endPoints.get(key(ack.m_endPointId, ack.m_partitionId));
            if (endPoint != null) {
                endPoint.onRemoteAck(ack.m_generationId, ack.m_seqNo, ack.m_ackedTimestamp);
            } else if (s_log.isDebugEnabled()) {
                s_log.debug("No end point " + ack.m_endPointId + " for a forwarded ack on partition " + ack.m_partitionId);
            }
        }
    }

    /** Makes a mailbox for each partition not yet known. */
    public synchronized void updatePartitions(Collection<Integer> partitions) {
        for (Integer p : partitions) {
            // Partitions that already have a mailbox are skipped, so calls with overlapping sets
            // register each partition once.
            if (m_mailboxes.containsKey(p)) {
                continue;
            }
            // The mailbox is registered before it is published, so it can already receive once
            // another host reads its node.
            long hsId = m_hostMessenger.registerMailbox(this::deliver);
            m_mailboxes.put(p, hsId);
            try {
                // Both parent nodes are persistent and made only if missing; the host node below
                // is ephemeral, so it goes away when this host's ZooKeeper session ends.
                ZKUtil.addIfMissing(getZK(), MAILBOXES, CreateMode.PERSISTENT, null);
                ZKUtil.addIfMissing(getZK(), partitionPath(p), CreateMode.PERSISTENT, null);
                String node = ZKUtil.joinZKPath(partitionPath(p), Integer.toString(getHostId()));
                try {
                    // A node still present would make create fail, so it is deleted first; version
                    // -1 matches any version.
                    getZK().delete(node, -1);
                } catch (KeeperException.NoNodeException e) {
                    // not published before
                }
                getZK().create(node, Long.toString(hsId).getBytes(StandardCharsets.UTF_8),
                        Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            } catch (Exception e) {
                // On any failure the mailbox leaves both the map and the messenger, so a later
                // updatePartitions call tries this partition again.
                s_log.error("Failed to publish the E3 mailbox of partition " + p, e);
                m_mailboxes.remove(p);
                m_hostMessenger.removeMailbox(hsId);
            }
        }
    }

    public synchronized void removeMailbox(int partitionId) {
        // Removing a partition without a mailbox does nothing.
        Long hsId = m_mailboxes.remove(partitionId);
        if (hsId == null) {
            return;
        }
        m_hostMessenger.removeMailbox(hsId);
        try {
            // Deletes only this host's node; the partition node stays even with no children left.
            getZK().delete(ZKUtil.joinZKPath(partitionPath(partitionId), Integer.toString(getHostId())), -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            // Logged at warn without a stack trace; the mailbox is already gone locally either
            // way.
            s_log.warn("Failed to unpublish the E3 mailbox of partition " + partitionId + ": " + e);
        }
    }

    public void registerEndPoint(E3MessengerEndPoint endPoint) {
        m_endPoints.put(key(endPoint.getId(), endPoint.getPartitionId()), endPoint);
    }

    public void unRegisterEndPoint(E3MessengerEndPoint endPoint) {
        // The two-argument remove drops the entry only if it still maps to this end point, so
        // unregistering a replaced end point leaves its successor registered.
        m_endPoints.remove(key(endPoint.getId(), endPoint.getPartitionId()), endPoint);
    }

    /** The E3 mailboxes of the partition, one per host that has it (this one included). */
    public Collection<Long> getReplicasFor(int partitionId) {
        List<Long> replicas = new ArrayList<>();
        try {
            // Each child is a host id whose data is that host's mailbox HSId as decimal text.
            for (String host : getZK().getChildren(partitionPath(partitionId), false)) {
                try {
                    byte[] data = getZK().getData(ZKUtil.joinZKPath(partitionPath(partitionId), host), false, null);
                    replicas.add(Long.parseLong(new String(data, StandardCharsets.UTF_8)));
                } catch (KeeperException.NoNodeException e) {
                    // the host left meanwhile
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // no mailbox for this partition anywhere
        } catch (Exception e) {
            // Other failures are logged and whatever was collected so far is returned, possibly an
            // empty list.
            s_log.error("Failed to read the E3 mailboxes of partition " + partitionId, e);
        }
        return replicas;
    }

    /** Tells the same reader on the other replicas that rows up to seqNo are acknowledged. */
    public void forwardAck(E3MessengerEndPoint endPoint, long seqNo, long ackedTimestamp, long generationId) {
        Long myHsId;
        synchronized (this) {
            // The lock is held only for this lookup; the ZooKeeper reads below run outside it.
            myHsId = m_mailboxes.get(endPoint.getPartitionId());
        }
        for (long hsId : getReplicasFor(endPoint.getPartitionId())) {
            // Skips this host's own mailbox; when this host has no mailbox for the partition,
            // every listed replica gets the ack.
            if (myHsId != null && hsId == myHsId) {
                continue;
            }
            // A new message per target, carrying the generation through to the receiving end
            // point's onRemoteAck.
            AckMessage ack = new AckMessage(endPoint.getId(), endPoint.getPartitionId(), seqNo, ackedTimestamp, generationId);
            // Without a local mailbox the source is set to -1.
            ack.m_sourceHSId = myHsId == null ? -1 : myHsId;
            m_hostMessenger.send(hsId, ack);
        }
    }

    /** Sends from this host's mailbox of the message's partition. */
    public void send(long hsId, VoltMessage message) {
        // Only gap fill messages get their source set from this host's mailbox for their
        // partition; other messages are sent with their source unchanged.
        if (message instanceof GapFillMessage) {
            Long source;
            synchronized (this) {
                source = m_mailboxes.get(((GapFillMessage) message).getPartitionId());
            }
            message.m_sourceHSId = source == null ? -1 : source;
        }
        if (s_log.isTraceEnabled()) {
            s_log.trace("Sending " + message + " to " + CoreUtils.hsIdToString(hsId));
        }
        m_hostMessenger.send(hsId, message);
    }

    public synchronized void shutdown() {
        // Iterates over a copy because removeMailbox removes from m_mailboxes; the instance lock
        // is reentrant, so the nested synchronized call proceeds.
        for (Integer p : new ArrayList<>(m_mailboxes.keySet())) {
            removeMailbox(p);
        }
        // With end points cleared, an ack still delivered finds none and is only logged.
        m_endPoints.clear();
    }
}
