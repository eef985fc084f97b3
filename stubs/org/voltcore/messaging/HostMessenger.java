// Stands in for the host server's messenger: mailboxes of all messengers of this process form one
// network, so a message sent to an HSId is delivered to the mailbox registered under it. Each
// messenger is a host (its host id) sharing one ZooKeeper and instance id.
package org.voltcore.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;

public class HostMessenger {
    private static final Map<Long, Mailbox> NETWORK = new ConcurrentHashMap<>();
    private static final Set<Integer> LIVE_HOSTS = new ConcurrentSkipListSet<>();

    private final ZooKeeper m_zk;
    private final int m_hostId;
    private final InstanceId m_instanceId;
    private final AtomicInteger m_nextSiteId = new AtomicInteger(100);

    public HostMessenger(ZooKeeper zk, int hostId, InstanceId instanceId) {
        m_zk = zk;
        m_hostId = hostId;
        m_instanceId = instanceId;
        LIVE_HOSTS.add(hostId);
    }

    public ZooKeeper getZK() { return m_zk; }

    public int getHostId() { return m_hostId; }

    public InstanceId getInstanceId() { return m_instanceId; }

    public Set<Integer> getLiveHostIds() { return LIVE_HOSTS; }

    public long generateMailboxId(Long mailboxId) {
        return mailboxId != null ? mailboxId : CoreUtils.getHSIdFromHostAndSite(m_hostId, m_nextSiteId.getAndIncrement());
    }

    public void registerMailbox(Mailbox mailbox) {
        NETWORK.put(mailbox.getHSId(), mailbox);
    }

    public void removeMailbox(long hsId) {
        NETWORK.remove(hsId);
    }

    public void send(long destinationHSId, VoltMessage message) {
        Mailbox m = NETWORK.get(destinationHSId);
        if (m != null) {
            m.deliver(message);
        }
    }
}
