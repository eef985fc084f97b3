/*
 * Holds the ZooKeeper paths used by the database. It also creates the base set of persistent
 * nodes. createPersistentZKNodes sends every create in ZK_HIERARCHY asynchronously first, then
 * waits on each callback in order. An existing node ends the wait quietly. Any other failure
 * crashes the local node.
 */
package org.galdevo;

import java.util.LinkedList;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.zk.ZKUtil;

/**
 * Collection of GaldeVo Pro specific zookeeper constants.
 */
public class VoltProZK {
    public static final String unfaulted_hosts = "/db/unfaulted_hosts";
    public static final String cl_replay = "/db/cl_replay";
    public static final String cl_replay_barrier = "/db/cl_replay_barrier";
    public static final String cl_replay_complete = "/db/cl_replay_complete";
    public static final String sync_snapshots = "/db/sync_snapshots";
    public static final String faultlog = "/db/fault_log";
    public static final String  leaders_elastic_coordinator = "/db/leaders/elastic_coordinator";
    public static final String dr_replica_startup = "/db/dr_replica_startup";
    public static final String dr_replica_snapshot_barrier = "/db/dr_replica_snapshot_barrier";
    public static final String dr_replica_site_trackers_barrier = "/db/dr_replica_site_trackers_barrier";
    /**
     * Resolves to an "ids" child beneath the DR replica snapshot barrier node.
     */
    public static final String dr_replica_snapshot_ids = ZKUtil.joinZKPath(dr_replica_snapshot_barrier, "ids");
    public static final String dr_replica_coordinated_failure = "/db/dr_replica_coordinated_failure";
    public static final String dr_replica_drop_barrier = "/db/dr_replica_drop_barrier";

    /**
     * Only these seven paths are created at startup; the dr_replica paths are left out of this
     * list.
     */
    public static final String ZK_HIERARCHY[] = new String[] {
        unfaulted_hosts,
        cl_replay,
        cl_replay_barrier,
        cl_replay_complete,
        sync_snapshots,
        faultlog,
        leaders_elastic_coordinator
    };

    public static void createPersistentZKNodes(ZooKeeper zk) {
        LinkedList<ZKUtil.StringCallback> callbacks = new LinkedList<ZKUtil.StringCallback>();
        for (String path : ZK_HIERARCHY) {
            ZKUtil.StringCallback cb = new ZKUtil.StringCallback();
            callbacks.add(cb);
            // Each create has no data, an open ACL and persistent mode. It returns at once, and
            // its result arrives through cb.
            zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                      CreateMode.PERSISTENT, cb, null);
        }

        try {
            for (ZKUtil.StringCallback cb : callbacks) {
                // The catch clauses below depend on get rethrowing the create's KeeperException. A
                // NodeExistsException leaves the loop without checking the remaining callbacks.
                cb.get();
            }
        } catch (KeeperException.NodeExistsException e) {

        } catch (Exception e) {
            // Any other error, such as a lost connection or an interrupt, stops the local node.
            GaldeVo.crashLocalGaldeVo(e.getMessage(), true, e);
        }
    }
}
