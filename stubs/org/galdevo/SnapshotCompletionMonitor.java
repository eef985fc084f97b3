// Stands in for the host server's snapshot completion monitor: the interests it tells of each
// completed snapshot.
package org.galdevo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnapshotCompletionMonitor {
    private final List<SnapshotCompletionInterest> m_interests = new CopyOnWriteArrayList<>();

    public void addInterest(SnapshotCompletionInterest interest) {
        m_interests.add(interest);
    }

    public void removeInterest(SnapshotCompletionInterest interest) {
        m_interests.remove(interest);
    }
}
