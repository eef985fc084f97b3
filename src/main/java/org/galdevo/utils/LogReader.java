/*
 * Reads a command log stored as a pool of segment files under "segments", with a fault log under
 * "faults", both below one directory. The constructor opens the pool and, for a full read, the
 * fault log; it then scans the log once to record the leading topology entry and whether any
 * initiation exists. LogIterator streams entries segment by segment, closing each file before
 * opening the next. findLastDurableTxns reuses it one segment at a time, newest first, to find
 * each partition's last logged transaction after a snapshot. The loaned segments should go back
 * through returnAllSegments before close, because returnAllSegments does nothing once the pool is
 * closed.
 */
package org.galdevo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.Pair;
import org.galdevo.InitiationLogEntry;
import org.galdevo.Iv2FaultLog;
import org.galdevo.Iv2FaultLogEntry;
import org.galdevo.LogEntry;
import org.galdevo.LogEntryImpl;
import org.galdevo.LogEntryType;
import org.galdevo.TopologyLogEntry;
import org.galdevo.GaldeVo;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.iv2.UniqueIdGenerator;

/**
 * Command log payload content reader
 */
public class LogReader
{
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    private final File m_segmentPath;
    private final File m_faultPath;

    /**
     * Stays null when the pool cannot be opened; every reader method then behaves as if there were
     * no segments.
     */
    private SegmentPoolIntf m_pool = null;
    private Iv2FaultLog m_iv2FaultLog = null;

    /**
     * Set by initialize to the log's first entry, which must be a topology entry; it is also the
     * fallback in findLastDurableTxns.
     */
    private TopologyLogEntry m_topology = null;
    /**
     * Starts true and becomes false only when initialize finds at least one initiation entry; a
     * repair-only reader keeps it true.
     */
    private boolean m_isEmpty = true;

    /**
     * Walks log entries across an ordered list of segment files, keeping at most one open stream.
     * Each entry is read ahead into m_next by hasNext.
     */
    public class LogIterator
        implements Iterator<LogEntry>
    {
        private LogEntryImpl m_next = null;
        private final int m_segmentCount;
        private int m_currentSegment = 0;
        private FileInputStream m_stream;
        private FileChannel m_inChannel;
        private Iterator<File> m_segmentIter;
        /**
         * LSN of the last non-topology entry read, or -1 before any; it is passed to every
         * readExternal call, including across segment boundaries.
         */
        private long m_lsn;

        public LogIterator(List<File> fileSet)
        {
            m_stream = null;
            m_inChannel = null;
            m_segmentCount = fileSet.size();
            m_segmentIter = fileSet.iterator();
            m_lsn = -1;
        }

        @Override
        public boolean hasNext()
        {
            // Loops so that a segment which ends or fails to read moves straight on to the next
            // one. The loop stops only when an entry is buffered or no segment can be opened.
            while (m_next == null)
            {
                if (m_inChannel == null)
                {
                    try
                    {
                        if (m_stream != null) {
                            // Before leaving a finished segment, hints that its pages can be
                            // dropped from the cache; a nonzero result is only logged.
                            long retval = PosixAdvise.fadvise(m_stream.getFD(),
                                                            0,
                                                            m_stream.getChannel().size(),
                                                            PosixAdvise.POSIX_FADV_DONTNEED);
                            if (retval != 0) {
                                LOG.info("Failed to fadvise DONTNEED, command log segment, this is harmless: " + retval);
                            }
                            m_stream.close();
                            m_stream = null;
                            m_inChannel = null;
                            LOG.info("Finished reading segment " + m_currentSegment + " of " + m_segmentCount);
                        }
                        if (m_segmentIter != null && m_segmentIter.hasNext())
                        {
                            File segment = m_segmentIter.next();
                            m_stream = new FileInputStream(segment);
                            m_inChannel = m_stream.getChannel();

                            // hint that the whole segment will be read soon
                            long retval = PosixAdvise.fadvise( m_stream.getFD(), 0, m_inChannel.size(),
                                                            PosixAdvise.POSIX_FADV_WILLNEED);
                            if (retval != 0) {
                                LOG.info("Failed to fadvise WILLNEED, command log segment, this is harmless: " + retval);
                            }
                            m_currentSegment++;
                        }
                        else {
                            // No segments remain, so m_next stays null and hasNext reports false
                            // below.
                            break;
                        }
                    }
                    catch (IOException e)
                    {
                        LOG.fatal(e.getMessage());
                        // A segment that cannot be opened ends the whole iteration rather than
                        // skipping to the next file.
                        break;
                    }
                }
                try
                {
                    m_next = LogEntryImpl.readExternal(m_inChannel, m_lsn);
                }
                catch (IOException e1) {
                    // Any read failure, including the normal end of a segment, drops the channel
                    // so that the next pass closes this stream and opens the following segment.
                    m_inChannel = null;
                    continue;
                }
                // Topology entries leave m_lsn unchanged, so the LSN passed on always comes from
                // the last initiation-type entry.
                if (m_next.type != LogEntryType.TOPOLOGY)
                    m_lsn = m_next.lsn;
            }
            if (m_next != null)
                return true;
            else
            {
                // Exhausting the entries releases the last stream, so callers that read to the end
                // need not call close themselves.
                close();
                return false;
            }
        }

        @Override
        public LogEntryImpl next()
        {
            // Hands over the buffered entry and clears it so the next hasNext reads a new one.
            // Without a prior hasNext this returns null, which parseSegment tolerates.
            LogEntryImpl ret = m_next;
            m_next = null;
            return ret;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Safe to call repeatedly: it only acts while a stream is open. Close errors are ignored
         * because the stream is discarded anyway.
         */
        public void close() {
            if (m_stream != null)
            {
                try
                {
                    m_stream.close();
                }
                catch (IOException e) {}
                m_stream = null;
                m_inChannel = null;
            }
        }
    }

    /**
     * Result of scanning one segment: the last topology entry seen and, per partition id, the last
     * txn id recorded. Unique ids are kept only when debug logging is enabled; otherwise that map
     * is null.
     */
    static class ParsedSegment {
        final Map<Integer, Long> perSegmentTxnIds;
        final Map<Integer, Long> perSegmentUniqueIds;
        final TopologyLogEntry lastTopologyEntry;

        ParsedSegment(TopologyLogEntry lastTopologyEntry,
                Map<Integer, Long> perSegmentTxnIds,
                Map<Integer, Long> perSegmentUniqueIds)
        {
            this.lastTopologyEntry = lastTopologyEntry;
            this.perSegmentTxnIds = perSegmentTxnIds;
            this.perSegmentUniqueIds = perSegmentUniqueIds;
        }
    }

    /**
     * Scans one segment and keeps the last txn id per partition, since later puts overwrite
     * earlier ones. Initiations are ignored until the first one whose txnId is at least
     * snapshotTxnId; from then on every initiation is recorded. For example, with snapshotTxnId
     * 100 and txn ids 90, 105, 98 in order, only 105 and 98 are kept.
     */
    private ParsedSegment parseSegment(long snapshotTimeStamp, long snapshotTxnId, File segment) {
        Map<Integer, Long> perSegmentTxnIds = new HashMap<Integer,Long>();
        Map<Integer, Long> perPartitionUniqueIds = null;
        if (LOG.isDebugEnabled()) {
            perPartitionUniqueIds = new HashMap<Integer,Long>();
        }
        long firstLSN = -1;
        TopologyLogEntry lastTopologyEntry = null;
        LogEntryImpl lastLogEntry = null;
        LogIterator iter = new LogIterator(Arrays.asList(segment));
        while (iter.hasNext()) {
            lastLogEntry = iter.next();
            if (lastLogEntry == null) {
                continue;
            } else if (lastLogEntry.type == LogEntryType.TOPOLOGY) {
                lastTopologyEntry = (TopologyLogEntry)lastLogEntry;
                // A topology entry from a different snapshot instance stops the scan, and the
                // partial result is returned.
                if (lastTopologyEntry.instanceId.getTimestamp() != snapshotTimeStamp) {
                    // wrong snapshot. return empty set
                    iter.close();
                    return new ParsedSegment(lastTopologyEntry, perSegmentTxnIds, perPartitionUniqueIds);
                }
            } else {
                InitiationLogEntry initiation = ((InitiationLogEntry)lastLogEntry);
                if (firstLSN == -1) {
                    if (initiation.txnId >= snapshotTxnId) {
                        // firstLSN only marks that the snapshot boundary has been reached; after
                        // it is set, no initiation is skipped again.
                        firstLSN = initiation.lsn;
                    } else {
                        continue;
                    }
                }
                perSegmentTxnIds.put(initiation.partitionId,initiation.txnId);
                if (LOG.isDebugEnabled()) {
                    perPartitionUniqueIds.put(initiation.partitionId, initiation.uniqueId);
                }
            }
        }

        return new ParsedSegment(lastTopologyEntry, perSegmentTxnIds, perPartitionUniqueIds);
    }

    /*
     * Returns the last topology log entry and the last (most recent) transaction ids in the
     * analyzed command log.
     */
    public Pair<TopologyLogEntry, HashMap<Integer,Long>>
        findLastDurableTxns(long snapshotTimeStamp, long snapshotTxnId, Set<Integer> localPartitions)
    {
        // currentSegment counts down from segmentCount and is used only for progress logging.
        int segmentCount = 0;
        int currentSegment = 0;
        int maxPartitionCnt = localPartitions.size();
        // the multi-partition initiator's partition id does not count
        if (localPartitions.contains(MpInitiator.MP_INIT_PID)) {
            maxPartitionCnt--;
        }

        ListIterator<File> reverseSegmentIter = null;
        HashMap<Integer,Long> perSegmentTxnIds = new HashMap<Integer,Long>();
        Map<Integer,Long> perPartitionUniqueIds = null;
        if (LOG.isDebugEnabled()) {
            perPartitionUniqueIds = new HashMap<Integer,Long>();
        }

        TopologyLogEntry lastValidTopologyEntry = null;
        ParsedSegment currParsedSegment = null;
        if (m_pool != null) {
            try {
                List<File> loanedSegments = m_pool.getLoanedSegments();
                segmentCount = loanedSegments.size();
                currentSegment = segmentCount;
                // Starts past the last element so that previous() yields segments newest first.
                reverseSegmentIter = loanedSegments.listIterator(loanedSegments.size());
            } catch (IOException e) {
            }
        }

        // No pool, a pool that failed to list its loan, or an empty loan all return a null
        // topology with an empty map.
        if (segmentCount == 0) {
            return Pair.of((TopologyLogEntry)null, perSegmentTxnIds);
        }

        assert(reverseSegmentIter.hasPrevious());
        while (reverseSegmentIter.hasPrevious()) {
            currParsedSegment = parseSegment(snapshotTimeStamp, snapshotTxnId, reverseSegmentIter.previous());

            LOG.info("Finished scanning segment " + currentSegment + " of " + segmentCount);
            currentSegment--;

            // Trailing segments that recorded nothing after the snapshot are skipped. The first
            // segment that has data supplies the topology that is returned.
            if (lastValidTopologyEntry == null) {
                if (currParsedSegment.perSegmentTxnIds.size() == 0) {
                    continue;
                } else {
                    lastValidTopologyEntry = currParsedSegment.lastTopologyEntry;
                }
            }
            for (Map.Entry<Integer, Long> e : currParsedSegment.perSegmentTxnIds.entrySet()) {
                // Segments are visited newest first, so a partition's first value found is its
                // most recent one, and older segments never replace it.
                if (perSegmentTxnIds.get(e.getKey()) == null) {
                    // for each partition perSegmentTxnIds is only going to have the highest txnId
                    perSegmentTxnIds.put(e.getKey(), e.getValue());
                    if (LOG.isDebugEnabled()) {
                        Long prevUniqueId = currParsedSegment.perSegmentUniqueIds.get(e.getKey());
                        perPartitionUniqueIds.put(e.getKey(), prevUniqueId);
                    }
                }
            }
            // Stops early once every local partition has a txn id. For example, local partitions
            // {0, 1, MP} give maxPartitionCnt 2, so the scan ends as soon as partitions 0 and 1
            // both have entries.
            if (perSegmentTxnIds.size() == maxPartitionCnt) {
                // Found the last txnId for all partitions
                break;
            }
        }

        if (LOG.isDebugEnabled()) { // Single loop for logging.
            for (Map.Entry<Integer, Long> e : perSegmentTxnIds.entrySet()) {
                LOG.debug("Last TransactionId found for partition " + e.getKey() +
                        " is " + TxnEgo.txnIdSeqToString(e.getValue()) +
                        " (UniqueId="+ UniqueIdGenerator.toShortString(perPartitionUniqueIds.get(e.getKey())) + ")");
            }
        }

        // Fall back to the topology read when the log was opened.
        if (lastValidTopologyEntry == null) {
            // Reached when no segment recorded a txn at or after the snapshot; m_topology may
            // itself be null if the log had no entries.
            lastValidTopologyEntry = m_topology;
        }
        return Pair.of(lastValidTopologyEntry, perSegmentTxnIds);
    }

    /**
     * Create a CommandLog reader instance
     *
     * @param path path to the log segment directory or individual log
     * @param repairOnly If true, a damaged segment pool is repaired and
     * the log contents are not read.
     */
    public LogReader(File path, boolean repairOnly)
    {
        // The segment pool and the fault log live in fixed subdirectories of the given path.
        m_segmentPath = new File(path, "segments");
        m_faultPath = new File(path, "faults");

        try {
            try {
                m_pool = new SegmentPool(m_segmentPath);
            } catch (SegmentPool.MissingSegmentException e) {
                // Only repair mode retries with a pool constructed from the segment size in the
                // LOG_SEGMENT_SIZE property; a normal read crashes the local node instead.
                if (repairOnly) {
                    LOG.warn("Error opening segment pool. Will attempt to repair.", e);
                    try {
                        m_pool = new SegmentPool(m_segmentPath,
                                Integer.valueOf(System.getProperty("LOG_SEGMENT_SIZE", "128")),
                                true, true);
                    } catch (IOException e2) {
                        GaldeVo.crashLocalGaldeVo("Failed to repair segment pool", true, e);
                    }
                } else {
                    GaldeVo.crashLocalGaldeVo(e.getMessage(), true, e);
                }
            } catch (IOException e) {
                // Any other pool I/O failure leaves m_pool null. Later reads then see no segments,
                // and the constructor still continues.
                if (repairOnly) {
                    LOG.info(e.getMessage());
                } else {
                    // The segment pool could not be opened, so recovery
                    // proceeds without the command log.
                    LOG.warn("Recovering with missing Command Log: " + e.getMessage());
                }
            }

            // Only a full read opens the fault log and scans the segments.
            if (!repairOnly) {
                // The fault log is opened even when the pool failed to open, and initialize then
                // sees an empty segment list.
                m_iv2FaultLog = new Iv2FaultLog(m_faultPath);
                initialize();
            } else {
                // A repair doesn't read the log contents,
                // so mark the command log as empty.
                m_isEmpty = true;
            }
        } catch (IOException e) {
            // Without a segment pool there is no log to recover. With one, a fault log or a first
            // entry that cannot be read is a damaged log, not an empty one.
            if (m_pool == null) {
                // With no pool this is only logged, leaving the reader empty with a null topology.
                LOG.warn(e.getMessage());
            } else {
                GaldeVo.crashLocalGaldeVo(e.getMessage(), true, e);
            }
        }
    }

    /**
     * Reads from the start of the log and requires the first entry to be a topology entry. It then
     * keeps reading only until the first initiation, so a log holding only topology entries is
     * treated as empty.
     */
    private void initialize() throws IOException
    {
        LogIterator iter = iterator();
        // An empty log is not an error: m_topology stays null and the while loop below finds
        // nothing.
        if (iter.hasNext()) {
            LogEntryImpl next = iter.next();
            if (next.type != LogEntryType.TOPOLOGY) {
                iter.close();
                throw new IOException("First entry of log is not topology entry, but " + next.type);
            }
            m_topology = (TopologyLogEntry) next;
        }
        boolean hasInitiation = false;
        while (iter.hasNext()) {
            LogEntryImpl next = iter.next();
            if (next.type == LogEntryType.INITIATION) {
                hasInitiation = true;
                break;
            }
        }
        iter.close();
        if (hasInitiation) {
            m_isEmpty = false;
        }
    }

    /**
     * @return The topology LogEntry of the command log.
     * This method will return null until initialize() has
     * been called.
     */
    public TopologyLogEntry getTopology()
    {
        return m_topology;
    }

    /**
     * Returns null both when no topology was read and when serializing it fails; the failure is
     * logged as fatal.
     */
    public ByteBuffer getSerializedTopologyBytes()
    {
        try {
            if (m_topology == null) {
                return null;
            }
            return m_topology.getAsBuffer();
        } catch (IOException e) {
            LOG.fatal("Failed to serialize command log topology: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Delegates to the fault log, which is opened only by a full (non-repair) read.
     */
    public Map<Integer, Iv2FaultLogEntry> getViableSetPerPartition()
    {
        return m_iv2FaultLog.getViableSetPerPartition();
    }

    /*
     * Returns the number of segments loaned to this reader.
     */
    public int getTotalSegments()
    {
        // Reports 0 both without a pool and when listing the loan fails; the failure is logged as
        // a warning.
        if (m_pool != null) {
	        try {
                return m_pool.getLoanedSegments().size();
	        } catch (IOException e) {
                LOG.warn(e.getMessage());
	        }
        }
        return 0;
    }

    public boolean isEmpty()
    {
        return m_isEmpty;
    }

    /**
     * Produces a LogIterator to iterate the segment files.
     *
     * @return loan iterator of log entries
     * @throws IOException
     */
    public LogIterator iterator() throws IOException
    {
        List<File> fileList;
        // Loan a list of the segment files that can be replayed.
        if (m_pool != null) {
            // Copies the loan at call time, so the iterator walks its own list in the pool's
            // order.
            fileList = new LinkedList<File>(m_pool.getLoanedSegments());
        } else {
            fileList = new LinkedList<File>();
        }

        return new LogIterator(fileList);
    }


    /*
     * Returns all the segments to the segment pool. The log reader should
     * not be used after this point, because it can't read segments it
     * doesn't have on loan.
     */
    public void returnAllSegments() throws IOException
    {
        // Does nothing on a closed pool, so this must run before close(). The copy means segments
        // are returned from a snapshot of the loan taken beforehand.
        if (m_pool != null && !m_pool.isClosed()) {
            List<File> loanedSegments = new LinkedList<File>(m_pool.getLoanedSegments());
            Iterator<File> iter = loanedSegments.iterator();
            while (iter.hasNext()) {
                m_pool.returnSegment(iter.next());
            }

            // All segments have been returned, so the fault log is removed.
            VoltFile.recursivelyDelete(m_faultPath);
        }
    }

    /*
     * Close the pool
     */
    public void close() throws IOException
    {
        // Only the pool holds resources here; open LogIterators must be closed separately.
        if (m_pool != null) {
            m_pool.close();
        }
    }

    /**
     * Reads the log at PATH and prints its summary. The log holds no heartbeats, and no
     * transaction is marked failed in it, so both counts are 0.
     */
    public static void main(String[] args) throws IOException {
        // Arguments: PATH, SYNTHETIC, SKIP_MULTI, and an optional comma-separated SKIP_PARTITIONS
        // list; each entry of that list must parse as an integer or the run fails.
        if (args.length < 3) {
            usage();
            return;
        }
        Set<Integer> skipPartitions = new HashSet<>();
        for (String p : args.length > 3 ? args[3].split(",") : new String[0]) {
            skipPartitions.add(Integer.valueOf(p.trim()));
        }
        // Opens the log for a full read, so construction already scans it once for topology before
        // this second pass.
        LogReader reader = new LogReader(new File(args[0]), false);
        long lastTxnId = -1, count = 0, replayed = 0, multi = 0;
        Set<Integer> partitions = new HashSet<>();
        HashMap<String, Long> byName = new HashMap<>();
        HashMap<Integer, Long> byPartition = new HashMap<>();
        LogIterator iter = reader.iterator();
        while (iter.hasNext()) {
            LogEntryImpl next = iter.next();
            if (next.type == LogEntryType.INITIATION) {
                InitiationLogEntry e = (InitiationLogEntry) next;
                // An initiation counts as multi-partition when its involvedPartitions list is
                // non-empty.
                boolean isMulti = !e.involvedPartitions.isEmpty();
                count++;
                lastTxnId = Math.max(lastTxnId, e.txnId);
                partitions.add(e.partitionId);
                byName.merge(e.name, 1L, Long::sum);
                if (isMulti) {
                    multi++;
                } else {
                    // Only single-partition initiations are tallied per partition; multi-partition
                    // ones are counted in multi instead.
                    byPartition.merge(e.partitionId, 1L, Long::sum);
                }
                // An initiation counts as replayed unless it is multi-partition while SKIP_MULTI
                // is true, or its partition is listed in SKIP_PARTITIONS. For example, with
                // SKIP_PARTITIONS "3,5", a single-partition entry for partition 3 is not counted.
                if (!(isMulti && Boolean.parseBoolean(args[2])) && !skipPartitions.contains(e.partitionId)) {
                    replayed++;
                }
            }
        }
        iter.close();
        reader.close();
        printSummary(Boolean.parseBoolean(args[1]), lastTxnId, partitions.size(), count, 0, 0, replayed, multi,
                byName, byPartition);
    }

    /*
     * Prints the command-line usage.
     */
    public static void usage() {
        System.out.println("Command-line arguments: PATH SYNTHETIC SKIP_MULTI [SKIP_PARTITIONS]\n\n" +
                "\tSYNTHETIC\t\ttrue if the log is generated by the synthetic generator\n" +
                "\tPATH\t\tAbsolute path to the directory containing the logs\n" +
                "\tSKIP_MULTI\ttrue to skip multi-partition transaction initiations\n" +
                "\tSKIP_PARTITIONS\tcomma-separated list of partitions to skip\n");
    }

    /**
     * Logs totals, then each procedure's share of all initiations. Per-partition and
     * multi-partition shares are printed only for synthetic logs.
     */
    public static void printSummary(boolean synthetic, long lastTxnId, int partitions, long count,
            long heartbeats, long failed, long replayed, long MPTI, HashMap<String, Long> SPIByName,
            HashMap<Integer, Long> SPIForPartition) {

        // Formats ratios as percentages; for example, 25 of 100 initiations prints as 25% in a
        // typical locale.
        final NumberFormat numFormat = NumberFormat.getPercentInstance();

        LOG.info("");
        LOG.info("----------------------------------------");
        LOG.info("            Summary");
        LOG.info("Last txnId: " + lastTxnId);
        LOG.info("Partitions: " + partitions);
        // The total entry count adds heartbeats to initiations; main always passes 0 heartbeats.
        LOG.info("Total entry count: " + (count + heartbeats));
        LOG.info("Heartbeats: " + heartbeats);
        LOG.info("Total initiations: " + count);
        LOG.info("Failed txns: " + failed);
        LOG.info("Initiations to replay: " + replayed + "\n");

        LOG.info("Initiations by procedure name");
        for (Map.Entry<String, Long> e : SPIByName.entrySet()) {
            LOG.info(e.getKey() + ": " + e.getValue() + " (" + numFormat.format(((double)e.getValue()/(double)count)) + ")");
        }
        LOG.info("");

        if (synthetic) {
            LOG.info("Initiations for partitions");
            for (Map.Entry<Integer, Long> e : SPIForPartition.entrySet()) {
                LOG.info("Partition " + e.getKey() + ": " + e.getValue() + " (" + numFormat.format(((double)e.getValue()/(double)count)) + ")");
            }
            // The multi-partition share uses the same denominator as the per-partition lines, so
            // together with them it covers every initiation counted.
            LOG.info("Multi-partition: " + MPTI + " (" + numFormat.format(((double) MPTI/(double)count)) + ")");
        }
        LOG.info("----------------------------------------");

    }
}
