// Stands in for the host server's coordination service: a real ZooKeeper server on 127.0.0.1 (a
// free port), data kept in a temporary folder, with a connected client and the nodes the host
// creates at start.
package org.voltcore.zk;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.server.NIOServerCnxnFactory;
import org.apache.zookeeper_voltpatches.server.ZooKeeperServer;
import org.galdevo.VoltZK;

public class EmbeddedZooKeeper implements AutoCloseable {
    private final File m_dataDir;
    private final NIOServerCnxnFactory m_factory;
    private final ZooKeeper m_zk;

    public EmbeddedZooKeeper() throws IOException, InterruptedException, KeeperException {
        m_dataDir = Files.createTempDirectory("zk").toFile();
        ZooKeeperServer server = new ZooKeeperServer(m_dataDir, m_dataDir, 2000);
        m_factory = new NIOServerCnxnFactory();
        m_factory.configure(new InetSocketAddress("127.0.0.1", 0), 100);
        m_factory.startup(server);
        CountDownLatch connected = new CountDownLatch(1);
        m_zk = new ZooKeeper("127.0.0.1:" + m_factory.getLocalPort(), 30000, event -> {
            if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                connected.countDown();
            }
        });
        if (!connected.await(30, TimeUnit.SECONDS)) {
            throw new IOException("ZooKeeper did not connect");
        }
        VoltZK.createPersistentZKNodes(m_zk);
    }

    /** host:port of the server, for hosts that open sessions of their own. */
    public String getConnectString() {
        return "127.0.0.1:" + m_factory.getLocalPort();
    }

    public ZooKeeper getZK() {
        return m_zk;
    }

    @Override
    public void close() throws InterruptedException {
        m_zk.close();
        m_factory.shutdown();
        org.galdevo.utils.VoltFile.recursivelyDelete(m_dataDir);
    }
}
