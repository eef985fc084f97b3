// Stands in for the host server's snapshot completion monitor: it tells every interest of each
// completed snapshot.
package org.galdevo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotCompletionMonitor {
    private final List<SnapshotCompletionInterest> m_interests = new CopyOnWriteArrayList<>();

    public void addInterest(SnapshotCompletionInterest interest) {
        m_interests.add(interest);
    }

    /** Tells every interest and waits until each has handled the event. */
    public void snapshotCompleted(SnapshotCompletionInterest.SnapshotCompletionEvent event) throws InterruptedException {
        for (SnapshotCompletionInterest interest : m_interests) {
            interest.snapshotCompleted(event).await();
        }
    }
}
