// Stands in for the host server's snapshot completion monitor: the interests it tells of each
// completed snapshot.
package org.galdevo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotCompletionMonitor {
    /** A stream partition's sequence number and generation in a snapshot. */
    public static class ExportSnapshotTuple {
        private final long m_sequenceNumber;
        private final long m_generationId;

        public ExportSnapshotTuple(long sequenceNumber, long generationId) {
            m_sequenceNumber = sequenceNumber;
            m_generationId = generationId;
        }

        public long getSequenceNumber() {
            return m_sequenceNumber;
        }

        public long getGenerationId() {
            return m_generationId;
        }
    }

    private final List<SnapshotCompletionInterest> m_interests = new CopyOnWriteArrayList<>();

    public void addInterest(SnapshotCompletionInterest interest) {
        m_interests.add(interest);
    }

    public void removeInterest(SnapshotCompletionInterest interest) {
        m_interests.remove(interest);
    }

    /** Tells every interest of a completed snapshot. */
    public void snapshotCompleted(SnapshotCompletionInterest.SnapshotCompletionEvent event) {
        for (SnapshotCompletionInterest interest : m_interests) {
            interest.snapshotCompleted(event);
        }
    }
}
