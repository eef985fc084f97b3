package org.galdevo.e3.topics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galdevo.VoltTable;

/**
 * What the TOPIC statistics say of each topic partition: which host is its master and which hosts
 * are not in sync with it.
 */
public class TopicStatsDigest {
    private static final String STABLE = "STABLE";

    private final Set<Integer> m_partitions = new HashSet<>();
    private final Map<String, Map<Integer, Integer>> m_leaders = new HashMap<>();
    private final Map<String, Map<Integer, List<Integer>>> m_outOfSync = new HashMap<>();

    private TopicStatsDigest() {
    }

    /**
     * @param stats the table of {@code @Statistics TOPIC}: one row per host, topic and partition
     */
    public static TopicStatsDigest create(VoltTable stats) {
        TopicStatsDigest digest = new TopicStatsDigest();
        stats.resetRowPosition();
        while (stats.advanceRow()) {
            int hostId = (int) stats.getLong(TopicStatsSource.HOST_ID);
            String topic = stats.getString(TopicStatsSource.TOPIC);
            int pid = (int) stats.getLong(TopicStatsSource.PARTITION_ID);
            digest.m_partitions.add(pid);
            if (Boolean.parseBoolean(stats.getString(TopicStatsSource.IS_MASTER))) {
                digest.m_leaders.computeIfAbsent(topic, t -> new HashMap<>()).put(pid, hostId);
            }
            if (!STABLE.equals(stats.getString(TopicStatsSource.STATE))) {
                digest.m_outOfSync.computeIfAbsent(topic, t -> new HashMap<>())
                        .computeIfAbsent(pid, p -> new ArrayList<>()).add(hostId);
            }
        }
        return digest;
    }

    /** True if some host reported a topic on this partition. */
    public boolean isValidPartition(int pid) {
        return m_partitions.contains(pid);
    }

    /** The host whose row says it is master, or -1. */
    public int getLeader(String topic, int pid) {
        return m_leaders.getOrDefault(topic, Map.of()).getOrDefault(pid, -1);
    }

    /** Hosts whose copy of the topic partition is not stable; never null. */
    public List<Integer> getOutOfSyncHostIds(String topic, int pid) {
        return m_outOfSync.getOrDefault(topic, Map.of()).getOrDefault(pid, List.of());
    }
}
