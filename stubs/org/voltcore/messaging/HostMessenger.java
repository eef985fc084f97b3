// Stands in for the host server's messenger: the node's ZooKeeper session and its mailboxes.
// The cluster's ZooKeeper is an embedded ZooKeeper server on 127.0.0.1 (startZooKeeperServer);
// all hosts of this process deliver messages to each other's mailboxes directly.
package org.voltcore.messaging;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.server.ServerCnxnFactory;
import org.apache.zookeeper_voltpatches.server.ZooKeeperServer;
import org.voltcore.utils.CoreUtils;

public class HostMessenger {
    private static final Map<Long, Consumer<VoltMessage>> MAILBOXES = new ConcurrentHashMap<>();
    private static final ExecutorService DELIVERY = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Mailbox delivery");
        t.setDaemon(true);
        return t;
    });

    private final int m_hostId;
    private final ZooKeeper m_zk;
    private final AtomicInteger m_nextSiteId = new AtomicInteger(1000);

    /** Starts a ZooKeeper server keeping its data in dir on a free loopback port; returns host:port. */
    public static String startZooKeeperServer(File dir) throws Exception {
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        factory.startup(server);
        return "127.0.0.1:" + factory.getLocalPort();
    }

    public HostMessenger(int hostId, String zkConnect) throws Exception {
        m_hostId = hostId;
        CountDownLatch connected = new CountDownLatch(1);
        m_zk = new ZooKeeper(zkConnect, 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Could not connect to ZooKeeper at " + zkConnect);
        }
    }

    public ZooKeeper getZK() {
        return m_zk;
    }

    public int getHostId() {
        return m_hostId;
    }

    /** Registers a mailbox on this host; returns its HSId. */
    public long registerMailbox(Consumer<VoltMessage> receiver) {
        long hsId = CoreUtils.getHSIdFromHostAndSite(m_hostId, m_nextSiteId.getAndIncrement());
        MAILBOXES.put(hsId, receiver);
        return hsId;
    }

    public void removeMailbox(long hsId) {
        MAILBOXES.remove(hsId);
    }

    /** Delivers msg to the mailbox hsId on another thread; an unknown HSId drops it. */
    public void send(long hsId, VoltMessage msg) {
        Consumer<VoltMessage> receiver = MAILBOXES.get(hsId);
        if (receiver != null) {
            DELIVERY.execute(() -> receiver.accept(msg));
        }
    }
}
