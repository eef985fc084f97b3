// Stands in for the host server's ZooKeeper layout: the node paths the modules use, the nodes the
// host makes at start, and action blockers (nodes under /db/action_blockers; one that exists
// already is refused).
package org.galdevo;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKUtil;

public class VoltZK {
    public static final String request_truncation_snapshot = "/db/request_truncation_snapshot";
    /** Sequential children of request_truncation_snapshot, one per requested snapshot. */
    public static final String request_truncation_snapshot_node = request_truncation_snapshot + "/request_";
    public static final String actionBlockers = "/db/action_blockers";

    /** The nodes the host makes when the cluster starts. */
    public static void createPersistentZKNodes(ZooKeeper zk) throws KeeperException, InterruptedException {
        for (String p : new String[] { "/db", actionBlockers, "/db/leaders", request_truncation_snapshot }) {
            ZKUtil.addIfMissing(zk, p, CreateMode.PERSISTENT, null);
        }
    }

    public static boolean zkNodeExists(ZooKeeper zk, String path) {
        try {
            return zk.exists(path, false) != null;
        } catch (KeeperException | InterruptedException e) {
            return false;
        }
    }

    /** Creates the blocker; returns null on success, else why it could not be made. */
    public static String createActionBlocker(ZooKeeper zk, String node, CreateMode mode, VoltLogger log, String request) {
        try {
            zk.create(node, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
            return null;
        } catch (KeeperException.NodeExistsException e) {
            return "Invalid " + request + " request: it is already in progress";
        } catch (KeeperException | InterruptedException e) {
            log.error("Failed to create action blocker " + node, e);
            return e.getMessage();
        }
    }

    public static void removeActionBlocker(ZooKeeper zk, String node, VoltLogger log) {
        try {
            zk.delete(node, -1);
        } catch (KeeperException.NoNodeException e) {
            // not there
        } catch (KeeperException | InterruptedException e) {
            log.error("Failed to remove action blocker " + node, e);
        }
    }
}
