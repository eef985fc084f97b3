// Stands in for the host server's ZooKeeper countdown latch: a node (parents made as needed) whose
// data is a 4-byte big-endian count, created with the given count only if absent; countDown is a
// versioned decrement, await blocks (watching the node) until the count is 0. It makes no children.
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs.Ids;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;

public class ZKCountdownLatch {
    private final ZooKeeper m_zk;
    private final String m_path;

    public ZKCountdownLatch(ZooKeeper zk, String path, int count) throws KeeperException, InterruptedException {
        m_zk = zk;
        m_path = path;
        int slash = path.indexOf('/', 1);
        while (slash > 0) {
            ZKUtil.addIfMissing(zk, path.substring(0, slash), CreateMode.PERSISTENT, null);
            slash = path.indexOf('/', slash + 1);
        }
        try {
            zk.create(path, ByteBuffer.allocate(4).putInt(count).array(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
        }
    }

    /** Takes one off the count; at 0 it stays (whether 0 was expected or not). */
    public void countDown(boolean expectNonZero) throws KeeperException, InterruptedException {
        while (true) {
            Stat stat = new Stat();
            int count = ByteBuffer.wrap(m_zk.getData(m_path, false, stat)).getInt();
            if (count == 0) {
                return;
            }
            try {
                m_zk.setData(m_path, ByteBuffer.allocate(4).putInt(count - 1).array(), stat.getVersion());
                return;
            } catch (KeeperException.BadVersionException e) {
                // changed meanwhile: read again
            }
        }
    }

    public boolean isCountedDown() throws KeeperException, InterruptedException {
        return ByteBuffer.wrap(m_zk.getData(m_path, false, null)).getInt() == 0;
    }

    public void await() throws KeeperException, InterruptedException {
        while (true) {
            CountDownLatch changed = new CountDownLatch(1);
            if (ByteBuffer.wrap(m_zk.getData(m_path, event -> changed.countDown(), null)).getInt() == 0) {
                return;
            }
            changed.await();
        }
    }
}
