/*
 * Tracks, for one producer cluster, the replica set of each producer partition seen so far, keyed
 * by partition ID, and answers coverage questions over them. Hosts enter through
 * addNewReplicaToSet. The add, remove and mark-down methods flag each set they change for
 * recompute, and the coverage queries then ask each set for its covering or possible replica.
 * Coverage checks, deltas and covering-host maps consider only the locally led producer
 * partitions, whereas host lookups and bulk dirty marking walk every known set.
 */
package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.voltcore.logging.VoltLogger;

/**
 * POJO to decouple topology logic from the consumer state machine.
 * ClusterTopology contains the general state of a remote cluster, including
 * registered partitions and hosts therein.
 */
public class ClusterTopology
{
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    // Producer cluster ID.
    private final byte m_producerClusterId;

    // Partition ID ==> Set of the partition's replica hostnames/IPs
    private final Map<Integer, ReplicaSetInfo> m_replicaSets;

    // Partitions this cluster can ack to the producer. Typically these are the
    // partitions led by this cluster.
    private final Set<Integer> m_locallyLedProducerPartitions;

    private final DRConsumerStats m_stats;

    public ClusterTopology(byte producerClusterId, Set<Integer> locallyLedProducerPartitions,
                           DRConsumerStats stats) {
        m_producerClusterId = producerClusterId;
        m_replicaSets = new HashMap<>();
        m_locallyLedProducerPartitions = locallyLedProducerPartitions;
        m_stats = stats;
    }

    /**
     * A partition's set is created on first sight and registered with the stats source only then.
     * Each call then adds the address, marks it up with the producer's next DR ID, records the DR
     * ID the consumer expects and flags the set for recompute.
     */
    public void addNewReplicaToSet(String address, int partition, long nextDRId, long expectedNextDRId) {
        ReplicaSetInfo replica_set = m_replicaSets.get(partition);
        if (replica_set == null) {
            replica_set = new ReplicaSetInfo(m_producerClusterId, partition);
            m_replicaSets.put(partition, replica_set);
            m_stats.registerTopologyStatsSourceForPartition(partition, replica_set);
        }

        replica_set.addReplica(address);
        replica_set.setReplicaUp(address, true, nextDRId);
        replica_set.expectNextDRId(expectedNextDRId);
        replica_set.needsRecompute();
    }

    public void setHostPotentiallyGone(String host, boolean potentiallyGone) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            replica_set.setHostPotentiallyGone(host, potentiallyGone);
        }
    }

    /**
     * Returns false when no set contains the host.
     */
    public boolean isHostPotentiallyGone(String host) {
        // Answer from the first replica set that contains the host
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            if (replica_set.hasHost(host)) {
                return replica_set.isHostPotentiallyGone(host);
            }
        }
        return false;
    }

    public void removeHost(String address) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // Only sets that actually held the address are flagged for recompute.
            if (replica_set.removeReplica(address)) {
                replica_set.needsRecompute();
            }
        }
    }

    public void markHostAsDown(String host) {
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            // A down replica is recorded with nextDRId -1; only sets for which this call returns
            // true are flagged for recompute.
            if (replica_set.setReplicaUp(host, /* isUp */ false, /* nextDRId */-1L)) {
                replica_set.needsRecompute();
            }
        }
    }

    /**
     * Remove a replica from a specific partition's replica set.
     * @param host host label to remove from the replica set
     * @param partition partition to remove the replica from
     * @return <b>true</b> if the host was removed, <b>false</b> if it wasn't part of the replica set
     */
    public boolean removeReplicaFromPartition(String host, int partition) {
        ReplicaSetInfo replica_set = m_replicaSets.get(partition);
        if (replica_set != null && replica_set.removeReplica(host)) {
            replica_set.needsRecompute();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Vacuously true when no replica sets exist yet.
     */
    public boolean allHostsDown() {
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            if (!replicaSet.allHostsDown()) {
                return false;
            }
        }

        return true;
    }

    public Set<String> getClusterHosts() {
        HashSet<String> hosts = new HashSet<>();
        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            hosts.addAll(replica_set.getReplicaSetHosts());
        }
        return hosts;
    }

    /**
     * A copy, so callers cannot change the map's keys through it.
     */
    public Set<Integer> getPartitions() {
        return new HashSet<>(m_replicaSets.keySet());
    }

    public Set<String> getHostsForPartition(Integer partition) {
        ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
        assert replicaSet != null;

        return replicaSet.getReplicaSetHosts();
    }

    /**
     * A locally led partition with no replica set fails at once, without a log line. Otherwise the
     * loop keeps going, so every uncovered partition is warned about before false is returned.
     */
    public boolean allPartitionsCovered() {
        boolean covered = true;
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet == null) {
                return false;
            }

            if (replicaSet.getCoveringReplica() == null) {
                // Log covering replica loss.
                log.warn("DR producer cluster " + m_producerClusterId +
                         " does not have the next binary log in the sequence for partition " +
                         partition + ". Partition " + partition + " is no longer covered.");
                covered = false;
            }
        }
        return covered;
    }

    /**
     * A partition counts as uncovered both when it has no replica set and when its set has no
     * covering replica.
     */
    public Set<Integer> partitionsWithNoCoveringHost() {
        Set<Integer> uncoveredPartitions = new HashSet<>();
        if (m_locallyLedProducerPartitions.isEmpty()) {
            return uncoveredPartitions;
        }
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet == null || replicaSet.getCoveringReplica() == null) {
                uncoveredPartitions.add(partition);
            }
        }
        return uncoveredPartitions;
    }

    /**
     * Same shape as allPartitionsCovered, but asks each set for a possible replica instead of a
     * covering one.
     */
    public boolean allPartitionsArePossibleForTest() {
        boolean possible = true;
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet == null) {
                return false;
            }
            if (replicaSet.getPossibleReplica() == null) {
                log.warn("Partition: " + partition + " has no corresponding possible source in the DR producer cluster " +
                        m_producerClusterId);
                possible = false;
            }
        }
        return possible;
    }

    /**
     * Get the map of consumer partitions ==> covering host,
     * or null if check failed.
     */
    public Map<Integer, String> getCoveringHostMapForTest() {
        // This check already logs a warning per uncovered partition; the loop below rechecks the
        // same conditions per partition while building the map.
        if (!allPartitionsCovered()) {
            return null;
        }

        HashMap<Integer, String> covering_hosts = new HashMap<>();
        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);

            if (replicaSet == null) {
                return null;
            }

            ReplicaInfo coveringHost = replicaSet.getCoveringReplica();
            if (coveringHost == null) {
                log.error("No corresponding source in DR producer cluster " +
                          m_producerClusterId + " for partition: " + partition);
                return null;
            }

            covering_hosts.put(partition, coveringHost.getHostname());
        }

        return covering_hosts;
    }

    /**
     * Each locally led set appends its deltas into one shared list; partitions without a set are
     * skipped.
     */
    public List<ReplicaSetInfo.ReplicaDelta> getReplicaDeltas() {
        List<ReplicaSetInfo.ReplicaDelta> replicaDeltas = new ArrayList<>();

        for (Integer partition : m_locallyLedProducerPartitions) {
            ReplicaSetInfo replicaSet = m_replicaSets.get(partition);
            if (replicaSet != null) {
                replicaSet.getReplicaDeltas(replicaDeltas);
            }
        }

        return replicaDeltas;
    }

    /**
     * The partition must already have a replica set, otherwise get returns null and the call
     * throws; the same holds for the two methods below that take a partition.
     */
    public void markReplicaAsClean(String hostname, int partition) {
        m_replicaSets.get(partition).setReplicaDirty(hostname, false);
    }

    public void markReplicaAsDirty(String hostname, int partition) {
        m_replicaSets.get(partition).setReplicaDirty(hostname, true);
    }

    public void markEverythingDirty() {
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            replicaSet.markEverythingDirty();
        }
    }

    public void markReplicasForPartitionDirty(int partition) {
        m_replicaSets.get(partition).markEverythingDirty();
    }

    public boolean isEmpty() {
        return m_replicaSets.isEmpty();
    }

    /**
     * Checks every replica set, not only the locally led ones.
     */
    public boolean isCoveringHost(String hostname) {
        for (ReplicaSetInfo replicaSet : m_replicaSets.values()) {
            ReplicaInfo coveringReplica = replicaSet.getCoveringReplica();
            if (coveringReplica != null && hostname.equals(coveringReplica.getHostname())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merged with putAll, so a host listed in several sets keeps the value from whichever set the
     * HashMap iterates last.
     */
    public Map<String, Boolean> getHostStates() {
        Map<String, Boolean> hostStates = new HashMap<>();

        for (ReplicaSetInfo replica_set : m_replicaSets.values()) {
            hostStates.putAll(replica_set.getHostStates());
        }

        return hostStates;
    }
}
