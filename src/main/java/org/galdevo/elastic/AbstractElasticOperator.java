/*
 * Drives one elastic operation through an enum state machine, keeping its local state, goal
 * hashinator and snapshot nonce in step with the info stored in the coordinator state. Subclasses
 * pick transitions through setState and react in handleStateTransitioned; failures are routed to
 * errorOccurred, most of them run on the coordinator executor. buildIndex requests an index
 * snapshot and moves to the next state once it finishes, fails or times out. migrateData moves
 * hash ranges from the current MPI hashinator to the goal under a ZooKeeper action blocker,
 * retrying failed attempts, and hands the result future to a consumer. The remaining helpers
 * update cluster host count, emit DR elastic-change tasks and restart DR consumers through
 * internal procedure calls.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import com.google_voltpatches.common.util.concurrent.SettableFuture;
import com.google_voltpatches.common.util.concurrent.Uninterruptibles;

import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.ClientInterface;
import org.galdevo.ElasticHashinator;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotCompletionInterest;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltZK;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.Settings;
import org.galdevo.sysprocs.RestartDRConsumerNT;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;

/** Abstract super class representing an elastic operation */
abstract class AbstractElasticOperator<I extends AbstractElasticOperationInfo<S>, S extends Enum<S>> implements ElasticOperator<I> {
    static final VoltLogger log = new VoltLogger("ELASTIC");
    /**
     * Thirty seconds in milliseconds, passed to callExecuteTask when emitting the DR
     * elastic-change task.
     */
    static final int EXECUTETASK_TIMEOUT = 30 * 1000;

    final ElasticCoordinatorState.Operation m_operation;
    final ElasticCoordinator m_coordinator;
    final SnapshotUtil.SnapshotResponseHandler m_snapshotResponseHandler;
    private final Class<I> m_infoClass;
    private final S m_initialState;
    private String m_snapshotNonce;
    private S m_state;
    private ElasticHashinator m_goalHashinator;
    /**
     * Set by buildIndex and cancelled either by reset or by the two-hour timer scheduled there.
     */
    private ListenableFuture<SnapshotCompletionInterest.SnapshotCompletionEvent> m_indexBuildFuture;
    private ListenableFuture<Boolean> m_migrateFuture;
    /**
     * Cached copy of the hashinator fetched from the MPI; getMpiHashinator refills it on demand.
     */
    private ElasticHashinator m_mpiHashinator;

    AbstractElasticOperator(ElasticCoordinatorState.Operation operation, ElasticCoordinator coordinator, I info) {
        m_operation = operation;
        m_coordinator = coordinator;
        m_initialState = info.getInitialState();
        m_state = info.getState();
        // Shared response handler for snapshot requests: a null response, a non-SUCCESS status, a
        // request the results report as failed, or a reported success with a null app status
        // string all count as failure. On failure every result table is logged and errorOccurred
        // is queued on the coordinator executor instead of being run in the callback.
        m_snapshotResponseHandler = resp -> {
            boolean failed = false;
            if (resp == null) {
                log.error("Failed to initiate snapshot");
                failed = true;
            }
            else {
                if (resp.getStatus() != ClientResponse.SUCCESS) {
                    log.error("Failed to initiate snapshot: " + resp.getStatusString());
                    failed = true;
                }
                VoltTable[] results = resp.getResults();
                if (SnapshotUtil.didSnapshotRequestSucceed(results)) {
                    if (resp.getAppStatusString() == null) {
                        log.error("Snapshot request failed: " + resp.getStatusString());
                        failed = true;
                    }
                }
                else {
                    failed = true;
                }
                if (failed && results != null) {
                    for (VoltTable result : resp.getResults()) {
                        log.error(result);
                    }
                }
            }
            if (failed) {
                m_coordinator.getExecutorService().execute(this::errorOccurred);
            }
        };

        // The runtime class of the info is what the coordinator-state updaters use to select this
        // operation's entry.
        @SuppressWarnings("unchecked")
        Class<I> infoClass = (Class<I>) info.getClass();
        m_infoClass = infoClass;
        // Copies goal hashinator and state from the info, then the nonce, which may write a newly
        // generated nonce back to the coordinator state.
        setGoalHashinator(info);
        setState(info);
        setSnapshotNonce(info);
    }

    @Override
    public ElasticCoordinatorState.Operation getOperation() {
        return m_operation;
    }

    @Override
    public void reset() {
        // Puts the operator back to its initial state; the index listener in buildIndex checks for
        // that state and stops, so an in-flight completion cannot advance a reset operation.
        m_state = m_initialState;
        if (m_indexBuildFuture != null) {
            m_indexBuildFuture.cancel(false);
            m_indexBuildFuture = null;
        }
        if (m_migrateFuture != null) {
            m_migrateFuture.cancel(false);
            // Cancelling a running migration makes get throw CancellationException, which is
            // expected; any other exception, such as a migration that had already failed, crashes
            // the local node.
            try {
                m_migrateFuture.get();
            }
            catch (CancellationException e) {
                // pass
            }
            catch (Exception e) {
                GaldeVo.crashLocalGaldeVo("Unexpected exception resetting operator", true, e);
            }
        }
    }

    void setGoalHashinator(ElasticHashinator goalHashinator) {
        m_goalHashinator = goalHashinator;
    }

    void setGoalHashinator(I info) {
        m_goalHashinator = info.getHashinator();
    }

    ElasticHashinator getGoalHashinator() {
        return m_goalHashinator;
    }

    void setState(I info) {
        m_state = info.getState();
    }

    abstract void setState(S state);

    void setState(S state, String message) {
        // A repeated transition to the current state does nothing, so handleStateTransitioned runs
        // at most once per change.
        if (m_state == state) {
            return;
        }
        // The local state changes before persisting, so it stays changed even if the stored update
        // fails.
        m_state = state;
        boolean updated;
        try {
            updated = m_coordinator.getState().updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<I>(m_infoClass, true) {
                @Override
                I updateInternal(I info) {
                    // Returns null when the stored info already holds the target state, leaving
                    // that entry as it is; otherwise state and message are written together.
                    if (state == info.getState()) {
                        return null;
                    }
                    info.setState(state);
                    info.setMessage(message);
                    return info;
                }
            });
        }
        catch (Exception e) {
            log.error("Failed to update state of operation", e);
            updated = false;
        }
        try {
            // Transition work runs only after the new state was persisted; an exception from it is
            // logged and turned into errorOccurred.
            if (updated) {
                handleStateTransitioned(state);
            }
        }
        catch (Exception e) {
            log.error("Failed to perform state transition: State " + m_state, e);
            errorOccurred();
        }
    }

    S getState() {
        return m_state;
    }

    void setSnapshotNonce(I info) {
        m_snapshotNonce = info.getSnapshotNonce();
        // No persisted nonce means a new operation: one is generated from the operation name and
        // stored back so later readers of the info see the same nonce. If storing fails,
        // errorOccurred runs but the local nonce is kept.
        if (m_snapshotNonce == null) {
            m_snapshotNonce = SnapshotUtil.makeSnapshotNonce(m_operation.toString(), 0);
            try {
                m_coordinator.getState().updateInfo(new ElasticCoordinatorState.SelectOperationInfoUpdater<I>(m_infoClass, true) {
                    @Override
                    I updateInternal(I info) {
                        info.setSnapshotNonce(m_snapshotNonce);
                        return info;
                    }
                });
            }
            catch (InterruptedException | ElasticOperationStateException e) {
                log.error("Failed to update snapshot nonce", e);
                errorOccurred();
            }
        }
    }

    String getSnapshotNonce() {
        return m_snapshotNonce;
    }

    void buildIndex(S nextState) {
        log.info("Building index for data migration");
        try {
            Multimap<Integer, ElasticRangeOwnership> rangeOwnerships = calculateRanges(false);
            // Wait for index build - time out after 2 hours
            String indexSnapshotNonce = m_snapshotNonce + "_index";
            // The watch on the index snapshot nonce is set up before the request is sent, so the
            // completion cannot be missed if the snapshot finishes quickly.
            m_indexBuildFuture = SnapshotUtil.watchSnapshot(indexSnapshotNonce);

            ElasticOperationUtils.requestIndexSnapshot(
                    indexSnapshotNonce, false, GaldeVo.instance().getCatalogContext().database,
                    rangeOwnerships, m_snapshotResponseHandler);

            m_indexBuildFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    // Listener runs on the coordinator executor; a cancelled future here means the
                    // two-hour timer fired, and the operation still moves on to nextState.
                    if (getState() == m_initialState) {
                        // Somehow we raced with cancellation or error handling of a previous operation - just abort
                        return;
                    }

                    if (m_indexBuildFuture.isCancelled()) {
                        log.error("Timed out waiting for index snapshot to complete, going to attempt next state");
                        setState(nextState);
                        return;
                    }
                    try {
                        m_indexBuildFuture.get();
                    }
                    catch (ExecutionException e) {
                        // A failed index snapshot is only logged; the operation proceeds to
                        // nextState as it does on success or timeout.
                        log.error("Failed to wait for the index snapshot to finish", e.getCause());
                    }
                    catch (InterruptedException e) {
                        // Shouldn't happen
                        GaldeVo.crashLocalGaldeVo("Don't expect to get interrupted", true, e);
                    }

                    setState(nextState);
                }
            }, m_coordinator.getExecutorService());

            GaldeVo.instance().getSES(true).schedule(new Runnable() {
                @Override
                public void run() {
                    m_indexBuildFuture.cancel(false);
                }
            }, 2, TimeUnit.HOURS);
        }
        catch (Exception e) {
            // Any failure while planning or requesting the snapshot also advances to nextState, so
            // index building never stops the operation.
            log.error("Failed to request elastic index snapshot", e);
            setState(nextState);
        }
    }

    void migrateData(Consumer<ListenableFuture<Boolean>> resultConsumer) {
        try {
            // Held in an AtomicReference so a failed attempt inside the callable can replace the
            // ranges with freshly computed ones for the next retry.
            AtomicReference<Multimap<Integer, ElasticRangeOwnership>> rangeOwnerships =
                new AtomicReference<>(calculateRanges(false));

            // Sums the width of every range to initialise the balance statistics, e.g. ranges
            // 0..100 and 200..250 give 100 + 50 = 150.
            long accum = 0L;
            Set<Integer> destPartitions = Sets.newTreeSet();
            for (ElasticRangeOwnership rangeOwnership : rangeOwnerships.get().values()) {
                accum += rangeOwnership.rangeEnd - rangeOwnership.rangeStart;
                destPartitions.add(rangeOwnership.partition);
            }
            final long totalRanges = accum;

            log.info("Start rebalancing from partitions " + Sets.newTreeSet(rangeOwnerships.get().keySet()) +
                    " to partitions " + destPartitions);

            final ZooKeeper zooKeeper = m_coordinator.getZooKeeper();
            final SettableFuture<Boolean> settableFuture = SettableFuture.create();
            Callable<Boolean> migrateCallable = new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    // Create a ZK elastic migration node as an action blocker
                    if (!VoltZK.zkNodeExists(zooKeeper, "/db/action_blockers/elastic_migration_blocker")) {
                        String blockerError = VoltZK.createActionBlocker(
                                zooKeeper, "/db/action_blockers/elastic_migration_blocker", CreateMode.EPHEMERAL, log,
                                "elastic " + m_operation.name().toLowerCase());

                        if (blockerError != null) {
                            log.warn("Failed to create elasticJoinMigration blocker: " + blockerError);
                            throw new CoreUtils.RetryException(blockerError);
                        }
                    }
                    // Remove the pause blocker now
                    VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_blocker", log);
                    BalancePartitionsStatistics stats = m_coordinator.getBalancePartitionStats();
                    stats.initialize(totalRanges);
                    // A cancelled future means reset already ran, so the blocker is released and
                    // the attempt ends without migrating.
                    if (settableFuture.isCancelled()) {
                        VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_migration_blocker", log);
                        return null;
                    }

                    boolean success = false;
                    try {
                        SimpleClientResponseAdapter adapter = m_coordinator.getClientResponseAdapter();
                        try {
                            success = ElasticOperationUtils.migrateData(m_coordinator.getClientInterface(), adapter.connectionId(),
                                    adapter.getSyncCallbackSupplier(), getMpiHashinator(false), m_goalHashinator,
                                    rangeOwnerships.get(), stats);
                        }
                        catch (ElasticOperationUtils.NoDestPartitionException e) {
                            log.warn("@BalancePartitions found the destination partition didn't exist, aborting migration");
                            success = true;
                            return false;
                        }
                        if (!success) {
                            log.warn("Data migration failed, retrying...");
                            // update ranges and retry
                            rangeOwnerships.set(calculateRanges(true));
                            throw new CoreUtils.RetryException();
                        }
                        else {
                            log.info("Data migration completed");
                            success = true;
                        }
                    }
                    catch (CoreUtils.RetryException e) {
                        throw e;
                    }
                    catch (Exception e) {
                        log.error("Failed to complete rebalancing. There will be a data skew in the cluster. " +
                            "To redistribute data, do a snapshot save and recover the cluster.", e);
                        throw e;
                    }
                    finally {
                        // The migration blocker is removed on every exit, including retries, so
                        // each attempt recreates it.
                        if (success) {
                            stats.initialize(0L);
                        }
                        VoltZK.removeActionBlocker(zooKeeper, "/db/action_blockers/elastic_migration_blocker", log);
                    }
                    return success;
                }
            };
            // Assigned before retries start so reset can cancel the migration while it is still
            // running.
            m_migrateFuture = settableFuture;
            CoreUtils.retryHelper(GaldeVo.instance().getSES(true), m_coordinator.getExecutorService(),
                    migrateCallable, 0, 10, TimeUnit.SECONDS, 1, TimeUnit.HOURS, settableFuture);
        }
        catch (Exception e) {
            log.error("Failed to complete rebalancing. There will be a data skew in the cluster. " +
                "To redistribute data, do a snapshot save and recover the cluster.", e);
            // Setup failures become an already-failed future so the listener below still reports
            // to the consumer.
            m_migrateFuture = Futures.immediateFailedFuture(e);
        }

        // The consumer receives the future on the coordinator executor on every path, whether it
        // succeeded, failed or was cancelled.
        m_migrateFuture.addListener(() -> {
            resultConsumer.accept(m_migrateFuture);
        }, m_coordinator.getExecutorService());
    }

    boolean updateHostCountInClusterSettings(int hostCount) {
        // Makes up to ten attempts and returns true as soon as the stored host count matches,
        // including before any update is sent. For hostCount 5 with settings at 4, one successful
        // @UpdateSettings call returns true.
        assert hostCount > 0;
        for (int i = 0; i < 10; i++) {
            ClusterSettings settings = m_coordinator.getClusterSettings();
            if (hostCount == settings.hostcount()) {
                return true;
            }
            Properties props = settings.asProperties();
            props.setProperty("org.galdevo.cluster.hostcount", Integer.toString(hostCount));
            byte[] updatePayload = Settings.propertiesToBytes(props);

            SyncCallback scb = new SyncCallback();
            ClientInterface ci = m_coordinator.getClientInterface();
            // If the procedure cannot even be submitted, the method gives up at once instead of
            // retrying.
            if (!ci.getInternalConnectionHandler().callProcedure(
                    ci.getInternalUser(), false, -1, scb, "@UpdateSettings", new Object[]{ updatePayload})) {
                log.error("Failed call procedure to update host count");
                return false;
            }

            try {
                scb.waitForResponse();
            }
            catch (InterruptedException e) {
                log.error("Interrupted while waiting for @UpdateSettings responses", e);
                // An interrupted wait retries immediately, skipping the 500 ms pause below.
                continue;
            }

            ClientResponse cr = scb.getResponse();
            if (cr.getStatus() == ClientResponse.SUCCESS) {
                return true;
            }
            else {
                log.error("Invocation to @UpdateSettings failed:\n    " + cr.getStatusString());
            }
            Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
        }
        return false;
    }

    /**
     * Generate Elastic Change Event
     */
    void generateElasticChangeEvent(final int oldPartitionCount, final int newPartitionCount) {
        // Without a DR gateway there is nothing to notify.
        if (GaldeVo.instance().getNodeDRGateway() == null) {
            return;
        }
        log.debug("Generating DR Events for Elastic Operation and Stream Start");
        // Twelve bytes: three ints holding the task type ordinal, the old partition count and the
        // new partition count, written in ByteBuffer's default big-endian order.
        final ByteBuffer params = ByteBuffer.allocate(4 + 4 + 4);
        params.putInt(ExecutionEngine.TaskType.ELASTIC_CHANGE.ordinal());
        params.putInt(oldPartitionCount);
        params.putInt(newPartitionCount);
        try {
            m_coordinator.getClientInterface().callExecuteTask(EXECUTETASK_TIMEOUT, params.array());
        } catch (Exception e) {
            // DR event failures are only logged and do not affect the elastic operation.
            log.warn("Failed to create Elastic Add Events for DR", e);
        }
    }

    /**
     * Restart DR consumer after an elastic operation
     */
    void restartDrConsumers() {
        // Every error, including Throwable, is logged and swallowed so a DR restart problem never
        // aborts the caller.
        try {
            ClientResponse resp = executeProcedure("@RestartDRConsumerNT");
            if (resp.getStatus() == ClientResponse.SUCCESS) {
                assert(resp.getResults().length == 1);
                CharSequence restartError = RestartDRConsumerNT.getRestartErrorDetails(resp.getResults()[0]);
                // Non-empty error details from the single result table are logged as a warning
                // even though the call itself succeeded.
                if (restartError.length() != 0) {
                    log.warn(restartError);
                }
            }
            else {
                log.error("Failed to restart DR consumer " + (resp.getStatusString() != null ? resp.getStatusString() : ""));
            }
        }
        catch (Throwable t) {
            log.error("Failed to restart DR consumer", t);
        }
    }

    /**
     * Execute procedure, blocking until it's complete (or failure).
     * <b>Make sure procedure is invoked in an executor.</b>
     */
    ClientResponse executeProcedure(String procName, Object... params) throws InterruptedException {
        // Blocks the calling thread on a SyncCallback until the response arrives, which is why it
        // must run on an executor thread.
        SyncCallback scb = new SyncCallback();
        ClientInterface ci = m_coordinator.getClientInterface();
        ci.getInternalConnectionHandler().callProcedure(ci.getInternalUser(), true, -1, scb, procName, params);
        scb.waitForResponse();
        return scb.getResponse();
    }

    abstract void handleStateTransitioned(S state);

    abstract void errorOccurred();

    Multimap<Integer, ElasticRangeOwnership> calculateRanges(boolean ignoreCache) {
        // Keys are the partitions data moves from and each value's partition is where it moves to,
        // as logged by migrateData.
        return ElasticOperationUtils.diffHashinators(getMpiHashinator(ignoreCache), m_goalHashinator);
    }

    ElasticHashinator getMpiHashinator(boolean ignoreCache) {
        SimpleClientResponseAdapter adapter = m_coordinator.getClientResponseAdapter();
        // A cached hashinator is reused unless ignoreCache is set, which forces exactly one
        // refresh. A null result is retried every five seconds with no limit, and an interrupt is
        // rethrown as RuntimeException.
        while (m_mpiHashinator == null || ignoreCache) {
            ignoreCache = false; // reset ignoreCache so that we don't live loop on this one time
            m_mpiHashinator = ElasticOperationUtils.retrieveMPIHashinator(
                    m_coordinator.getClientInterface(), adapter.connectionId(),
                    adapter.getSyncCallbackSupplier());
            if (m_mpiHashinator == null) {
                try {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return m_mpiHashinator;
    }
}
