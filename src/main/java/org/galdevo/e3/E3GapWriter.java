package org.galdevo.e3;

import java.io.Closeable;
import java.io.IOException;

import org.galdevo.export.StreamBlock;
import org.galdevo.exportclient.PersistedMetadata;

/**
 * Writes stream blocks, possibly across a gap
 */
interface E3GapWriter extends Closeable
{
    /**
     * Updates the metadata of the stream being written.
     *
     * @param metadata of the stream
     * @throws IOException if the metadata cannot be updated
     */
    void updateMetadata(PersistedMetadata metadata) throws IOException;

    /**
     * Offers a block for writing
     *
     * @param block to write
     * @throws IOException if the block cannot be written
     */
    void offer(StreamBlock block) throws IOException;

    /**
     * Close this gap writer.
     *
     * @throws IOException if closing fails
     */
    @Override
    void close() throws IOException;
}
