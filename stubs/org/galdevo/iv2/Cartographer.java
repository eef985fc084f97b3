// Stands in for the host server's cartographer: the cluster's hosts, their sites and the partition
// each site leads (the MP partition 16383 counts as a partition, but not in the partition count).
package org.galdevo.iv2;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.google_voltpatches.common.collect.LinkedListMultimap;
import com.google_voltpatches.common.collect.Multimap;

public class Cartographer {
    public static final int MP_INIT_PID = 16383;

    private final Multimap<Integer, Map.Entry<Integer, Long>> m_hostSites = LinkedListMultimap.create();

    /** A site of hostId leads partition pid. */
    public synchronized void addSite(int hostId, int pid, long hsId) {
        m_hostSites.put(hostId, new AbstractMap.SimpleImmutableEntry<>(pid, hsId));
    }

    public synchronized void removeHost(int hostId) {
        m_hostSites.removeAll(hostId);
    }

    public synchronized Multimap<Integer, Map.Entry<Integer, Long>> getHostToPartition2HSIdMap() {
        return LinkedListMultimap.create(m_hostSites);
    }

    public synchronized Collection<Integer> getPartitions() {
        List<Integer> partitions = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : m_hostSites.values()) {
            partitions.add(e.getKey());
        }
        partitions.add(MP_INIT_PID);
        return partitions;
    }

    /** The number of distinct data partitions the sites lead. */
    public synchronized int getPartitionCount() {
        java.util.Set<Integer> partitions = new java.util.HashSet<>();
        for (Map.Entry<Integer, Long> e : m_hostSites.values()) {
            if (e.getKey() != MP_INIT_PID) {
                partitions.add(e.getKey());
            }
        }
        return partitions.size();
    }

    private volatile int m_localHostId;

    /** The host this process runs. */
    public void setLocalHostId(int hostId) {
        m_localHostId = hostId;
    }

    /** The partitions led by sites of this host. */
    public synchronized List<Integer> getPartitionIdsForLocalhost() {
        List<Integer> partitions = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : m_hostSites.get(m_localHostId)) {
            partitions.add(e.getKey());
        }
        return partitions;
    }

    /** The HSId of the site leading pid, or null. */
    public synchronized Long getHSIdForMaster(int pid) {
        for (Map.Entry<Integer, Long> e : m_hostSites.values()) {
            if (e.getKey() == pid) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The MP initiator's HSId: a site registered for 16383, else site 16383 of the local host. */
    public synchronized long getHSIdForMultiPartitionInitiator() {
        Long hsId = getHSIdForMaster(MP_INIT_PID);
        return hsId != null ? hsId : org.voltcore.utils.CoreUtils.getHSIdFromHostAndSite(m_localHostId, MP_INIT_PID);
    }
}
