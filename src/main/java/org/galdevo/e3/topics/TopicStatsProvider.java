package org.galdevo.e3.topics;

import java.util.function.BiConsumer;

import org.apache.kafka.common.protocol.Errors;

/**
 * Source of the topic statistics the cluster metadata is built from.
 */
public interface TopicStatsProvider {
    /**
     * Asynchronous: the consumer gets either a digest and a null error, or a null digest and the
     * error.
     */
    void getStatsDigest(BiConsumer<TopicStatsDigest, Errors> consumer);
}
