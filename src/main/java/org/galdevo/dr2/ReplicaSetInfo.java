package org.galdevo.dr2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.voltcore.logging.VoltLogger;
import org.galdevo.DRLogSegmentId;

/**
 * Tracks the replicas of one producer partition and which of them is the covering host.
 */
public class ReplicaSetInfo {
    private static final VoltLogger log = new VoltLogger("DRAGENT");

    private final byte m_producerClusterId;
    private final int m_partition;

    private ReplicaInfo m_coveringHost;
    /**
     * -1 means no drId is expected yet, and while it stays -1 every replica passes canCover().
     */
    private long m_expectedNextDRId = -1;
    private final Map<String, ReplicaInfo> m_replicas;

    // True if the covering host should be recomputed on the next query
    private boolean m_recompute = false;

    ReplicaSetInfo(byte producerClusterId, int partition) {
        m_producerClusterId = producerClusterId;
        m_partition = partition;
        m_replicas = new HashMap<>();

        m_coveringHost = null;
    }

    int getPartition() {
        return m_partition;
    }

    // Functor passed to ReplicaInfo to check whether this replica's stream is acceptable for covering.
    // A replica can cover if no next drId is expected yet, if its next drId is Long.MAX_VALUE,
    // or if its next drId is not larger than the expected drId.
    class CanCoverFunction {
        boolean canCover(ReplicaInfo h) {
            // An inner class, so it reads m_expectedNextDRId at call time. A later
            // expectNextDRId() changes canCover() for every replica at once, with no need to
            // rebuild ReplicaInfo objects.
            return m_expectedNextDRId == -1 ||
                   h.getNextDRId() == Long.MAX_VALUE ||
                   h.getNextDRId() <= m_expectedNextDRId;
        }
    };
    private final CanCoverFunction m_canCover = new CanCoverFunction();

    void addReplica(String hostname) {
        if (!m_replicas.containsKey(hostname)) {
            // A duplicate hostname is ignored, so an existing replica keeps its up state, drId and
            // dirty bit.
            m_replicas.put(hostname, new ReplicaInfo(hostname, m_canCover));
        }
    }

    boolean allHostsDown() {
        for (ReplicaInfo h : m_replicas.values()) {
            if (h.isUp()) {
                return false;
            }
        }
        return true;
    }

    boolean hasHost(String hostname) {
        return m_replicas.containsKey(hostname);
    }

    void setHostPotentiallyGone(String hostname, boolean potentiallyGone) {
        ReplicaInfo replica = m_replicas.get(hostname);
        if (replica != null) {
            replica.setPotentiallyGone(potentiallyGone);
        }
    }

    boolean isHostPotentiallyGone(String hostname) {
        ReplicaInfo replica = m_replicas.get(hostname);
        return (replica != null && replica.isPotentiallyGone());
    }

    /**
     * Remove the replica from the replica set. If the replica is the current covering host, clear it.
     * @param hostname Host name of the replica
     * @return true if the removed host was the covering host, need to recompute if true
     */
    boolean removeReplica(String hostname) {
        boolean resetCovering = false;
        // Clears the covering host but does not pick a new one. The caller must call
        // needsRecompute() when this returns true.
        if (m_coveringHost != null && hostname.equals(m_coveringHost.getHostname())) {
            m_coveringHost = null;
            resetCovering = true;
        }
        m_replicas.remove(hostname);
        if (log.isDebugEnabled()) {
            log.debug(String.format("Removed host %s in PC%d, current covering host is %s",
                    hostname, m_producerClusterId,
                    (m_coveringHost == null ? "null" : m_coveringHost.getHostname())));
        }

        return resetCovering;
    }

    /**
     * Set the replica up/down state
     * @param hostname Host name of the replica
     * @param up up state to be set
     * @param nextDRId next drId sent from the replica (this is only useful if the replica is up)
     * @return true if the host is the covering host.
     */
    boolean setReplicaUp(String hostname, boolean up, long nextDRId) {
        boolean resetCovering = false;
        ReplicaInfo replica = m_replicas.get(hostname);
        if (replica == null) {
            return resetCovering;
        }
        else if (m_coveringHost != null && hostname.equals(m_coveringHost.getHostname())) {
            resetCovering = true;
        }

        // A replica that goes down after being flagged potentially gone is dropped from the set,
        // not just marked down. A later addReplica() starts it over with fresh state.
        if (!up && replica.isPotentiallyGone()) {
            m_replicas.remove(hostname);
            if (resetCovering) {
                m_coveringHost = null;
            }
        }
        else {
            // Marked dirty so the next getReplicaDeltas() reports it. nextDRId is stored even when
            // going down, though it matters only while up.
            replica.setUp(up);
            replica.setDirty(true);
            replica.setNextDRId(nextDRId);
        }

        return resetCovering;
    }

    /**
     * Get the covering host object.
     *
     * When a recompute has been requested: if the current covering host could cover and some coverable replica
     * is advancing, it stays the covering host. Otherwise, among the replicas that could cover, the one with the
     * smallest next drId is selected. If none of them has a next drId below Long.MAX_VALUE, a random coverable
     * replica is chosen.
     *
     * Caller could query the new covering host by checking the dirty bit.
     */
    ReplicaInfo getCoveringReplica() {
        ReplicaInfo coveringHost = computeCoveringReplica();
        // Both the old and the new covering replica are marked dirty, so deltas tell each of them
        // its changed role. Only replicas that are up get reported.
        if (coveringHost != m_coveringHost) {
            if (coveringHost != null) {
                coveringHost.setDirty(true);
            }
            if (m_coveringHost != null) {
                m_coveringHost.setDirty(true);
            }
            m_coveringHost = coveringHost;
            if (log.isDebugEnabled()) {
                log.debug(String.format("New covering host for PC%dP%d is %s", m_producerClusterId, m_partition,
                          (m_coveringHost != null) ? m_coveringHost.getHostname() : null));
            }
        }
        return m_coveringHost;
    }

    // True if any replica that could cover is advancing.
    private boolean isAnyReplicaAdvancing() {
        for (ReplicaInfo h : m_replicas.values()) {
            if (h.canCover() && h.isAdvancing()) {
                return true;
            }
        }
        return false;
    }

    private ReplicaInfo computeCoveringReplica() {
        // The flag is cleared before computing, so one needsRecompute() buys exactly one
        // recomputation. Without it, the current covering host is returned even if it can no
        // longer cover.
        if (m_recompute) {
            m_recompute = false;

            if (log.isDebugEnabled()) {
                // Print covering set
                if (m_coveringHost == null) {
                    log.debug("Current covering host is empty for PC" + m_producerClusterId + "P" + m_partition);
                }
                else {
                    log.debug(String.format("Current covering host %s reports the next drId for PC%dP%d is %s, the expected next drId is %s",
                            m_coveringHost.getHostname(), m_producerClusterId, m_partition,
                            DRLogSegmentId.getDebugStringFromDRId(m_coveringHost.getNextDRId()),
                            DRLogSegmentId.getDebugStringFromDRId(m_expectedNextDRId)));
                }
                for (ReplicaInfo h : m_replicas.values()) {
                    log.debug("PC" + m_producerClusterId + "P" + m_partition + " " + h.toString() + " expected next drId " + DRLogSegmentId.getDebugStringFromDRId(m_expectedNextDRId));
                }
            }

            // If the current covering host could cover and a replica is advancing, return it
            if (!(m_coveringHost != null && m_coveringHost.canCover() && isAnyReplicaAdvancing())) {
                // If the host cannot cover or not advancing, pick the one with the smallest next drId
                long smallestNextDRId = Long.MAX_VALUE;
                // The current covering host is replaced when it is absent, can no longer cover, or
                // no coverable replica is advancing.
                ReplicaInfo smallestReplica = null;
                ArrayList<ReplicaInfo> canCoverReplicas = new ArrayList<>();
                for (ReplicaInfo h : m_replicas.values()) {
                    if (h.canCover()) {
                        canCoverReplicas.add(h);
                        // Strict less-than means a replica whose next drId is Long.MAX_VALUE is
                        // never picked here. For example, drIds 120, 100 and MAX pick 100. Ties
                        // keep whichever comes first in HashMap iteration order.
                        if (h.getNextDRId() < smallestNextDRId) {
                            smallestNextDRId = h.getNextDRId();
                            smallestReplica = h;
                        }
                    }
                }

                if (smallestReplica != null) {
                    return smallestReplica;
                }
                else if (canCoverReplicas.size() > 0) {
                    // No one has a next drId below Long.MAX_VALUE. So pick a random one.
                    int randomIdx = (int)(Math.random() * canCoverReplicas.size());
                    // Math.random() is in [0, 1), so the index is in [0, size). For example, 0.99
                    // with 3 replicas gives index 2.
                    return canCoverReplicas.get(randomIdx);
                }
                else {
                    return null;
                }
            }
        }

        // Reached when no recompute was requested or the current covering host is kept.
        return m_coveringHost;
    }

    /**
     * Return a possible node to cover this partition if we need to cover. This method doesn't actually
     * set the covering host.
     */
    ReplicaInfo getPossibleReplica() {
        ReplicaInfo coveringHost = null;
        ReplicaInfo possibleHost = null;

        // This changes neither m_coveringHost nor any dirty bit. It prefers the current covering
        // host, then the first coverable replica, then the first non-coverable one. It returns
        // null only when the set is empty.
        if (m_coveringHost != null && m_coveringHost.canCover()) {
            coveringHost = m_coveringHost;
        }

        if (coveringHost == null) {
            Iterator<Map.Entry<String, ReplicaInfo>> itr = m_replicas.entrySet().iterator();
            while (coveringHost == null && itr.hasNext()) {
                Map.Entry<String, ReplicaInfo> entry = itr.next();

                if (entry.getValue().canCover()) {
                    coveringHost = entry.getValue();
                }
                else if (possibleHost == null) {
                    possibleHost = entry.getValue();
                }
            }
        }

        return coveringHost != null ? coveringHost : possibleHost;
    }

    Set<String> getReplicaSetHosts() {
        HashSet<String> hosts = new HashSet<>();
        for (ReplicaInfo h : m_replicas.values()) {
            hosts.add(h.getHostname());
        }
        return hosts;
    }

    Map<String, Boolean> getHostStates() {
        Map<String, Boolean> hostStates = new HashMap<>();
        for (ReplicaInfo host : m_replicas.values()) {
            hostStates.put(host.getHostname(), host.isUp());
        }
        return hostStates;
    }

    void setReplicaDirty(String hostname, boolean dirty) {
        ReplicaInfo replica = m_replicas.get(hostname);
        if (replica != null) {
            replica.setDirty(dirty);
        }
    }

    void markEverythingDirty() {
        for (ReplicaInfo replica : m_replicas.values()) {
            replica.setDirty(true);
        }
    }


    static class ReplicaDelta {
        final int m_partition;
        final String m_hostname;
        final boolean m_isCovering;
        final long m_nextDRId;

        ReplicaDelta(int partition, String hostname, boolean isCovering, long nextDRId) {
            m_partition = partition;
            m_hostname = hostname;
            m_isCovering = isCovering;
            m_nextDRId = nextDRId;
        }
    };

    // Add a delta for every dirty replica that is up, telling whether it is covering and its next drId
    void getReplicaDeltas(List<ReplicaDelta> replicaDeltas) {
        // Called before the loop because it may switch the covering host and set dirty bits that
        // this loop must see. Dirty bits are not cleared here.
        ReplicaInfo coveringReplica = getCoveringReplica();
        for (Map.Entry<String, ReplicaInfo> e : m_replicas.entrySet()) {
            ReplicaInfo replica = e.getValue();
            if (replica.isDirty() && replica.isUp()) {
                boolean isCovering = coveringReplica != null && replica.equals(coveringReplica);
                long nextDRId = replica.getNextDRId();

                replicaDeltas.add(new ReplicaDelta(m_partition, e.getKey(), isCovering, nextDRId));
            }
        }
    }

    /**
     * Changing the expected drId alone does not trigger a new covering choice; needsRecompute()
     * does.
     */
    void expectNextDRId(long drId) {
        m_expectedNextDRId = drId;
    }

    // Current covering host check will return whoever is in the covering field. The flag could be used to trigger
    // re-computing the covering host.
    void needsRecompute() {
        m_recompute = true;
    }
}
