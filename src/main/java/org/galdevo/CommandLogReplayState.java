/*
 * Coordinates command log replay across hosts through ZooKeeper. getReplayPlan scans the local
 * log, publishes a topology node and a faults node for this host under /db/cl_replay, and polls
 * until every live host has published both. It then reads them all back and picks one host and
 * fault log per partition into m_iv2Faults, which shouldSkip, partitionsToReplay and
 * getPartitionToChosenHost later read. For execution, enterReplay creates this host's ephemeral
 * barrier node and exitReplay publishes a completion record. hasExited is polled afterwards and
 * returns true only once every live host has completed and no barrier node remains.
 */
package org.galdevo;

import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooDefs;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.ZKUtil;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.LogReader;

/**
 * There are two levels of cooperation and coordination during replay.
 *
 * 1. On collection of replay plan or the replay plan itself
 *
 * Each node participating in the command log replay queries the
 * reader for the last durable transaction on each partition. The
 * max last durable txn for each partition is then published to zk,
 * and the best replay plan is selected, usually the one with the
 * largest txnid for each partition.
 *
 * 2. On replay execution
 *
 * Only the participating nodes are involved.
 *
 * a. enter replay barrier
 * b. replay
 * c. once replay is done, exit zk barrier
 * d. wait for all participating node have exited zk barrier
 */
public class CommandLogReplayState {
    private static final VoltLogger LOG = new VoltLogger("RECOVERY");
    /**
     * Read from a JVM system property. When true, getReplayPlan skips the durable-txn scan and
     * publishes the reader's serialized topology bytes unchanged.
     */
    private static final boolean disableScan = Boolean.getBoolean("DISABLE_COMMAND_LOG_SCAN");
    private final ZooKeeper m_zk;
    private final LogReader m_reader;
    private final int m_hostId;
    /**
     * Set only by validateIv2LocalPlan, when at least one chosen replay host also published a
     * topology.
     */
    private boolean m_haveSegmentsToReplay = false;
    /**
     * Latches after completion data has been gathered, so later hasExited polls skip rereading the
     * completion nodes.
     */
    private boolean m_completed = false;
    /**
     * Copied once in the constructor. Its size is the number of hosts that waitForOthers and
     * waitForCompletion wait for.
     */
    private final Set<Integer> m_liveHosts = new HashSet<>();

    /**
     * The topology and faults nodes share one parent and differ only by suffix.
     * deserializeReplayInformation takes the host id from the text before the '-'.
     */
    private final String zkTopologyNode;
    private final String zkFaultsNode;
    private final String zkCompleteNode;
    private final String zkBarrierNode;

    // Replay plan
    private final HashMap<Integer, TopologyLogEntry> m_topologies = new HashMap<Integer, TopologyLogEntry>();
    // <partition id, <host id, fault log>>
    private final HashMap<Integer, TreeMap<Integer, Iv2FaultLogEntry>> m_iv2AllReportedFaultLogs = new HashMap<>();
    // <partition id, iv2fault>
    private final HashMap<Integer, Iv2FaultLogEntry> m_iv2BestFaultLogBySpHandle = new HashMap<>();
    // <partition id, <host id, fault log>>
    private final HashMap<Integer, Pair<Integer, Iv2FaultLogEntry>> m_iv2Faults = new HashMap<>();
    // <MPTxnId>
    private final Set<Long> m_iv2FaultedMPTxnIds = new TreeSet<>();
    /**
     * Sum of the third long in every completion node, computed by getCompletionInformation.
     */
    private long m_txnsReplayed = 0L;
    /**
     * Taken from the topology node of a host that set the MP flag. If several hosts set it, the
     * last one read wins.
     */
    private long m_mpReplayMbHSId;

    /**
     * zk may be null, in which case no parent nodes are created. The ZooKeeper-backed methods
     * dereference m_zk without a check.
     */
    public CommandLogReplayState(ZooKeeper zk, LogReader reader, int host, Set<Integer> liveHosts) {
        m_zk = zk;
        m_reader = reader;
        m_hostId = host;
        m_liveHosts.addAll(liveHosts);
        zkTopologyNode = "/db/cl_replay/" + m_hostId + "-topology";
        zkFaultsNode = "/db/cl_replay/" + m_hostId + "-faults";
        zkCompleteNode = "/db/cl_replay_complete/" + m_hostId;
        zkBarrierNode = "/db/cl_replay_barrier/" + m_hostId;

        // Create the zk nodes if they don't exist
        if (m_zk != null) {
            try {
                // These parents are persistent and shared by all hosts, so addIfMissing makes
                // concurrent constructors on different hosts harmless. Each host's own children
                // under them are ephemeral.
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay", CreateMode.PERSISTENT, new byte[0]);
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay_complete", CreateMode.PERSISTENT, new byte[0]);
                ZKUtil.addIfMissing(m_zk, "/db/cl_replay_barrier", CreateMode.PERSISTENT, new byte[0]);
            } catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
            }
        }
    }

    // Determine if we should ship data for a partition
    public boolean shouldSkip(int partitionId) {
        // Returns false only when the plan chose this host for the partition. For example, with
        // m_iv2Faults {3 -> (host 1, entry)} and m_hostId 1, partition 3 gives false, while
        // partition 4 (no entry) or a partition owned by host 2 gives true.
        Pair<Integer, Iv2FaultLogEntry> log = m_iv2Faults.get(partitionId);
        if (log == null) {
            return true;
        }
        if (log.getFirst() != m_hostId) {
            return true;
        }

        return false;
    }

    /**
     * The inverse view of shouldSkip: every partition whose chosen host is this host. The result
     * is empty until getReplayPlan has filled m_iv2Faults.
     */
    public Set<Integer> partitionsToReplay() {
        HashSet<Integer> partitions = new HashSet<>();

        for (Entry<Integer, Pair<Integer, Iv2FaultLogEntry>> e : m_iv2Faults.entrySet()) {
            int partitionId = e.getKey();
            int hostId = e.getValue().getFirst();
            if (hostId == m_hostId) {
                partitions.add(partitionId);
            }
        }

        return partitions;
    }

    /**
     * Returns the internal set itself rather than a copy, so changes made by the caller affect
     * this object.
     */
    public Set<Long> getFaultedMPTxnIds() {
        return m_iv2FaultedMPTxnIds;
    }

    public boolean haveSegmentsToReplay() {
        return m_haveSegmentsToReplay;
    }

    // Compute the replay plan: publish the local partition information and the
    // faults which provide safe truncation points, then wait for all other hosts
    // to publish theirs.
    public boolean getReplayPlan(
            long snapshotTimeStamp,
            long snapshotTxnId,
            int newPartitionCount,
            boolean isMPINode,
            long mpReplayMbHSId) {
        // May be null, which sends control to the else branch below.
        TopologyLogEntry topology = m_reader.getTopology();
        ByteBuffer topologyBuf = null;
        // Scans only when a topology record exists. The scan is bounded by the snapshot timestamp
        // and txn id and limited to this host's local partitions. The per-partition last durable
        // txns it finds are stored in the topology so other hosts can compare them in
        // collapseIV2FaultData.
        if (topology != null && !disableScan) {
            Pair<TopologyLogEntry, HashMap<Integer, Long>> scanResult =
                    m_reader.findLastDurableTxns(snapshotTimeStamp, snapshotTxnId, topology.localPartitions);
            if (scanResult.getFirst() != null) {
                // Prefers the topology found during the scan over the reader's last one.
                topology = scanResult.getFirst();
            }
            if (LOG.isDebugEnabled()) LOG.debug("Last best txns by partition: " + Collections.singletonList(scanResult.getSecond()));
            topology.updateLastSeenTxnByPartition(scanResult.getSecond());
            try {
                // On an IOException topologyBuf stays null. The node then carries only the 9-byte
                // header, and no topology is registered for this host.
                topologyBuf = topology.getAsBuffer();
            } catch (IOException e) {
                // leave the topology buffer unset
            }
        } else {
            topologyBuf = m_reader.getSerializedTopologyBytes();
            if (LOG.isDebugEnabled()) LOG.debug("No viable txns found in log; using last topology record");
        }
        // Fault entries read from the local log, keyed by partition id. They become this host's
        // faults node.
        Map<Integer, Iv2FaultLogEntry> viableSetPerPartition = m_reader.getViableSetPerPartition();

        // In some cases where local partition information is not available,
        // fake one to tell the lowest host to replay it.
        if (topologyBuf != null
                && viableSetPerPartition.size() > 0
                && viableSetPerPartition.size() + 1 < topology.localPartitions.size()) {
            // This block runs only when a topology was serialized, the viable set is non-empty and
            // at least two partitions lack an entry (the +1 allows for the MP partition). For
            // example, with local partitions {0,1,2,16383} and a viable set for {0}, 1+1 < 4
            // holds, so entries are made for 1 and 2. With entries for {0,1,2}, 4 < 4 is false.
            // The host id is taken from whichever real entry iterates first.
            Iv2FaultLogEntry firstFaultLogEntry = viableSetPerPartition.values().iterator().next();
            int formerHostId = CoreUtils.getHostIdFromHSId(firstFaultLogEntry.m_writerHSId);
            Map<Integer, Iv2FaultLogEntry> newViableSetPerPartition = new HashMap<>();
            // The map is rebuilt from localPartitions only, so real entries for partitions outside
            // the local list are dropped here.
            for (Integer pid : topology.localPartitions) {
                Iv2FaultLogEntry faultLog = viableSetPerPartition.get(pid);
                if (faultLog == null) {
                    // Technically not accurate, hence the purpose of this
                    // fault log is for finding the largest last available
                    // txn across all partitions.
                    // 16383 is the MP partition id
                    if (pid == MpInitiator.MP_INIT_PID) {
                        continue;
                    }
                    // The fake HSId pairs the former host with the partition id used as the site
                    // id. It is also the only survivor listed in the fake entry.
                    long fakeHSId = CoreUtils.getHSIdFromHostAndSite(formerHostId, pid);
                    HashSet<Long> fakeSurvivors = new HashSet<>();
                    fakeSurvivors.add(fakeHSId);
                    faultLog = new Iv2FaultLogEntry(Long.MIN_VALUE,
                            fakeHSId, fakeSurvivors, pid, -formerHostId);
                }
                newViableSetPerPartition.put(pid, faultLog);
            }
            viableSetPerPartition = newViableSetPerPartition;
        }

        ByteBuffer faultsBuf = null;
        try {
            // If serialization fails, faultsBytes below stays empty and readers skip the empty
            // node.
            faultsBuf = Iv2FaultLog.getAsBuffer(viableSetPerPartition);
        } catch (IOException e) {
            LOG.fatal("Failed to serialize command log faults: " + e.getMessage(), e);
        }

        // The following details should be in the same message to
        // avoid sending multiple messages among hosts.
        ByteBuffer topoContentBuf = null;
        if (topologyBuf != null) {
            // Layout: 1 byte MP flag, 8 bytes MP replay mailbox HSId, then the topology bytes. For
            // example, a 100-byte topology gives a 109-byte payload. Copying array() assumes a
            // heap buffer whose backing array matches its capacity.
            topoContentBuf = ByteBuffer.allocate(
                    1 + Long.BYTES + topologyBuf.capacity());
            topoContentBuf.put(isMPINode ? (byte)1 : (byte)0);
            topoContentBuf.putLong(mpReplayMbHSId);
            topoContentBuf.put(topologyBuf.array());
        } else {
            // Header only, 9 bytes. deserializeReplayInformation finds nothing remaining after the
            // header and registers no topology.
            topoContentBuf = ByteBuffer.allocate(
                    1 + Long.BYTES);
            topoContentBuf.put(isMPINode ? (byte)1 : (byte)0);
            topoContentBuf.putLong(mpReplayMbHSId);
        }

        byte[] faultsBytes = new byte[0];
        if (faultsBuf != null) {
            faultsBytes = faultsBuf.array();
        }
        // Both nodes are ephemeral, so they vanish if this host's session ends. Any create
        // failure, including a node that already exists from an earlier call, crashes the cluster.
        sendLocalReplayInformation(topoContentBuf.array(), faultsBytes);

        // Blocks until the /db/cl_replay child count reaches two per live host.
        List<String> children = waitForOthers();
        if (children == null) {
            LOG.fatal("Unable to read agreement messages from other hosts for replay plan");
            return false;
        }

        // Fills m_topologies and the fault maps, then collapses them into m_iv2Faults. This must
        // run before generateLocalPlan, which reads both.
        deserializeReplayInformation(children);
        LOG.debug("All replay information gathered");

        return generateLocalPlan(newPartitionCount);
    }

    // Generate a local plan for segments to replay and safe fault log to recover from
    private boolean generateLocalPlan(int newPartitionCount) {
        // validate iv2 segments
        return validateIv2LocalPlan(newPartitionCount);
    }

    /**
     * Builds a fresh map of partition id to chosen host id from m_iv2Faults, so callers cannot
     * alter the plan through it.
     */
    public Map<Integer, Integer> getPartitionToChosenHost() {
        Map<Integer, Integer> partitionToChosenHost = new HashMap<>();
        for (Entry<Integer, Pair<Integer, Iv2FaultLogEntry>> e : m_iv2Faults.entrySet()) {
            partitionToChosenHost.put(e.getKey(), e.getValue().getFirst());
        }

        return partitionToChosenHost;
    }

    boolean validateIv2LocalPlan(int expectedPartitionCount) {
        Map<Integer, Integer> partitionToChosenHost = getPartitionToChosenHost();
        // Only hosts chosen for at least one partition contribute their partition lists to the
        // check.
        HashSet<Integer> replayHosts = new HashSet<>(partitionToChosenHost.values());
        // A TreeMap, so the diagnostic log below lists hosts in ascending id order.
        TreeMap<Integer, Set<Integer>> hostToPartitions = new TreeMap<>();
        for (Entry<Integer, TopologyLogEntry> e : m_topologies.entrySet()) {
            Integer host = e.getKey();
            if (replayHosts.contains(host)) {
                hostToPartitions.put(host, e.getValue().localPartitions);
            }
        }

        if (!hostToPartitions.isEmpty()) {
            m_haveSegmentsToReplay = true;
        }

        return validatePlan(expectedPartitionCount, hostToPartitions, partitionToChosenHost);
    }

    /**
     * An empty host map returns true: with nothing to replay, the plan counts as valid. Otherwise
     * three checks run in order, and the first failure is logged as fatal and makes the result
     * false.
     */
    static boolean validatePlan(int expectedPartitionCount,
            Map<Integer, Set<Integer>> hostToPartitions,
            Map<Integer, Integer> partitionToChosenHost) {
        if (hostToPartitions.isEmpty()) {
            return true;
        }
        boolean isValidatePlan = false;
        TreeSet<Integer> globalPartitions = new TreeSet<>();
        // The union of the local partitions reported by every chosen host.
        for (Set<Integer> partitions : hostToPartitions.values()) {
            globalPartitions.addAll(partitions);
        }

        // drop the MP partition id
        globalPartitions.remove(MpInitiator.MP_INIT_PID);

        // The MP partition has already been removed, so only site partitions are counted.
        if (globalPartitions.size() != expectedPartitionCount) {
            LOG.fatal("Command logs are incomplete, expecting "
                    + expectedPartitionCount + "partitions, but only have "
                    + globalPartitions.size());
        } else if (globalPartitions.first() != 0
                || globalPartitions.last() != expectedPartitionCount - 1) {
            // Reached only when the count already matches. Because the set is sorted and
            // duplicate-free, first 0 and last n-1 imply exactly 0..n-1. With n = 3, {0,1,2}
            // passes and {1,2,3} fails here.
            LOG.fatal("Command logs are not the expected partitions. Expected a contiguous range of 0-"
                    + (expectedPartitionCount - 1)  + " found " + globalPartitions);
        } else if (partitionToChosenHost.size() != expectedPartitionCount) {
            // m_iv2Faults may lack a partition that some topology lists, for example when no host
            // reported a fault log for it. That leaves this size short of the expected count.
            LOG.fatal("Unable to cover all " + expectedPartitionCount
                    + " partitions from the command log. The following are the covered partitions: "
                    + partitionToChosenHost.toString());
        } else {
            isValidatePlan = true;
        }

        // The host and partition details are logged whenever validation fails, or at every call
        // when debug logging is on.
        if (!isValidatePlan || LOG.isDebugEnabled()) {
            StringBuilder s = new StringBuilder("Global host to partitions: ");
            for (Entry<Integer, Set<Integer>> e : hostToPartitions.entrySet()) {
                s.append(e.getKey()).append("->").append(e.getValue()).append(' ');
            }
            LOG.info(s);
            LOG.info("Partition to chosen hosts: " + partitionToChosenHost);
        }

        return isValidatePlan;
    }

    public long getTxnsReplayed() {
        return m_txnsReplayed;
    }

    public long getMpReplayMbHSId() {
        return m_mpReplayMbHSId;
    }

    /**
     * The union over every published topology, not only the chosen hosts. It includes the MP
     * partition id if any host listed it.
     */
    public Set<Integer> getAllPartitions() {
        Set<Integer> allPartitions = Sets.newHashSet();
        for (TopologyLogEntry topo : m_topologies.values()) {
            allPartitions.addAll(topo.localPartitions);
        }

        return allPartitions;
    }

    /**
     * Makes a single non-blocking check meant to be polled. A false result means not yet, so the
     * caller retries.
     */
    private boolean waitForCompletion() {
        if (m_completed) {
            return true;
        }
        LOG.debug("Checking if all participating hosts has completed replaying");
        List<String> children = null;
        try {
            children = m_zk.getChildren("/db/cl_replay_complete", false);
        } catch (KeeperException e2) {
            GaldeVo.crashGlobalGaldeVo(e2.getMessage(), false, e2);
        } catch (InterruptedException e2) {
            // An interrupt is reported as not done, so the next poll simply tries again.
            return false;
        }

        // Fewer completion nodes than live hosts is treated as still in progress, unless the
        // cluster's current live host set has shrunk.
        if (children.size() < m_liveHosts.size()) {
            // check if it is really failed hosts or just that
            // they are not updated yet for some reason
            if (GaldeVo.instance() != null && GaldeVo.instance().getHostMessenger() != null) {
                Set<Integer> allLiveHosts = ImmutableSet.copyOf(GaldeVo.instance().getHostMessenger().getLiveHostIds());
                // Only set sizes are compared, so a crash happens only when fewer hosts are alive
                // than at construction. The message names the original hosts missing from the
                // current set.
                if (allLiveHosts.size() < m_liveHosts.size()) {
                    // real failures
                    String failedHosts = "";
                    for (int host : m_liveHosts) {
                        if (!allLiveHosts.contains(host)) {
                            failedHosts += host + " ";
                        }
                    }
                    GaldeVo.crashGlobalGaldeVo(
                            "The following hosts responsible for command log replay has failed: " + failedHosts,
                            false, null);
                }
            }
            return false;
        }

        // Runs once, when every live host has published completion. The result is latched through
        // m_completed.
        getCompletionInformation(children);
        m_completed = true;
        return true;
    }

    /**
     * Each completion node holds three longs written by exitReplay. The first two, taken from the
     * node with the largest first long, are logged as txn id and timestamp. The third is summed
     * across all nodes.
     */
    private void getCompletionInformation(List<String> children) {
        // Reset before summing, so a repeated call does not double-count.
        m_txnsReplayed = 0;
        long lastTxnId = -1;
        long lastTxnTs = -1;
        for (String name : children) {
            String path = "/db/cl_replay_complete/" + name;
            byte[] data = null;
            try {
                data = m_zk.getData(path, false, null);
            } catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
            }
            ByteBuffer buf = ByteBuffer.wrap(data);
            long txnId = buf.getLong();
            long ts = buf.getLong();
            // Strict comparison: among nodes with equal txn ids, the first one read keeps its
            // timestamp.
            if (txnId > lastTxnId) {
                lastTxnId = txnId;
                lastTxnTs = ts;
            }
            m_txnsReplayed += buf.getLong();
        }
        // Logging is skipped when no node had a txn id above -1.
        if (lastTxnId != -1 && lastTxnTs != -1) {
            Date date = new Date(lastTxnTs);
            LOG.info("Last transaction replayed: "
                    + lastTxnId + " at " + date + "(" + lastTxnTs + ")");
        }
    }

    /**
     * Polls every 200 ms with no timeout. Each host creates two nodes, so three live hosts means
     * waiting for six children. Interrupts are swallowed and the loop continues.
     */
    private List<String> waitForOthers() {
        LOG.debug("Waiting for all hosts to send their replay information");
        List<String> children = null;
        while (true) {
            try {
                children = m_zk.getChildren("/db/cl_replay", false);
            } catch (KeeperException e2) {
                GaldeVo.crashGlobalGaldeVo(e2.getMessage(), false, e2);
            } catch (InterruptedException e2) {
                continue;
            }
            // A >= check, so leftover extra children do not stall the wait.
            if (children.size() >= m_liveHosts.size() * 2) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        return children;
    }

    /**
     * The ephemeral barrier marks this host as replaying. It is removed by hasExited, or by
     * ZooKeeper if the session ends. A second call fails on the existing node and crashes.
     */
    public void enterReplay() {
        try {
            m_zk.create(zkBarrierNode, new byte[0],
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL);
        } catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    /**
     * The 24-byte payload matches the three longs read by getCompletionInformation, in the same
     * order.
     */
    public void exitReplay(long txnId, long uniqueId, long replayed) {
        ByteBuffer buf = ByteBuffer.allocate(24);
        buf.putLong(txnId);
        buf.putLong(uniqueId);
        buf.putLong(replayed);
        try {
            m_zk.create(zkCompleteNode, buf.array(),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL);
        } catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    /**
     * Poll after exitReplay. Each host keeps its own barrier until it sees every host's completion
     * node, and only then deletes it. The result becomes true once no barrier node remains,
     * meaning every host has also seen full completion.
     */
    public boolean hasExited() {
        if (!waitForCompletion()) {
            return false;
        }
        removeLocalReplayBarrier();
        LOG.debug("Check if all hosts has exited replay");
        List<String> children = null;
        try {
            children = m_zk.getChildren("/db/cl_replay_barrier", false);
        } catch (KeeperException e2) {
            GaldeVo.crashGlobalGaldeVo(e2.getMessage(), false, e2);
        } catch (InterruptedException e2) {
            return false;
        }

        // Any remaining barrier, including one from a host still waiting on completion, keeps the
        // answer false.
        if (children.size() > 0) {
            return false;
        }

        return true;
    }

    private void sendLocalReplayInformation(byte[] topology, byte[] faults) {
        try {
            m_zk.create(zkTopologyNode, topology,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL);
            m_zk.create(zkFaultsNode, faults,
                    ZooDefs.Ids.OPEN_ACL_UNSAFE,
                    CreateMode.EPHEMERAL);
        } catch (Exception e) {
            GaldeVo.crashGlobalGaldeVo("Failed to create Zookeeper node: " + e.getMessage(), false, e);
        }
    }

    /**
     * Version -1 deletes whatever version exists. Errors such as the node already being gone are
     * ignored, so repeated hasExited polls are harmless.
     */
    private void removeLocalReplayBarrier() {
        try {
            m_zk.delete(zkBarrierNode, -1);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Child names have the form <host>-topology or <host>-faults. Both kinds are handled in one
     * loop, and the fault maps are collapsed only after every child has been read.
     */
    private void deserializeReplayInformation(List<String> children) {
        for (String node : children) {
            byte[] data = null;
            try {
                data = m_zk.getData("/db/cl_replay/" + node, false, null);
            } catch (Exception e) {
                GaldeVo.crashGlobalGaldeVo(e.getMessage(), false, e);
            }

            // An empty node means fault serialization failed on that host, and it is skipped.
            if (data.length == 0) {
                continue;
            }
            try {
                int host = Integer.parseInt(node.substring(0, node.indexOf("-")));
                ByteBuffer buf = ByteBuffer.wrap(data);

                /*
                 * Deserialization order:
                 *  Topology
                 *    1   bytes mp replay node marker
                 *    8   bytes mp replay mailbox ID
                 *    N   bytes topology bytes
                 *  Faults
                 *    LogEntry records
                 */
                if (node.endsWith("-topology")) {
                    // Only topology nodes carry the 9-byte flag and mailbox header. Faults nodes
                    // start directly with log entries.
                    boolean isMpNode = buf.get() == (byte)1;
                    long hsId = buf.getLong();
                    if (isMpNode) {
                        m_mpReplayMbHSId = hsId;
                    }
                }

                // A topology node with nothing after the header registers no topology for that
                // host.
                if (buf.remaining() == 0) {
                    continue;
                }

                // Skips the log entry header up to its last 8 bytes, which hold the txn id, then
                // reads past those 8 bytes. For a topology node the start is 9 + HEAD_SIZE, and
                // the JSON runs from there to the end of the data.
                int offset = buf.position() + LogEntryImpl.HEAD_SIZE - Long.BYTES;
                buf.position(offset); // skip LogEntry header
                buf.getLong(); // skip txnId
                offset += Long.BYTES;
                int len = data.length - offset;
                if (node.endsWith("-topology")) {
                    LogEntry topology = LogEntryImpl.readTopologyFromJSON(data, offset, len);
                    populateTopologyData(host, (TopologyLogEntry) topology);
                } else {
                    List<LogEntry> faultEntries = new ArrayList<>();
                    // Faults nodes are parsed from byte 0 with a fresh wrapper. The offset
                    // computed above applies only to the topology branch.
                    ByteBuffer wrap = ByteBuffer.wrap(data);
                    while (wrap.hasRemaining()) {
                        faultEntries.add(LogEntryImpl.readExternal(wrap, -1L));
                    }
                    populateIv2FaultData(host, faultEntries);
                }
            } catch (Exception e) {
                // Any parse failure, such as a non-numeric host prefix or a malformed entry,
                // crashes with the node name and data size.
                GaldeVo.crashGlobalGaldeVo(e.getMessage() + ": " + node + " " + data.length, false, e);
            }
       }

       collapseIV2FaultData();
    }

    void populateTopologyData(int hostId, TopologyLogEntry topology) {
        // A later topology node for the same host replaces the earlier one.
        m_topologies.put(hostId, topology);
    }

    /**
     * Records each host's fault entry per partition, and separately the entry with the highest
     * spHandle per partition. The first entry seen for a partition seeds the best. Ties keep the
     * earlier entry, because the comparison is strict.
     */
    public void populateIv2FaultData(int hostId, List<LogEntry> baseEntries) {
        for (LogEntry baseEntry : baseEntries) {
            if (baseEntry instanceof Iv2FaultLogEntry) {
                Iv2FaultLogEntry fe = (Iv2FaultLogEntry)baseEntry;

                // capture partition specific fault info
                TreeMap<Integer, Iv2FaultLogEntry> logsByHost = m_iv2AllReportedFaultLogs.get(fe.m_pid);
                if (logsByHost == null) {
                    logsByHost = new TreeMap<>();
                    m_iv2BestFaultLogBySpHandle.put(fe.m_pid, fe);
                    m_iv2AllReportedFaultLogs.put(fe.m_pid, logsByHost);
                } else {
                    if (m_iv2BestFaultLogBySpHandle.get(fe.m_pid).m_spHandle < fe.m_spHandle) {
                        m_iv2BestFaultLogBySpHandle.put(fe.m_pid, fe);
                    }
                }

                // A second entry from the same host for the same partition overwrites the first.
                logsByHost.put(hostId, fe);
            }
            else {
                // Any entry type other than an IV2 fault entry aborts deserialization. The caller
                // turns this into a global crash.
                throw new RuntimeException("Unexpected entry type found in IV2 fault log");
            }
        }
    }

    /* for each partition, pick out the fault log that
     * provides the max last seen txn id
     */
    public void collapseIV2FaultData() {
        // For each partition, takes the hosts whose fault entry's writer is among the survivors of
        // the highest-spHandle entry, and picks the one whose topology reports the largest last
        // seen txn. The TreeMap iterates host ids in ascending order and the comparison is strict,
        // so ties go to the lowest host id.
        for (Entry<Integer, TreeMap<Integer, Iv2FaultLogEntry>> logsByHost : m_iv2AllReportedFaultLogs.entrySet()) {
            long bestTxnId = java.lang.Long.MIN_VALUE;
            int bestHostId = -1;
            Iv2FaultLogEntry bestLogEntry = null;

            int currentPartition = logsByHost.getKey();

            // capture only fault entries that include
            // the latest known partition survivors.
            ImmutableSet<Long> latestPartitionSurvivors = m_iv2BestFaultLogBySpHandle.get(currentPartition).m_survivorHSIds;

            // Example: host 1 reports txn 100 with its writer in the survivor set, and host 3
            // reports txn 120 with a writer outside it. Host 1 is chosen.
            for (Entry<Integer, Iv2FaultLogEntry> logEntry : logsByHost.getValue().entrySet()) {
                int currentHostId = logEntry.getKey();
                TopologyLogEntry topologyLog = m_topologies.get(currentHostId);

                if (topologyLog == null) {
                    continue;
                }

                // A host that published no topology, or no txn for this partition, is never chosen
                // in this first pass.
                Long txnId = topologyLog.maxLastSeenTxnByPartition.get(currentPartition);

                if (txnId != null
                        && bestTxnId < txnId
                        && latestPartitionSurvivors.contains(logEntry.getValue().m_writerHSId)) {
                    bestTxnId = txnId;
                    bestHostId = currentHostId;
                    bestLogEntry = logEntry.getValue();
                }
            }

            /* If there is no viable fault log for the partition,
             * choose the best survived fault log and replay to it.
             */
            if (bestTxnId != Long.MIN_VALUE) {
                // Reached when a qualifying host was found. Otherwise the fallback below picks by
                // highest spHandle and breaks ties by the smaller writer HSId.
                m_iv2Faults.put(currentPartition, Pair.of(bestHostId, bestLogEntry));
            } else {
                for (Entry<Integer, Iv2FaultLogEntry> logEntry : logsByHost.getValue().entrySet()) {
                    Pair<Integer, Iv2FaultLogEntry> fePair = Pair.of(logEntry.getKey(), logEntry.getValue());
                    Pair<Integer, Iv2FaultLogEntry> old = m_iv2Faults.get(currentPartition);
                    if (old == null) {
                        m_iv2Faults.put(currentPartition, fePair);
                    } else if (old.getSecond().m_spHandle < logEntry.getValue().m_spHandle) {
                        m_iv2Faults.put(currentPartition, fePair);
                    } else if (old.getSecond().m_spHandle == logEntry.getValue().m_spHandle) {
                        if (old.getSecond().m_writerHSId > logEntry.getValue().m_writerHSId) {
                            m_iv2Faults.put(currentPartition, fePair);
                        }
                    }
                }
            }
        }
    }
}
