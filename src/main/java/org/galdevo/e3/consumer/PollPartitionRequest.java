/*
 * Per-partition poll settings, a starting sequence number and a byte limit, with setters that
 * return this for chaining.
 */
package org.galdevo.e3.consumer;

public class PollPartitionRequest {
    private long m_pollSeqNo = -1L;
    /**
     * m_pollSeqNo starts equal to this value, so a request from the no-argument constructor
     * carries it.
     */
    public static final long USE_CURRENT_POLL_POSITION = -1L;
    /**
     * Defaults to no practical limit.
     */
    private int m_maxBytes = Integer.MAX_VALUE;
    
    public PollPartitionRequest() {}
    public PollPartitionRequest(long pollSeqNo, int maxBytes) {
        m_pollSeqNo = pollSeqNo;
        m_maxBytes = maxBytes;
    }
    public long getPollSeqNo() {
        return m_pollSeqNo;
    }
    public PollPartitionRequest setPollSeqNo(long pollSeqNo) {
        m_pollSeqNo = pollSeqNo;
        return this;
    }
    public int getMaxBytes() {
        return m_maxBytes;
    }
    public PollPartitionRequest setMaxBytes(int maxBytes) {
        m_maxBytes = maxBytes;
        return this;
    }
    
    
}
