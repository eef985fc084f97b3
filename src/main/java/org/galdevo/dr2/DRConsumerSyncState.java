/*
 * Receives the producer's sync snapshot on the partitions this node leads and moves the consumer
 * dispatcher to RECEIVE once the coordinator reports that the snapshot has finished everywhere. On
 * construction, the node leading producer partition 0 runs preparation and requests the snapshot.
 * For active-active consumers that preparation checks preconditions, starts cursors and sets the
 * protocol version. Other nodes block on the coordinator until that leader reports startup. Each
 * partition receiver then reports completion through snapshotFinished, which records the
 * partition's segment id inside a dispatcher task. Once every locally led partition has reported,
 * the state waits for global termination, registers those ids as ack points and transitions; a
 * node leading no partitions skips the receiver and goes straight to waiting.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.util.concurrent.SettableFuture;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.ProducerDRGateway;
import org.galdevo.GaldeVo;

/**
 * While in {@link DRStateMachine.State#SYNC},
 * the consumer receives the sync snapshot streamed by the producer
 * and starts {@link DRStateMachine.State#RECEIVE replicating} when the
 * global snapshot has completed.
 */
public class DRConsumerSyncState extends DRConsumerDataState<DRSnapshotBufferReceiver>
        implements DRSnapshotBufferReceiver.DRSnapshotCompletionListener {

    /**
     * Read from the system property of that name with a default of 10, and used as seconds between
     * snapshot requests after a FAILURE response, e.g. 10 gives a 10000 ms sleep.
     */
    private static final long DR_SNAPSHOT_REQUEST_INTERVAL =
            Long.getLong("DR_SNAPSHOT_REQUEST_INTERVAL", 10);

    /**
     * Snapshot segment id per producer partition, filled as partitions report completion; its key
     * set is checked against the locally led partitions, and the whole map goes to the coordinator
     * and becomes the initial ack points.
     */
    private final Map<Integer, DRLogSegmentId> m_snapshotIds = new HashMap<>();
    /**
     * Tracker map from the latest completion that carried one, minus the local consumer cluster's
     * entry; it stays null until such a completion arrives.
     */
    private Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> m_snapshotTrackerInfo = null;
    private final DRConsumerCoordinator m_coordinator;
    private final Set<Integer> m_locallyLedPartitions;

    public DRConsumerSyncState(
            DRConsumerDispatcher dispatcher,
            DRConsumerStats stats,
            ClusterTopology clusterTopology,
            DRConsumerCoordinator coordinator,
            Set<Integer> locallyLedPartitions,
            List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        super(DRStateMachine.State.SYNC, dispatcher, stats, clusterTopology);
        m_coordinator = coordinator;
        m_locallyLedPartitions = locallyLedPartitions;
        // With no led partitions there is nothing to stream, so no receiver is created and the
        // later transition to RECEIVE is requested as not direct (false).
        if (!m_locallyLedPartitions.isEmpty()) {
            // The receiver and this listener are set up before the snapshot is requested, so
            // completions for that snapshot reach this state.
            m_receiver = createSnapshotReceiver();
            m_receiver.initPartitionReceivers(locallyLedPartitions, dispatcher.m_drProducerClusterId);
            m_receiver.registerSnapshotCompletionListener(this);
            initializeSnapshot(initialClusters);
        } else {
            log.info("Not streaming any data on this node. Awaiting global snapshot completion");
            awaitGlobalSnapshotCompletion(false);
        }
    }


    DRSnapshotBufferReceiver createSnapshotReceiver() {
        return new DRSnapshotBufferReceiver(m_stats, m_dispatcher);
    }

    @Override
    public void snapshotFinished(int partitionId, DRLogSegmentId drSnapshotInfo,
                                 Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> snapshotTracker) {
        // Called by the receiver; the update is not applied on the caller's thread but queued as a
        // dispatcher StateTask, and that task changes m_snapshotIds and m_snapshotTrackerInfo and
        // runs the completion check.
        m_dispatcher.submitTask(m_dispatcher.new StateTask(this, "Snapshot complete at partition " + partitionId + ": " + drSnapshotInfo.toString()) {

            @Override
            public void execute() {
                if (log.isDebugEnabled()) {
                    log.debug("PC" + m_dispatcher.m_drProducerClusterId + "P" + partitionId + " : Snapshot completed with trackers: " + snapshotTracker);
                }
                m_snapshotIds.put(partitionId, drSnapshotInfo);
                if (snapshotTracker != null) {
                    // The entry keyed by this consumer's own cluster id is dropped before the map
                    // is kept; a later non-null tracker replaces an earlier one.
                    snapshotTracker.remove(m_dispatcher.m_drConsumerClusterId);
                    m_snapshotTrackerInfo = snapshotTracker;
                }
                checkSnapshotCompletion();
            }
        });
    }

    private void preSnapshotTasks(List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        // Only active-active consumers need preparation; for others nothing is done here.
        if (!m_dispatcher.m_consumerAdapter.isActiveActive()) return;
        //check sync snapshot preconditions before proceeding
        m_dispatcher.syncSnapshotPreconditions();

        //Start DR cursors before asking producer to send snapshots
        if (initialClusters != null && initialClusters.size() > 0) {
            // A false result means the producer answered START_CURSOR_IN_PROGRESS, so another
            // attempt is made at once. An interrupt while waiting also leads to another attempt.
            // Any other failure surfaces as ExecutionException and ends startup with an exception.
            while (true) { // retry while StartCursor is still in progress
                Future<Boolean> fut = startCursor(initialClusters);
                try {
                    if (fut.get()) {
                        break;
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    throw new DRConsumerException(e.getMessage(), e);
                }
            }
        }
        // The agreed protocol version is applied to the local node gateway only after cursors have
        // started; a false return aborts startup.
        boolean setVersion = GaldeVo.instance().getNodeDRGateway().setDRProtocolVersion(m_dispatcher.m_agreedProtocolVersion);
        if (!setVersion) {
            throw new DRConsumerException("Error trying to set DR protocol version");
        }
    }

    private Future<Boolean> startCursor(List<ProducerDRGateway.MeshMemberInfo> initialClusters) {
        SettableFuture<Boolean> fut = SettableFuture.create();
        GaldeVo.instance().getNodeDRGateway().startCursor(initialClusters,
                m_dispatcher.m_agreedProtocolVersion,
                m_dispatcher.getProducerClusterId(),
                new ProducerDRGateway.DRProducerResponseHandler() {
            @Override
            public void notifyOfResponse(boolean success, String failureCause) {
                if (!success && log.isDebugEnabled()) {
                    log.debug("Error trying to start cursors: [" + failureCause + "]. Retrying...");
                }
                // Only the in-progress failure is treated as retryable: any other cause completes
                // the future exceptionally, so fut.get() in the caller throws ExecutionException,
                // while an in-progress failure completes it with false.
                if (!success && !failureCause.equals(DRCtrlRespFailure.START_CURSOR_IN_PROGRESS.getFailureString())) {
                    fut.setException(new RuntimeException("Unrecoverable error trying to start cursors: ["+failureCause+"]"));
                }
                fut.set(success);
            }
        });
        return fut;
    }


    private void initializeSnapshot(List<ProducerDRGateway.MeshMemberInfo> initialClusters) throws DRConsumerException {
        // Only the node leading producer partition 0 drives the snapshot request; every other node
        // waits in awaitStartup for that leader's result.
        if (m_dispatcher.m_locallyLedProducerPartitions.contains(0)) {
            if (log.isDebugEnabled()) {
                log.debug("This node leads producer partition 0. Starting snapshot request process...");
            }
            boolean success = false;
            try {
                preSnapshotTasks(initialClusters);
            } catch (DRConsumerException e) {
                log.warn(e.getMessage());
                // The failure is reported to the coordinator before being rethrown, so startup is
                // marked failed for it.
                m_coordinator.notifyStartup(false, e.getMessage());
                throw e;
            }

            // Clients are tried in order. A SUCCESS from any client ends both loops. A FAILURE
            // sleeps and moves on to the next client, and the outer loop starts the list over
            // until one succeeds.
            while (!success) {
                for (AbstractDRClient client : m_dispatcher.getClients()) {
                    log.info("Requesting snapshot");
                    // Active-active consumers send their own partition count with the request;
                    // otherwise -1 is sent.
                    final int partitionCount = m_dispatcher.m_consumerAdapter.isActiveActive()?
                            m_dispatcher.m_consumerAdapter.getPartitionCount():-1;
                    AbstractDRClient.ResponseSummary summary = client.requestSnapshot(partitionCount);
                    if (summary.m_status != DRConsumerProtocol.ResponseStatus.SUCCESS) {
                        String error = new StringBuilder().append("Failed to request a sync snapshot from DR producer host ").append(client.getProducerClusterHost()).append(": ").append(summary.m_failureCause).toString();
                        if (summary.m_status == DRConsumerProtocol.ResponseStatus.FAILURE) {
                            if (log.isDebugEnabled()) {
                                log.debug(error);
                            }
                            log.warn("Retry in " + DR_SNAPSHOT_REQUEST_INTERVAL + " seconds...");
                            try {
                                Thread.sleep(DR_SNAPSHOT_REQUEST_INTERVAL * 1000);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            // Any status other than SUCCESS or FAILURE is not retried: the
                            // coordinator is told that startup failed, and the constructor throws.
                            log.warn(error);
                            m_coordinator.notifyStartup(false, error);
                            throw new DRConsumerException(error);
                        }
                    } else {
                        success = true;
                        break;
                    }
                }
            }
            // Startup success is reported only after some client accepted the request.
            m_coordinator.notifyStartup(true, null);
        } else {
            log.info("Awaiting snapshot initialization by another consumer node");
            try {
                m_coordinator.awaitStartup();
            } catch (DRConsumerException e) {
                log.warn("Error while waiting for leader to initialize a sync snapshot");
                throw e;
            }
        }
    }

    private boolean m_finished = false;
    /**
     * Runs once: m_finished stops a second transition, and nothing happens until every locally led
     * partition has a segment id. For example, with led partitions {0, 2}, the report from 0
     * returns early and the report from 2 proceeds; ids for other partitions do not matter.
     */
    private void checkSnapshotCompletion() {
        if (m_finished) { return; }
        if (!m_snapshotIds.keySet().containsAll(m_locallyLedPartitions)) {
            return;
        }
        // By this point the receiver is expected to hold no unacked buffers.
        assert(!m_receiver.hasUnackedBuffers());
        log.info("All sync snapshot buffers acked. Awaiting global snapshot completion");
        awaitGlobalSnapshotCompletion(true);
        m_finished = true;
    }

    private void awaitGlobalSnapshotCompletion(boolean transitionDirectly) {
        try {
            // Blocks until the coordinator reports the global snapshot done, passing this node's
            // per-partition segment ids, which are empty on a node leading no partitions.
            m_coordinator.awaitSnapshotTermination(m_snapshotIds);


            //register snapshot segment ids as the initial ackpoint
            for (Map.Entry<Integer, DRLogSegmentId> e : m_snapshotIds.entrySet()) {
                // Each producer partition gets its own array of consumer-partition log ids, all
                // starting at 0, e.g. 4 consumer partitions give [0, 0, 0, 0].
                Long[] startingLogIds = new Long[m_dispatcher.getConsumerPartitionCount()];
                Arrays.fill(startingLogIds, 0L);
                m_dispatcher.registerLastAckedSnapshotSegmentId(e.getKey(), e.getValue(), startingLogIds);
            }
            // Runs only after every ack point is registered, so RECEIVE starts from the snapshot
            // segment ids.
            m_dispatcher.transition(DRStateMachine.State.RECEIVE, transitionDirectly);
        } catch (DRConsumerException e) {
            // A coordinator failure makes the dispatcher unrecoverable instead of propagating to
            // the caller.
            m_dispatcher.unrecoverable(e);
        }
    }

    /**
     * Returns a new empty map when no tracker has arrived yet, otherwise the stored map itself
     * rather than a copy.
     */
    public Map<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>> getSnapshotTrackerInfo() {
        if (m_snapshotTrackerInfo == null) {
            return new HashMap<Integer, Map<Integer, DRConsumerDrIdTracker.DRSiteDrIdTracker>>();
        } else {
            return m_snapshotTrackerInfo;
        }
    }
}
