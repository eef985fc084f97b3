/*
 * Describes one poll across several topic partitions: an overall timeout and byte bounds, plus a
 * per-partition request keyed by TopicPartition. Partitions sit in a HashMap, so they are found by
 * TopicPartition equality and iterate in no fixed order.
 */
package org.galdevo.e3.consumer;

import java.util.HashMap;
import java.util.Map;

public class PollRequest {
    /**
     * Defaults are a timeout of 0, at least 1 byte and no practical upper byte limit.
     */
    private long m_pollTimeout = 0L;
    private int m_minBytes = 1;
    private int m_maxBytes = Integer.MAX_VALUE;
    private final Map<TopicPartition, PollPartitionRequest> m_partitions = new HashMap<>();
    
    public PollRequest() {}
    public PollRequest(long pollTimeout, int minBytes, int maxBytes) {
        m_pollTimeout = pollTimeout;
        m_minBytes = minBytes;
        m_maxBytes = maxBytes;
    }
    public long getPollTimeout() {
        return m_pollTimeout;
    }
    public PollRequest setPollTimeout(long pollTimeout) {
        m_pollTimeout = pollTimeout;
        return this;
    }
    public boolean isEmpty() {
        return m_partitions.isEmpty();
    }
    public int getMinBytes() {
        return m_minBytes;
    }
    public PollRequest setMinBytes(int minBytes) {
        this.m_minBytes = minBytes;
        return this;
    }
    public int getMaxBytes() {
        return m_maxBytes;
    }
    public PollRequest setMaxBytes(int maxBytes) {
        this.m_maxBytes = maxBytes;
        return this;
    }
    public void addPartition(TopicPartition topicP, PollPartitionRequest pollPartRq) {
        // putIfAbsent keeps the first request for a partition; adding the same partition again is
        // ignored and only fails when assertions are enabled.
        PollPartitionRequest prev = m_partitions.putIfAbsent(topicP, pollPartRq);
        assert(prev == null): "Partition " + topicP + " was already added"; 
    }
    public void removePartition(TopicPartition topicP) {
        m_partitions.remove(topicP);
    }
    public Map<TopicPartition, PollPartitionRequest> getPartitions() {
        // Returns the map itself, so caller changes alter this request.
        return m_partitions;
    }
    public PollPartitionRequest getPollPartitionRequest(TopicPartition topicP) {
        return m_partitions.get(topicP);
    }
}
