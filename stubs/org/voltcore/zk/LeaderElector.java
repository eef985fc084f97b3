// Stands in for the host server's leader election: each candidate makes an ephemeral sequential
// node "<prefix>_" under dir; the lowest one leads, the others watch the list and take over when
// the nodes before them are gone.
package org.voltcore.zk;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;

public class LeaderElector {
    private final ZooKeeper m_zk;
    private final String m_dir;
    private final String m_prefix;
    private final byte[] m_data;
    private final LeaderNoticeHandler m_handler;
    private String m_node;
    private boolean m_leader = false;
    private volatile boolean m_shutdown = false;

    public LeaderElector(ZooKeeper zk, String dir, String prefix, byte[] data, LeaderNoticeHandler handler) {
        m_zk = zk;
        m_dir = dir;
        m_prefix = prefix;
        m_data = data == null ? new byte[0] : data;
        m_handler = handler;
    }

    public void start() throws KeeperException, InterruptedException {
        createParents(m_dir);
        m_node = m_zk.create(ZKUtil.joinZKPath(m_dir, m_prefix + "_"), m_data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.EPHEMERAL_SEQUENTIAL);
        check();
    }

    private void createParents(String path) throws KeeperException, InterruptedException {
        String p = "";
        for (String part : path.substring(1).split("/")) {
            p = p + "/" + part;
            try {
                m_zk.create(p, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // fine
            }
        }
    }

    private synchronized void check() throws KeeperException, InterruptedException {
        if (m_shutdown || m_leader) {
            return;
        }
        List<String> children = m_zk.getChildren(m_dir, event -> {
            try {
                check();
            } catch (Exception e) {
                // the session is closing
            }
        });
        Collections.sort(children);
        if (!children.isEmpty() && m_node.endsWith(children.get(0))) {
            m_leader = true;
            // This stub calls becomeLeader on the caller's thread when start finds its node first,
            // and on the ZooKeeper event thread after a watch fires, unlike the real elector,
            // which runs its election events on a single thread of its own.
            m_handler.becomeLeader();
        }
    }

    public void shutdown() throws InterruptedException, KeeperException {
        m_shutdown = true;
        try {
            m_zk.delete(m_node, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        }
    }
}
