// Stands in for the host server's DR multi-partition fragment message: one producer partition's
// part of an MP transaction (its invocation) for the consumer's MP coordinator, or, without an
// invocation, the last MP unique id that partition executed, or a drain or reneg request.
package org.galdevo.messaging;

import org.voltcore.messaging.VoltMessage;
import org.galdevo.StoredProcedureInvocation;

public class Dr2MultipartTaskMessage extends VoltMessage {
    private final StoredProcedureInvocation m_spi;
    private final byte m_producerClusterId;
    private final int m_producerPID;
    private final short m_producerPartitionCnt;
    private final long m_lastExecutedMPUniqueID;
    private boolean m_drain;
    private boolean m_reneg;

    public Dr2MultipartTaskMessage(StoredProcedureInvocation spi, byte producerClusterId, int producerPID,
            short producerPartitionCnt, long lastExecutedMPUniqueID) {
        m_spi = spi;
        m_producerClusterId = producerClusterId;
        m_producerPID = producerPID;
        m_producerPartitionCnt = producerPartitionCnt;
        m_lastExecutedMPUniqueID = lastExecutedMPUniqueID;
    }

    public static Dr2MultipartTaskMessage createDrainMessage(byte producerClusterId, int producerPID) {
        Dr2MultipartTaskMessage m = new Dr2MultipartTaskMessage(null, producerClusterId, producerPID, (short) -1, Long.MIN_VALUE);
        m.m_drain = true;
        return m;
    }

    public static Dr2MultipartTaskMessage createRenegMessage(byte producerClusterId, int producerPID) {
        Dr2MultipartTaskMessage m = new Dr2MultipartTaskMessage(null, producerClusterId, producerPID, (short) -1, Long.MIN_VALUE);
        m.m_reneg = true;
        return m;
    }

    public StoredProcedureInvocation getSpi() { return m_spi; }
    public byte getProducerClusterId() { return m_producerClusterId; }
    public int getProducerPID() { return m_producerPID; }
    public short getProducerPartitionCnt() { return m_producerPartitionCnt; }
    public long getLastExecutedMPUniqueID() { return m_lastExecutedMPUniqueID; }
    public boolean isDrain() { return m_drain; }
    public boolean isReneg() { return m_reneg; }
}
