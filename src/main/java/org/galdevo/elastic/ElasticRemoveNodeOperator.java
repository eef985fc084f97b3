/*
 * Drives a removal on the leader as a chain of states. start enters the first needed state, and
 * each state's action runs in handleStateTransitioned. Draining polls until it is done, the
 * migration's result picks SHUTDOWN_DELAY or FAILED, and a timer ends the operation. A failure
 * leaves the operator in FAILED until the shared record is reset to IDLE, which
 * handleOperationInfoChange turns into a fresh start.
 */
package org.galdevo.elastic;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.galdevo.GaldeVo;
import org.galdevo.VoltZK;

/**
 * The leader's side of a removal: waits until export (and DR) of the leaving hosts' partitions has
 * drained, migrates their data to the partitions that stay, lowers the host count, waits the
 * shutdown delay and resets the coordinator, which lets the hosts go.
 */
public class ElasticRemoveNodeOperator extends AbstractElasticOperator<ElasticRemoveNodeInfo, ElasticRemoveNodeOperator.State> {
    /** Persisted by name in the coordinator state. */
    enum State {
        IDLE, DRAINING, MIGRATING_DATA, SHUTDOWN_DELAY, FAILED
    }

    /**
     * The poll period while draining: one check per second until both export and DR report
     * drained.
     */
    static final long DRAIN_CHECK_INTERVAL_MS = 1000;

    private ElasticRemoveNodeInfo m_info;

    ElasticRemoveNodeOperator(ElasticCoordinator coordinator, ElasticRemoveNodeInfo info) {
        super(ElasticCoordinatorState.Operation.REMOVE, coordinator, info);
        m_info = info;
    }

    @Override
    public void start() {
        String blockerError = VoltZK.createActionBlocker(m_coordinator.getZooKeeper(), "/db/action_blockers/elastic_blocker",
                CreateMode.EPHEMERAL, log, "elastic remove");
        if (blockerError != null) {
            log.info("Elastic blocker: " + blockerError);
        }
        // Resuming a migration takes priority over the stored state.
        if (m_info.getResumeMigration()) {
            setState(State.MIGRATING_DATA);
        } else if (getState() == State.IDLE) {
            setState(State.DRAINING);
        } else if (getState() != State.FAILED) {
            // Re-runs the action of the stored state, such as restarting the drain poll or the
            // shutdown timer.
            handleStateTransitioned(getState());
        }
    }

    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        for (int hostId : failedHostIds) {
            // Losing a leaving host is tolerated in any state. Losing any other host fails the
            // removal, even during the shutdown delay.
            if (!m_info.getHostsToRemove().contains(hostId)) {
                log.error("Host " + hostId + " failed during the removal");
                errorOccurred();
                return;
            }
        }
    }

    @Override
    public void handleOperationInfoChange(ElasticRemoveNodeInfo info) {
        m_info = info;
        if (getState() == State.FAILED && info.getState() == State.IDLE) {
            // resetFailedOperation() moved the stored record back: start again
            setState(info);
            start();
        }
    }

    @Override
    void setState(State state) {
        setState(state, state == State.FAILED ? "Elastic remove failed, see the log" : "Remove: " + state.name());
    }

    @Override
    void handleStateTransitioned(State state) {
        switch (state) {
        case DRAINING:
            checkDrained();
            break;
        case MIGRATING_DATA:
            migrateData(this::migrationFinished);
            break;
        case SHUTDOWN_DELAY:
            // The host count from the cartographer minus the leaving hosts: 5 hosts with 2 removed
            // leaves 3.
            int remainingHosts = m_coordinator.getCartogropher().getHostToPartition2HSIdMap().keySet().size()
                    - m_info.getHostsToRemove().size();
            updateHostCountInClusterSettings(remainingHosts);
            log.info("Data moved off hosts " + m_info.getHostsToRemove() + "; letting them go in "
                    + m_info.getShutdownDelay() + " ms");
            // The timer hops onto the coordinator's executor and resets only if the state is still
            // SHUTDOWN_DELAY, so a failure during the delay prevents the reset.
            GaldeVo.instance().getSES(true).schedule(() -> m_coordinator.getExecutorService().execute(() -> {
                if (getState() == State.SHUTDOWN_DELAY) {
                    log.info("Elastic remove completed");
                    m_coordinator.reset();
                }
            }), m_info.getShutdownDelay(), TimeUnit.MILLISECONDS);
            break;
        default:
            break;
        }
    }

    private Set<Integer> partitionsForRemoval() {
        // A TreeSet keeps each partition once, even when several leaving hosts hold replicas of
        // it.
        Set<Integer> partitions = new TreeSet<>();
        for (Map.Entry<Integer, Map.Entry<Integer, Long>> e :
                m_coordinator.getCartogropher().getHostToPartition2HSIdMap().entries()) {
            if (m_info.getHostsToRemove().contains(e.getKey())) {
                partitions.add(e.getValue().getKey());
            }
        }
        return partitions;
    }

    /** Runs on the coordinator's executor; checks again later until drained. */
    private void checkDrained() {
        // Stops the polling once the state has moved on, for example to FAILED.
        if (getState() != State.DRAINING) {
            return;
        }
        Set<Integer> partitions = partitionsForRemoval();
        // The wait-for-disabled-targets flag is passed as a method reference bound to the record
        // that is current at this check.
        if (ElasticOperationUtils.isExportDrained(m_coordinator.getClientInterface(), partitions, m_info::getWaitDisabledTargets)
                && ElasticOperationUtils.isDRDrained(m_coordinator.getClientInterface(), partitions)) {
            log.info("Export and DR of partitions " + partitions + " drained");
            setState(State.MIGRATING_DATA);
        } else {
            // Checks again after DRAIN_CHECK_INTERVAL_MS, on the coordinator's executor.
            GaldeVo.instance().getSES(true).schedule(() -> m_coordinator.getExecutorService().execute(this::checkDrained),
                    DRAIN_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void migrationFinished(ListenableFuture<Boolean> result) {
        boolean success = false;
        try {
            // Cancelled, false or failing migrations all go to FAILED; only a true result moves on
            // to the delay.
            success = !result.isCancelled() && Boolean.TRUE.equals(result.get());
        } catch (InterruptedException | ExecutionException e) {
            log.error("Data migration of the removal failed", e);
        }
        if (success) {
            setState(State.SHUTDOWN_DELAY);
        } else {
            errorOccurred();
        }
    }

    @Override
    void errorOccurred() {
        setState(State.FAILED);
    }
}
