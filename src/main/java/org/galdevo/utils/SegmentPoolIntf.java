package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A pool of preallocated files that are loaned out and then returned. Loaned files keep their
 * identity until they are returned.
 */
public interface SegmentPoolIntf {
    /**
     * Change the number of segments in the file system
     *
     * @param numSegments Number of segments to resize to. Must be greater than or equal to 0.
     */
    public void resize(int numSegments) throws IOException;

    /**
     * Return the number of segments
     *
     * @return total segments including loaned out segments
     */
    public int getNumSegments() throws IOException;

    /**
     * Return a list of all segments currently loaned out
     *
     * @return [segment paths]
     */
    public List<File> getLoanedSegments() throws IOException;

    /**
     * Loan out a segment
     */
    public File loanSegment() throws IOException;

    /**
     * Loan out a segment. The segment size must be no smaller than the specified minimum size
     *
     * @param minimumSize the minimum segment size in bytes
     */
    public File loanSegment(long minimumSize) throws IOException;

    /**
     * Return a loaned segment to the pool
     *
     * @param segment the loaned segment file
     */
    public void returnSegment(File segment) throws IOException;

    /**
     * Return a loaned segment to the pool, optionally resizing it to the default log segment size
     *
     * @param segment the loaned segment file
     */
    public void returnSegment(File segment, boolean shrink) throws IOException;

    /**
     * Closing ends use of the pool. Calling close again has no effect.
     */
    public void close() throws IOException;

    /**
     * Reports whether close has been called.
     */
    public boolean isClosed();

}
