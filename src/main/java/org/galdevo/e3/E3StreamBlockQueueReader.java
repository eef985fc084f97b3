/*
 * Gives one named cursor over a persistent binary deque of export stream blocks, with an in-memory
 * ArrayDeque holding blocks that were read from disk but not yet consumed. peek and the iterator
 * pull blocks from the cursor into that memory deque, while poll and pop take from memory first
 * and otherwise take the next block straight from disk. skipPast and seek discard or trim blocks
 * in both places, close releases the cached blocks and the cursor, and reset reopens a cursor on a
 * given deque. Most operations synchronize on the reader.
 */
package org.galdevo.e3;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.BinaryDequeReader;
import org.galdevo.utils.PersistentBinaryDeque;

public class E3StreamBlockQueueReader {
    private final String m_readerId;

    private BinaryDeque<PersistedMetadata> m_persistentStorage = null;
    private BinaryDequeReader<PersistedMetadata> m_reader;

    /**
     * Volatile so that isClosed can read it without taking the lock.
     */
    private volatile boolean m_isClosed = false;
    private long m_initialGenerationId;
    /**
     * Blocks already pulled from the cursor but not yet consumed, in the order they were pulled;
     * callers see them before anything still on disk.
     */
    private final ArrayDeque<StreamBlock> m_memoryDeque = new ArrayDeque<>();

    public E3StreamBlockQueueReader(
            String readerId,
            long initialGenerationId,
            BinaryDeque<PersistedMetadata> persistentStorage) throws IOException {
        this(readerId, initialGenerationId, persistentStorage, false);
    }

    public E3StreamBlockQueueReader(
            String readerId,
            long initialGenerationId,
            BinaryDeque<PersistedMetadata> persistentStorage,
            boolean isTransient) throws IOException {

        m_readerId = readerId;
        m_initialGenerationId = initialGenerationId;
        m_persistentStorage = persistentStorage;
        // The cursor is opened at construction, and isTransient is passed through to the deque.
        m_reader = m_persistentStorage.openForRead(m_readerId, isTransient);
    }

    public synchronized boolean isEmpty() throws IOException {
        // The reader is empty only when neither the cached blocks nor the cursor has anything
        // left.
        if (m_memoryDeque.isEmpty() && m_reader.isEmpty()) {
            return true;
        }
        return false;
    }

    public synchronized void skipPast(long seqNo) throws IOException {
        // Example with cached blocks 10..19 and 20..29 and seqNo 24: the first block is removed
        // and discarded, the second is released up to 24 and kept, and the loop stops; the disk
        // cursor then skips past 24 as well.
        while (m_memoryDeque.peek() != null) {
            StreamBlock sb = m_memoryDeque.peek();
            if (seqNo >= sb.lastSequenceNumber()) {
                m_memoryDeque.pop();
                sb.discard();
            } else if (seqNo >= sb.startSequenceNumber()) {
                sb.releaseTo(seqNo);
                break;
            } else {
                break;
            }
        }

        m_reader.skipPast(seqNo);
    }

    /**
     * With actuallyPoll false, the block is also appended to the memory deque so a later poll or
     * pop still returns it; with true, it goes to the caller only. Returns null when the cursor
     * has no more entries.
     */
    private StreamBlock pollPersistentDeque(boolean actuallyPoll) throws IOException {
        BinaryDequeReader.Entry<PersistedMetadata> entry = null;
        StreamBlock block = null;

        entry = m_reader.pollEntry(PersistentBinaryDeque.UNSAFE_CONTAINER_FACTORY);
        if (entry != null) {
            block = StreamBlock.from(entry);
            if (!actuallyPoll) {
                assert(entry.getExtraHeader() != null);
                m_memoryDeque.offer(block);
            }
        }
        return block;
    }

    public Iterator<StreamBlock> iterator() {
        return new Iterator<StreamBlock>() {
            // Starts over the cached blocks; when they run out, more blocks are pulled from disk
            // into the cache and this iterator is rebuilt.
            private Iterator<StreamBlock> m_memoryIterator = m_memoryDeque.iterator();

            @Override
            public boolean hasNext() {
                synchronized(E3StreamBlockQueueReader.this) {
                    if (m_memoryIterator.hasNext()) {
                        return true;
                    }
                    else {
                        try {
                            if (pollPersistentDeque(false) != null) {
                                // The iterator must be rebuilt because the cache changed;
                                // advancing size minus one places it just before the newly added
                                // block, which the next call to next returns.
                                m_memoryIterator = m_memoryDeque.iterator();
                                //Skip to the last position in the iterator.
                                for( int ii = 0; ii < m_memoryDeque.size() - 1; ii++) {
                                    m_memoryIterator.next();
                                }
                                return true;
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        return false;
                    }
                }
            }

            @Override
            public StreamBlock next() {
                synchronized(E3StreamBlockQueueReader.this) {
                    if (m_memoryIterator.hasNext()) {
                        return m_memoryIterator.next();
                    }
                    StreamBlock block = null;
                    try {
                        block = pollPersistentDeque(false);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    if (block == null) {
                        throw new NoSuchElementException();
                    }

                    // Advancing the full size leaves the iterator after the block just returned,
                    // so remove would delete that block from the cache.
                    m_memoryIterator = m_memoryDeque.iterator();
                    //Skip to the last position
                    for( int ii = 0; ii < m_memoryDeque.size(); ii++) {
                        m_memoryIterator.next();
                    }
                    return block;
                }
            }

            @Override
            public void remove() {
                // Removes from the memory deque only.
                m_memoryIterator.remove();
            }
        };
    }

    public synchronized StreamBlock peek() throws IOException {
        if (m_isClosed) {
            throw new IllegalStateException("Peek reader " + m_readerId + " when closed");
        }

        if (m_memoryDeque.peek() != null) {
            return m_memoryDeque.peek();
        }

        // The disk block is cached, so a following poll or pop returns the same block.
        return pollPersistentDeque(false);
    }

    public synchronized StreamBlock poll() throws IOException {
        if (m_isClosed) {
            throw new IllegalStateException("Poll reader " + m_readerId + " when closed");
        }

        StreamBlock sb = null;
        if (m_memoryDeque.peek() != null) {
            sb = m_memoryDeque.poll();
        } else {
            // Nothing is cached, so the block is read straight from disk without caching it; the
            // result is null when the reader is empty.
            sb = pollPersistentDeque(true);
        }
        return sb;
    }

    public synchronized StreamBlock pop() throws IOException {
        if (m_isClosed) {
            throw new IllegalStateException("Pop reader " + m_readerId + " when closed");
        }

        // Unlike poll, an empty reader throws NoSuchElementException instead of returning null.
        if (m_memoryDeque.isEmpty()) {
            StreamBlock sb = pollPersistentDeque(true);
            if (sb == null) {
                throw new NoSuchElementException();
            }
            return sb;
        } else {
            return m_memoryDeque.pop();
        }
    }

    BinaryDequeReader<PersistedMetadata> getReader() {
        return m_reader;
    }

    /**
     * Total utilization across memory and persistent storage
     * @return Amount of space use in bytes
     */
    public synchronized long sizeInBytes() throws IOException {
        // Example: two cached blocks totalling 500 bytes plus three persisted objects totalling
        // 1000 bytes give 500 + 1000 - 84 = 1416.
        long memoryBlockUsage = 0;
        for (StreamBlock b : m_memoryDeque) {
            memoryBlockUsage += b.totalSize();
        }

        // Exclude the 28-byte per-object header of persisted entries
        return memoryBlockUsage + m_reader.sizeInBytes() - 28 * m_reader.getNumObjects();
    }

    public synchronized void close() {
        // The cursor is closed, the cached blocks are discarded, and the flag is set last, so
        // peek, poll and pop fail afterwards.
        m_persistentStorage.closeCursor(m_readerId);
        for (StreamBlock sb : m_memoryDeque) {
            sb.discard();
        }
        m_memoryDeque.clear();
        m_isClosed = true;
    }

    public boolean isClosed() {
        return m_isClosed;
    }

    public synchronized void reset(BinaryDeque<PersistedMetadata> persistentStorage, long initialGenerationId) throws IOException {
        m_initialGenerationId = initialGenerationId;
        m_persistentStorage = persistentStorage;
        // Opens a new cursor under the same id on the given deque; the memory deque is not touched
        // here, so it is empty only if close ran first.
        m_reader = m_persistentStorage.openForRead(m_readerId);
        m_isClosed = false;
    }

    public synchronized long getInitialGenerationId() {
        return m_initialGenerationId;
    }

    public synchronized void seek(long sequenceId) throws BinaryDequeReader.NoSuchOffsetException, IOException {

        // Clear the memory blocks in our current reader
        StreamBlock block = null;
        while ((block = m_memoryDeque.poll()) != null) {
            block.free();
        }

        // Cached blocks are freed first because they belong to the old position; the cursor then
        // moves to the segment for sequenceId, using the SEEK_AFTER rule.
        m_reader.seekToSegment(sequenceId, BinaryDequeReader.SeekErrorRule.SEEK_AFTER);

        // Now skip forward from the segment header until we find the desired offset / sequenceId
        while (((block = peek()) != null) && (block.lastSequenceNumber() < sequenceId)) {
            pop().free();
        }
    }

}
