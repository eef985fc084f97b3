/*
 * Names one partition of a topic, serves as the map key in poll requests and results, and orders
 * by partition number first and then by topic name.
 */
package org.galdevo.e3.consumer;

import java.io.Serializable;

public class TopicPartition implements Serializable, Comparable<TopicPartition> {
    private static final long serialVersionUID = 2922907575699803401L;
    
    private final String m_topic;
    private final int m_partition;
    
    public TopicPartition(String topic, int partition) {
        m_topic = topic;
        m_partition = partition;
    }

    public int partition() {
        return m_partition;
    }

    public String topic() {
        return m_topic;
    }
    
    @Override
    public String toString() {
        return m_topic + ":" + m_partition;
    }

    @Override
    public int compareTo(TopicPartition o) {
        // Partition decides first, so ("b", 1) sorts before ("a", 2).
        int result = m_partition - o.m_partition;
        if(result != 0) {
            return result;
        }
        result = m_topic.compareTo(o.m_topic);
        if(result != 0) {
            return result;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality goes through compareTo, so two instances are equal exactly when both topic and
        // partition match.
        if(!(o instanceof TopicPartition)) {
            return false;
        }
        return compareTo((TopicPartition)o) == 0;
    }

    @Override
    public int hashCode()
    {
        // Sum of the topic's hash and the partition number; instances that are equal share both,
        // so their hashes match.
        int result = 0;
        result += m_topic.hashCode();
        result += m_partition;
        return result;
    }
}
