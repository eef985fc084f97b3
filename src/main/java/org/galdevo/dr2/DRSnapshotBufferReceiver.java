/*
 * Receives snapshot DR data. Each InvocationBuffer goes straight to the receiver for its
 * partition. Partition receivers are built around one shared listener reference so they can report
 * finished snapshots, and registering a listener swaps in a new immutable list.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;

public class DRSnapshotBufferReceiver extends DRBufferReceiver<DRSnapshotPartitionBufferReceiver> {
    /**
     * Every partition receiver created here holds this reference rather than a list, so receivers
     * built earlier can reach listeners added later.
     */
    private final AtomicReference<List<DRSnapshotCompletionListener>> m_snapshotCompletionListeners =
            new AtomicReference<>(ImmutableList.of());

    public DRSnapshotBufferReceiver(DRConsumerStats stats, DRConsumerDispatcher dispatcher) {
        super(stats, dispatcher);
    }

    /**
     * Immediately hand the InvocationBuffer to the appropriate
     * partition buffer receiver.
     */
    @Override
    public void offer(InvocationBuffer ib) {
        int partitionId = ib.partitionId();
        AbstractDRPartitionBufferReceiver partitionReceiver = m_partitionReceivers.get(partitionId);
        // A receiver must already exist for the buffer's partition.
        assert (partitionReceiver != null);

        partitionReceiver.offer(ib);
    }

    @Override
    DRSnapshotPartitionBufferReceiver createPartitionReceiver(int partitionId, int producerClusterId) {
        return new DRSnapshotPartitionBufferReceiver(partitionId, producerClusterId, m_stats, m_dispatcher,
                                                     m_snapshotCompletionListeners);
    }

    public void registerSnapshotCompletionListener(DRSnapshotCompletionListener l) {
        // Copy-on-write: readers that already hold the old list keep seeing it unchanged.
        List<DRSnapshotCompletionListener> listeners = m_snapshotCompletionListeners.get();
        ImmutableList.Builder<DRSnapshotCompletionListener> b = ImmutableList.builder();
        b.addAll(listeners);
        b.add(l);
        m_snapshotCompletionListeners.set(b.build());
    }

    public interface DRSnapshotCompletionListener {
        /**
         * The new trackers use the same nested-map shape that DRSiteTrackers holds.
         */
        void snapshotFinished(int partitionId, DRLogSegmentId lastDRSegmentId,
                Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> newTrackers);
    }
}
