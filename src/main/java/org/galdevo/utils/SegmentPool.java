/*
 * Keeps a directory of fixed-size files as a pool of log segments. On construction it checks the
 * directory, scans it, and checks that the "loaned." files are numbered without gaps; it then
 * either keeps free and loaned files as found or, when starting empty, resizes every file to the
 * configured size, strips the loaned prefix and writes the buffer over the first megabyte. Callers
 * take a file with loanSegment, which renames it to "loaned.<n>" from a rising counter, and give
 * it back with returnSegment, which renames it to a plain number. Free files sit in m_segments and
 * loaned ones in m_loanedSegments, and getNumSegments sums the two. Growing the pool writes files
 * on the caller's thread, while refilling after a loan and resizing a larger loan run on a shared
 * single-thread executor whose pending results are held in two Future fields.
 */
package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.galdevo.NativeLibraryLoader;
import org.galdevo.GaldeVo;

/**
 * Restore existing log segments and manage number of segments.
 * Segments are loaned out as they are needed and returned to this pool
 * when they are freed. The pool manages the total number of segments
 * configured.
 */
public final class SegmentPool implements SegmentPoolIntf {

    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    private final File m_dir;
    /**
     * Segment size in megabytes as passed in; the write path of addSegment also uses it as the
     * number of 1 MiB chunks to write.
     */
    private final long m_segmentSize;
    // Size of segment in bytes
    private final long m_defaultSegmentSizeInBytes;

    /**
     * Set once by close; after that resize, getLoanedSegments, both loanSegment and both
     * returnSegment methods, and getNumSegments throw "closed".
     */
    private boolean m_closed = false;

    /**
     * Constructor argument unless the COMMAND_LOG_FALLOCATE property overrides it; it gates
     * fallocate only on the startup extension path, and elsewhere only whether the allocation info
     * lines are logged.
     */
    private final boolean m_useFallocate;

    /**
     * Background creation of a free segment; addSegment(false) submits only when this is null, so
     * at most one is pending. loanSegment, resize and close collect it and set it back to null.
     */
    private Future<File> m_currentlyAllocatingSegment;
    /**
     * Background resize; loanSegment and returnSegment submit one and then wait on it at once, and
     * close waits for any left pending.
     */
    private Future<File> m_currentlyResizingSegment;

    /**
     * Static, so every pool in the JVM shares it, and its single thread runs allocation and resize
     * jobs one after another.
     */
    private static final ExecutorService m_preallocator =
            CoreUtils.getCachedSingleThreadExecutor("Command Log Segment Allocator", 120);

    /**
     * Thrown at startup when loaned numbers have a gap, e.g. loaned.3 and loaned.5 without
     * loaned.4; as an IOException it reaches callers that catch IOException.
     */
    public static class MissingSegmentException extends IOException {
        public MissingSegmentException(String message) {
            super(message);
        }
    }

    /**
     * The index that will be written as part of the filename of the next
     * loaned segment.
     */
    private long m_nextSegmentIndex = 1;

    /**
     * Segments that are not currently loaned out.
     */
    private final LinkedList<File> m_segments = new LinkedList<File>();

    /**
     * Segments that are currently loaned out, keyed by index. When one is
     * returned it is removed and added back to m_segments.
     */
    private final TreeMap<Long, File> m_loanedSegments = new TreeMap<Long, File>();

    /**
     * Defaults are 128 MB segments, keeping the state found on disk, and fallocate on, which the
     * system property can still override.
     */
    public SegmentPool(File path) throws IOException {
        this(path, 128, false, true);
    }

    /**
     * The four directory checks run before anything is read, so a bad path fails with a message
     * naming it and no file is touched.
     */
    public SegmentPool(File path, long segmentSize, boolean startEmpty, boolean useFallocate) throws IOException {
        m_dir = path;
        m_segmentSize = segmentSize;
        // Computed as a long, e.g. 128 gives 134,217,728 bytes and 4096 gives 4,294,967,296, which
        // is past the int range.
        m_defaultSegmentSizeInBytes = segmentSize * 1024L * 1024L;
        if (!path.isDirectory()) {
            throw new IOException("Path " + path + " does not exist");
        }
        if (!path.canRead()) {
            throw new IOException("Path " + path + " is not readable");
        }
        if (!path.canWrite()) {
            throw new IOException("Path " + path + " is not writable");
        }
        if (!path.canExecute()) {
            throw new IOException("Path " + path + " is not executable");
        }
        // Boolean.getBoolean is true only when the property's value equals "true" ignoring case,
        // so any other value that is set, such as "yes", turns fallocate off.
        if (System.getProperty("COMMAND_LOG_FALLOCATE") != null) {
            useFallocate = Boolean.getBoolean("COMMAND_LOG_FALLOCATE");
            LOG.info("Overriding COMMAND_LOG_FALLOCATE from properties to " + useFallocate);
        }
        m_useFallocate = useFallocate;
        // Runs before reloadOldPool because the startup extension path can call
        // PosixAdvise.fallocate.
        NativeLibraryLoader.loadGaldeVo(useFallocate);
        reloadOldPool(startEmpty);
    }

    /**
     * Restore segments and/or loaned segments
     *
     * @param startEmpty if true, all found segments are resized and zeroed and
     * none are kept as loaned
     * @throws IOException
     */
    private void reloadOldPool(final boolean startEmpty) throws IOException {
        /*
         * Collect the segments and the loaned segments
         */
        final TreeMap<String, File> segmentFiles = new TreeMap<String, File>();
        // Keyed by the number after the seven-character "loaned." prefix, so entries sort
        // numerically for the gap check; a non-numeric suffix aborts startup, unlike a bad plain
        // name, which is only logged and skipped.
        final TreeMap<Long, File> loanedSegments = new TreeMap<Long, File>();
        // Every accepted file, loaned or free, goes here for the startEmpty resize and zero
        // passes.
        HashSet<File> allSegments = new HashSet<File>();
        for (File f : m_dir.listFiles()) {
            if (f.getName().startsWith("loaned.")) {
                try {
                    loanedSegments.put(getIndexFromSegment(f), f);
                } catch (NumberFormatException e) {
                    throw new IOException(e);
                }
            } else {
                try {
                    // Only names that parse as a long count as free segments; "index" or "12a" is
                    // logged and left out, so it is never resized, written or pooled.
                    Long.parseLong(f.getName());
                    // Keyed by the name string, so order is lexicographic ("10" before "9"); that
                    // order becomes m_segments order when state is kept.
                    segmentFiles.put(f.getName(), f);
                } catch (NumberFormatException e) {
                    LOG.error("Ignoring file \"" + f.getName() + "\". It does not have a valid segment name.");
                    continue;
                }
            }
            allSegments.add(f);
        }

        /*
         * Loaned segments have an embedded index indicating the segment position
         * Make sure there aren't any gaps in the sequence
         */
        if (!loanedSegments.isEmpty()) {
            // The first number can be anything; only consecutive keys must differ by one, so 4, 5,
            // 6 passes and 4, 6 fails asking for 5.
            Iterator<Map.Entry<Long, File>> iter = loanedSegments.entrySet().iterator();
            Map.Entry<Long, File> entry = iter.next();
            long lastValue = entry.getKey();
            while (iter.hasNext()) {
                entry = iter.next();
                if (entry.getKey() != lastValue + 1) {
                    throw new MissingSegmentException(
                            "Expected to find log segment " + (lastValue + 1) + " but didn't");
                }
                lastValue = entry.getKey();
            }
        }

        // One 1 MiB direct buffer is the source for both the extension writes and the
        // first-megabyte pass; this method never writes into it, and it is released after both
        // passes.
        DBBPool.BBContainer bufC = DBBPool.allocateDirect(1024 * 1024);
        ByteBuffer buf = bufC.b();

        /*
         * If the size of the segments has changed then truncate
         * or expand all of them to that size.
         */
        ArrayList<File> segmentsToAdd = new ArrayList<File>();
        // Does nothing per file unless startEmpty is set.
        Iterator<File> iter = allSegments.iterator();
        while (iter.hasNext()) {
            File segmentFile = iter.next();
            if (startEmpty) {
                // Megabytes only for the log line; integer division reports a 130 MB plus 5 byte
                // file as 130.
                long segmentFileLengthMB = (segmentFile.length() / ((long) 1024 * 1024));
                long segmentFileLength = segmentFile.length();
                long segmentSizeInBytes = m_defaultSegmentSizeInBytes;
                if (segmentFileLength > segmentSizeInBytes) {
                    try (RandomAccessFile ras = new RandomAccessFile(segmentFile, "rw")) {
                        ras.getChannel().truncate(segmentSizeInBytes);
                    }
                    LOG.info("Segment " + segmentFile + " of length " + segmentFileLengthMB
                            + "mb is being truncated to new segment size " + m_segmentSize + "mb");
                } else if (segmentFileLength < segmentSizeInBytes) {
                    LOG.info("Segment " + segmentFile + " of length " + segmentFileLengthMB
                             + "mb is being extended to new segment size " + m_segmentSize + "mb");
                    // Bytes still needed, e.g. a 100 MB file with a 128 MB target needs
                    // 29,360,128.
                    long toAdd = segmentSizeInBytes - segmentFile.length();
                    try (RandomAccessFile ras = new RandomAccessFile(segmentFile, "rw")) {
                        boolean fallocated = false;
                        if (m_useFallocate) {
                            // Asks for the whole range from offset 0, not just the tail; 0 means
                            // success, and a nonzero result warns only when FALLOCATE_SUPPORTED is
                            // true before falling back to writing.
                            long retval = PosixAdvise.fallocate(ras.getFD(), 0, segmentSizeInBytes);
                            if (retval == 0) {
                                fallocated = true;
                            } else if (PosixAdvise.FALLOCATE_SUPPORTED) {
                                LOG.warn("Failed to fallocate log segment, falling back to writing: " + retval);
                            }
                        }
                        if (!fallocated) {
                            // Starting at the current end makes the writes append instead of
                            // overwriting existing data.
                            ras.getChannel().position(ras.getChannel().size());
                            while (toAdd > 0) {
                                ByteBuffer dup = buf.duplicate();
                                // Each pass is capped at the smaller of toAdd and the 1 MiB
                                // capacity, and the clamp keeps the int cast from overflowing;
                                // 29,360,128 bytes takes 28 full passes, while 1,500 bytes takes
                                // one pass limited to 1,500.
                                dup.limit(Math.min(toAdd > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) toAdd, dup.capacity()));
                                // A channel write can write fewer bytes than asked, so this drains
                                // the duplicate and subtracts what was actually written.
                                while (dup.hasRemaining()) {
                                    int written = ras.getChannel().write(dup);
                                    toAdd -= written;
                                }
                            }
                        }
                        // force(true) flushes data and metadata, so the new length is durable on
                        // both the fallocate and write paths.
                        ras.getChannel().force(true);
                    }
                }
                /*
                 * Strip the loaned prefix so the segment has no embedded sequence number
                 */
                if (segmentFile.getName().startsWith("loaned.")) {
                    // Dropping the seven-character prefix leaves the number, so loaned.5 becomes
                    // 5; the rename skips the directory sync, which is done once after the loop.
                    File newName = new File(m_dir, segmentFile.getName().substring(7));
                    rename(segmentFile, newName, false);
                    segmentsToAdd.add(newName);
                    // Removing through the iterator avoids a ConcurrentModificationException; the
                    // new names are added back after the loop so the set holds current paths.
                    iter.remove();
                }
            }
        }
        if (!segmentsToAdd.isEmpty()) {
            // One directory sync covers all the renames made in the loop.
            syncDirectory();
            allSegments.addAll(segmentsToAdd);
        }

        /*
         * Now zero out the first megabyte of each segment.
         */
        if (startEmpty && !allSegments.isEmpty()) {
            // When starting empty every file is free and none is loaned, and m_nextSegmentIndex
            // stays 1; HashSet order makes the free-list order unspecified.
            m_segments.addAll(allSegments);
            for (File segment : allSegments) {
                try (RandomAccessFile firstSegment = new RandomAccessFile(segment, "rw")) {
                    // The previous write drained the buffer, so the position is reset while the
                    // limit stays at capacity; each new channel starts at offset 0, so the first 1
                    // MiB of each file is overwritten.
                    buf.position(0);
                    while (buf.hasRemaining()) {
                        firstSegment.getChannel().write(buf);
                    }
                    firstSegment.getFD().sync();
                }
            }
            LOG.debug("Zeroed out the first 1MB in each segment");
        }
        bufC.discard();

        /*
         * Keep the loaned segments (if any) and the free segments (if any) as found
         */
        if (!startEmpty) {
            // Loaned and free files are kept exactly as found, and a segment is in use only if its
            // name carries the loaned prefix.
            m_loanedSegments.putAll(loanedSegments);
            m_segments.addAll(segmentFiles.values());

            /*
             * Continue numbering after the highest loaned segment.
             */
            if (m_loanedSegments.isEmpty()) {
                m_nextSegmentIndex = 1;
            } else {
                // lastEntry is the highest number because the map sorts numerically, e.g. loaned.4
                // to loaned.6 make the next index 7.
                m_nextSegmentIndex = Long.parseLong(m_loanedSegments.lastEntry().getValue().getName().substring(7)) + 1;
            }
        }
    }

    /**
     * Change the number of segments in the directory. Has to delete or create
     * segments after it verifies that none of them are in use. Segments are
     * assumed to be full size.
     *
     * @param numSegments Number of segments to resize to. Must be greater than
     * or equal to 0.
     * @throws IOException
     */
    @Override
    public void resize(int numSegments) throws IOException {
        if (m_closed) {
            throw new IOException("closed");
        }
        // Resizing needs every segment back, so below this point the total is just the free list.
        if (!m_loanedSegments.isEmpty()) {
            throw new IOException("Segments are loaned out " + m_loanedSegments);
        }
        // Waits for any background allocation and counts its file as free, so the count and any
        // deletion see it.
        if (m_currentlyAllocatingSegment != null) {
            try {
                m_segments.offer(m_currentlyAllocatingSegment.get());
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_currentlyAllocatingSegment = null;
        }
        int myNumSegments = m_loanedSegments.size() + m_segments.size();
        if (numSegments == myNumSegments) {
            LOG.info("The log segment pool did not need to be resized");
            return;
        } else if (numSegments == 0) {
            // Zero empties the free list first, then deletes every file in the directory except
            // "index", including files the pool never tracked; any failed deletes are named in the
            // exception.
            m_segments.clear();
            /*
             * Delete the files.
             */
            ArrayList<File> files = new ArrayList<File>();
            for (File f : m_dir.listFiles()) {
                /*
                 * Keep the index file.
                 */
                if (f.getName().equals("index")) {
                    continue;
                }
                if (!f.delete()) {
                    files.add(f);
                }
            }
            if (!files.isEmpty()) {
                throw new IOException("Unable to delete segments " + files);
            }
            return;
        }

        /*
         * Grow it
         */
        if (numSegments > myNumSegments) {
            LOG.info(
                    "The log segment pool is being grown from " + myNumSegments + " to " + numSegments + " segments with a segment size of " + m_segmentSize + " megabytes");

            // Each added segment is written synchronously, e.g. growing from 3 to 5 calls
            // addSegment(true) twice.
            int segmentsToAdd = numSegments - myNumSegments;
            for (int ii = 0; ii < segmentsToAdd; ii++) {
                addSegment(true);
            }
        } else {
            LOG.info(
                    "The log segment pool is being shrunk from " + myNumSegments + " to " + numSegments + " segments with a segment size of " + m_segmentSize + " megabytes");

            // Each pass deletes the free file with the largest numeric name, e.g. free {1, 7, 12}
            // shrunk by two loses 12 and then 7.
            int segmentsToRemove = myNumSegments - numSegments;
            for (int ii = 0; ii < segmentsToRemove; ii++) {
                removeSegment();
            }
            LOG.info("Finished removing " + segmentsToRemove + " segments from the log pool");
        }
    }

    /**
     * Needs at least one free segment; it compares parsed numbers, not strings, and on a failed
     * delete the file stays in m_segments.
     */
    private void removeSegment() throws IOException {
        File highest = null;
        for (File f : m_segments) {
            if (highest == null) {
                highest = f;
            } else if (Long.valueOf(highest.getName()) < Long.valueOf(f.getName())) {
                highest = f;
            }
        }
        if (!highest.delete()) {
            throw new IOException("Unable to delete " + highest);
        }
        m_segments.remove(highest);
    }

    /**
     * Callable that crashes the local node on an IOException
     */
    private abstract class IOCallable implements Callable<File> {

        /**
         * Only the executor path goes through here, and an IOException triggers the local crash
         * call and yields a null result; a direct runIO call propagates the IOException instead.
         */
        @Override
        public File call() throws Exception {
            try {
                return runIO();
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("Exception allocating log segment", true, e);
                return null;
            }
        }

        protected abstract File runIO() throws IOException;
    }

    /**
     * This method adds a new segment named with the highest index that is
     * not in use.
     * @param block - if segment creation should be synchronous.
     * @throws IOException
     */
    private void addSegment(final boolean block) throws IOException {
        addSegment(block, m_defaultSegmentSizeInBytes);
    }

    /**
     * This method adds a new segment named with the highest index that is
     * not in use and specifying the minimum size of the new segment.
     * @param block - if segment creation should be synchronous.
     * @throws IOException
     */
    private void addSegment(final boolean block, final long minimumSize) throws IOException {
        IOCallable r = new IOCallable() {
                @Override
                protected File runIO() throws IOException {
                    File newFile = null;
                    // Counts down from Long.MAX_VALUE and takes the first unused number, so a new
                    // file is usually named 9223372036854775807, or one less if that exists.
                    for (long ii = Long.MAX_VALUE; ii > 0; ii--) {
                        newFile = new VoltFile(m_dir, Long.toString(ii));
                        if (!newFile.exists()) {
                            break;
                        }
                    }

                    if (!m_useFallocate) {
                        LOG.info("Allocating new command log segment");
                    }

                    // Mode "rw" creates the empty file if it doesn't exist.
                    RandomAccessFile ras = new RandomAccessFile(newFile, "rw");
                    DBBPool.BBContainer bufC = DBBPool.allocateDirect(1024 * 1024);
                    ByteBuffer buf = bufC.b();
                    boolean success = false;
                    long start = System.nanoTime();
                    try {
                        try {
                            boolean fallocated = false;
                            // Only background allocation tries fallocate. If it fails, the
                            // segment is written out instead.
                            if (!block) {
                                // fallocate returning 0 means the whole minimumSize range was
                                // reserved and the write loop is skipped.
                                long retval = PosixAdvise.fallocate(ras.getFD(), 0, minimumSize);
                                LOG.debug("fallocating took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
                                if (retval == 0) {
                                    fallocated = true;
                                } else if (PosixAdvise.FALLOCATE_SUPPORTED) {
                                    LOG.warn("Failed to fallocate log segment, falling back to writing: " + retval);
                                }
                            }

                            // The write path writes m_segmentSize one-megabyte chunks and does
                            // not use minimumSize. A larger minimum is only reached through
                            // fallocate in loanSegment's resize; otherwise writes extend the file.
                            if (!fallocated) {
                                // force(false) flushes file data without metadata on chunks whose
                                // index is a multiple of 32 (chunks 0, 32, 64 and 96 of 128),
                                // after each partial write in those chunks.
                                for (int ii = 0; ii < m_segmentSize; ii++) {
                                    ByteBuffer dup = buf.duplicate();
                                    while (dup.hasRemaining()) {
                                        ras.getChannel().write(dup);
                                        if ((ii % 32) == 0) {
                                            ras.getChannel().force(false);
                                        }
                                    }
                                }
                                LOG.debug("allocating took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
                            }
                        } catch (Throwable e) {
                            try {
                                ras.getFD().sync();
                            } finally {
                                ras.close();
                            }
                            throw e;
                        }

                        try {
                            // success is set before the final sync, so the file is kept even if
                            // that sync throws.
                            success = true;
                            ras.getFD().sync();
                        } finally {
                            ras.close();
                        }
                    } finally {
                        if (!success) {
                            newFile.delete();
                        }
                        // The buffer is released whether creation worked or not.
                        bufC.discard();
                    }
                    LOG.info("Finished adding segment in "
                            + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start) + " microseconds");
                    return newFile;
                }
            };

        // When blocking, the file is created on the caller's thread and appended to the free
        // list's tail; otherwise a job is submitted only if none is pending, and the call does
        // nothing when one is.
        if (block) {
            m_segments.offer(r.runIO());
        } else if (m_currentlyAllocatingSegment == null) {
            m_currentlyAllocatingSegment = m_preallocator.submit(r);
        }
    }

    /**
     * Resizes an existing file in place and returns the same File, blocking or in the background
     * like addSegment.
     */
    private void resizeSegment(final File segment, final long newSize, final boolean block) throws IOException {
        IOCallable r = new IOCallable() {
            @Override
            protected File runIO() throws IOException {
                if (!m_useFallocate) {
                    LOG.info("Resizing command log segment");
                }

                RandomAccessFile ras = new RandomAccessFile(segment, "rw");
                DBBPool.BBContainer bufC = DBBPool.allocateDirect(1024 * 1024);
                ByteBuffer buf = bufC.b();
                boolean success = false;
                final long start = System.nanoTime();
                try {
                    try {
                        boolean fallocated = false;
                        if (!block) {
                            // Reserves from offset 0 up to newSize; a result of 0 means success.
                            long retval = PosixAdvise.fallocate(ras.getFD(), 0, newSize);
                            LOG.debug("Resize fallocating took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
                            if (retval == 0) {
                                fallocated = true;
                            } else if (PosixAdvise.FALLOCATE_SUPPORTED) {
                                LOG.warn("Failed to resize log segment, falling back to writing: " + retval);
                            }
                        }

                        // Writing runs only in blocking mode; a non-blocking call whose fallocate
                        // does not return 0 writes nothing.
                        if (!fallocated && block) {
                            // Writes whole 1 MiB chunks from offset 0, so 200 MiB means 200 chunks
                            // and a 200.5 MiB target also writes 200.
                            for (int ii = 0; ii < newSize / (1024 * 1024); ii++) {
                                ByteBuffer dup = buf.duplicate();
                                while (dup.hasRemaining()) {
                                    ras.getChannel().write(dup);
                                    if ((ii % 32) == 0) {
                                        ras.getChannel().force(false);
                                    }
                                }
                            }
                            LOG.debug("resize took " + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start));
                        }
                    } catch (Throwable e) {
                        try {
                            ras.getFD().sync();
                        } finally {
                            ras.close();
                        }
                        throw e;
                    }

                    try {
                        success = true;
                        ras.getFD().sync();
                    } finally {
                        ras.close();
                    }
                } finally {
                    // On failure the segment being resized is deleted, not just a new file.
                    if (!success) {
                        segment.delete();
                    }
                    bufC.discard();
                }
                LOG.info("Finished resizing segment in "
                         + TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start) + " microseconds");
                return segment;
            }
        };

        // Callers in this class pass false and then wait on the Future right away.
        if (block) {
            r.runIO();
        } else if (m_currentlyResizingSegment == null) {
            m_currentlyResizingSegment = m_preallocator.submit(r);
        }
    }

    /**
     * Return a list of all segments currently loaned out
     *
     * @return [segment paths]
     * @throws IOException
     */
    @Override
    public List<File> getLoanedSegments() throws IOException {
        if (m_closed) {
            throw new IOException("closed");
        }
        // A copy, ordered by loan number ascending, so callers can't change the pool's map.
        return new ArrayList<File>(m_loanedSegments.values());
    }

    /**
     * Expects the seven-character "loaned." prefix, e.g. loaned.12 gives 12.
     */
    private static long getIndexFromSegment(File segment) {
        return Long.parseLong(segment.getName().substring(7));
    }

    /**
     * Loan out a segment
     *
     * @throws IOException
     */
    @Override
    public File loanSegment() throws IOException {
        return loanSegment(m_defaultSegmentSizeInBytes);
    }

    /**
     * Loan out a segment. The segment size can be changed to a specified minimum size
     *
     * @param minimumSize the minimum desired log segment size in bytes
     * @throws IOException
     */
    @Override
    public File loanSegment(long minimumSize) throws IOException {
        if (m_closed) {
            throw new IOException("closed");
        }
        // A finished background file goes to the head, and loans take from the tail, so with [A,
        // B] plus finished C the list becomes [C, A, B] and B is loaned.
        if (m_currentlyAllocatingSegment != null && m_currentlyAllocatingSegment.isDone()) {
            try {
                m_segments.offerFirst(m_currentlyAllocatingSegment.get());
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_currentlyAllocatingSegment = null;
        }
        // Taking the tail means a returned segment, which offer adds to the tail, is reused first.
        File segment = m_segments.pollLast();

        if (segment == null) {
            // With nothing free, a background job is started at minimumSize if none is pending,
            // and the caller then waits for it.
            if (m_currentlyAllocatingSegment == null) {
                addSegment(false, minimumSize);
            }
            if (!m_currentlyAllocatingSegment.isDone()) {
                LOG.info("Attempted to loan a preallocated log segment, but none was available. Waiting until preallocation finishes.");
            }

            try {
                segment = m_currentlyAllocatingSegment.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_currentlyAllocatingSegment = null;
        }

        // Only sizes above the default trigger a resize; it runs on the executor so the fallocate
        // path is tried, and the caller waits for its result.
        if (minimumSize > m_defaultSegmentSizeInBytes) {
            resizeSegment(segment, minimumSize, false);
            try {
                segment = m_currentlyResizingSegment.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_currentlyResizingSegment = null;
        }

        // The current counter value names the loan and the counter moves on, e.g. 7 gives
        // "loaned.7" and the next loan gets 8.
        long segmentIndex = m_nextSegmentIndex;
        File newFile = new VoltFile(m_dir, "loaned." + segmentIndex);
        m_nextSegmentIndex++;
        /*
         * The rename is persisted synchronously.
         */
        rename(segment, newFile, true);
        m_loanedSegments.put( segmentIndex, newFile);
        // After the last free file is loaned, a background allocation starts so the next loan can
        // find one ready.
        if (m_segments.isEmpty()) {
            addSegment(false);
        }
        return newFile;
    }

    /**
     * Return a loaned segment to the pool.
     * No resize on return.
     *
     * @throws IOException
     */
    @Override
    public void returnSegment(File segment) throws IOException {
        returnSegment(segment, false);
    }

    /**
     * Return a loaned segment to the pool.
     * Resize to defaultSize on request
     *
     * @throws IOException
     */
    @Override
    public void returnSegment(File segment, boolean shrink) throws IOException {
        if (m_closed) {
            throw new IOException("closed");
        }
        // An unknown file is rejected before any rename or change to the maps.
        if (!m_loanedSegments.containsKey(getIndexFromSegment(segment))) {
            throw new IOException("Attempted to return segment file " + segment + " that is not known");
        }

        // The plain name reuses the loan number, stepping up past names in use, e.g. loaned.7 with
        // "7" taken and "8" free becomes 8.
        long index = 1;
        try {
            index = Long.parseLong(segment.getName().substring(7));
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
        File newFile = new File(m_dir, String.valueOf(index));
        while (newFile.exists()) {
            newFile = new File(m_dir, String.valueOf(++index));
        }
        // The map entry is removed before the rename, so a failed rename leaves the file tracked
        // in neither collection.
        m_loanedSegments.remove(getIndexFromSegment(segment));
        /*
         * Make sure the rename sticks
         */
        rename(segment, newFile, true);
        // Shrinking resizes the renamed file to the default size on the executor and waits for it.
        if (shrink) {
            resizeSegment(newFile, m_defaultSegmentSizeInBytes, false);
            try {
                segment = m_currentlyResizingSegment.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
            m_currentlyResizingSegment = null;
        }
        // Goes to the tail, so the next loan picks this file first.
        m_segments.offer(newFile);
    }

    @Override
    public int getNumSegments() throws IOException {
        if (m_closed) {
            throw new IOException("closed");
        }
        return m_loanedSegments.size() + m_segments.size();
    }

    @Override
    public void close() throws IOException {
        // Repeated calls return at once; the flag is set first, so other methods fail even if
        // waiting below throws.
        if (m_closed) {
            return;
        }
        m_closed = true;

        if (m_currentlyAllocatingSegment != null) {
            try {
                // Waits for background allocation to finish; its file is not added to the free
                // list.
                m_currentlyAllocatingSegment.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        m_currentlyAllocatingSegment = null;

        if (m_currentlyResizingSegment != null) {
            try {
                m_currentlyResizingSegment.get();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        m_currentlyResizingSegment = null;
    }

    @Override
    public boolean isClosed() {
        return m_closed;
    }

    /**
     * Rename and sync.
     */
    private void rename(File from, File to, boolean sync) throws IOException {
        // renameTo reports failure as false; a vanished source is logged, and either way the
        // rename throws.
        if (!from.renameTo(to)) {
            if (!from.exists()) {
                LOG.error("Segment file " + from.getAbsolutePath() + " disappeared");
            }
            throw new IOException("Rename of segment from " + from + " to " + to + " failed");
        }
        if (sync) {
            // Only checked with assertions enabled; the sync targets m_dir, so the destination
            // must live there.
            assert(m_dir.equals(to.getParentFile()));

            syncDirectory();
        }
    }

    /**
     * Sync the containing directory after a rename
     * @throws IOException
     */
    private void syncDirectory() throws IOException {
        /*
         * Have to sync the directory as well
         */
        try (FileChannel dirChannel = FileChannel.open(m_dir.toPath(), StandardOpenOption.READ)) {
            // Forcing a read-only channel on the directory flushes its entries on POSIX systems,
            // so renames survive a crash.
            dirChannel.force(true);
        }
    }
}
