package org.galdevo.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galdevo.iv2.TxnEgo;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.utils.InstanceId;

import com.google_voltpatches.common.collect.ImmutableMap;

/**
 * Tracks, per partition, the last transaction id a command log replay initiated and the last one
 * that finished, in a file kept next to the log (one per cluster instance). A later safe recovery
 * reads it back as a {@link Still} and replays no further than the last finished transaction of
 * each partition.
 */
public class CommandLogTracker {

    /** A transaction of a partition this tracker does not track. */
    public static class TrackerException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public TrackerException(String message) {
            super(message);
        }
    }

    /** The tracking file of a cluster instance: replay_tracker_<timestamp>.json in the log folder. */
    public static class TrackerFile {
        static File of(File clDir, InstanceId instanceId) {
            return new File(clDir, "replay_tracker_" + instanceId.getTimestamp() + ".json");
        }

        public static File existingFor(File clDir, InstanceId instanceId) {
            File f = of(clDir, instanceId);
            return f.isFile() ? f : null;
        }
    }

    /** Interval between rewrites of the file while a replay runs. */
    private static final long SAVE_INTERVAL_MS = 1000;

    private final File m_file;
    private final Map<Integer, long[]> m_partitions = new TreeMap<>(); // {initiated, finished}
    private int m_availablePermits = -1;
    private long m_lastSaved = 0;

    public CommandLogTracker(File clDir, Set<Integer> partitions, InstanceId instanceId) {
        m_file = TrackerFile.of(clDir, instanceId);
        for (int pid : partitions) {
            m_partitions.put(pid, new long[] { -1L, -1L });
        }
        save();
    }

    public CommandLogTracker(File existingTrackerFile) {
        m_file = existingTrackerFile;
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.UTF_8));
            JSONObject partitions = json.getJSONObject("partitions");
            for (String key : JSONObject.getNames(partitions)) {
                JSONObject p = partitions.getJSONObject(key);
                m_partitions.put(Integer.valueOf(key), new long[] { p.getLong("initiated"), p.getLong("finished") });
            }
            m_availablePermits = json.getInt("availablePermits");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid tracker file " + m_file, e);
        }
    }

    private synchronized long[] partition(long txnId) {
        long[] p = m_partitions.get(TxnEgo.getPartitionId(txnId));
        if (p == null) {
            throw new TrackerException("Partition " + TxnEgo.getPartitionId(txnId) + " of transaction " + txnId + " is not tracked");
        }
        return p;
    }

    public synchronized void trackInitiated(long txnId) {
        long[] p = partition(txnId);
        p[0] = Math.max(p[0], txnId);
    }

    public synchronized void trackFinished(long txnId) {
        long[] p = partition(txnId);
        p[1] = Math.max(p[1], txnId);
        if (System.currentTimeMillis() - m_lastSaved >= SAVE_INTERVAL_MS) {
            save();
        }
    }

    public synchronized void trackAvailablePermits(int permits) {
        m_availablePermits = permits;
    }

    /** Writes the current state to the file. */
    public synchronized void close() {
        save();
    }

    private void save() {
        m_lastSaved = System.currentTimeMillis();
        File tmp = new File(m_file.getPath() + ".tmp");
        try {
            Files.write(tmp.toPath(), asJSON().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized String asJSON() {
        try {
            JSONObject partitions = new JSONObject();
            for (Map.Entry<Integer, long[]> e : m_partitions.entrySet()) {
                JSONObject p = new JSONObject();
                p.put("initiated", e.getValue()[0]);
                p.put("finished", e.getValue()[1]);
                partitions.put(e.getKey().toString(), p);
            }
            JSONObject json = new JSONObject();
            json.put("partitions", partitions);
            json.put("availablePermits", m_availablePermits);
            return json.toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Still asStill() {
        ImmutableMap.Builder<Integer, Long> finished = ImmutableMap.builder();
        for (Map.Entry<Integer, long[]> e : m_partitions.entrySet()) {
            finished.put(e.getKey(), e.getValue()[1]);
        }
        return new Still(finished.build(), asJSON());
    }

    /** The last finished transaction per partition of an earlier replay; immutable. */
    public static class Still {
        private final Map<Integer, Long> m_lastFinished;
        private final String m_json;

        Still(Map<Integer, Long> lastFinished, String json) {
            m_lastFinished = lastFinished;
            m_json = json;
        }

        /** True if the transaction comes after the last one its partition finished. */
        public boolean isItBeyondLastFinished(long txnId) {
            Long last = m_lastFinished.get(TxnEgo.getPartitionId(txnId));
            return last != null && txnId > last;
        }

        public boolean tracksPartitions(Set<Integer> partitions) {
            return m_lastFinished.keySet().equals(partitions);
        }

        public String asJSON() {
            return m_json;
        }
    }
}
