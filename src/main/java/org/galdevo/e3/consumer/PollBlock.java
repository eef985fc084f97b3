/*
 * Wraps a stream block being served to a poll, handing its buffer to the container base class and
 * carrying the roles allowed on the topic. The poller fills in two fields of its own: when work on
 * the block started and the committed transaction id. Sequence numbers, timestamp, schema and
 * format are read from the wrapped block on each call rather than copied.
 */
package org.galdevo.e3.consumer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.voltcore.utils.DBBPool;
import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.ExportRowSchema;
import org.galdevo.serdes.EncodeFormat;

public class PollBlock extends DBBPool.DBBDelegateContainer
{
    final StreamBlock m_streamBlock;
    final List<String> m_topicAllowedRoleNames;
    /**
     * Milliseconds derived from System.nanoTime, so it only measures elapsed time against another
     * such reading, not wall-clock time; 0 until updateStartTime runs.
     */
    long m_startTime = 0L;  // Time that work on block started
    /**
     * Stays 0 until setCommittedTxnId is called.
     */
    long m_commitTxnId = 0L;
    
    public PollBlock(StreamBlock streamBlock, List<String> topicAllowedRoleNames) {
        // The base container takes the block's buffer from unreleasedContainer, and getByteCount
        // reads it back through b().
        super(streamBlock.unreleasedContainer());
        m_streamBlock = streamBlock;
        m_topicAllowedRoleNames = topicAllowedRoleNames;
    }
    
    public EncodeFormat getFormat() {
        return m_streamBlock.getMetadata().getEncodingFormat();
    }
    
    public List<String> getTopicKeyColumnNames() {
        return m_streamBlock.getMetadata().getKeyColumns();
    }
    
    public List<String> getTopicAllowedRoleNames() {
        return m_topicAllowedRoleNames;
    }
    
    public void updateStartTime() {
        m_startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }
    
    public long getStartTime() {
        return m_startTime;
    }
    
    public long getStartSeqNo() {
        return m_streamBlock.startSequenceNumber();
    }
    
    public long getLastSeqNo() {
        return m_streamBlock.lastSequenceNumber();
    }
    
    public long getCommittedSeqNo() {
        return m_streamBlock.committedSequenceNumber();
    }
    
    public long lastTimestamp() {
        return m_streamBlock.getTimestamp();
    }
    
    /**
     * Sequence numbers are inclusive: start 10 and last 14 give 5 tuples; last below start gives 0
     * rather than a negative count.
     */
    public long getTupleCount() {
        return m_streamBlock.lastSequenceNumber() >= m_streamBlock.startSequenceNumber() ? 
                m_streamBlock.lastSequenceNumber() - m_streamBlock.startSequenceNumber() + 1 : 0;
    }
    
    public ExportRowSchema getSchema() {
        return m_streamBlock.getSchema();
    }

    public void setCommittedTxnId(long txnId) {
        m_commitTxnId = txnId;
    }
    
    public long getCommittedTxnId() {
        return m_commitTxnId;
    }
    
    public StreamBlock getStreamBlock() {
        return m_streamBlock;
    }

    public int getByteCount() {
        // Counts bytes up to the buffer's limit, not its capacity.
        return b().limit();
    }
    
    @Override
    public String toString() {
        // Prints as "[start, last, committed - startTime, commitTxnId]".
        return new StringBuilder("[").append(m_streamBlock.startSequenceNumber()).
                append(", ").append(m_streamBlock.lastSequenceNumber()).
                append(", ").append(m_streamBlock.committedSequenceNumber()).
                append(" - ").append(m_startTime).
                append(", ").append(m_commitTxnId).append("]").toString();
    }
}
