/*
 * Drives a join on the leader through a fixed sequence of states. Changes to the shared join
 * record arrive through handleOperationInfoChange, which advances the waiting states once enough
 * hosts report in. Entering a state runs its action in handleStateTransitioned, and the snapshot,
 * index build and migration lead on to the next state or to FAILED. start resumes at the stored
 * state, and m_info holds the latest record seen.
 */
package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.galdevo.AbstractTopology;
import org.galdevo.ElasticHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.SnapshotFormat;
import org.galdevo.VoltZK;
import org.galdevo.iv2.Cartographer;
import org.galdevo.messaging.EnableTasksOnPartitionsMessage;
import org.galdevo.sysprocs.saverestore.SnapshotPathType;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.sysprocs.saverestore.StreamSnapshotRequestConfig;

/**
 * The leader's side of a join: waits for kfactor+1 joining hosts, gives them a topology, the goal
 * hashinator and the snapshot nonce, streams the replicated tables to them once they are initialized,
 * and when they have all joined updates the host count, tells DR, builds the index, migrates the
 * data, restarts the DR consumers, lets the joined hosts run their tasks and resets the coordinator.
 */
public class ElasticJoinOperator extends AbstractElasticOperator<ElasticJoinNodeInfo, ElasticJoinOperator.State> {
    /** Persisted by name in the coordinator state. */
    enum State {
        /**
         * hostsFailed compares states by declaration order, so moving a constant changes which
         * states a host failure can still abort.
         */
        IDLE, WAITING_FOR_HOSTS, WAITING_FOR_INITIALIZATION, STREAMING_SNAPSHOT, BUILDING_INDEX, MIGRATING_DATA, FAILED
    }

    /** Updates the stored join record; any other operation there stops the node. */
    abstract static class ElasticJoinNodeInfoUpdater extends ElasticCoordinatorState.SelectOperationInfoUpdater<ElasticJoinNodeInfo> {
        ElasticJoinNodeInfoUpdater() {
            super(ElasticJoinNodeInfo.class, true);
        }
    }

    /**
     * Equals kfactor+1; with kfactor 1 the join waits for two ready hosts, two initializations and
     * two finished streams.
     */
    private final int m_hostsJoining;
    private ElasticJoinNodeInfo m_info;

    ElasticJoinOperator(ElasticCoordinator coordinator, ElasticJoinNodeInfo info) {
        super(ElasticCoordinatorState.Operation.JOIN, coordinator, info);
        m_info = info;
        m_hostsJoining = coordinator.getKfactor() + 1;
    }

    @Override
    public void start() {
        // A failure to create the blocker is only logged, and the join proceeds regardless.
        String blockerError = VoltZK.createActionBlocker(m_coordinator.getZooKeeper(), "/db/action_blockers/elastic_blocker",
                CreateMode.EPHEMERAL, log, "elastic join");
        if (blockerError != null) {
            log.info("Elastic blocker: " + blockerError);
        }
        // A join restarted in the middle of a migration skips straight to moving the data.
        if (m_info.getResumeMigration()) {
            setState(State.MIGRATING_DATA);
            return;
        }
        switch (getState()) {
        case IDLE:
            setState(State.WAITING_FOR_HOSTS);
            // Re-checks the current record at once, since enough hosts may already be ready.
            handleOperationInfoChange(m_info);
            break;
        case BUILDING_INDEX:
        case MIGRATING_DATA:
            // These states have no record-driven trigger, so their action is run again on restart.
            handleStateTransitioned(getState());
            break;
        default:
            handleOperationInfoChange(m_info);
        }
    }

    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        for (int hostId : failedHostIds) {
            // Only a joining host lost before the index build fails the join. Later losses, or
            // losses of other hosts, cause nothing here.
            if (m_info.getReadyHosts().contains(hostId) && getState().compareTo(State.BUILDING_INDEX) < 0) {
                log.error("Joining host " + hostId + " failed");
                errorOccurred();
                return;
            }
        }
    }

    @Override
    public void handleOperationInfoChange(ElasticJoinNodeInfo info) {
        m_info = info;
        switch (getState()) {
        case WAITING_FOR_HOSTS:
            // Counts are compared with >=, so hosts reported beyond kfactor+1 still let the step
            // proceed.
            if (info.getReadyHosts().size() >= m_hostsJoining) {
                publishTopology(info.getReadyHosts());
            }
            break;
        case WAITING_FOR_INITIALIZATION:
            if (info.getInitializedElasticCoordinatorHSIds().size() >= m_hostsJoining) {
                setState(State.STREAMING_SNAPSHOT);
            }
            break;
        case STREAMING_SNAPSHOT:
            if (info.getFinishedElasticCoordinatorHSIds().size() >= m_hostsJoining) {
                setState(State.BUILDING_INDEX);
            }
            break;
        default:
            break;
        }
    }

    /** Each joining host gets as many new partitions as an existing host holds (k+1 hosts share them). */
    private void publishTopology(Set<Integer> joiningHosts) {
        // TreeMap keeps hosts in id order, so the first value read below belongs to the
        // lowest-numbered existing host.
        Map<Integer, List<Integer>> hosts = new TreeMap<>();
        Set<Integer> partitions = new TreeSet<>();
        // Each entry maps a host to a (partition, site HSId) pair. A replicated partition shows up
        // once per host but is counted once in the set.
        for (Map.Entry<Integer, Map.Entry<Integer, Long>> e :
                m_coordinator.getCartogropher().getHostToPartition2HSIdMap().entries()) {
            if (!joiningHosts.contains(e.getKey())) {
                hosts.computeIfAbsent(e.getKey(), h -> new ArrayList<>()).add(e.getValue().getKey());
                partitions.add(e.getValue().getKey());
            }
        }
        // Takes the site count of the lowest-numbered existing host as the count every host has.
        int sitesPerHost = hosts.values().iterator().next().size();
        List<Integer> newPartitions = new ArrayList<>();
        // New partition ids continue after the existing ones. With partitions 0-3 and four sites
        // per host, every joining host gets [4, 5, 6, 7], and the goal hashinator covers 8
        // partitions.
        for (int i = 0; i < sitesPerHost; i++) {
            newPartitions.add(partitions.size() + i);
        }
        for (int hostId : joiningHosts) {
            // All joining hosts share one list instance, so each holds the same new partitions as
            // a replica.
            hosts.put(hostId, newPartitions);
        }
        ElasticHashinator goal = new ElasticHashinator(partitions.size() + sitesPerHost);
        // The goal is set before the record update; if that update fails, the join goes to FAILED
        // and moves no further.
        setGoalHashinator(goal);
        try {
            m_coordinator.getState().updateInfo(new ElasticJoinNodeInfoUpdater() {
                @Override
                ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                    info.setTopology(new AbstractTopology(hosts).topologyToJSON());
                    info.setHashinatorConfig(goal.getCookedBytes());
                    return info;
                }
            });
        } catch (InterruptedException | ElasticOperationStateException e) {
            log.error("Failed to publish the topology of the join", e);
            errorOccurred();
            return;
        }
        log.info("Joining hosts " + joiningHosts + " get partitions " + newPartitions);
        setState(State.WAITING_FOR_INITIALIZATION);
    }

    @Override
    void setState(State state) {
        // FAILED gets a message pointing to the log; every other state publishes its name.
        setState(state, state == State.FAILED ? "Elastic join failed, see the log" : "Join: " + state.name());
    }

    @Override
    void handleStateTransitioned(State state) {
        switch (state) {
        case STREAMING_SNAPSHOT:
            requestStreamSnapshot();
            break;
        case BUILDING_INDEX:
            // The count is the union of current and joining hosts, so a joining host already in
            // the cartographer's map is not counted twice.
            updateHostCountInClusterSettings(clusterHosts().size());
            // Reports the change from the current partition count to the goal's.
            generateElasticChangeEvent(partitionCount(getMpiHashinator(true)), partitionCount(getGoalHashinator()));
            buildIndex(State.MIGRATING_DATA);
            break;
        case MIGRATING_DATA:
            migrateData(this::migrationFinished);
            break;
        default:
            break;
        }
    }

    private void requestStreamSnapshot() {
        Cartographer cartographer = m_coordinator.getCartogropher();
        // Planned for the goal's partition count rather than the current one.
        StreamSnapshotRequestConfig config = DataMigrationSnapshotPlanner.planForPartitions(
                ElasticOperationUtils.calculateRemoteHosts(cartographer, m_info.getReadyHosts()),
                m_info.getSnapshotSinkHSIds(), m_info.getLowestSiteSinkHSIds(), false,
                GaldeVo.instance().getCatalogContext().database, cartographer, partitionCount(getGoalHashinator()));
        log.info("Streaming the replicated tables to the joining hosts: " + config.streams.size() + " streams");
        // Uses the snapshot nonce from getSnapshotNonce, and the result is reported to
        // m_snapshotResponseHandler.
        SnapshotUtil.requestSnapshot(0, "", getSnapshotNonce(), false, SnapshotFormat.STREAM,
                SnapshotPathType.SNAP_NO_PATH, SnapshotUtil.makeSnapshotRequest(config), m_snapshotResponseHandler, true);
    }

    private void migrationFinished(ListenableFuture<Boolean> result) {
        boolean success = false;
        try {
            // A cancelled future, a false result or an exception from get all count as failure and
            // send the join to FAILED.
            success = !result.isCancelled() && Boolean.TRUE.equals(result.get());
        } catch (InterruptedException | ExecutionException e) {
            log.error("Data migration of the join failed", e);
        }
        if (!success) {
            errorOccurred();
            return;
        }
        restartDrConsumers();
        // the joined hosts may now run their tasks on their partitions
        for (long hsId : m_info.getFinishedElasticCoordinatorHSIds()) {
            // Sent to each HSId that reported a finished stream.
            m_coordinator.getMessenger().send(hsId, new EnableTasksOnPartitionsMessage());
        }
        log.info("Elastic join completed");
        // The reset comes only after the DR restart and the task messages.
        m_coordinator.reset();
    }

    private Set<Integer> clusterHosts() {
        Set<Integer> hosts = new HashSet<>(m_coordinator.getCartogropher().getHostToPartition2HSIdMap().keySet());
        hosts.addAll(m_info.getReadyHosts());
        return hosts;
    }

    static int partitionCount(ElasticHashinator hashinator) {
        // Counts the distinct partitions among the tokens: tokens owned by partitions 0, 1, 0 and
        // 2 give 3.
        return new HashSet<>(hashinator.getTokens().values()).size();
    }

    @Override
    void errorOccurred() {
        setState(State.FAILED);
    }
}
