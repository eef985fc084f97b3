/*
 * Acts as an in-process client connection through which the DR consumer submits system procedures
 * and tasks to the client interface, and routes each response back to the callback that asked for
 * it. Every request gets a fresh handle from an atomic counter, stored with its dispatcher and
 * callback in a concurrent map; responses arriving through enqueue are parsed, their handle is
 * removed, and the callback runs, with callback exceptions escalated to the owning dispatcher.
 * Dispatchers live in an immutable map replaced copy-on-write under the object lock. The tracker
 * helpers collect, deserialize, merge, reset and install DR id trackers across partitions, either
 * blocking on a SyncCallback or resubmitting work to a dispatcher.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Maps;
import com.google_voltpatches.common.util.concurrent.SettableFuture;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.cliffc_voltpatches.high_scale_lib.NonBlockingHashMap;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.Connection;
import org.voltcore.network.NIOReadStream;
import org.voltcore.network.WriteStream;
import org.voltcore.utils.DeferredSerialization;
import org.voltcore.utils.Pair;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterface.ClientResponseWork;
import org.galdevo.ClientResponseImpl;
import org.galdevo.CreateTransactionResult;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRConsumerDrIdTracker.DRSiteDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.OperationMode;
import org.galdevo.OpsAgent;
import org.galdevo.OpsSelector;
import org.galdevo.ParameterSet;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.client.SyncCallback;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine.TaskType;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.VoltTableUtil;

//----------------------------------------------------------------------
// Basic adapter - all callbacks are straight from the client interface
//
public class DRDispatcherAdapter implements Connection, WriteStream {

    static final VoltLogger log = new VoltLogger("DRAGENT");
    /**
     * Wait limit in milliseconds passed to callExecuteTask in resetAllTrackersSync; a null
     * response after this wait is reported as a timeout.
     */
    private static final int MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS = 30000;

    /**
     * Pairs a callback with the dispatcher that issued the request, so processClientResponse can
     * hand a callback exception to that dispatcher as unrecoverable; with a null dispatcher such
     * exceptions are dropped without being reported.
     */
    static class DispatchedCallback {
        final DRConsumerDispatcher m_dispatcher;
        final ProcedureCallback m_callback;

        DispatchedCallback(DRConsumerDispatcher dispatcher, ProcedureCallback callback) {
            m_dispatcher = dispatcher;
            m_callback = callback;
        }
    }

    /**
     * Source of client handles; incrementAndGet makes the first handle 1, and each request gets a
     * distinct value.
     */
    private final AtomicLong m_clientHandle = new AtomicLong(0);
    /**
     * Pending requests keyed by client handle. Entries are added before submission and removed
     * either when the response arrives or when submission fails. It is read and written both under
     * the object lock (createTransaction) and without it (processClientResponse), hence a
     * concurrent map.
     */
    private final Map<Long,DispatchedCallback> m_registeredCallbacks = new NonBlockingHashMap<>();
    private final ConsumerDRGatewayImpl m_consumerDRGateway;
    private final ClientInterface m_clientInterface;
    /**
     * Keyed by producer cluster id. Writers replace the whole map under the lock, so a map already
     * returned by getConsumerDispatchers never changes afterwards.
     */
    private Map<Byte, DRConsumerDispatcher> m_dispatchers = ImmutableMap.of();
    /**
     * Maps each consumer partition id to a binary key that hashes to that partition, used as the
     * routing parameter of single-partition reset tasks; rebuilt after a mispartitioned response
     * updates the hashinator.
     */
    private Map<Integer, byte[]> m_partitionKeys;

    /**
     * Fields are set before bindAdapter, so the client interface only sees this adapter once it is
     * fully initialized.
     */
    DRDispatcherAdapter(ConsumerDRGatewayImpl consumerDRGateway, ClientInterface clientInterface) {
        m_consumerDRGateway = consumerDRGateway;
        m_clientInterface = clientInterface;
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
        m_clientInterface.bindAdapter(this, m_consumerDRGateway);
    }

    /**
     * Undoes the binding made in the constructor.
     */
    public void shutdownAdapter() {
        m_clientInterface.unbindAdapter(this);
    }

    /**
     * Builds a new immutable map from the old entries plus the new one. Guava's builder rejects
     * duplicate keys at build time, so registering a cluster id that is already present fails
     * instead of replacing the old dispatcher.
     */
    public synchronized void registerDispatcher(byte producerClusterId, DRConsumerDispatcher dispatcher) {
        ImmutableMap.Builder<Byte, DRConsumerDispatcher> builder = ImmutableMap.builder();
        builder.putAll(m_dispatchers);
        builder.put(producerClusterId, dispatcher);
        m_dispatchers = builder.build();
    }

    /**
     * Rebuilds the map without the given cluster id. The assert only fires with assertions
     * enabled; otherwise an absent id just yields an equal map.
     */
    public synchronized void unregisterDispatcher(byte producerClusterId) {
        assert(m_dispatchers.containsKey(producerClusterId));
        m_dispatchers = ImmutableMap.<Byte, DRConsumerDispatcher>builder()
                .putAll(Maps.filterKeys(m_dispatchers, Predicates.not(Predicates.equalTo(producerClusterId))))
                .build();
    }

    /**
     * The entry is stored before the handle is returned and used in a request, so a response can
     * never arrive for a handle that is not yet in the map.
     */
    private long registerCallback(DispatchedCallback dcb) {
        Long handle = m_clientHandle.incrementAndGet();
        m_registeredCallbacks.put(handle, dcb);
        return handle;
    }

    /**
     * Returns true when the client interface accepts the transaction, false when the target
     * partition was removed, and throws on any other result; in both failure cases the registered
     * handle is removed so no callback entry is left behind. Parameters not yet serialized are
     * round-tripped first so the invocation carries serialized bytes and getSerializedSize
     * reflects them. The method is synchronized, so submissions through this adapter are
     * serialized.
     */
    private synchronized boolean createTransaction(StoredProcedureInvocation spi, boolean isSinglePartition, int partitionId, DispatchedCallback dcb)
            throws DRConsumerException {
        if (spi.getSerializedParams() == null) {
            try {
                // TODO: add just round trip spi.params instead of spi itself
                // TODO: avoid double serialization
                spi = MiscUtils.roundTripForCL(spi);
            } catch (IOException e) {
                throw new DRConsumerException("DR failed to serialize parameters for command logging", e);
            }
        }
        long handle = registerCallback(dcb);
        // The handle travels with the invocation and comes back in the response, which is how
        // processClientResponse finds the callback.
        spi.setClientHandle(handle);
        // Every transaction is tagged with this adapter's fixed connectionId, and its start time
        // is taken from System.nanoTime at submission.
        CreateTransactionResult result = m_clientInterface.createTransaction(connectionId(),
                                                                             spi,
                                                                             false,
                                                                             isSinglePartition,
                                                                             false,
                                                                             partitionId,
                                                                             spi.getSerializedSize(),
                                                                             System.nanoTime());
        switch (result) {
            case SUCCESS:
                return true;
            case PARTITION_REMOVED:
                m_registeredCallbacks.remove(handle);
                return false;
            default:
                m_registeredCallbacks.remove(handle);
                throw new DRConsumerException("DR subsystem failed to create transaction");
        }
    }

    /**
     * Pause the database, then check that its DR tables are empty, to sync a snapshot for active active DR.
     * Returns the task to undo the pause if this call paused the database.
     * Always pauses all DR readers.
     */
    Runnable pauseAndCheckForEmptyDatabase(DRConsumerDispatcher dispatcher) throws DRConsumerException {
        // When the database is already paused, no @Pause is issued and the method returns null, so
        // the caller never resumes a pause it did not create.
        boolean wasDatabasePreviouslyPaused = GaldeVo.instance().getMode() == OperationMode.PAUSED;
        Runnable undoTask = null;

        if (!wasDatabasePreviouslyPaused) {
            StoredProcedureInvocation pause = new StoredProcedureInvocation();
            pause.setProcName("@Pause");
            pause.setParams();
            SyncCallback sync = new SyncCallback();
            ClientResponse resp;
            try {
                // @Pause is sent as a multi-partition transaction with partition -1; a false
                // return has no response to wait for, so it is treated as failure.
                if (!createTransaction(pause, false, -1, new DispatchedCallback(dispatcher, sync))) {
                    throw new DRConsumerException("DR subsystem failed to create transaction");
                }
                // Blocks the calling thread until processClientResponse delivers the @Pause
                // response to this SyncCallback.
                sync.waitForResponse();
                resp = sync.getResponse();
            } catch (DRConsumerException e) {
                throw e;
            } catch (Exception e) {
                throw new DRConsumerException("Error attempting to pause the database to sync a snapshot for DR", e);
            }
            if (resp.getStatus() != ClientResponse.SUCCESS) {
                throw new DRConsumerException("Failed to pause the database to sync a snapshot for DR ("
                        + resp.getStatus() + "): " + resp.getStatusString());
            }

            // Built only after the pause succeeded. Running it submits @Resume without waiting; a
            // non-success status throws inside the callback, which processClientResponse passes to
            // the dispatcher as unrecoverable, while a failure to create the transaction is only
            // logged.
            undoTask = new Runnable() {
                @Override
                public void run() {
                    StoredProcedureInvocation resume = new StoredProcedureInvocation();
                    resume.setProcName("@Resume");
                    resume.setParams();
                    final ProcedureCallback cb = new ProcedureCallback() {
                        @Override
                        public void clientCallback(ClientResponse clientResponse) throws Exception {
                            if (ClientResponse.SUCCESS != clientResponse.getStatus()) {
                                throw new DRConsumerException("Failed to resume the database after syncing a snapshot for DR ("
                                        + clientResponse.getStatus() + "): " + clientResponse.getStatusString());
                            }
                        }
                    };
                    try {
                        if (!createTransaction(resume, false, -1,
                                new DispatchedCallback(dispatcher, cb))) {
                            log.warn("Error attempting to resume the database after syncing snapshot for DR: Could not create a transaciton");
                        }
                    } catch (DRConsumerException e) {
                        log.warn("Error attempting to resume the database after syncing snapshot for DR", e);
                    }
                }
            };
        }

        try {
            // Only tables flagged by getIsdred are checked; rows in other tables do not block the
            // sync.
            Set<String> drTables = new HashSet<>();
            for (Table table : GaldeVo.instance().getCatalogContext().database.getTables()) {
                if (table.getIsdred()) {
                    drTables.add(table.getTypeName());
                }
            }
            log.debug("Checking that the database is empty before applying remote snapshot");
            OpsAgent agent = GaldeVo.instance().getOpsAgent(OpsSelector.STATISTICS);
            if (null == agent) {
                throw new DRConsumerException("OpsAgent was unexpectedly null; could not gather TABLE statistics");
            } else {
                SyncCallback cb = new SyncCallback();
                // The statistics request goes through the ops agent rather than createTransaction,
                // but its handle is registered the same way, so the reply also comes back through
                // enqueue to processClientResponse; on failure the handle is removed by hand.
                long handle = registerCallback(new DispatchedCallback(dispatcher, cb));
                try {
                    agent.performOpsAction(this, handle, OpsSelector.STATISTICS, ParameterSet.fromArrayNoCopy("TABLE", 0));
                    cb.waitForResponse();
                } catch (Exception e) {
                    m_registeredCallbacks.remove(handle);
                    throw new DRConsumerException("Error gathering TABLE statistics to check for empty database", e);
                }
                ClientResponse resp = cb.getResponse();
                if (ClientResponse.SUCCESS != resp.getStatus()) {
                    throw new DRConsumerException("Failed to get TABLE statistics to check for empty database: " + resp.getStatusString());
                } else {
                    VoltTable t = resp.getResults()[0];
                    // Each row is one table on one partition, so a single row with a nonzero
                    // TUPLE_COUNT for a DR table fails the check. For example, a DR table holding
                    // 5 rows on one partition and 0 on the others still throws.
                    while (t.advanceRow()) {
                        if (0 != t.getLong("TUPLE_COUNT") && drTables.contains(t.getString("TABLE_NAME"))) {
                            throw new DRConsumerException("Newly joining databases must be empty to start active-active DR with remote databases");
                        }
                    }
                }
            }
        } catch (DRConsumerException e) {
            if (undoTask != null) {
                undoTask.run();
            }
            throw e;
        }

        // Readers are paused only once the emptiness check has passed, and this happens whether or
        // not this call paused the database.
        GaldeVo.instance().getNodeDRGateway().pauseAllReadersAsync();
        return undoTask;
    }

    /**
     * One producer cluster's trackers, keyed by producer partition id; filled by mergeInTrackers
     * from the buffers of every consumer partition.
     */
    public static class ClusterTrackerData extends HashMap<Integer, PerProducerTrackerData> {
        private final int m_clusterId;
        private int m_producerPartitionCount;

        ClusterTrackerData(int clusterId) {
            m_clusterId = clusterId;
        }

        public int getClusterId() {
            return m_clusterId;
        }

        /**
         * Takes the larger of the count reported in the buffers and the number of producer
         * partitions actually seen. For example, a reported count of 4 with trackers for 6
         * partitions gives 6, and a reported count of 8 with 3 trackers gives 8.
         */
        public int getProducerPartitionCount() {
            return Math.max(m_producerPartitionCount, size());
        }

        /**
         * Reads an unsigned 16-bit producer partition count, an unsigned 16-bit entry count, then
         * for each entry a 4-byte producer pid followed by a serialized tracker. All reads advance
         * trackersBuf, which leaves it positioned at the next cluster's data;
         * deserializeTrackersFromDest depends on this. Trackers for the same producer partition
         * coming from different consumer partitions are merged into one.
         */
        void mergeInTrackers(Integer destPid, long lastConsumerSpUniqueId, long lastConsumerMpUniqueId, ByteBuf trackersBuf) {
            m_producerPartitionCount = Math.max(m_producerPartitionCount, trackersBuf.readChar());
            int partitionCount = trackersBuf.readChar();
            for (int i = 0; i < partitionCount; i++) {
                Integer producerPid = trackersBuf.readInt();
                DRSiteDrIdTracker tracker = new DRSiteDrIdTracker(trackersBuf, false);
                PerProducerTrackerData data = get(producerPid);
                if (data == null) {
                    data = new PerProducerTrackerData(tracker);
                    put(producerPid, data);
                } else {
                    data.m_tracker.mergeTracker(tracker);
                }
                // The last received log id is kept per consumer partition, so
                // convertSentLogIdsToArray can later lay the values out by consumer pid.
                data.m_lastSentLogIds.put(destPid, tracker.getLastReceivedLogId());
                // This should be the last SpUniqueId seen by the consumer that this producer's tracker is going to.
                // The same value is repeated for all (producerPid, pid) pairs because we have no way to find out which MP transaction went to the parts
                data.m_lastLocalSpUniqueIds.put(destPid, lastConsumerSpUniqueId);
                // This should be the last MpUniqueId seen by the consumer that this producer's tracker is going to.
                // The same value is repeated for all (producerPid, pid) pairs because we have no way to find out which MP transaction went to the parts
                data.m_lastLocalMpUniqueIds.put(destPid, lastConsumerMpUniqueId);
            }
        }
    }

    /**
     * One producer partition's merged tracker, plus three maps keyed by consumer (destination)
     * partition id that record the last log id sent there and the last SP and MP unique ids that
     * consumer applied.
     */
    public static class PerProducerTrackerData {
        public final DRConsumerDrIdTracker m_tracker;
        public final Map<Integer, Long> m_lastLocalSpUniqueIds;
        public final Map<Integer, Long> m_lastLocalMpUniqueIds;
        public final Map<Integer, Long> m_lastSentLogIds;

        PerProducerTrackerData(DRConsumerDrIdTracker tracker) {
            m_tracker = tracker;
            m_lastLocalMpUniqueIds = new HashMap<>();
            m_lastLocalSpUniqueIds = new HashMap<>();
            m_lastSentLogIds = new HashMap<>();
        }

        /**
         * Builds a new tracker from the other's and new maps, so later merges and putAll calls on
         * this object leave the source's maps unchanged.
         */
        PerProducerTrackerData(PerProducerTrackerData other) {
            m_tracker = new DRConsumerDrIdTracker(other.m_tracker);
            m_lastLocalSpUniqueIds = new HashMap<>(other.m_lastLocalSpUniqueIds);
            m_lastLocalMpUniqueIds = new HashMap<>(other.m_lastLocalMpUniqueIds);
            m_lastSentLogIds = new HashMap<>(other.m_lastSentLogIds);
        }

        /**
         * Returns an array indexed by consumer pid in which pids with no recorded log id stay 0.
         * For example, partitionCount 3 and entries {0:42, 2:7} give [42, 0, 7]. Any key of
         * partitionCount or above makes the store throw ArrayIndexOutOfBoundsException.
         */
        Long[] convertSentLogIdsToArray(int partitionCount) {
            Long[] arr = new Long[partitionCount];
            Arrays.fill(arr, 0L);
            for (Map.Entry<Integer, Long> e : m_lastSentLogIds.entrySet()) {
                arr[ e.getKey() ] = e.getValue();
            }
            return arr;
        }

        /**
         * The trace-enabled check comes first, so the per-tracker strings are built only when
         * trace logging is on; the outer key is the producer cluster id and the inner key the
         * producer pid.
         */
        public static void debugTraceTracker(VoltLogger log, Map<Integer, Map<Integer, PerProducerTrackerData>> trackers) {
            if (log.isTraceEnabled()) {
                for (Entry<Integer, Map<Integer, PerProducerTrackerData>> e1 : trackers.entrySet()) {
                    for (Entry<Integer, PerProducerTrackerData> e2 : e1.getValue().entrySet()) {
                        log.trace("Tracker for Producer " + e1.getKey() + "'s PID " + e2.getKey() + " contains " + e2.getValue().m_tracker.toShortString());
                    }
                }
            }
        }
    }

    /**
     * Queue a stored procedure task to get the global DR applied tracker.
     *
     * @param dispatcher
     * @param producerPartitionIds
     * @param dcb
     * @return {@code false} if the partition was removed so the transaction is rejected
     * @throws DRConsumerException
     */
    boolean createExecuteTaskForGetTracker(DRConsumerDispatcher dispatcher,
                                           Set<Integer> producerPartitionIds,
                                           DispatchedCallback dcb) throws DRConsumerException {
        // The parameter is one byte array: a 4-byte task type ordinal followed by the tracker
        // filter, allocated to exactly that size. A null dispatcher is passed through as cluster
        // id -1.
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask");
        int clusterId = dispatcher == null ? -1 : dispatcher.m_drProducerClusterId;
        ByteBuffer buffer = ByteBuffer.allocate(4 + DRIDTrackerHelper.serializeTrackerFilterSize(clusterId, producerPartitionIds));
        buffer.putInt(TaskType.JAVA_GET_DRID_TRACKER.ordinal());
        DRIDTrackerHelper.serializeTrackerFilter(buffer, clusterId, producerPartitionIds);

        executeTask.setParams(new Object[] {buffer.array()});
        // 16383 is the partition id of the MP initiator
        return createTransaction(executeTask, false, MpInitiator.MP_INIT_PID, dcb);
    }

    /**
     * Runs as a single-partition task: the first parameter is the partition key that routes it to
     * consumerPid, and the second is two bytes holding the reset task type and the producer
     * cluster id. A partition with no key throws IllegalArgumentException, which is not a
     * DRConsumerException.
     */
    boolean createExecuteTaskForResetTracker(int consumerPid, DispatchedCallback dcb, byte producerClusterId) throws DRConsumerException {
        StoredProcedureInvocation executeTask = new StoredProcedureInvocation();
        executeTask.setProcName("@ExecuteTask_SP");
        if (!m_partitionKeys.containsKey(consumerPid)) {
            throw new IllegalArgumentException("No partition key for partition " + consumerPid);
        }
        executeTask.setParams(m_partitionKeys.get(consumerPid),
                new byte[] {(byte)TaskType.RESET_DR_APPLIED_TRACKER_SINGLE.ordinal(), producerClusterId});
        return createTransaction(executeTask, true, consumerPid, dcb);
    }

    /**
     * Collect per-partition trackers synchronously from all partitions
     * @param dispatcher
     *
     * @return Integer = producer cluster id, ClusterTrackerData holds the trackers of that cluster's producer partitions
     * @throws DRConsumerException
     */
    Map<Integer, ClusterTrackerData> collectPerPartitionTrackersSync(DRConsumerDispatcher dispatcher,
                                                                     Set<Integer> producerPids) throws DRConsumerException {
        ClientResponseImpl resp;
        // Each pass uses a new SyncCallback and handle, because the previous handle was removed
        // when its response arrived. RESPONSE_UNKNOWN loops with no retry limit and no delay;
        // SUCCESS returns; any other status throws.
        do {
            SyncCallback sync = new SyncCallback();
            if (!createExecuteTaskForGetTracker(dispatcher, producerPids, new DispatchedCallback(dispatcher, sync))) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partitions");
            }
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl)sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partitions", ex);
            }
            switch (resp.getStatus()) {
            case ClientResponse.SUCCESS:
                // Only the first result table is read; it holds the buffers of every consumer
                // partition.
                return deserializeTrackersFromDest(resp.getResults()[0]);
            case ClientResponse.RESPONSE_UNKNOWN:
                break;
            default:
                throw new DRConsumerException(
                        "Failed to collect producer partition information from consumer partitions "
                      + " (" + resp.getStatus() + "): " + resp.getStatusString());
            }
        // RESPONSE_UNKNOWN is returned when the requested partition is under re-partitioning at the time.
        // Need to retry until re-partitioning is done.
        } while (true);
    }

    /**
     * @param dispatcher
     * @param consumerPartitionCount
     * @param producerPid The producer partition whose trackers are collected.
     * @throws DRConsumerException
     * @throws InterruptedException
     */
    void collectPerPartitionTrackersASync(final DRConsumerDispatcher dispatcher,
                                          int consumerPartitionCount, final int producerPid) throws DRConsumerException, InterruptedException {
        // The response callback does no work inline; it submits a task to the dispatcher, and
        // handling runs on that task path. If the partition was removed, the failure is also
        // delivered as a dispatcher task instead of being thrown to the caller.
        final Set<Integer> producerPids = Collections.singleton(Integer.valueOf(producerPid));
        if (!createExecuteTaskForGetTracker(dispatcher, producerPids, new DispatchedCallback(dispatcher, new ProcedureCallback() {
            @Override
            public void clientCallback(final ClientResponse resp) throws Exception {
                // Captures this callback, because inside the nested DispatcherTask 'this' refers
                // to the task; handleAsyncTrackersResponse reuses it when it resubmits the
                // request.
                final ProcedureCallback finalCb = this;
                dispatcher.submitTask(dispatcher.new DispatcherTask("Collect trackers for producer partition" + producerPid) {
                    @Override
                    public void execute() {
                        try {
                            handleAsyncTrackersResponse(resp, dispatcher, producerPid, finalCb);
                        } catch (Exception e) {
                            // Any exception while handling the response, including a failed
                            // resubmit, makes the dispatcher unrecoverable.
                            dispatcher.unrecoverable(e);
                        }
                    }
                });
            }
        }))) {
            dispatcher.submitTask(dispatcher.new DispatcherTask("Partition removed while collecting trackers for producer partition") {
                @Override
                protected void execute() {
                    dispatcher.unrecoverable(new DRConsumerException("Failed to collect producer partition information from consumer partitions"));
                }
            });
        }
    }

    private void handleAsyncTrackersResponse(ClientResponse resp, final DRConsumerDispatcher dispatcher, final int producerPid,
                                             ProcedureCallback callback) throws DRConsumerException, InterruptedException, ExecutionException {
        // A producer partition marked as migrated has its mark consumed here and its response
        // ignored, so no receiver is recovered for it.
        if (dispatcher.m_migratedProducerPartitions.remove(producerPid)) {
            log.info("Not starting DR consumer receiver for PC" + dispatcher.m_drProducerClusterId + ":P" + producerPid + " because it is marked as migrated away");
            return;
        }

        switch (resp.getStatus()) {
        case ClientResponse.RESPONSE_UNKNOWN:
            log.info("Collect trackers for producerPids " + producerPid + " returned RESPONSE_UNKNOWN. Requeing the task");
            // Resubmits with the same callback, so the next response comes back through the same
            // dispatcher task path; this repeats for as long as RESPONSE_UNKNOWN is returned.
            if (!createExecuteTaskForGetTracker(dispatcher, Collections.singleton(producerPid), new DispatchedCallback(dispatcher, callback))) {
                throw new DRConsumerException(
                        "Failed to collect producer partition information from consumer partitions "
                      + " (" + resp.getStatus() + "): " + resp.getStatusString());
            }
            break;
        case ClientResponse.SUCCESS:
            Map<Integer, ClusterTrackerData> srcInfo = deserializeTrackersFromDest(resp.getResults()[0]);
            // The byte cluster id is widened to int to match the map key; when the cluster is
            // absent, the partition count is set to 0 and null data is passed to
            // recoverPartitionBufferReceivers.
            ClusterTrackerData data = srcInfo.get((int) dispatcher.m_drProducerClusterId);
            dispatcher.m_normalReceiver.setProducerPartitionCount(data == null ? 0 : data.getProducerPartitionCount());
            dispatcher.recoverPartitionBufferReceivers(data, Collections.singleton(producerPid), false);
            break;
        default:
            throw new DRConsumerException(
                    "Failed to collect producer partition information from consumer partitions "
                  + " (" + resp.getStatus() + "): " + resp.getStatusString());
        }
    }

    /**
     * Unlike the per-partition reset, this goes through callExecuteTask with a timeout, and its
     * only parameter is the 4-byte task type.
     */
    void resetAllTrackersSync() throws DRConsumerException {
        ByteBuffer params = ByteBuffer.allocate(4);
        params.putInt(TaskType.RESET_DR_APPLIED_TRACKER.ordinal());
        try {
            ClientResponse cr = GaldeVo.instance().getClientInterface()
                    .callExecuteTask(MAX_RESET_DR_APPLIED_TRACKER_TIMEOUT_MILLIS, params.array());
            if (cr == null) {
                throw new DRConsumerException("Failed to reset DR applied tracker due to timeout");
            }
            if (cr.getStatus() != ClientResponse.SUCCESS) {
                throw new DRConsumerException("Failed to reset DR applied tracker (" + cr.getStatus() + "): " + cr.getStatusString());
            }
        } catch (IOException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an IOException", e);
        } catch (InterruptedException e) {
            throw new DRConsumerException("Failed to reset DR applied tracker due to an InterruptedException", e);
        }
    }

    void resetPerPartitionTrackersSync(Set<Integer> localPids, byte producerClusterId) throws DRConsumerException {
        Map<Integer, SyncCallback> callbacks = new HashMap<>();
        // Partitions without a partition key are skipped silently, like the MP partition. The
        // callbacks carry a null dispatcher, so an exception in them reaches no dispatcher; a
        // partition whose task creation returns false is simply not awaited.
        for (int pid : localPids) {
            // Skip the MP partition (16383).
            if (pid == MpInitiator.MP_INIT_PID || !m_partitionKeys.containsKey(pid)) {
                continue;
            }
            SyncCallback sync = new SyncCallback();
            if (createExecuteTaskForResetTracker(pid, new DispatchedCallback(null, sync), producerClusterId))  {
                callbacks.put(pid, sync);
            }
        }
        // Allow three attempts per partition in total. If some still fail, just abort.
        for (int trial = 3 * localPids.size(); !callbacks.isEmpty() && trial > 0; trial--) {
            // Waits on whichever pending partition the map iterator yields first; a retried
            // partition's entry is replaced by put, so its next turn waits on the new callback.
            Entry<Integer, SyncCallback> e = callbacks.entrySet().iterator().next();
            int consumerPid = e.getKey();
            SyncCallback sync = e.getValue();
            ClientResponseImpl resp;
            try {
                sync.waitForResponse();
                resp = (ClientResponseImpl) sync.getResponse();
            } catch (Exception ex) {
                throw new DRConsumerException("Error attempting to collect producer partition information from consumer partition" + consumerPid, ex);
            }
            // -10 is the mispartitioned status
            if (resp.getStatus() == ClientResponse.SUCCESS) {
                callbacks.remove(consumerPid);
            } else if (resp.getStatus() == ClientResponse.RESPONSE_UNKNOWN || resp.getStatus() == -10) {
                // The hashinator and partition keys are refreshed before the retry, so the new
                // task routes with a key that maps to the intended partition.
                if (resp.getStatus() == -10) {
                    handleMispartitionedResponse(resp.getMispartitionedResult());
                }
                if (log.isDebugEnabled()) {
                    log.debug("Reset attempt failed for partition " + consumerPid + " (" + resp.getStatus()
                            + "): " + resp.getStatusString() + (trial > 1 ? ". Retrying" : ". No more retries"));
                }
                SyncCallback retrySync = new SyncCallback();
                if (createExecuteTaskForResetTracker(consumerPid, new DispatchedCallback(null, retrySync), producerClusterId)) {
                    callbacks.put(consumerPid, retrySync);
                }
            } else {
                throw new DRConsumerException("Failed to reset partition " + consumerPid
                        + " (" + resp.getStatus() + "): " + resp.getStatusString());
            }
        }

        // Any partition still pending once the budget is spent fails the whole reset, and its pid
        // is listed in the message.
        if (!callbacks.isEmpty()) {
            throw new DRConsumerException("Tracker on partitions " + callbacks.keySet() + " cannot be clear.");
        }
    }

    /**
     * Installs the hashinator configuration carried by the mispartitioned response, then rebuilds
     * m_partitionKeys from it, so later reset tasks route correctly.
     */
    private void handleMispartitionedResponse(Pair<Long, byte[]> hashinator) throws DRConsumerException {
        TheHashinator.updateHashinator(
                TheHashinator.getConfiguredHashinatorClass(),
                hashinator.getFirst(),
                hashinator.getSecond(),
                false);
        m_partitionKeys = MiscUtils.getBinaryPartitionKeys();
    }

    /**
     * joinLargeBuffers yields one buffer per consumer partition. Each buffer holds an 8-byte SP
     * unique id, an 8-byte MP unique id, a 1-byte cluster count, and for each cluster a 1-byte
     * cluster id followed by the data mergeInTrackers reads. The same producer cluster seen in
     * several buffers merges into one ClusterTrackerData. readByte is signed, so the map key is
     * the signed byte value.
     */
    public static Map<Integer, ClusterTrackerData> deserializeTrackersFromDest(VoltTable table) {
        Map<Integer, ClusterTrackerData> producerTrackerData = new HashMap<>();
        Map<Integer, ? extends ByteBuf> trackerBufs = VoltTableUtil.joinLargeBuffers(table);
        for (Map.Entry<Integer, ? extends ByteBuf> e : trackerBufs.entrySet()) {
            Integer destPid = e.getKey();
            ByteBuf data = e.getValue();
            // UniqueId should be the last SP unique ID executed and confirmed by the receiver processor
            long lastConsumerSpUniqueId = data.readLong();
            long lastConsumerMpUniqueId = data.readLong();
            int clusterCount = data.readByte();
            for (int i = 0; i < clusterCount; i++) {
                producerTrackerData.computeIfAbsent((int)data.readByte(), ClusterTrackerData::new)
                    .mergeInTrackers(destPid, lastConsumerSpUniqueId, lastConsumerMpUniqueId, data);
            }
        }

        return producerTrackerData;
    }

    // Combines trackers from a single Dest's processors.
    public static void mergeSrcTrackers(Map<Integer, Map<Integer, PerProducerTrackerData>> result,
                                        Map<Integer, Map<Integer, PerProducerTrackerData>> from) {
        // Modifies result in place. Entries new to result are copied, so from keeps its own
        // objects; for existing entries the trackers are merged, and the per-consumer-partition
        // maps take from's value wherever both have the same consumer pid.
        for (Map.Entry<Integer, Map<Integer, PerProducerTrackerData>> cluster : from.entrySet()) {
            Map<Integer, PerProducerTrackerData> clusterData = result.get(cluster.getKey());
            if (clusterData == null) {
                clusterData = new HashMap<>();
                result.put(cluster.getKey(), clusterData);
            }
            for (Map.Entry<Integer, PerProducerTrackerData> partition : cluster.getValue().entrySet()) {
                PerProducerTrackerData partitionData = clusterData.get(partition.getKey());
                if (partitionData == null) {
                    partitionData = new PerProducerTrackerData(partition.getValue());
                    clusterData.put(partition.getKey(), partitionData);
                } else {
                    partitionData.m_tracker.mergeTracker(partition.getValue().m_tracker);
                    partitionData.m_lastSentLogIds.putAll(partition.getValue().m_lastSentLogIds);
                    partitionData.m_lastLocalMpUniqueIds.putAll(partition.getValue().m_lastLocalMpUniqueIds);
                    partitionData.m_lastLocalSpUniqueIds.putAll(partition.getValue().m_lastLocalSpUniqueIds);
                }
            }
        }
    }

    /**
     * Removing the handle before calling the callback means each handle is delivered at most once.
     * An unknown handle throws IllegalStateException, which enqueue catches and logs. A callback
     * exception goes to the dispatcher as unrecoverable, or is dropped when the dispatcher is
     * null.
     */
    private void processClientResponse(ClientResponseImpl resp) throws Exception {
        long handle = resp.getClientHandle();
        DispatchedCallback dcb = m_registeredCallbacks.remove(handle);
        if (dcb == null) {
            throw new IllegalStateException("DR subsystem received a client response for an unregistered handle: " + handle);
        }
        try {
            dcb.m_callback.clientCallback(resp);
        } catch (Exception e) {
            if (dcb.m_dispatcher != null) {
                dcb.m_dispatcher.unrecoverable(e);
            }
        }
    }

    /**
     * Set the merged DR id trackers on the sites. A tracker built from the last known log segment
     * of each producer partition is added to the given snapshot trackers first.
     *
     * @return A future which will contain the response of the execute task
     * @throws IOException
     */
    Future<ClientResponse> setSiteTrackers(DRConsumerDispatcher dispatcher,
                                           Map<Integer, Map<Integer, DRSiteDrIdTracker>> snapshotTrackers) throws IOException {
        // Modifies the caller's snapshotTrackers. For each producer partition with a known log
        // segment, a site tracker built from that segment replaces any snapshot tracker for the
        // partition, and its cluster id comes from the segment's drId.
        for (Entry<Integer, Pair<DRLogSegmentId, Long[]>> e : dispatcher.m_knownSegmentIds.entrySet()) {
            int producerPartitionId = e.getKey();
            DRLogSegmentId logSegment = e.getValue().getFirst();
            int producerClusterId = DRLogSegmentId.getClusterIdFromDRId(logSegment.drId);
            DRConsumerDrIdTracker.DRSiteDrIdTracker tracker = DRConsumerDrIdTracker.createSiteTracker(0L, logSegment.drId,
                    logSegment.spUniqueId, logSegment.mpUniqueId, producerPartitionId);
            Map<Integer, DRSiteDrIdTracker> clusterSources = snapshotTrackers.get(producerClusterId);
            if (clusterSources == null) {
                clusterSources = new HashMap<>();
                snapshotTrackers.put(producerClusterId, clusterSources);
            }
            clusterSources.put(producerPartitionId, tracker);
        }

        // The parameter is a 4-byte task type followed by the serialized trackers; the call
        // returns at once, and the future completes only when the callback receives the response,
        // with no timeout applied here.
        byte[] snapshotTrackerBytes = DRIDTrackerHelper.clusterTrackersToBytes(snapshotTrackers);
        ByteBuffer params = ByteBuffer.allocate(snapshotTrackerBytes.length + 4);
        params.putInt(TaskType.SET_MERGED_DRID_TRACKER.ordinal());
        params.put(snapshotTrackerBytes);

        final SettableFuture<ClientResponse> responseFuture = SettableFuture.create();
        SimpleClientResponseAdapter.Callback cb = new SimpleClientResponseAdapter.Callback() {
            @Override
            public void handleResponse(ClientResponse response) {
                responseFuture.set(response);
            }
        };
        m_clientInterface.callExecuteTaskAsync(cb, params.array());
        return responseFuture;
    }

    /**
     * Synchronized because the field is not volatile; taking the lock makes the latest map
     * assigned by register or unregister visible to the reader.
     */
    public synchronized Map<Byte, DRConsumerDispatcher> getConsumerDispatchers() {
        return m_dispatchers;
    }

    @Override
    public boolean hadBackPressure() {
        // Always false; this connection never reports backpressure.
        return false;
    }

    @Override
    public void fastEnqueue(DeferredSerialization ds) {
        enqueue(ds);
    }

    /**
     * Restart of mispartitioned transactions is disabled, so a mispartitioned status reaches the
     * callback; resetPerPartitionTrackersSync relies on this to see the status and refresh its
     * keys. Any failure, including a cast error or an unknown handle, is logged and the response
     * is lost.
     */
    @Override
    public void enqueue(DeferredSerialization ds) {
        final ClientResponseWork work = (ClientResponseWork) ds;
        try {
            // disable the possibility of restarting mispartitioned txns
            work.setRestartMispartitionedTxn(false);
            work.getSerializedSize();
            processClientResponse(work.getClientResponse());
        } catch (Exception e) {
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
        }
    }

    /**
     * Only a single-buffer array is accepted and forwarded; longer chains throw.
     */
    @Override
    public void enqueue(ByteBuffer[] b) {
        if (b.length == 1) {
            enqueue(b[0]);
        } else {
            throw new UnsupportedOperationException("Buffer chains not supported in DR invocation adapter");
        }
    }

    /**
     * Skips the first four bytes of the buffer before parsing the response; parse or routing
     * failures are logged, not rethrown.
     */
    @Override
    public void enqueue(ByteBuffer b) {
        try {
            ClientResponseImpl resp = new ClientResponseImpl();
            b.position(4);
            resp.initFromBuffer(b);
            processClientResponse(resp);
        } catch (Exception e) {
            log.error("Unable to route bad DR Client Response to correct Dispatcher", e);
        }
    }

    /**
     * The write-accounting and selection methods below are not supported and throw when called.
     */
    @Override
    public int calculatePendingWriteDelta(long now) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOutstandingMessageCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public WriteStream writeStream() {
        return this;
    }

    @Override
    public NIOReadStream readStream() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableReadSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void disableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void enableWriteSelection() {
        throw new UnsupportedOperationException();
    }

    /**
     * This connection has no remote endpoint, so the address methods below return null or -1.
     */
    @Override
    public String getHostnameAndIPAndPort() {
        return null;
    }

    @Override
    public String getHostnameOrIP() {
        return null;
    }

    @Override
    public String getHostnameOrIP(long clientHandle) {
        return getHostnameOrIP();
    }

    @Override
    public int getRemotePort() {
        return -1;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress() {
        return null;
    }

    /**
     * One fixed id shared by every request from this adapter; the per-handle overload returns the
     * same value, and createTransaction passes it with each transaction.
     */
    @Override
    public long connectionId() {
        return Long.MIN_VALUE + 7;
    }

    @Override
    public long connectionId(long clientHandle) {
        return connectionId();
    }

    /**
     * Runs the task at once on the caller's thread instead of queueing it.
     */
    @Override
    public void queueTask(Runnable r) {
        r.run();
    }

    /**
     * Returns null; there is no unregistration future to wait on.
     */
    @Override
    public Future<?> unregister() {
        return null;
    }

}
