package org.galdevo.e3;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.Range;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.StreamBlock;
import org.galdevo.utils.BinaryDequeReader;

/**
 * Serves one requester's gap-fill request. It walks the requested sequence ranges in order and
 * sends the matching stream blocks in replies. Each reply is capped at s_maxBufferSize bytes, except
 * that a single larger block is sent alone, and holds blocks of only one schema generation.
 */
class E3ServerGapSession {

    private static final VoltLogger s_log = new VoltLogger("EXPORT");

    /**
     * This caps the summed block size per reply (a single larger block still goes alone) and can be
     * overridden by a system property. The default is 20 * 1024 * 1024 = 20971520 bytes.
     */
    private static final int s_maxBufferSize = Integer.getInteger("E3_GAP_FILL_BUFFER_SIZE", 20 * 1024 * 1024);
    /**
     * How long a session waits for the requester's continue message after a non-final reply.
     */
    static final int s_responseTimeoutMs = Integer.getInteger("E3_GAP_FILL_RESPONSE_TIMEOUT", 30000);

    static void sendErrorResponse(E3Messenger messenger, GapFillMessage message) {
        sendErrorResponse(messenger, message.m_sourceHSId, message.getStreamName(), message.getPartitionId());
    }

    /**
     * A failure to serialize this response is only logged, and nothing is sent in that case.
     */
    static void sendErrorResponse(E3Messenger messenger, long destinationHsid, String streamName, int partitionId) {
        try {
            GapFillResponse response = new GapFillResponse(streamName, partitionId).setError();
            response.serialize();
            messenger.send(destinationHsid, response);
        } catch (IOException e) {
            s_log.warn(createLogHeader(streamName, partitionId, destinationHsid) + "Failed to serialize error response", e);
        }
    }

    static String createLogHeader(String streamName, int partitionId, long requesterHsid) {
        return streamName + ':' + partitionId + "->" + CoreUtils.hsIdToString(requesterHsid) + ": ";
    }

    private final E3Messenger m_messenger;
    private final E3StreamBlockQueueReader m_streamBlockReader;
    private final String m_streamName;
    private final int m_partitionId;
    private final String m_logHeader;

    private final Iterator<Range<Long>> m_ranges;
    private final long m_requesterHsid;
    /**
     * Volatile because close() is also reached from the timeout executor and from shutdown, not
     * only from the work thread.
     */
    private volatile boolean m_closed = false;

    // The current generation we are sending and the starting and ending sequence number of the current range.
    private long m_currentGenerationId = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE in m_startOfRange means no range is active. setupNextRange() resets both
     * bounds to it once the ranges run out.
     */
    private long m_startOfRange = Long.MIN_VALUE;
    private long m_endOfRange = Long.MIN_VALUE;

    E3ServerGapSession(E3Messenger messenger, E3StreamBlockQueueReader streamBlockReader,
            GapFillRequest request) {
        m_messenger = messenger;
        m_streamBlockReader = streamBlockReader;

        m_streamName = request.getStreamName();
        m_partitionId = request.getPartitionId();
        m_requesterHsid = request.m_sourceHSId;
        m_ranges = request.getRanges().iterator();
        // A request with no ranges is rejected here, before any reader state is touched.
        Preconditions.checkArgument(m_ranges.hasNext(), "Ranges is empty");

        m_logHeader = createLogHeader(m_streamName, m_partitionId, m_requesterHsid);

        if (s_log.isDebugEnabled()) {
            s_log.debug(m_logHeader + "Starting gap session for ranges: " + request.getRanges());
        }
    }

    String getStreamName() {
        return m_streamName;
    }

    int getPartitionId() {
        return m_partitionId;
    }

    long getRequesterHsid() {
        return m_requesterHsid;
    }

    /**
     * @return True if last reply has been sent.
     */
    boolean reply() {
        // A closed session reports itself finished without sending anything more.
        if (m_closed) {
            return true;
        }

        GapFillResponse message = new GapFillResponse(m_streamName, m_partitionId);
        try {
            // On the first call no range is active yet. If none of the requested ranges is present
            // in the stream, the requester gets only a last response.
            if (m_startOfRange == Long.MIN_VALUE && !setupNextRange()) {
                message.setLastResponse().serialize();
                close();
                m_messenger.send(m_requesterHsid, message);
                return true;
            }

            while (true) {
                StreamBlock blockFromStream = m_streamBlockReader.peek();
                // The stream has no more blocks, or the next block starts past this range, so move
                // to the next range. That seeks the reader, which is why the loop re-peeks.
                if (blockFromStream == null || blockFromStream.startSequenceNumber() > m_endOfRange) {
                    if (setupNextRange()) {
                        continue;
                    }
                    break;
                }

                // The size is checked before popping, so an oversized block stays in the reader
                // for the next reply. A reply that is still empty takes the block regardless.
                if (!message.isEmpty() && message.getTotalBlocksSize() + blockFromStream.totalSize() > s_maxBufferSize) {
                    break;
                }

                long generationId = blockFromStream.getMetadata().getSchema().generation;
                if (m_currentGenerationId != generationId) {
                    // Breaking here leaves the block unpopped, so it starts the next reply with
                    // its own metadata.
                    if (!message.isEmpty()) {
                        // Can only send one generation per message, so return what we have
                        break;
                    }

                    // New generation so include the metadata
                    m_currentGenerationId = generationId;
                    message.setMetadata(blockFromStream.getMetadata());
                }

                // Pop the stream block.  This increments the reader.
                m_streamBlockReader.pop();
                StreamBlock blockToSend;
                try {
                    if (blockFromStream.startSequenceNumber() >= m_startOfRange &&
                            blockFromStream.lastSequenceNumber() <= m_endOfRange) {
                        // The PBD block is exactly the range requested so can just use it.
                        if (s_log.isTraceEnabled()) {
                            s_log.trace(m_logHeader + "Using block from pbd " + blockFromStream);
                        }
                        blockToSend = blockFromStream;
                    } else {
                        // Otherwise we need to slice out the part of the block within the range.
                        blockToSend = slice(blockFromStream);

                        // Once the slice has created we no longer need the entire block.
                        blockFromStream.discard();
                    }
                } catch (Throwable t) {
                    blockFromStream.discard();
                    throw t;
                }

                message.addBlock(blockToSend);

                // If the lastSequenceNumber is less than the end of range then there is potentially more
                // blocks to send so continue the loop. Otherwise setup the next range or break if none left.
                if (blockFromStream.lastSequenceNumber() >= m_endOfRange && !setupNextRange()) {
                    break;
                }
            }

            // setupNextRange() found nothing more, so this reply is the final one.
            if (m_startOfRange == Long.MIN_VALUE) {
                // No more ranges to send
                message.setLastResponse();
                close();
            }

            if (s_log.isDebugEnabled()) {
                s_log.debug(m_logHeader + "Sending message: " + message);
            }

            message.serialize();
        } catch (Exception e) {
            // Set self to closed so any pending messages for this generation
            // will not be sent.
            s_log.warn(m_logHeader + "Error encountered while creating reply", e);

            // Since an error occurred we never completed the range so close this session
            close();

            // If serialization had not happened yet, the same message is turned into an error
            // reply. Otherwise a fresh error response is sent below.
            if (!message.isSerialized()) {
                message.setError();
                try {
                    message.serialize();
                    m_messenger.send(m_requesterHsid, message);
                    // Returning true makes the manager drop this session.
                    return true;
                } catch (Throwable t) {
                    s_log.error(m_logHeader + "Error trying to serialize reply", t);
                }
            }

            // It is possible the serialization of the message itself failed.
            // So send the error response no matter what.
            sendErrorResponse(m_messenger, m_requesterHsid, m_streamName, m_partitionId);
            return true;
        } catch (Error t) {
            // The error response is sent as a last ditch best effort before rethrowing.
            s_log.error(m_logHeader + "Error encountered while creating reply", t);

            // Since an error occurred we never completed the range so close this session
            close();

            sendErrorResponse(m_messenger, m_requesterHsid, m_streamName, m_partitionId);
            // Errors are rethrown after the best-effort error reply. The manager then removes the
            // session and the work task crashes the node.
            throw t;
        } finally {
            message.discard();
        }

        m_messenger.send(m_requesterHsid, message);
        // False keeps the session alive, waiting for a continue message.
        return message.isLastResponse();
    }

    /**
     * Rows are stored as a 4-byte little-endian length followed by that many bytes, one row per
     * sequence number. This copies the rows in [m_startOfRange, m_endOfRange] into a heap buffer
     * behind a 28-byte header area.
     */
    private StreamBlock slice(StreamBlock original) throws IOException {
        long startSequenceNumber = original.startSequenceNumber();
        long committedSequenceNumber = original.committedSequenceNumber();
        long uniqueId = original.uniqueId();
        DBBPool.BBContainer container = original.unreleasedContainer();
        try {
            ByteBuffer buffer = container.b();
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int position = buffer.position();

            // Advance the start position till the start of this range.
            if (startSequenceNumber < m_startOfRange) {
                // This skips rows that come before the range. For a block starting at 100 and a
                // range starting at 103, it skips rows 100, 101 and 102.
                for (long i = startSequenceNumber; i < m_startOfRange; ++i) {
                    int length = buffer.getInt();
                    buffer.position(buffer.position() + length);
                }
                position = buffer.position();
                startSequenceNumber = m_startOfRange;
            }

            // Set the new last position and the end of the range
            long endSequenceNumber = original.lastSequenceNumber();
            if (endSequenceNumber > m_endOfRange) {
                // This walks through m_endOfRange inclusive, so the limit lands just after the
                // last wanted row.
                for (long i = startSequenceNumber; i <= m_endOfRange; ++i) {
                    int length = buffer.getInt();
                    buffer.position(buffer.position() + length);
                }
                endSequenceNumber = m_endOfRange;
                // The cut block no longer ends where the original did, so the original committed
                // sequence number is not carried over.
                committedSequenceNumber = ExportDataSource.NULL_COMMITTED_SEQNO;
                buffer.limit(buffer.position());
            }

            buffer.position(position);
            // The header bytes are left zero. Only the space matters, so StreamBlock parsing sees
            // a normal layout.
            ByteBuffer sliced = ByteBuffer.allocate(buffer.remaining() + StreamBlock.HEADER_SIZE);
            // Reserve room for the header so we can just use normal stream block logic to parse
            sliced.position(StreamBlock.HEADER_SIZE);
            sliced.put(buffer);
            sliced.flip();

            // Rows are counted inclusively. A range of 103 to 105 gives 105 - 103 + 1 = 3.
            StreamBlock slicedBlock = new StreamBlock(
                    new HeapPBDEntry(sliced),
                    startSequenceNumber,
                    committedSequenceNumber,
                    (int)(endSequenceNumber - startSequenceNumber + 1), // rows
                    uniqueId);

            if (s_log.isTraceEnabled()) {
                s_log.trace(m_logHeader + "Sliced block from " + original + " to " + slicedBlock +
                        " for range " + m_startOfRange + '-' + m_endOfRange);
            }

            return slicedBlock;
        } finally {
            // The container is released on every path. The sliced block owns its own copy of the
            // bytes.
            container.discard();
        }
    }

    /**
     * Idempotent. Closing the session also closes the reader it was given.
     */
    void close() {
        if (m_closed) {
            return;
        }

        m_closed = true;
        m_streamBlockReader.close();
    }

    /**
     * Advances to the next requested range that has data in the stream. It skips ranges whose seek
     * fails, or whose first block starts after the range end. It returns false once none remain.
     */
    private boolean setupNextRange() throws IOException {
        while (m_ranges.hasNext()) {
            Range<Long> range = m_ranges.next();
            m_startOfRange = range.lowerEndpoint().longValue();
            m_endOfRange = range.upperEndpoint().longValue()
                    - (range.upperBoundType() == com.google_voltpatches.common.collect.BoundType.OPEN ? 1 : 0);

            // Seek to start of the range
            try {
                // A seek past the end of the stream throws NoSuchOffsetException, and that range
                // is skipped.
                m_streamBlockReader.seek(m_startOfRange);

                StreamBlock block = m_streamBlockReader.peek();
                if (block == null || block.startSequenceNumber() > m_endOfRange) {
                    if (s_log.isDebugEnabled()) {
                        s_log.debug(m_logHeader + "Range not in stream: " + range);
                    }
                    continue;
                }
            } catch (BinaryDequeReader.NoSuchOffsetException e) {
                if (s_log.isDebugEnabled()) {
                    s_log.debug(m_logHeader + "Range beyond end of stream: " + range);
                }
                continue;
            }

            if (s_log.isDebugEnabled()) {
                s_log.debug(m_logHeader + "Setup send of range: " + range);
            }

            return true;
        }

        if (s_log.isDebugEnabled()) {
            s_log.debug(m_logHeader + "Reached end of requested ranges");
        }

        m_endOfRange = Long.MIN_VALUE;
        m_startOfRange = Long.MIN_VALUE;
        return false;
    }
}
