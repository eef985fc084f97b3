package org.galdevo.e3.topics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.protocol.Errors;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.galdevo.AuthSystem.AuthUser;
import org.galdevo.utils.BlockingSupplier;

/**
 * An abstraction of topics and partitions.
 */
interface TopicPartitionInfo {
    /**
     * Map a group id to a partition through the hash token of the group id.
     */
    default int getPartitionForGroupId(String groupId) {
        // The same group id always maps to the same partition while the hash-to-partition mapping
        // stays unchanged.
        return getPartitionForHashToken(getHashTokenOfGroupId(groupId));
    }

    int getHashTokenOfGroupId(String groupId);

    int getPartitionForHashToken(int hashtoken);

    // Retrieve the host that leads the given partition
    int getLeaderHostForPartition(int partition);

    // Retrieve the replica partition ids indexed by leader partition id
    Map<Integer, BlockingSupplier<List<Integer>, KeeperException>> getReplicaPartitions();

    /**
     * The implementation shown returns Errors.NONE when allowed. An unknown topic gives a
     * different error depending on autoCreate.
     */
    Errors checkAllowedTopic(AuthUser authUser, String topic, boolean autoCreate);

    /**
     * Find all topics for which <tt>checkAllowedTopic</tt> succeeds for the given user.
     */
    Collection<String> getAllowedTopics(AuthUser authUser);
}
