package org.galdevo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.voltcore.logging.VoltLogger;
import org.galdevo.utils.VoltFile;

/**
 * Delegate logging and log serialization recovery for IV2 fault log entries.
 */
public class Iv2FaultLog
{
    /**
     * Entries written by this log carry version 7, the only version that readExternal parses
     * without ending the log or crashing.
     */
    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    // These fields deal with the in-sequence fault log entries that the
    // FaultLog uses to recover the cluster state.  The viable set
    // contains the initial cluster state and is filled in upon reading
    // or writing a log entry to disk.
    private final Map<Integer, Iv2FaultLogEntry> m_viableSetPerPartition;
    private final File m_faultLogDir;
    private final byte m_logVersion;

    // No-op.
    public void syncFaultSequenceNumber() throws IOException {}

    /**
     * Default constructor, assumes default log version
     */
    public Iv2FaultLog(File faultLogDir)
        throws IOException
    {
        this(faultLogDir, (byte)7);
    }

    /**
     * Use the given log version.
     */
    public Iv2FaultLog(File faultLogDir, byte logVersion)
        throws IOException
    {
        m_viableSetPerPartition = new HashMap<Integer, Iv2FaultLogEntry>();
        m_logVersion = logVersion;
        m_faultLogDir = new VoltFile(faultLogDir.getPath());
        // An existing directory is reused as is. Only a missing one is created, and only one level
        // deep, since mkdir does not create parents.
        if (!m_faultLogDir.exists() && !m_faultLogDir.mkdir()) {
            throw new IOException("Unable to create fault directory  at " + faultLogDir);
        }

        // Sort the file name based upon the timestamp.  Prune to the most recent
        // valid log, as long as that log has every initiator in the viable set.
        TreeMap<Long,File> files = new TreeMap<Long,File>();
        // File names are the millisecond timestamps written by persistFaultEntries, so the TreeMap
        // orders them oldest to newest. A name that does not parse is left out of recovery but is
        // still deleted by the next persistFaultEntries.
        for (File f : m_faultLogDir.listFiles()) {
            try {
                files.put(Long.valueOf(f.getName()), f);
            } catch (NumberFormatException e) {
                LOG.error("Ignoring fault log \"" + f.getName() + "\". It does not have a valid fault log name.");
            }
        }

        // An empty directory leaves the viable set empty rather than failing.
        if (files.isEmpty()) {
            // empty fault log, go to fail over cluster mode.
            return;
        }

        // Files are tried newest first. Each one is removed from the map before it is read, so
        // every file is tried at most once.
        while (!files.isEmpty()) {
            final File lastFile = files.lastEntry().getValue();
            files.remove(files.lastEntry().getKey());
            FileInputStream fis = new FileInputStream(lastFile);

            try {
                // Iterate the file updating the view set.
                int expectedTotal = Integer.MIN_VALUE;
                try {
                    // Each candidate starts from an empty set, so entries from a rejected newer
                    // file do not carry into an older one.
                    m_viableSetPerPartition.clear();
                    while (true) {
                        // Passing -1 skips the LSN sequence check. Reading ends at the first
                        // IOException, which covers both end of file and a corrupt or unknown
                        // entry.
                        LogEntry baseEntry = LogEntryImpl.readExternal(fis.getChannel(), -1);
                        if (baseEntry instanceof Iv2FaultLogEntry) {
                            final Iv2FaultLogEntry entry = (Iv2FaultLogEntry)baseEntry;
                            final Iv2FaultLogEntry oldEntry = m_viableSetPerPartition.get(entry.m_pid);
                            // Within one file, the entry with the highest spHandle wins for each
                            // partition. On a tie, the later entry replaces the earlier one.
                            if (oldEntry != null && oldEntry.m_spHandle > entry.m_spHandle) {
                                continue;
                            }
                            m_viableSetPerPartition.put(entry.m_pid, entry);
                            // Get this from every entry as they should all agree.
                            expectedTotal = m_viableSetPerPartition.get(entry.m_pid).getExpectedTotal();
                        } else {
                            throw new IOException("Unexpected LogEntryImpl type found in Iv2FaultLog");
                        }
                    }
                } catch (IOException ioe) {
                    // Reached the end of this file.  Do simple check for completeness.
                    if (m_viableSetPerPartition.isEmpty()) {
                        LOG.warn("Failed reading candidate fault log file: " + ioe.getMessage());
                        LOG.warn("Advancing to next oldest available fault log.");
                        fis.close();
                    } else if (expectedTotal == m_viableSetPerPartition.size()) {
                        // A file is accepted only when the number of distinct partitions read
                        // equals the expected total taken from the last stored entry. For example,
                        // three partitions read against an expected total of 3 is accepted.
                        return;
                    } else {
                        LOG.warn("FaultLog file " + lastFile.getAbsoluteFile() + " needed " +
                                expectedTotal + " entries, had " + m_viableSetPerPartition.size() +
                                ", moving to earlier file.");
                        fis.close();
                    }
                }
            } finally {
                fis.close();
            }
        }

        // The loop only ends normally after every file was tried and rejected, so reaching here
        // means no file passed the check.
        if (files.isEmpty()) {
            throw new IOException("No valid fault log files were found.");
        }
    }

    /**
     * @return the constructed viable set/cluster state of this recovered log.
     */
    public Map<Integer, Iv2FaultLogEntry> getViableSetPerPartition() {
        return m_viableSetPerPartition;
    }

    /**
     * Log a fault log entry.
     */
    public void logIv2FaultEntry(Iv2FaultLogEntry entry)
        throws IOException
    {
        // The version is stamped even when the entry is older than the one already held and is not
        // kept.
        entry.setVersion(m_logVersion);
        final Iv2FaultLogEntry oldEntry = m_viableSetPerPartition.get(entry.m_pid);
        // An entry whose spHandle is lower than the stored one for its partition is dropped, but
        // the whole set is still rewritten to disk.
        if (oldEntry == null || oldEntry.m_spHandle <= entry.m_spHandle) {
            m_viableSetPerPartition.put(entry.m_pid, entry);
        }
        persistFaultEntries();
    }

    /**
     * Persistence support for fault log serialization
     */
    public static ByteBuffer getAsBuffer(Map<Integer, Iv2FaultLogEntry> viableSetPerPartition)
        throws IOException
    {
        // Every entry is sized first so one exactly sized buffer can be allocated. Each entry
        // caches its payload, so the second pass reuses the serialized bytes. An empty map yields
        // an empty buffer.
        int totalBytes = 0;
        for (Iv2FaultLogEntry entry : viableSetPerPartition.values()) {
            ByteBuffer buf = entry.getAsBuffer();
            totalBytes += buf.remaining();
        }

        ByteBuffer buf = ByteBuffer.allocate(totalBytes);
        for (Iv2FaultLogEntry entry : viableSetPerPartition.values()) {
            buf.put(entry.getAsBuffer());
        }

        buf.flip();
        return buf;
    }

    /**
     * Persistence support for fault log serialization
     */
    private void persistFaultEntries()
        throws FileNotFoundException, IOException
    {
        // Use a new file to ensure atomic write.
        File outfile = new VoltFile(m_faultLogDir, Long.toString(System.currentTimeMillis()));
        // Two writes in the same millisecond would pick the same name, so this spins until the
        // clock reaches an unused name.
        while (outfile.exists()) {
            // Prevent race with fast writers.
            outfile = new VoltFile(m_faultLogDir, Long.toString(System.currentTimeMillis()));
            Thread.yield();
        }

        FileOutputStream fos = new FileOutputStream(outfile);
        try {
            int totalEntries = m_viableSetPerPartition.values().size();
            for (Iv2FaultLogEntry e : m_viableSetPerPartition.values()) {
                // The expected total is part of the cached JSON payload, so the cache must be dropped
                // whenever the total changes. Otherwise the file would record the old count and fail
                // the completeness check on recovery.
                if (e.getExpectedTotal() != totalEntries) {
                    e.setExpectedTotal(totalEntries);
                    e.payload = null;
                }
                e.writeExternal(fos.getChannel());
            }
            // The new file is forced to disk before older ones are deleted, so a crash in between
            // still leaves a complete file to recover from.
            fos.getChannel().force(true);
        } finally {
            fos.close();
        }

        // Delete all other stale files
        for (File f : m_faultLogDir.listFiles()) {
            // Every other file in the directory is removed, including ones whose names are not
            // timestamps. A failed delete is only logged, with a stack trace taken from the new
            // Throwable.
            if (!f.getPath().equals(outfile.getPath()) && !f.delete()) {
                Throwable t = new Throwable();
                LOG.error("Unable to delete fault log " + f, t);
            }
        }
    }

    // No-op.
    public void trimFailedTxns(long snapshotTxnId) throws IOException {}
}
