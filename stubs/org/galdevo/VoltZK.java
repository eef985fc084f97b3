// Stands in for the host server's ZooKeeper layout: the node paths the modules use, the nodes the
// host makes at start, action blockers (nodes under /db/action_blockers; one that exists
// already is refused) and each host's published metadata.
package org.galdevo;

import java.util.Map;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKUtil;

public class VoltZK {
    public static final String request_truncation_snapshot = "/db/request_truncation_snapshot";
    /** Sequential children of request_truncation_snapshot, one per requested snapshot. */
    public static final String request_truncation_snapshot_node = request_truncation_snapshot + "/request_";
    public static final String actionBlockers = "/db/action_blockers";
    /** Present while an elastic operation runs. */
    public static final String elastic_blocker = actionBlockers + "/elastic_blocker";
    /** Present while something (DR) forbids elastic operations. */
    public static final String no_elastic_blocker = actionBlockers + "/no_elastic_blocker";
    /** One child per host (its id), data: JSON with drInterface and drPort. */
    public static final String cluster_metadata = "/db/cluster_metadata";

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

    /** Fills the map with every host's published metadata (host id to JSON). */
    public static void updateClusterMetadata(Map<Integer, String> clusterMetadata) throws Exception {
        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
        for (String child : zk.getChildren(cluster_metadata, false)) {
            int hostId = Integer.parseInt(child);
            clusterMetadata.put(hostId, new String(zk.getData(ZKUtil.joinZKPath(cluster_metadata, child), false, null), "UTF-8"));
        }
    }

    /** Publishes a host's DR interface and port as its metadata. */
    public static void publishClusterMetadata(ZooKeeper zk, int hostId, String drInterface, int drPort) throws Exception {
        ZKUtil.addIfMissing(zk, "/db", CreateMode.PERSISTENT, null);
        ZKUtil.addIfMissing(zk, cluster_metadata, CreateMode.PERSISTENT, null);
        JSONObject json = new JSONObject();
        json.put("drInterface", drInterface);
        json.put("drPort", drPort);
        ZKUtil.addIfMissing(zk, ZKUtil.joinZKPath(cluster_metadata, Integer.toString(hostId)),
                CreateMode.EPHEMERAL, json.toString().getBytes("UTF-8"));
    }

    public static Pair<String, Integer> getDRPublicInterfaceAndPortFromMetadata(String metadata) throws IllegalArgumentException {
        try {
            JSONObject json = new JSONObject(metadata);
            return Pair.of(json.getString("drInterface"), json.getInt("drPort"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Error parsing host metadata: " + metadata, e);
        }
    }
}
