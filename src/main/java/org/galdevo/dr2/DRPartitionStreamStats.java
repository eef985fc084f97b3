/*
 * Counts DR buffers and bytes for one partition stream. The outer object holds the on-disk totals
 * shared by all readers. Each consumer cluster's inner object tracks what it has pulled off disk
 * and what it holds in memory. A reader's total is on-disk minus pulled out plus in memory. The
 * inner class reads the outer disk fields and removes itself from the outer map on discard.
 */
package org.galdevo.dr2;

import java.util.HashMap;
import java.util.Map;

public class DRPartitionStreamStats {
    class DRPartitionStreamReaderStats {
        private final byte m_clusterId;
        private long m_bytesInMemory = 0;
        private long m_bytesPulledOutOfDisk = 0;
        private long m_buffersInMemory = 0;
        private long m_buffersPulledOutOfDisk = 0;

        DRPartitionStreamReaderStats(byte clusterId) {
            m_clusterId = clusterId;
        }

        /**
         * A buffer read from disk counts as both pulled out and in memory, so the total stays the
         * same: 10 on disk, then pulling 1 gives 10 - 1 + 1 = 10.
         */
        void incInMemAndOutOfDisk(int size) {
            m_bytesPulledOutOfDisk += size;
            ++m_buffersPulledOutOfDisk;
            m_bytesInMemory += size;
            ++m_buffersInMemory;
        }

        /**
         * Releasing a buffer from memory lowers the total: continuing the example, 10 - 1 + 0 = 9.
         */
        void decInMem(int size) {
            --m_buffersInMemory;
            m_bytesInMemory -= size;
        }

        long getTotalBytesInMem() {
            return m_bytesInMemory;
        }

        long getBytesOnlyOnDisk() {
            return m_bytesOnDisk - m_bytesPulledOutOfDisk;
        }

        long getTotalBuffers() {
            return m_buffersOnDisk - m_buffersPulledOutOfDisk + m_buffersInMemory;
        }

        long getTotalBytes() {
            return m_bytesOnDisk - m_bytesPulledOutOfDisk + m_bytesInMemory;
        }

        public void clear() {
            m_bytesInMemory = 0;
            m_bytesPulledOutOfDisk = 0;
            m_buffersInMemory = 0;
            m_buffersPulledOutOfDisk = 0;
        }

        /**
         * Overwrites the pulled-out counts rather than adding to them; in-memory counts are left
         * alone.
         */
        void setOutOfDisk(long bytesPulledOutOfDisk, long buffersPulledOutOfDisk) {
            m_bytesPulledOutOfDisk = bytesPulledOutOfDisk;
            m_buffersPulledOutOfDisk = buffersPulledOutOfDisk;
        }

        @Override
        public String toString() {
            return new StringBuilder("DRPartitionStreamReaderStats[")
                    .append("bytesInMemory=").append(m_bytesInMemory)
                    .append(", bytesPulledOutOfDisk=").append(m_bytesPulledOutOfDisk)
                    .append(", buffersInMemory=").append(m_buffersInMemory)
                    .append(", buffersPulledOutOfDisk=").append(m_buffersPulledOutOfDisk)
                    .append(']').toString();
        }

        /**
         * Resets the counters and then drops this reader from the parent's map, so it no longer
         * appears in the parent's toString.
         */
        void discard() {
            clear();
            m_readerStats.remove(m_clusterId);
        }
    }

    private long m_buffersOnDisk = 0;
    private long m_bytesOnDisk = 0;

    private final Map<Byte, DRPartitionStreamReaderStats> m_readerStats = new HashMap<>();

    DRPartitionStreamStats(long buffersOnDisk, long bytesOnDisk) {
        m_buffersOnDisk = buffersOnDisk;
        m_bytesOnDisk = bytesOnDisk;
    }

    public long getBuffersOnDisk() { return m_buffersOnDisk; }

    public long getBytesOnDisk() { return m_bytesOnDisk; }

    public void set(int buffersOnDisk, long bytesOnDisk) {
        m_buffersOnDisk = buffersOnDisk;
        m_bytesOnDisk = bytesOnDisk;
    }

    /**
     * Empties the reader map, but reader objects held elsewhere keep their own counters.
     */
    public void clear() {
        m_buffersOnDisk = 0;
        m_bytesOnDisk = 0;
        m_readerStats.clear();
    }

    void addReaderStats(byte consumerClusterId, DRPartitionStreamReaderStats partitionStreamReaderStats) {
        // A duplicate cluster id is caught only with assertions enabled; otherwise put replaces
        // the earlier entry.
        assert(!m_readerStats.containsKey(consumerClusterId));
        m_readerStats.put(consumerClusterId, partitionStreamReaderStats);
    }

    void incOnDisk(int size) {
        ++m_buffersOnDisk;
        m_bytesOnDisk += size;
    }

    @Override
    public String toString() {
        return new StringBuilder("DRPartitionStreamStats[")
                .append("buffersOnDisk=").append(m_buffersOnDisk)
                .append(", bytesOnDisk=").append(m_bytesOnDisk)
                .append(", readerStats=").append(m_readerStats)
                .append(']').toString();
    }

}
