// Stands in for the host server's messenger: the node's ZooKeeper session and its mailboxes.
// Mailboxes of all messengers of this process form one network, so a message sent to an HSId
// reaches the mailbox registered under it: a Mailbox on the sender's thread, a receiver function
// on a delivery thread. Each messenger is a host (its host id).
package org.voltcore.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;

public class HostMessenger {
    private static final Map<Long, Mailbox> NETWORK = new ConcurrentHashMap<>();
    private static final Map<Long, Consumer<VoltMessage>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Set<Integer> LIVE_HOSTS = new ConcurrentSkipListSet<>();
    private static final ExecutorService DELIVERY = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Mailbox delivery");
        t.setDaemon(true);
        return t;
    });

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

    /** A host with a ZooKeeper session of its own. */
    public HostMessenger(int hostId, String zkConnect) throws Exception {
        this(connect(zkConnect), hostId, new InstanceId(0, System.currentTimeMillis()));
    }

    private static ZooKeeper connect(String zkConnect) throws Exception {
        CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(zkConnect, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Could not connect to ZooKeeper at " + zkConnect);
        }
        return zk;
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

    /** Registers a receiver on this host; returns its HSId. */
    public long registerMailbox(Consumer<VoltMessage> receiver) {
        long hsId = generateMailboxId(null);
        RECEIVERS.put(hsId, receiver);
        return hsId;
    }

    public void removeMailbox(long hsId) {
        NETWORK.remove(hsId);
        RECEIVERS.remove(hsId);
    }

    /** Delivers message to the mailbox hsId; an unknown HSId drops it. */
    public void send(long destinationHSId, VoltMessage message) {
        Mailbox m = NETWORK.get(destinationHSId);
        if (m != null) {
            m.deliver(message);
        }
        Consumer<VoltMessage> receiver = RECEIVERS.get(destinationHSId);
        if (receiver != null) {
            DELIVERY.execute(() -> receiver.accept(message));
        }
    }

    /** Registers the mailbox under hsId. */
    public void createMailbox(Long hsId, Mailbox mailbox) {
        NETWORK.put(hsId, mailbox);
    }
}
