// Stands in for the host server's binary deque cursor: reads entries in id order; an entry counts
// as read by this cursor once it is released (or the container poll returned for it is discarded).
package org.galdevo.utils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.voltcore.utils.DBBPool.BBContainer;

public interface BinaryDequeReader<M> {
    enum SeekErrorRule { THROW, SEEK_AFTER, SEEK_BEFORE }

    /** Makes the buffer an entry is read into. */
    interface OutputContainerFactory {
        BBContainer getContainer(int minimumSize);
    }

    class NoSuchOffsetException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoSuchOffsetException(String message) {
            super(message);
        }
    }

    /** One entry read from the deque; release() acknowledges it to its cursor, free() frees it only. */
    interface Entry<M> {
        M getExtraHeader();
        ByteBuffer getData();
        void release();
        void free();

        /** An entry over a container that belongs to no deque. */
        static <M> Entry<M> wrap(BBContainer container) {
            return new Entry<M>() {
                @Override public M getExtraHeader() { return null; }
                @Override public ByteBuffer getData() { return container.b(); }
                @Override public void release() { container.discard(); }
                @Override public void free() { container.discard(); }
            };
        }
    }

    Entry<M> pollEntry(OutputContainerFactory factory) throws IOException;
    /** The next entry (position 0, limit its size), or null when the cursor has read them all;
     *  discarding the container releases the entry. */
    BBContainer poll(OutputContainerFactory factory) throws IOException;
    boolean isEmpty() throws IOException;
    void skipPast(long id) throws IOException;
    void seekToSegment(long entryId, SeekErrorRule rule) throws NoSuchOffsetException, IOException;
    long sizeInBytes() throws IOException;
    int getNumObjects() throws IOException;
}
