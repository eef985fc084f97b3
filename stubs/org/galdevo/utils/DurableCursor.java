// Stands in for the host server's durable cursor: per (stream, partition) the last point a reader
// may be restarted from, plus an opaque blob (the generation), saved to <dir>/<prefix>.cursor by a
// periodic writer (a temporary file renamed over the old one). Work handed to execute() runs only
// after the next write, so what it deletes is already behind the saved point.
package org.galdevo.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

/**
 * Keeps the saved points and blobs in memory and writes them under the object's monitor in one
 * fixed order: sequence (raised by one on each write), latest blob, partition ids, blobs by
 * stream, then each slot's stream, partition and point; recoverBestCursor reads the same order
 * back. The recovered cursor is built under the prefix plus ".recovered", so its constructor
 * writes, and the code then deletes, that file and not the one it read. A write that throws leaves
 * the queued work queued for the next run, while a run with nothing changed since the last write
 * hands the queued work out without writing. shutdown stops the periodic writer before one last
 * write-and-run.
 */
public class DurableCursor implements Executor {
    private static final VoltLogger LOG = new VoltLogger("EXPORT");

    private final long m_syncIntervalMs;
    private final File m_file;
    private final Set<Integer> m_partitionIds;
    /** Stream name → its opaque blob. */
    private final Map<String, byte[]> m_blocks = new LinkedHashMap<>();
    /** Slot → (stream, partition) and its point. */
    private final List<String> m_slotStreams = new ArrayList<>();
    private final List<Integer> m_slotPartitions = new ArrayList<>();
    private final List<Long> m_slotValues = new ArrayList<>();
    private byte[] m_latestOpaque;
    private int m_sequence;
    private boolean m_dirty = true;
    private final List<Runnable> m_afterWrite = new ArrayList<>();
    private ScheduledExecutorService m_writer;

    public DurableCursor(long syncIntervalMs, File dir, String prefix, int maxBlocks,
            Collection<Integer> partitionIds, byte[] opaque, int currentSequence, boolean isNew) throws IOException {
        m_syncIntervalMs = syncIntervalMs;
        dir.mkdirs();
        m_file = new File(dir, prefix + ".cursor");
        m_partitionIds = new TreeSet<>(partitionIds);
        m_latestOpaque = opaque;
        m_sequence = currentSequence;
        if (isNew) {
            Files.deleteIfExists(m_file.toPath());
        }
        write();
    }

    public static DurableCursor recoverBestCursor(File dir, String prefix) throws IOException {
        File f = new File(dir, prefix + ".cursor");
        if (!f.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            int sequence = in.readInt();
            byte[] opaque = new byte[in.readInt()];
            in.readFully(opaque);
            Set<Integer> partitions = new TreeSet<>();
            for (int n = in.readInt(); n > 0; n--) {
                partitions.add(in.readInt());
            }
            DurableCursor c = new DurableCursor(1000, dir, prefix + ".recovered", 0, partitions, opaque, sequence, true);
            for (int n = in.readInt(); n > 0; n--) {
                String stream = in.readUTF();
                byte[] blob = new byte[in.readInt()];
                in.readFully(blob);
                c.m_blocks.put(stream, blob);
            }
            for (int n = in.readInt(); n > 0; n--) {
                String stream = in.readUTF();
                int partition = in.readInt();
                c.updateCursor(c.slotForBlockId(partition, stream), in.readLong());
            }
            Files.deleteIfExists(c.m_file.toPath());
            return c;
        }
    }

    public static void destroyCursorFile(File dir, String prefix) {
        new File(dir, prefix + ".cursor").delete();
    }

    public synchronized byte[] getLatestOpaque() { return m_latestOpaque; }

    public synchronized int getCurrentSequence() { return m_sequence; }

    public synchronized Set<Integer> getPartitionIds() { return m_partitionIds; }

    public synchronized void addCursorBlock(String stream, byte[] opaque) {
        m_blocks.put(stream, opaque);
        m_latestOpaque = opaque;
        m_dirty = true;
    }

    public synchronized void removeCursorBlock(String stream, byte[] opaque) {
        m_blocks.remove(stream);
        for (int i = m_slotStreams.size() - 1; i >= 0; i--) {
            if (m_slotStreams.get(i).equals(stream)) {
                m_slotValues.set(i, -1L);
            }
        }
        m_latestOpaque = opaque;
        m_dirty = true;
    }

    public synchronized int slotForBlockId(int partitionId, String stream) {
        for (int i = 0; i < m_slotStreams.size(); i++) {
            if (m_slotStreams.get(i).equals(stream) && m_slotPartitions.get(i) == partitionId) {
                return i;
            }
        }
        m_slotStreams.add(stream);
        m_slotPartitions.add(partitionId);
        m_slotValues.add(-1L);
        m_partitionIds.add(partitionId);
        return m_slotStreams.size() - 1;
    }

    public synchronized void updateCursor(int slot, long value) {
        m_slotValues.set(slot, value);
        m_dirty = true;
    }

    /** The saved point of (stream, partition); -1 if none. */
    public synchronized long getCursor(String stream, int partitionId) {
        for (int i = 0; i < m_slotStreams.size(); i++) {
            if (m_slotStreams.get(i).equals(stream) && m_slotPartitions.get(i) == partitionId) {
                return m_slotValues.get(i);
            }
        }
        return -1L;
    }

    @Override
    public synchronized void execute(Runnable command) {
        m_afterWrite.add(command);
    }

    public synchronized void startupScheduledWriter() {
        if (m_writer == null) {
            m_writer = CoreUtils.getScheduledThreadPoolExecutor("Durable cursor writer", 1, 0);
            m_writer.scheduleWithFixedDelay(this::writeAndRun, m_syncIntervalMs, m_syncIntervalMs, TimeUnit.MILLISECONDS);
        }
    }

    public void shutdown() throws InterruptedException {
        ScheduledExecutorService writer;
        synchronized (this) {
            writer = m_writer;
            m_writer = null;
        }
        if (writer != null) {
            writer.shutdown();
            writer.awaitTermination(10, TimeUnit.SECONDS);
        }
        writeAndRun();
    }

    private void writeAndRun() {
        List<Runnable> toRun;
        synchronized (this) {
            try {
                if (m_dirty) {
                    write();
                }
            } catch (IOException e) {
                LOG.error("Failed to write durable cursor " + m_file, e);
                return;
            }
            toRun = new ArrayList<>(m_afterWrite);
            m_afterWrite.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    private synchronized void write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(++m_sequence);
        out.writeInt(m_latestOpaque.length);
        out.write(m_latestOpaque);
        out.writeInt(m_partitionIds.size());
        for (int p : m_partitionIds) {
            out.writeInt(p);
        }
        out.writeInt(m_blocks.size());
        for (Map.Entry<String, byte[]> e : m_blocks.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
            out.write(e.getValue());
        }
        out.writeInt(m_slotStreams.size());
        for (int i = 0; i < m_slotStreams.size(); i++) {
            out.writeUTF(m_slotStreams.get(i));
            out.writeInt(m_slotPartitions.get(i));
            out.writeLong(m_slotValues.get(i));
        }
        File tmp = new File(m_file.getPath() + ".tmp");
        Files.write(tmp.toPath(), bytes.toByteArray());
        Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        m_dirty = false;
    }
}
