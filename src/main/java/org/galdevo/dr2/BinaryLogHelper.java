/*
 * Packs per-partition apply-binary-log parameters into one invocation, and unpacks them again for
 * a single consumer partition. aggregateParams merges a collection of ApplyBinaryLogParams into
 * three byte arrays, one each for log IDs, tracker buffers and logs. Each array starts with the
 * partition count, followed by one length-prefixed entry per producer partition. The constructor
 * reads that layout back: it checks that the log-ID and log partition counts agree, slices the
 * tracker array, and keeps from each log-ID entry only the ID at the consumer's index.
 */
package org.galdevo.dr2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.galdevo.StoredProcedureInvocation;
import org.galdevo.VoltProcedure;

public class BinaryLogHelper {
    private final int m_producerClusterId;
    private final byte m_extraOption;
    private final ByteBuffer m_extraParameters;
    private final int m_consumerPartitionId;
    /**
     * One entry per producer partition, in the order of the concatenated log IDs; null where that
     * partition's list is too short to reach the consumer partition.
     */
    private final List<Long> m_logIds;
    /**
     * Per-producer-partition slices of the tracker array, sharing its content.
     */
    private final List<ByteBuffer> m_trackerBufs;
    private final byte[] m_logs;

    private static final byte[] placeholder = new byte[0];
    private static final int INT_BYTES = Integer.BYTES;
    private static final int LONG_BYTES = Long.BYTES;

    /**
     * The producer cluster ID comes from the first parameter set, and the extra option from the
     * first set with a non-zero value; later sets are only checked by assertions. Sizes are summed
     * in a first pass so each output buffer is allocated exactly: for two partitions holding 3 and
     * 2 log IDs, the log-ID buffer needs 4 + (4 + 24) + (4 + 16) = 52 bytes.
     */
    public static StoredProcedureInvocation
            aggregateParams(Collection<ApplyBinaryLogParams> paramSets, StoredProcedureInvocation spi) {
        int numPartitions = paramSets.size();
        int numLogIdBytes = INT_BYTES;
        int numTrackerBufBytes = INT_BYTES;
        int numLogBytes = INT_BYTES;
        int producerClusterId = -1;
        byte extraOption = 0;
        ByteBuffer extraParameters = null;
        for (ApplyBinaryLogParams parameters : paramSets) {
            if (producerClusterId == -1) {
                producerClusterId = parameters.producerClusterId;
            } else {
                assert producerClusterId == parameters.producerClusterId;
            }

            if (extraOption == 0) {
                extraOption = parameters.extraOption;
                if (extraOption > 0) {
                    extraParameters = ByteBuffer.allocate(parameters.extraParameters.length);
                    extraParameters.put(parameters.extraParameters);
                }
            } else {
                assert extraOption == parameters.extraOption;
            }

            // The log-ID entry prefix counts IDs, not bytes, while the tracker and log prefixes
            // are byte lengths.
            numLogIdBytes += INT_BYTES + (LONG_BYTES * ((long[]) parameters.logIds).length);
            numTrackerBufBytes += INT_BYTES + parameters.tracker.length;
            numLogBytes += INT_BYTES + parameters.log.length;
        }

        ByteBuffer concatLogIds = ByteBuffer.allocate(numLogIdBytes);
        ByteBuffer concatTrackerBufs = ByteBuffer.allocate(numTrackerBufBytes);
        ByteBuffer concatLogs = ByteBuffer.allocate(numLogBytes);

        // Write num partitions
        concatLogIds.putInt(numPartitions);
        concatTrackerBufs.putInt(numPartitions);
        concatLogs.putInt(numPartitions);

        for (ApplyBinaryLogParams params : paramSets) {
            long[] logIds = (long[]) params.logIds;

            concatLogIds.putInt(logIds.length);
            for (long aLogId : logIds) {
                concatLogIds.putLong(aLogId);
            }

            concatTrackerBufs.putInt(params.tracker.length);
            concatTrackerBufs.put(params.tracker);

            concatLogs.putInt(params.log.length);
            concatLogs.put(params.log);
        }

        concatLogIds.flip();
        concatTrackerBufs.flip();
        concatLogs.flip();

        // Extra parameters go out as an empty array unless the option is positive, since
        // extraParameters is only allocated in that case.
        spi.setParams(placeholder, producerClusterId, concatLogIds.array(), concatTrackerBufs.array(),
                concatLogs.array(), extraOption, extraOption > 0 ? extraParameters.array() : new byte[0]);

        return spi;
    }

    /**
     * Absolute read of the long 16 bytes past the current position, the third long from there; the
     * buffer's position is not moved.
     */
    public static long getLastMpUniqueIdFromFirstTracker(ByteBuffer concatTrackerBufs) {
        return concatTrackerBufs.getLong(concatTrackerBufs.position() + LONG_BYTES + LONG_BYTES);
    }

    /**
     * Throws VoltAbortException when the partition count heading the log IDs differs from the one
     * heading the logs.
     */
    public BinaryLogHelper(Object[] parameters, int consumerPartitionId) throws VoltProcedure.VoltAbortException {
        ApplyBinaryLogParams params = new ApplyBinaryLogParams(parameters);

        m_producerClusterId = params.producerClusterId;
        m_extraOption = params.extraOption;
        m_extraParameters = ByteBuffer.wrap(params.extraParameters);
        m_logs = params.log;
        m_consumerPartitionId = consumerPartitionId;

        ByteBuffer concatLogIds = ByteBuffer.wrap((byte[]) params.logIds);
        ByteBuffer concatTrackerBufs = ByteBuffer.wrap(params.tracker);

        int numPartitions = concatLogIds.getInt();

        checkProducerPartitionCounts(numPartitions, ByteBuffer.wrap(m_logs).getInt());

        m_logIds = new ArrayList<>(numPartitions);
        m_trackerBufs = sliceTrackerBufs(concatTrackerBufs);
        for (int i = 0; i < numPartitions; i++) {
            int partitionCount = concatLogIds.getInt();
            int startPosition = concatLogIds.position();

            // we may not have enough partitions from the producer.
            // only get the logids if there is a need otherwise set it as null
            if (partitionCount > consumerPartitionId) {
                // For consumerPartitionId 2 and an entry of 3 IDs this reads at startPosition +
                // 16, the third ID; an entry of only 2 IDs yields null instead.
                m_logIds.add(concatLogIds.getLong(startPosition + (LONG_BYTES * consumerPartitionId)));
            } else {
                m_logIds.add(null);
            }
            // Skips the whole entry by its ID count whether or not an ID was taken, so the next
            // iteration starts at the next entry's count.
            concatLogIds.position(startPosition + (LONG_BYTES * partitionCount));
        }

    }

    /**
     * For each entry, narrows the limit to that entry's length so slice() covers just those bytes,
     * then steps past it and restores the original limit. The input is left positioned after the
     * last entry.
     */
    public static List<ByteBuffer> sliceTrackerBufs(ByteBuffer concatTrackerBufs) {
        int limit = concatTrackerBufs.limit();
        int count = concatTrackerBufs.getInt();
        ArrayList<ByteBuffer> trackerBufs = new ArrayList<>(count);

        for (int i = 0; i < count; i++) {
            int numTrackerBufBytes = concatTrackerBufs.getInt();

            concatTrackerBufs.limit(concatTrackerBufs.position() + numTrackerBufBytes);

            trackerBufs.add(concatTrackerBufs.slice());

            concatTrackerBufs.position(concatTrackerBufs.limit());
            concatTrackerBufs.limit(limit);
        }

        return trackerBufs;
    }

    private void checkProducerPartitionCounts(int expected, int actual)
            throws VoltProcedure.VoltAbortException {
        if (expected != actual) {
            throw new VoltProcedure.VoltAbortException(String.format(
                    "Mismatched producer partition count: expected=%d, actual=%d", expected, actual));
        }
    }

    public int getProducerClusterId() {
        return m_producerClusterId;
    }

    public int getPartitionCount() {
        // Counted from the tracker array's own header, not from the log-ID count.
        return m_trackerBufs.size();
    }

    public boolean doElasticChangeTask() {
        return m_extraOption == 1;
    }

    public int getElasticChangeNewProducerPartitionCount() {
        assert m_extraOption == 1;
        return m_extraParameters.getInt(0); // the first int is the new partition count
    }

    public int getElasticChangeOldProducerPartitionCount() {
        assert m_extraOption == 1;
        return m_extraParameters.getInt(4); // the second int is the old partition count
    }

    public boolean hasConsumerPartition(int producerIdx, int consumerPartitionId) {
        // True only for the consumer partition this helper was built for, and only when that
        // producer partition's entry reached it.
        return m_consumerPartitionId == consumerPartitionId && m_logIds.get(producerIdx) != null;
    }

    public long getLogId(int producerPartitionIdx, int consumerPartitionId) {
        assert consumerPartitionId == m_consumerPartitionId;
        // Callers must check hasConsumerPartition first, because a null entry throws on unboxing.
        return m_logIds.get(producerPartitionIdx);
    }

    public ByteBuffer getTrackerBuf(int producerPartitionIdx) {
        // A duplicate, so a caller moving its position or limit leaves the stored slice intact.
        return m_trackerBufs.get(producerPartitionIdx).duplicate();
    }

    public byte[] getBL() {
        return m_logs;
    }
}
