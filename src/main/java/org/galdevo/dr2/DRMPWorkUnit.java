package org.galdevo.dr2;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.StoredProcedureInvocation;

/*
 * Represents a MultiPartiton transaction: an SPI and its tracker. It can be compared with other MP tranasctions,
 * based on the trackers' last MP unique Id, then the producer partition Id.
 */
public class DRMPWorkUnit implements Comparable{

    private final DRConsumerDrIdTracker m_tracker;
    private final long m_sourceHSId;
    private final StoredProcedureInvocation m_spi;
    private final short m_producerPartitionCnt;

    public DRMPWorkUnit(long sourceHSId, StoredProcedureInvocation spi, short producerPartitionCnt)
    {
        final byte[] trackerBytes;
        // @ResetDR carries its tracker bytes at parameter index 3. Every other procedure is read
        // as ApplyBinaryLogParams.
        if ("@ResetDR".equals(spi.getProcName())) {
            trackerBytes = (byte[]) spi.getParams().getParam(3);
        }
        else {
            trackerBytes = new ApplyBinaryLogParams(spi.getParams()).tracker;
        }
        m_tracker = new DRConsumerDrIdTracker(trackerBytes);
        m_sourceHSId = sourceHSId;
        m_spi = spi;
        m_producerPartitionCnt = producerPartitionCnt;
    }

    public DRConsumerDrIdTracker getTracker() {
        return m_tracker;
    }

    public long getSourceHSId() {
        return m_sourceHSId;
    }

    public short getProducerPartitionCnt() {
        return m_producerPartitionCnt;
    }

    public StoredProcedureInvocation getSPI() {
        return m_spi;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows compareTo. Units with equal MP unique id and producer partition id are
        // equal even when their SPIs or source HSIds differ.
        if (!(obj instanceof DRMPWorkUnit)) {
            return false;
        }
        return (compareTo(obj) == 0);
    }

    /**
     *  2 work units are compared first in their mp unique id, then in the local producer partition that has sourced them.
     */
    @Override
    public int compareTo(Object o) {
        // Example: MP id 100 from P3 sorts before 100 from P5, which sorts before 101 from P0. A
        // non-DRMPWorkUnit argument throws ClassCastException.
        final int uniqueIdCmp = Long.compare(m_tracker.getLastMpUniqueId(), ((DRMPWorkUnit)o).m_tracker.getLastMpUniqueId());
        if (uniqueIdCmp == 0) {
            return Long.compare(m_tracker.getProducerPartitionId(), ((DRMPWorkUnit)o).m_tracker.getProducerPartitionId());
        }
        return uniqueIdCmp;
    }

    @Override
    public String toString() {
        return m_tracker + "\n" +
               m_spi + "\n" +
               "m_sourceHSId = " + m_sourceHSId + "\n" +
               "m_producerPartitionCnt = " + m_producerPartitionCnt + "\n";
    }

}
