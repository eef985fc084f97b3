// Stands in for the host server's gap writer: puts entries into the id holes of a deque.
package org.galdevo.utils;

import java.io.IOException;

import org.voltcore.utils.DBBPool.BBContainer;

public interface BinaryDequeGapWriter<M> {
    void updateGapHeader(M gapHeader) throws IOException;
    void offer(BBContainer data, long startId, long endId, long timestamp) throws IOException;
    void close() throws IOException;
}
