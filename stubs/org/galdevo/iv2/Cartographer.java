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

    /** A partition and its replicas, as the host lists them under ZooKeeper (children "<host>_<hsid>"). */
    public static class AsyncPartition {
        private final int m_pid;
        private final List<String> m_replicas;

        AsyncPartition(int pid, List<String> replicas) {
            m_pid = pid;
            m_replicas = replicas;
        }

        public int getPid() {
            return m_pid;
        }

        public List<String> getReplicas() {
            return m_replicas;
        }
    }

    /**
     * The data partitions and their replica sites. The host reads them from ZooKeeper; here the
     * node's cartographer holds them, so zk is not read. Errors go to errorCallback (none here).
     */
    public static List<AsyncPartition> getPartitionsAsync(org.apache.zookeeper_voltpatches.ZooKeeper zk,
            boolean sorted, java.util.function.BiConsumer<Integer, Exception> errorCallback) {
        Cartographer cartographer = org.galdevo.GaldeVo.instance().getCartographer();
        java.util.Map<Integer, List<String>> replicas = sorted ? new java.util.TreeMap<>() : new java.util.HashMap<>();
        synchronized (cartographer) {
            for (Map.Entry<Integer, Map.Entry<Integer, Long>> e : cartographer.m_hostSites.entries()) {
                int pid = e.getValue().getKey();
                if (pid != MP_INIT_PID) {
                    replicas.computeIfAbsent(pid, p -> new ArrayList<>()).add(e.getKey() + "_" + e.getValue().getValue());
                }
            }
        }
        List<AsyncPartition> partitions = new ArrayList<>();
        replicas.forEach((pid, children) -> partitions.add(new AsyncPartition(pid, children)));
        return partitions;
    }

    /** The host id in a replica child's name. */
    public static int getHostIdFromPartitionChild(String child) {
        return Integer.parseInt(child.substring(0, child.indexOf('_')));
    }

    /** The HSId of the site leading the partition, or null if no site does. */
    public Long getHSIdForSinglePartitionMaster(int pid) {
        return getHSIdForMaster(pid);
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
