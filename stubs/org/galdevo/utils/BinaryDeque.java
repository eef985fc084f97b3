// Stands in for the host server's binary deque contract: a queue of buffers with ids (given by the
// caller, or the next one for a serialization offered), named read cursors, a per-segment extra
// header, truncation, scanning, gap writing and retention.
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import org.voltcore.utils.DBBPool.BBContainer;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;

public interface BinaryDeque<M> {
    enum RetentionPolicyType { TIME_MS, MAX_BYTES }

    void offer(BBContainer object, long startId, long endId, long timestamp) throws IOException;
    /** Offers what the serialization writes, under the next id; returns the bytes written. */
    int offer(DeferredSerialization ds) throws IOException;
    void updateExtraHeader(M extraHeader) throws IOException;
    BinaryDequeReader<M> openForRead(String cursorId) throws IOException;
    BinaryDequeReader<M> openForRead(String cursorId, boolean isTransient) throws IOException;
    boolean closeCursor(String cursorId);
    boolean closeCursor(String cursorId, boolean purgeOnLastCursor);
    int countCursors();
    BinaryDequeGapWriter<M> openGapWriter() throws IOException;
    long getFirstId() throws IOException;
    Pair<Integer, Long> getBufferCountAndSize() throws IOException;
    boolean initializedFromExistingFiles();
    void sync() throws IOException;
    void close() throws IOException;
    void closeAndDelete() throws IOException;
    void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException;
    /** Reads every entry, checking its CRC; returns how many were read. */
    int scanEntries(BinaryDequeScanner scanner) throws IOException;
    void deleteSegmentsToEntryId(long entryId) throws IOException;
    boolean deletePBDSegment(BinaryDequeValidator<M> validator) throws IOException;
    void registerDeferredDeleter(Executor deferredDeleter);
    void setRetentionPolicy(RetentionPolicyType policyType, Object... params);
    void startRetentionPolicyEnforcement();
    void stopRetentionPolicyEnforcement();
    boolean isRetentionPolicyEnforced();
    long getRetentionDeletionPoint();

    interface BinaryDequeTruncator {
        /** Looks at one entry (position 0, limit its size); the deque frees the container after. A
         *  null response keeps the entry, as NO_TRUNCATE does. */
        TruncatorResponse parse(BBContainer bb);
    }

    interface BinaryDequeScanner {
        /** Looks at one entry; the deque frees the container after. */
        long scan(BBContainer bb);
    }

    interface BinaryDequeValidator<M> {
        boolean isStale(M extraHeader);
    }

    class TruncatorResponse {
        public enum Status { FULL_TRUNCATE, PARTIAL_TRUNCATE, NO_TRUNCATE }

        public final Status m_status;
        public final long m_rowId;

        public TruncatorResponse(Status status, long rowId) {
            m_status = status;
            m_rowId = rowId;
        }

        /** The shortened entry of a partial truncation; none otherwise. */
        public ByteBuffer truncated() throws IOException {
            return null;
        }
    }
}
