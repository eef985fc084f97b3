// Stands in for the host server's binary deque contract: entries offered at the tail, read through
// named cursors, rewritten in place by a truncator.
package org.galdevo.utils;

import java.io.IOException;

import org.voltcore.utils.DBBPool.BBContainer;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;

public interface BinaryDeque<M> {
    /** What a truncator decides for one entry; null keeps the entry. */
    abstract class TruncatorResponse {
    }

    interface BinaryDequeTruncator {
        /** Looks at one entry (position 0, limit its size); the deque frees the container after. */
        TruncatorResponse parse(BBContainer bb);
    }

    interface BinaryDequeScanner {
        /** Looks at one entry read back from disk; the result is not used by the deque. */
        long scan(BBContainer bb);
    }

    /** Makes the container a cursor's poll returns. */
    interface OutputContainerFactory {
        BBContainer getContainer(int minimumSize);
    }

    int offer(DeferredSerialization ds) throws IOException;
    BinaryDequeReader<M> openForRead(String cursorId) throws IOException;
    boolean closeCursor(String cursorId, boolean purgeOnLastCursor);
    Pair<Integer, Long> getBufferCountAndSize() throws IOException;
    boolean initializedFromExistingFiles();
    void parseAndTruncate(BinaryDequeTruncator truncator) throws IOException;
    int scanEntries(BinaryDequeScanner scanner) throws IOException;
    void sync() throws IOException;
    void close() throws IOException;
    void closeAndDelete() throws IOException;
}
