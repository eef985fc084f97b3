/*
 * Tracks one replica host by name: whether it is up, dirty or possibly gone, and the next DR id it
 * last reported. Each setNextDRId call moves the current value into the last-query slot, so
 * isAdvancing compares the two most recent reports. canCover combines the up flag with a cover
 * function supplied by the owner. Equality and hashing use only the hostname, so two instances for
 * the same host count as equal whatever their state.
 */
package org.galdevo.dr2;

import org.galdevo.DRLogSegmentId;

/**
 * class to record host info and the next DR id read from the replica
 */
public class ReplicaInfo {
    final private String m_hostname;
    final private ReplicaSetInfo.CanCoverFunction m_canCover;
    private boolean m_isUp;
    private boolean m_isDirty;
    private boolean m_potentiallyGone;
    /**
     * Long.MIN_VALUE marks "never reported"; the first setNextDRId call therefore makes
     * isAdvancing true unless the reported id is itself Long.MIN_VALUE.
     */
    private long m_nextDRId = Long.MIN_VALUE;
    private long m_nextDRIdFromLastQuery = Long.MIN_VALUE;

    ReplicaInfo(String hostname, ReplicaSetInfo.CanCoverFunction canCover) {
        m_hostname = hostname;
        m_canCover = canCover;
        m_isUp = true;
        m_isDirty = false;
    }

    String getHostname() {
        return m_hostname;
    }

    void setUp(boolean up) {
        m_isUp = up;
    }

    boolean isUp(){
        return m_isUp;
    }

    /**
     * Example: reports of 5 then 5 leave both slots at 5, so isAdvancing is false; a further
     * report of 7 gives 5 and 7, so it is true again.
     */
    void setNextDRId(long nextDRId) {
        m_nextDRIdFromLastQuery = m_nextDRId;
        m_nextDRId = nextDRId;
    }

    long getNextDRId() {
        return m_nextDRId;
    }

    long getNextDRIdFromLastQuery() {
        return m_nextDRIdFromLastQuery;
    }

    /**
     * True if this replica is up and the cover function allows it to cover.
     */
    boolean canCover() {
        // Short-circuits, so the cover function is never consulted while the host is down.
        return isUp() && m_canCover.canCover(this);
    }

    /**
     * Return true if nextDRId changed since last query
     */
    boolean isAdvancing() {
        return m_nextDRId != m_nextDRIdFromLastQuery;
    }

    boolean isDirty() {
        return m_isDirty;
    }

    void setDirty(boolean dirty) {
        this.m_isDirty = dirty;
    }

    void setPotentiallyGone(boolean potentiallyGone) {
        this.m_potentiallyGone = potentiallyGone;
    }

    boolean isPotentiallyGone() {
        return m_potentiallyGone;
    }

    /**
     * Hashing on the hostname alone keeps it consistent with equals; mutable state such as
     * nextDRId can change without moving the object in a hash set.
     */
    @Override
    public int hashCode() {
        return m_hostname.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ReplicaInfo)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final ReplicaInfo other = (ReplicaInfo) obj;
        return m_hostname.equals(other.m_hostname);
    }

    @Override
    public String toString() {
        // Calls canCover, so building this string also invokes the cover function.
        return String.format("Host %s canCover %s, isUp %s, isDirty %s, nextDRId %s, m_nextDRIdFromLastQuery %s",
                             getHostname(), canCover() ? "true" : "false", isUp() ? "true" : "false",
                             isDirty() ? "true" : "false", DRLogSegmentId.getDebugStringFromDRId(m_nextDRId),
                             DRLogSegmentId.getDebugStringFromDRId(m_nextDRIdFromLastQuery));
    }
}
