// Stands in for the host server's binary deque cursor: reads entries in order; an entry counts as
// read by this cursor once the container poll returned for it is discarded.
package org.galdevo.utils;

import java.io.IOException;

import org.voltcore.utils.DBBPool.BBContainer;

public interface BinaryDequeReader<M> {
    /** The next entry (position 0, limit its size), or null when the cursor has read them all. */
    BBContainer poll(BinaryDeque.OutputContainerFactory factory) throws IOException;
    boolean isEmpty() throws IOException;
}
