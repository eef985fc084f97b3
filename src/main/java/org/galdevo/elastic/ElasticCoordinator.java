/*
 * Coordinates elastic scale operations (JOIN and REMOVE) across the cluster. It uses the operation
 * state that ElasticCoordinatorState keeps in ZooKeeper, plus a leader election, so that only the
 * elected host drives an operation. Any host may record a new operation through startOperation. On
 * the leader, the ZooKeeper change watcher feeds processOperationInfo, which creates the matching
 * ElasticOperator and forwards later changes to it. Leader promotion, host failures and watcher
 * callbacks all run on one single-thread executor, so the operator is created and updated from one
 * thread. Call start after construction to join the election, and shutdown to leave it and drain
 * the executor.
 */
package org.galdevo.elastic;

import com.google.common.collect.ImmutableList;
import com.google_voltpatches.common.base.Supplier;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.zk.LeaderElector;
import org.voltcore.zk.LeaderNoticeHandler;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.GaldeVo;
import org.galdevo.VoltZK;
import org.galdevo.iv2.Cartographer;
import org.galdevo.settings.ClusterSettings;

public class ElasticCoordinator implements LeaderNoticeHandler, ElasticService {
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    private final HostMessenger m_messenger;
    private final LeaderElector m_leaderElector;
    private final ElasticCoordinatorState m_state;
    private final ZooKeeper m_zk;
    /**
     * Volatile because it is set from the election callback but read on the executor thread and by
     * isLeader callers.
     */
    private volatile boolean m_isLeader = false;

    private final ClientInterface m_ci;
    private final SimpleClientResponseAdapter m_adapter;
    private final BalancePartitionsStatistics m_balancePartitionsStats;
    private final Cartographer m_cartogropher;
    private final Supplier<ClusterSettings> m_clusterSettings;
    private final String m_clSnapshotPath;
    private final int m_kfactor;
    /**
     * Always replaced as a whole and never mutated, so readers iterate a stable snapshot without
     * locking while adds are serialized by the synchronized method.
     */
    private volatile List<BalancePartitionsListener> m_balancePartitionListeners = ImmutableList.of();
    /**
     * Handles all asynchronous work of this coordinator, including the ZooKeeper watch events of
     * the state object, so those tasks never overlap.
     */
    private final ExecutorService m_es = CoreUtils.getCachedSingleThreadExecutor("Elastic coordinator", 15000L);
    /**
     * Operator for the operation now in progress; null while idle and on hosts that are not
     * leader. Only processOperationInfo sets it, and only reset clears it.
     */
    private ElasticOperator m_operator;

    public ElasticCoordinator(HostMessenger messenger, ClientInterface ci, Cartographer cartographer,
            BalancePartitionsStatistics stats, String clSnapshotPath, int kfactor,
            Supplier<ClusterSettings> clusterSettings, boolean eligibleAsLeader) {
        m_messenger = messenger;
        m_zk = messenger.getZK();
        m_ci = ci;
        m_balancePartitionsStats = stats;
        m_cartogropher = cartographer;
        m_clusterSettings = clusterSettings;
        m_clSnapshotPath = clSnapshotPath;
        m_kfactor = kfactor;
        // The state object is given the same executor, so watcher callbacks queue behind leader
        // promotion and host failure tasks instead of running concurrently with them.
        m_state = new ElasticCoordinatorState(m_zk, m_es);
        m_adapter = new SimpleClientResponseAdapter(-9223372036854775805L, "ElasticCoordinatorAdaptor");
        m_ci.bindAdapter(m_adapter, null);

        // Every host calls this at construction; the first creates the node and the rest find it
        // already existing.
        m_state.initializeZooKeeperNode();

        // Hosts that are not eligible never register the change callback or join the election, so
        // they never create an operator, though they can still record operations through
        // startOperation.
        if (eligibleAsLeader) {
            m_state.registerInfoChangeCallback(ElasticOperationInfo.class, this::processOperationInfo);
            m_leaderElector = new LeaderElector(m_zk, "/db/leaders/elastic_coordinator", "elastic_scale", null, this);
        } else {
            m_leaderElector = null;
        }
    }

    @Override
    public synchronized void start() throws KeeperException, InterruptedException {
        // Synchronized together with the first half of shutdown, so the elector is not started
        // once the executor has been shut down.
        if (m_leaderElector != null && !m_es.isShutdown()) {
            m_leaderElector.start();
        }
    }

    @Override
    public void becomeLeader() {
        log.info("This node is promoted as the leader of elastic coordinators");
        // Set before the task is queued so processOperationInfo on the executor already sees this
        // host as leader.
        m_isLeader = true;
        // An operation already recorded at promotion time produces no new data-change event, so
        // the current info is processed explicitly; for the idle NONE info this creates no
        // operator.
        m_es.submit(() -> {
            try {
                processOperationInfo(m_state.getOperationInfo());
            } catch (Exception e) {
                GaldeVo.crashLocalGaldeVo("Failed to transition to leader", true, e);
            }
        });
    }

    @Override
    public void hostsFailed(Collection<Integer> failedHostIds) {
        // Queued on the executor so it cannot interleave with operator creation or info changes in
        // processOperationInfo.
        m_es.submit(() -> {
            if (m_operator != null) {
                m_operator.hostsFailed(failedHostIds);
            }
        });
    }

    @Override
    public void shutdown() {
        try {
            synchronized (this) {
                if (m_leaderElector != null) {
                    m_leaderElector.shutdown();
                }
                m_es.shutdown();
            }
            // The wait happens outside the monitor, so start is not blocked while queued tasks
            // finish.
            m_es.awaitTermination(356L, TimeUnit.DAYS);
        } catch (Exception e) {
            log.error("Failed to shutdown elastic coordinator", e);
        }
    }

    /**
     * Tears down the local operator, then the state object deletes the child nodes and writes the
     * idle NONE record, and finally both action blockers are removed so a new operation can begin.
     */
    void reset() {
        log.info("Resetting state to allow cluster to do new elastic scale operation");
        if (m_operator != null) {
            m_operator.reset();
            m_operator = null;
        }

        m_state.reset();
        clearAllBlockers();
    }

    void clearAllBlockers() {
        VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/elastic_blocker", log);
        VoltZK.removeActionBlocker(m_zk, "/db/action_blockers/elastic_migration_blocker", log);
    }

    @Override
    public void updateConfig(CatalogContext context) {
        ElasticOperationUtils.updateSettings(context);
    }

    @Override
    public JSONObject getResumeMetadata() {
        try {
            ElasticOperationInfo info = m_state.getOperationInfo();
            if (info == null) {
                return null;
            }

            JSONObject metadata = new JSONObject();
            // Uses the same key that ElasticCoordinatorState.extractOperation reads, so
            // resumeOperation can parse this object back.
            metadata.put(ElasticCoordinatorState.JSON_OPERATION, info.getOperation().name());
            metadata.put("operationMetadata", info.getResumeMetadata());
            return metadata;
        } catch (ElasticOperationStateException | JSONException e) {
            log.warn("Failed to retrieve elastic operation info", e);
            return null;
        }
    }

    @Override
    public boolean canRemovePartitions() {
        try {
            ElasticOperationInfo info = m_state.getOperationInfo();
            // When there is no info, partitions count as removable; a failed read answers false.
            return info == null ? true : info.canRemovePartitions();
        } catch (ElasticOperationStateException e) {
            log.warn("Failed to retrieve elastic operation info", e);
            return false;
        }
    }

    @Override
    public synchronized void addBalancePartitionsListener(BalancePartitionsListener listener) {
        // Builds a new immutable list holding the previous listeners plus the new one and
        // publishes it through the volatile field; the same listener added twice is kept twice.
        m_balancePartitionListeners = ImmutableList.<BalancePartitionsListener>builder()
                .addAll(m_balancePartitionListeners)
                .add(listener)
                .build();
    }

    public List<BalancePartitionsListener> getBalancePartitionsListeners() {
        return m_balancePartitionListeners; // There's no need to make a defensive copy
    }

    public void resumeOperation(JSONObject metadata, int partitionCount) {
        ElasticOperationInfo info;
        ElasticCoordinatorState.Operation operation;
        // Without metadata, only a join can be resumed, derived from the partition count alone; a
        // null result means there is nothing to resume, so the operation is NONE.
        if (metadata == null) {
            info = ElasticJoinNodeInfo.resume(partitionCount);
            operation = (info == null) ? ElasticCoordinatorState.Operation.NONE
                    : ElasticCoordinatorState.Operation.JOIN;
        } else {
            try {
                operation = ElasticCoordinatorState.extractOperation(metadata);
                // For example, {"operation":"REMOVE","operationMetadata":{...}} dispatches to
                // Operation.REMOVE.resume with the inner object.
                info = operation.resume(partitionCount, metadata.optJSONObject("operationMetadata"));
            } catch (ElasticOperationStateException | JSONException e) {
                log.error("Failed to resume elastic operation " + metadata + " partition count " + partitionCount, e);
                return;
            }
        }

        try {
            // A null info with an operation other than NONE means that operation had already
            // finished.
            if (info == null) {
                if (operation != ElasticCoordinatorState.Operation.NONE && log.isDebugEnabled()) {
                    log.debug("Elastic operation " + operation + " already completed. partitionCount: "
                            + partitionCount + ", metadata: " + metadata);
                }
            } else if (startOperation(info)) {
                log.info("Resuming elastic operation " + operation + " with a partitionCount of " + partitionCount
                        + " and metadata " + metadata);
            } else if (log.isDebugEnabled()) {
                // startOperation answers false when some operation is already recorded, for
                // instance one another host resumed first.
                log.debug("Could not to restart elastic operation: " + operation
                        + ". Operation probably already restarted by another node");
            }
        } catch (ElasticOperationStateException | InterruptedException e) {
            log.error("Failed to resume elastic operation " + metadata + " partition count " + partitionCount, e);
        }
    }

    /**
     * Compare-and-set through updateInfo: if the stored operation is NONE, the given info is
     * written and true returned; otherwise the updater yields null and nothing is written. If two
     * hosts race, the loser's write fails on version, it rereads the winner's operation and
     * returns false.
     */
    public boolean startOperation(ElasticOperationInfo info) throws InterruptedException, ElasticOperationStateException {
        return m_state.updateInfo(current -> {
            return current.getOperation() == ElasticCoordinatorState.Operation.NONE ? info : null;
        });
    }

    /**
     * Takes effect only while a remove operation is recorded; for any other info the updater
     * returns null and the result is false. waitDisabledTargets is always written, while a
     * negative shutdownDelay keeps the stored delay (-1 keeps it, 0 sets it to zero).
     */
    public boolean updateOptions(boolean waitDisabledTargets, long shutdownDelay)
            throws InterruptedException, ElasticOperationStateException {
        return m_state.updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<ElasticRemoveNodeInfo>(
                ElasticRemoveNodeInfo.class, false) {
            @Override
            ElasticRemoveNodeInfo updateInternal(ElasticRemoveNodeInfo info) {
                info.setWaitDisabledTargets(waitDisabledTargets);
                if (shutdownDelay >= 0) {
                    info.setShutdownDelay(shutdownDelay);
                }

                return info;
            }
        });
    }

    /**
     * While idle the stored record is the NONE placeholder, so this gives "NONE" and
     * getOperationStatus gives an empty message.
     */
    public String getOperationName() throws ElasticOperationStateException {
        return m_state.getOperationInfo().getOperation().getDescription();
    }

    public String getOperationStatus() throws ElasticOperationStateException {
        return m_state.getOperationInfo().getMessage();
    }

    public boolean resetFailedOperation() throws ElasticOperationStateException, InterruptedException {
        return m_state.resetFailedOperation();
    }

    public boolean isLeader() {
        return m_isLeader;
    }

    ExecutorService getExecutorService() {
        return m_es;
    }

    BalancePartitionsStatistics getBalancePartitionStats() {
        return m_balancePartitionsStats;
    }

    HostMessenger getMessenger() {
        return m_messenger;
    }

    Cartographer getCartogropher() {
        return m_cartogropher;
    }

    ClientInterface getClientInterface() {
        return m_ci;
    }

    SimpleClientResponseAdapter getClientResponseAdapter() {
        return m_adapter;
    }

    ClusterSettings getClusterSettings() {
        return m_clusterSettings.get();
    }

    String getClSnapshotPath() {
        return m_clSnapshotPath;
    }

    int getKfactor() {
        return m_kfactor;
    }

    ElasticCoordinatorState getState() {
        return m_state;
    }

    ZooKeeper getZooKeeper() {
        return m_messenger.getZK();
    }

    /**
     * Runs on the executor, from the watch callback and from becomeLeader. A host that is not
     * leader and has no operator ignores the info, and the NONE info creates no operator, so
     * nothing starts while idle.
     */
    private void processOperationInfo(ElasticOperationInfo info) {
        if (m_operator == null) {
            if (m_isLeader) {
                m_operator = info.createOperator(this);
                if (m_operator != null) {
                    m_operator.start();
                }
            }
        } else {
            // Changes to an operation of the same type go to the running operator; a different
            // operation type while one is running crashes the local node.
            if (m_operator.getOperation() != info.getOperation()) {
                GaldeVo.crashLocalGaldeVo(
                        "Elastic operation type changed while an operation was on going. Expected operation "
                        + m_operator.getOperation() + " found " + info, true, null);
                return;
            }
            m_operator.handleOperationInfoChange(info);
        }
    }
}
