/*
 * Coordinates the hosts of one consumer cluster through ZooKeeper nodes under /db: a shared JSON
 * array of failure reports, a startup status node per instance, and a counting barrier through
 * which each host publishes its per-partition snapshot IDs and reads the others'. configure must
 * run before failures are watched; it creates the failure node and does a first check. Every read
 * of that node re-arms the termination watcher, whose events queue another check on the gateway's
 * executor. reportUnrecoverable appends to the array with version-checked writes,
 * getRemoteFailures turns other hosts' entries into exceptions, and resetPersistentState cancels
 * the watcher and deletes these nodes.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.WatchedEvent;
import org.apache.zookeeper_voltpatches.Watcher;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.apache.zookeeper_voltpatches.data.Stat;
import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.ZKCountdownLatch;
import org.voltcore.zk.ZKUtil;
import org.galdevo.DRLogSegmentId;
import org.galdevo.GaldeVo;
import org.galdevo.VoltProZK;

/**
 * Component of the DR Agent which coordinates several nodes of the consumer cluster.
 */
public class DRConsumerCoordinator
{
    private static final VoltLogger LOG = new VoltLogger("DRAGENT");

    /**
     * Non-null when we're a fully-operating cluster.
     */
    private ConsumerDRGatewayImpl m_consumerGateway = null;

    /**
     * Instance of the parent cluster adapter
     */
    private final DRConsumerClusterAdapter m_consumerAdapter;

    /**
     * Registered on the /db/dr_replica_coordinated_failure ZNode whenever it is read.
     * When the ZNode changes, this watcher schedules a check for remote failures.
     */
    private class TerminationWatcher implements Watcher
    {
        /**
         * Set by cancel during resetPersistentState and read only when a queued check runs, so
         * checks already queued on the executor become no-ops after a reset.
         */
        boolean cancelled = false;

        void cancel() {
            cancelled = true;
        }

        @Override
        public void process(WatchedEvent event) {
            try {
                // Copied to a local so the null check and the submitTask call see the same gateway
                // even if resetPersistentState clears the field in between.
                ConsumerDRGatewayImpl tempGW = m_consumerGateway;
                if (tempGW == null) {
                    return;
                }
                tempGW.submitTask(new AbstractDRClient.DRClientResponseTask() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            return;
                        }
                        checkForRemoteFailure();
                    }
                    @Override
                    public String getTaskName() {
                        return "Check remote failure";
                    }
                });
            } catch (RejectedExecutionException e) {
                // Suppress rejection exceptions from the end of the world
            }
        }
    };
    /**
     * Null until configure; getData calls pass it as the watch, so before configure those reads
     * register no watch, and each later read re-arms it because ZooKeeper watches fire only once.
     */
    private TerminationWatcher m_terminationWatcher = null;

    /**
     * Create the coordinator, initially without access to the gateway
     * implementation of the consumer
     */
    DRConsumerCoordinator(DRConsumerClusterAdapter consumerAdapter) {
        m_consumerAdapter = consumerAdapter;
    }

    /**
     * Configure the coordinator for communications with the producer
     * cluster after the listening facilities are in place
     */
    void configure(ConsumerDRGatewayImpl consumerGateway) {
        // Throws IllegalStateException on a second configure; resetPersistentState clears the
        // gateway so configure can be called again.
        Preconditions.checkState(m_consumerGateway == null);
        m_consumerGateway = consumerGateway;
        // A fresh watcher per configure, so a watcher cancelled by an earlier reset cannot
        // suppress checks for the new gateway.
        m_terminationWatcher = new TerminationWatcher();

        try {
            // Node exists is expected when another host or an earlier run created it; readers
            // treat null data as an empty failure list.
            m_consumerAdapter.getZK().create("/db/dr_replica_coordinated_failure", null,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
        } catch (Exception e) {
            // Other errors are only logged; readers treat a missing node as no failures.
            LOG.warn("Failed to create path for reporting replication failures", e);
        }

        // First read registers the watcher and applies any failures other hosts have already
        // recorded.
        checkForRemoteFailure();
    }

    public void resetPersistentState() throws KeeperException, InterruptedException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        if (m_terminationWatcher != null) {
            // Cancelled before the deletes so watch events caused by removing the failure node do
            // nothing when their tasks run.
            m_terminationWatcher.cancel();
        }
        // Deletions are asynchronous, so these nodes may still exist when the method returns.
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_coordinated_failure");
        ZKUtil.asyncDeleteRecursively(zk, VoltProZK.dr_replica_snapshot_ids);
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_snapshot_barrier");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_startup");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_site_trackers_barrier");
        ZKUtil.asyncDeleteRecursively(zk, "/db/dr_replica_drop_barrier");
        // With the gateway null, later watch events return before submitting anything.
        m_consumerGateway = null;
    }

    /**
     * Wait for the consumer DR to coordinate connection to the producer. Coordinator
     * will await a status written to ZooKeeper that announces that failure occurred,
     * or that success occurred.
     *
     * #awaitStartup and #notifyStartup are a pair of functions that act
     * as a consumer connection barrier.
     *
     * @throws DRConsumerException on failure to connect
     */
    void awaitStartup() throws DRConsumerException {
        // Blocks until some host writes the status node; there is no timeout, only a log line
        // every five minutes.
        awaitRemoteStatus(zkStartupPath(), "CONNECT to DR producer cluster");
    }

    /**
     * Notify the rest of this consumer cluster of success or failure of startup
     * (connection).
     *
     * @param success
     * @param error
     */
    void notifyStartup(boolean success, String error) {
        // The parent directory is passed so it can be created before the status node; the path is
        // keyed by instance timestamp, so every host of the same instance waits on the same node.
        notifyRemoteStatus("/db/dr_replica_startup", zkStartupPath(),
                "CONNECT to DR producer cluster", success, error);
    }

    /**
     * Check to see if a snapshot sync has already completed
     * @return true if a snapshot sync is believed to have completed. False if it was never started or is not complete
     * @throws DRConsumerException
     */
    boolean checkSnapshotCompletion() throws DRConsumerException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            Stat stat = new Stat();
            // Reads the barrier node that awaitSnapshotTermination's latch counts down; a missing
            // node or null data means no sync was started.
            byte data[] = zk.getData("/db/dr_replica_snapshot_barrier", false, stat);
            if (data == null) {
                return false;
            }
            ByteBuffer b = ByteBuffer.wrap(data);
            int count = b.getInt();

            // The first four bytes hold the remaining count, e.g. a latch begun at 3 live hosts
            // reads 0 once all three have counted down, which means a sync finished.
            return count == 0;
        } catch (KeeperException.NoNodeException e) {
            return false;
        } catch (Exception e) {
            throw new DRConsumerException("Unexpected error checking for prior sync snapshot completion", e);
        }
    }

    /**
     * Await snapshot finishes and obtain the unique IDs of the
     * snapshots taken at each partition
     *
     * @param snapshotIds to be populated on completion
     * @throws DRConsumerException on failure
     */
    void awaitSnapshotTermination(Map<Integer, DRLogSegmentId> snapshotIds) throws DRConsumerException {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            // WAIT FOR ALL SNAPSHOTS TO COMPLETE
            ZKCountdownLatch latch = new ZKCountdownLatch(zk,
                    "/db/dr_replica_snapshot_barrier", m_consumerAdapter.getLiveHostCount());

            // Store this information for this node
            ByteBuffer buf = ByteBuffer.allocate(4 + 28 * snapshotIds.size()); // count plus sizeof (partition, DrId, spUID, mpUID)
            buf.putInt(snapshotIds.size());
            for (Map.Entry<Integer, DRLogSegmentId> e : snapshotIds.entrySet()) {
                buf.putInt(e.getKey());
                buf.putLong(e.getValue().drId);
                buf.putLong(e.getValue().spUniqueId);
                buf.putLong(e.getValue().mpUniqueId);
            }
            // Sequential mode appends a unique suffix; the returned path is how this host
            // recognises its own node when the children are scanned below.
            String myPath = zk.create(VoltProZK.dr_replica_snapshot_ids,
                    buf.array(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            // The data node is created before counting down, so once the latch reaches zero every
            // live host's node already exists to be read.
            latch.countDown(true);
            latch.await();

            // Collect the snapshot IDs reported by the other nodes
            List<String> dataNodes = zk.getChildren("/db/dr_replica_snapshot_barrier", false);
            // Expects exactly one child per live host; the host count is read again here, not
            // taken from when the latch was built.
            assert(dataNodes.size() == m_consumerAdapter.getLiveHostCount());
            for (String node : dataNodes) {
                String path = ZKUtil.joinZKPath("/db/dr_replica_snapshot_barrier", node);
                // This host's own entries are already in snapshotIds.
                if (path.equals(myPath)) {
                    continue;
                }
                ByteBuffer nodeSnapshotIds = ByteBuffer.wrap(
                        zk.getData(path, false, new Stat()));
                int partitionCount = nodeSnapshotIds.getInt();
                for (int ii = 0; ii < partitionCount; ii++) {
                    Integer partitionId = nodeSnapshotIds.getInt();
                    // Each partition is expected from one host only; without assertions a
                    // duplicate silently overwrites the earlier entry.
                    assert(!snapshotIds.containsKey(partitionId));
                    long drId = nodeSnapshotIds.getLong();
                    long spUniqueId = nodeSnapshotIds.getLong();
                    long mpUniqueId = nodeSnapshotIds.getLong();
                    snapshotIds.put(partitionId, new DRLogSegmentId(drId, spUniqueId, mpUniqueId));
                }
            }
        } catch (Exception e) {
            // Any failure, including interruption while waiting on the latch, is wrapped.
            throw new DRConsumerException("Error awaiting snapshot finishes at other nodes", e);
        }
    }

    private String zkStartupPath() {
        // For an instance timestamp of 42 this yields /db/dr_replica_startup/42.
        return ZKUtil.joinZKPath("/db/dr_replica_startup",
                Long.toString(m_consumerAdapter.getInstanceId().getTimestamp()));
    }

    /**
     * Reads any coordinated failure information, and if it exists, trigger unrecoverable state.
     */
    private void checkForRemoteFailure() {
        // Requires configure to have set the gateway; each entry marks it unrecoverable for that
        // producer cluster, and a read error arrives under key -1.
        Map<Byte, Throwable> remoteFailures = getRemoteFailures();
        for (Map.Entry<Byte, Throwable> entry : remoteFailures.entrySet()) {
            m_consumerGateway.unrecoverable(entry.getValue(), entry.getKey());
        }
    }

    // ==================================================
    // Callbacks which other agent components will invoke
    // upon error
    // ==================================================

    void reportUnrecoverable(Throwable t, byte clusterId) {
        // Optimistic update: read the array with its version, append this host's entry, and write
        // only if the version is unchanged. If host A reads version 3 and host B then writes
        // version 4, A's setData with 3 fails with BadVersion and the loop rereads version 4. The
        // loop ends when the write succeeds or an entry for this cluster already exists.
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            while (true) {
                Stat stat = new Stat();
                byte[] data = m_consumerAdapter.getZK().getData(
                        "/db/dr_replica_coordinated_failure", m_terminationWatcher, stat);
                JSONArray arr = new JSONArray();
                if (data != null) {
                    arr = new JSONArray(new String(data, "UTF-8"));
                }
                // Check to see if it's already logged
                boolean alreadyLogged = false;
                // Matches entries from any host, so only the first report per producer cluster is
                // kept.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    if (obj.getInt("producerClusterId") == clusterId) {
                        alreadyLogged = true;
                    }
                }
                if (alreadyLogged) {
                    // When the existing entry is this host's own, getRemoteFailures skips it and
                    // nothing is logged.
                    Map<Byte, Throwable> failures = getRemoteFailures();
                    Throwable previousFailure = failures.get(clusterId);
                    if (previousFailure != null) {
                        LOG.warn("A replication failure was reported : " + previousFailure.getMessage());
                    }
                    break;
                }
                JSONObject failure = new JSONObject();
                failure.put("hostId", m_consumerAdapter.getHostId());
                failure.put("producerClusterId", clusterId);
                // Readers call getString on error, so the key is always written, with an empty
                // string for a null message.
                failure.put("error", t.getMessage() != null ? t.getMessage() : "");
                arr.put(failure);
                try {
                    zk.setData("/db/dr_replica_coordinated_failure", arr.toString().getBytes("UTF-8"), stat.getVersion());
                    break;
                } catch (KeeperException.BadVersionException e) {
                }
            }
        } catch (Exception e) {
            // Covers a missing failure node as well as parse and write errors.
            LOG.warn("Failed to report replication failure to the rest of the cluster. Replication may incorrectly proceed elsewhere.", e);
        }
    }

    /**
     * Builds one exception per producer cluster from entries written by other hosts; a later entry
     * for the same cluster replaces an earlier one. Read and parse errors are returned under key
     * -1 rather than thrown.
     */
    Map<Byte, Throwable> getRemoteFailures() {
        Map<Byte, Throwable> failures = new HashMap<>();
        Stat stat = new Stat();
        try {
            byte[] data = m_consumerAdapter.getZK().getData(
                    "/db/dr_replica_coordinated_failure", m_terminationWatcher, stat);
            if (data == null) {
                return failures;
            }
            JSONArray arr = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                long reportingHostId = obj.getLong("hostId");
                if (reportingHostId == m_consumerAdapter.getHostId()){
                    continue;
                }
                // Fits a byte because reportUnrecoverable stores the cluster id from a byte.
                byte producerClusterId = (byte)obj.getInt("producerClusterId");
                String error = obj.getString("error");
                StringBuilder msg = new StringBuilder();
                msg.append("Host ").append(reportingHostId)
                        .append(" for producer cluster: ").append(producerClusterId)
                        .append(" reported unrecoverable replication error:").append(error);

                failures.put(producerClusterId,
                        new DRConsumerException(msg.toString()));
            }
        } catch (KeeperException.NoNodeException e) {
            // no node means no problem
        } catch (Exception e) {
            failures.put((byte)-1, new DRConsumerException(
                    "Unexpected error while checking for existence of a remote replication failure", e));
        }
        return failures;
    }

    /**
     * Blocks until zkPath exists, then reads its JSON status object; a false status throws with
     * the stored error or, if none, a message built from actionDescription.
     */
    private void awaitRemoteStatus(String zkPath, String actionDescription)
            throws DRConsumerException
    {
        ZooKeeper zk = m_consumerAdapter.getZK();
        ZKUtil.FutureWatcher fw = new ZKUtil.FutureWatcher();
        String error = null;
        try {
            boolean exists = zk.exists(zkPath, fw) != null;
            while ( ! exists) {
                // A null result is taken as the five-minute wait elapsing, and the same watcher is
                // waited on again.
                WatchedEvent event = fw.get(5, TimeUnit.MINUTES);
                if (event == null) {
                    //We report every 5 minutes we are waiting to connect
                    LOG.info("5 minutes have elapsed, still awaiting status of the following: " +
                            actionDescription);
                    continue;
                }
                assert event.getType() == Watcher.Event.EventType.NodeCreated;
                exists = true;
            }

            Stat stat = new Stat();
            // The node is not rewritten once created, so the read follows the creation event
            // without another watch.
            byte[] data = zk.getData(zkPath, false, stat);
            assert data != null;
            JSONObject obj = new JSONObject(new String(data, "UTF-8"));
            boolean status = obj.getBoolean("status");
            if (!status) {
                error = obj.has("error") ? obj.getString("error") : "Failed to " +
                        actionDescription;
            }
        } catch (Exception e) {
            throw new DRConsumerException(
                    "Unexpected error attempting to " + actionDescription, e);
        }
        // Thrown outside the try so the remote error message reaches the caller as is, not wrapped
        // as an unexpected error.
        if (error != null) {
            throw new DRConsumerException(error);
        }
    }

    /**
     * Creates the parent directory if needed, then writes a persistent JSON node holding status
     * and optional error for awaitRemoteStatus to read.
     */
    private void notifyRemoteStatus(String zkDir, String zkPath, String actionDescription,
            boolean success, String error)
    {
        ZooKeeper zk = m_consumerAdapter.getZK();
        try {
            ZKUtil.StringCallback cb = new ZKUtil.StringCallback();
            // create parent path if necessary
            zk.create(zkDir, null, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT, cb, null);
            try {
                // Waits for the asynchronous create and rethrows its KeeperException; node exists
                // only means another host got there first.
                cb.get();
            } catch (KeeperException.NodeExistsException e) {
            } catch (Exception e) {
                throw new DRConsumerException("Failed creating ZK notification paths for the following: " +
                        actionDescription, e);
            }

            // write data
            JSONObject status = new JSONObject();
            status.put("status", success);
            if (error != null) {
                status.put("error", error);
            }
            // Plain create, so if the status node already exists this throws and lands in the
            // catch below.
            zk.create(zkPath, status.toString().getBytes("UTF-8"),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (Exception e) {
            // Any failure, including the DRConsumerException thrown above, goes to
            // crashGlobalGaldeVo instead of back to the caller.
            GaldeVo.crashGlobalGaldeVo("Unable to write status of the following: "
                    + actionDescription, true, e);
        }
    }
}
