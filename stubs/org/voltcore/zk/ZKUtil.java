// Stands in for the host server's ZooKeeper helpers over the real ZooKeeper client.
package org.voltcore.zk;

import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper_voltpatches.AsyncCallback;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class ZKUtil {
    public static String joinZKPath(String path, String name) {
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /** Deletes path and everything under it; a missing node is no error. */
    public static void deleteRecursively(ZooKeeper zk, String path) throws KeeperException, InterruptedException {
        try {
            for (String child : zk.getChildren(path, false)) {
                deleteRecursively(zk, joinZKPath(path, child));
            }
            zk.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        }
    }

    /** Creates the node unless it already exists. */
    public static void addIfMissing(ZooKeeper zk, String path, CreateMode mode, byte[] data)
            throws KeeperException, InterruptedException {
        try {
            zk.create(path, data, Ids.OPEN_ACL_UNSAFE, mode);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    /** A create callback to wait on; get() gives the created path or throws the ZooKeeper error. */
    public static class StringCallback implements AsyncCallback.StringCallback {
        private final CountDownLatch m_done = new CountDownLatch(1);
        private int m_rc;
        private String m_path;
        private String m_name;

        @Override
        public void processResult(int rc, String path, Object ctx, String name) {
            m_rc = rc;
            m_path = path;
            m_name = name;
            m_done.countDown();
        }

        public String get() throws InterruptedException, KeeperException {
            m_done.await();
            if (m_rc != KeeperException.Code.OK.intValue()) {
                throw KeeperException.create(KeeperException.Code.get(m_rc), m_path);
            }
            return m_name;
        }
    }

    /** A watcher to wait on: get gives the event, or null when none came within the timeout. */
    public static class FutureWatcher implements org.apache.zookeeper_voltpatches.Watcher {
        private final CountDownLatch m_done = new CountDownLatch(1);
        private volatile org.apache.zookeeper_voltpatches.WatchedEvent m_event;

        @Override
        public void process(org.apache.zookeeper_voltpatches.WatchedEvent event) {
            m_event = event;
            m_done.countDown();
        }

        public org.apache.zookeeper_voltpatches.WatchedEvent get(long timeout, java.util.concurrent.TimeUnit unit)
                throws InterruptedException {
            m_done.await(timeout, unit);
            return m_event;
        }
    }

    private static final java.util.concurrent.ExecutorService ASYNC_DELETES =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "ZK async deletes");
                t.setDaemon(true);
                return t;
            });

    /** Deletes path and everything under it in the background; errors are dropped. */
    public static void asyncDeleteRecursively(ZooKeeper zk, String path) {
        ASYNC_DELETES.execute(() -> {
            try {
                deleteRecursively(zk, path);
            } catch (Exception e) {
            }
        });
    }
}
