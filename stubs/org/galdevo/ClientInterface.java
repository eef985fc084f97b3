// Stands in for the host server's client interface: the connection ids reserved for replay;
// @ExecuteTask on the node's sites;
// invocations from internal adapters and the
// internal connection are run by the system procedures below, on the cluster's in-memory engine
// (jni.ExecutionEngine), and answered on another thread.
//   @GetHashinatorConfig          CONFIG = the current hashinator's config bytes
//   @BalancePartitions            moves a hash range's rows (telling the elastic coordinator's
//                                 listeners), then installs the given hashinator
//   @UpdateSettings               replaces the cluster settings
//   @RestartDRConsumerNT          no DR consumers here: an empty error table
//   @Statistics EXPORT / DRProducerPartition: no export or DR streams here: empty tables
//   @Statistics TOPIC             the TOPIC statistics sources' rows
//   @FetchTopicsGroups, @StoreTopicsGroup, @CommitTopicsGroupOffsets, @FetchTopicsGroupOffsets,
//   @DeleteTopicsGroup, @DeleteExpiredTopicsOffsets: the engine's topics groups and offsets
//                                 (jni.TopicsGroupProcedures)
// Connections bound by the DR consumer's adapters get their answers on their write stream as
// ClientResponseWork, with the invocation's client handle; for them it also runs
//   @ApplyBinaryLogSP / @ApplyBinaryLogMP  the engine applies the producer's binary log(s) to its DR
//                                 tables: END_DRID, SOURCE_UNIQUEID, LOCAL_UNIQUEID, ROW_COUNT,
//                                 LATENCY_NANOS, the idempotency verdict as app status
//   @LoadVoltTableSP / MP         the table's rows into the engine's DR table
//   @ResetDR                      drops the cluster's applied trackers: STATUS, ERR_MSG
//   @ExecuteTask(_SP)             the DR tracker tasks on the engine's applied trackers
//   @Pause / @Resume              the node's operation mode
package org.galdevo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.SyncCallback;
import org.galdevo.elastic.BalancePartitionsListener;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.Settings;
import org.galdevo.sysprocs.BalancePartitionsRequest;

public class ClientInterface {
    private static final VoltLogger log = new VoltLogger("HOST");
    private static final AuthSystem.AuthUser INTERNAL_USER = new AuthSystem.AuthUser("internal", List.of(),
            List.of(org.galdevo.common.Permission.ADMIN));
    public static final long CL_REPLAY_BASE_CID = Long.MIN_VALUE + 100;

    public class InternalConnectionHandler implements org.galdevo.InternalConnectionHandler {
        public boolean callProcedure(Object user, boolean isAdmin, int timeout, SyncCallback cb, String proc,
                Object... args) {
            // The user, admin flag and timeout are ignored in this stub: every call is queued on
            // the worker pool with no permission check and no timeout, and true is always
            // returned, so the caller never sees a refusal or back-pressure.
            m_worker.execute(() -> cb.clientCallback(run(proc, args)));
            return true;
        }

        @Override
        public boolean callProcedure(Object user, boolean isAdmin, int timeout, org.galdevo.client.ProcedureCallback cb,
                String proc, Object... args) {
            m_worker.execute(() -> answer(cb, proc, run(proc, args)));
            return true;
        }

        /** The invocation's partition destination is where the engine would run it; one engine here. */
        @Override
        public boolean callProcedure(Object connection, AuthSystem.AuthUser user, boolean isAdmin,
                StoredProcedureInvocation spi, org.galdevo.catalog.Procedure procedure,
                org.galdevo.client.ProcedureCallback cb, boolean ntPriority, Object backPressure) {
            // The connection, user, procedure, priority and back-pressure arguments are ignored
            // here, and the parameters are handed to run() with the multi-partition id, whatever
            // partition the invocation is routed to.
            m_worker.execute(() -> answer(cb, spi.getProcName(), run(spi.getProcName(), spi.getParams().toArray())));
            return true;
        }

        private void answer(org.galdevo.client.ProcedureCallback cb, String proc, ClientResponse response) {
            try {
                cb.clientCallback(response);
            } catch (Exception e) {
                log.warn("Callback of " + proc + " failed", e);
            }
        }
    }

    private final int m_hostId;
    private final ExecutionEngine m_engine;
    private volatile ClusterSettings m_settings;
    private final Map<Long, SimpleClientResponseAdapter> m_adapters = new ConcurrentHashMap<>();
    private final InternalConnectionHandler m_internal = new InternalConnectionHandler();
    private final ExecutorService m_worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Client interface");
        t.setDaemon(true);
        return t;
    });

    public ClientInterface(int hostId, ExecutionEngine engine, ClusterSettings settings) {
        m_hostId = hostId;
        m_engine = engine;
        m_settings = settings;
    }

    public ClusterSettings getClusterSettings() {
        return m_settings;
    }

    public static final long DR_REPLICATION_NORMAL_BASE_CID = Long.MIN_VALUE + 10000;
    public static final long DR_REPLICATION_SNAPSHOT_BASE_CID = Long.MIN_VALUE + 30000;

    /** A response on its way to an internal connection. */
    public static class ClientResponseWork implements org.voltcore.utils.DeferredSerialization {
        private final ClientResponseImpl m_response;
        private boolean m_restartMispartitionedTxn = true;

        public ClientResponseWork(ClientResponseImpl response) {
            m_response = response;
        }

        public void setRestartMispartitionedTxn(boolean restart) {
            m_restartMispartitionedTxn = restart;
        }

        public ClientResponseImpl getClientResponse() {
            return m_response;
        }

        @Override
        public int getSerializedSize() {
            return 4 + m_response.getSerializedSize();
        }

        @Override
        public void serialize(java.nio.ByteBuffer buf) {
            buf.putInt(m_response.getSerializedSize());
            m_response.flattenToBuffer(buf);
        }
    }

    private final Map<Long, org.voltcore.network.Connection> m_connections = new ConcurrentHashMap<>();
    private final Map<Integer, ExecutorService> m_sites = new ConcurrentHashMap<>();

    /** Binds an internal connection; the repair callback hears of each partition this host leads. */
    public void bindAdapter(org.voltcore.network.Connection adapter, ClientInterfaceRepairCallback repairCallback) {
        m_connections.put(adapter.connectionId(), adapter);
        if (repairCallback != null) {
            // The callback hears at once of every partition the cartographer lists for this host,
            // so repairCompleted runs before bindAdapter returns; this stub never waits for a
            // leader change.
            for (Map.Entry<Integer, Long> site : GaldeVo.instance().getCartographer()
                    .getHostToPartition2HSIdMap().get(m_hostId)) {
                repairCallback.repairCompleted(site.getKey(), site.getValue());
            }
        }
    }

    public void unbindAdapter(org.voltcore.network.Connection adapter) {
        m_connections.remove(adapter.connectionId(), adapter);
    }

    /** Runs @ExecuteTask with these parameters and gives the callback its response. */
    public void callExecuteTaskAsync(SimpleClientResponseAdapter.Callback cb, byte[] params) {
        m_worker.execute(() -> {
            try {
                cb.handleResponse(run("@ExecuteTask", new Object[] { params }, MpInitiator.MP_INIT_PID));
            } catch (Exception e) {
                log.warn("Callback of @ExecuteTask failed", e);
            }
        });
    }

    public void bindAdapter(SimpleClientResponseAdapter adapter, Object repairCallback) {
        m_adapters.put(adapter.connectionId(), adapter);
        // the partition leaders of this host are all in place already
        if (repairCallback instanceof ClientInterfaceRepairCallback) {
            for (Map.Entry<Integer, Long> site : GaldeVo.instance().getCartographer()
                    .getHostToPartition2HSIdMap().get(m_hostId)) {
                ((ClientInterfaceRepairCallback) repairCallback).repairCompleted(site.getKey(), site.getValue());
            }
        }
    }

    /** Runs NT procedures for internal callers; here they are only recorded, as no engine runs them. */
    public class Dispatcher {
        public class InternalAdapterNT {
            public boolean callProcedure(Object user, boolean isAdmin, int timeout,
                    org.galdevo.client.ProcedureCallback cb, String proc, Object[] args) {
                // The procedure is never executed in this stub: whatever its name or arguments,
                // the callback gets SUCCESS with an empty table array on a worker thread.
                log.info("NT procedure " + proc + " " + java.util.Arrays.toString(args) + " recorded; no engine here to run it");
                m_worker.execute(() -> {
                    try {
                        cb.clientCallback(new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, null, new VoltTable[0], null));
                    } catch (Exception e) {
                        log.warn("Callback of " + proc + " failed", e);
                    }
                });
                return true;
            }
        }

        private final InternalAdapterNT m_adapterNT = new InternalAdapterNT();

        public InternalAdapterNT getInternelAdapterNT() {
            return m_adapterNT;
        }
    }

    private final Dispatcher m_dispatcher = new Dispatcher();

    public Dispatcher getDispatcher() {
        return m_dispatcher;
    }

    public InternalConnectionHandler getInternalConnectionHandler() {
        return m_internal;
    }

    public AuthSystem.AuthUser getInternalUser() {
        return INTERNAL_USER;
    }

    /** The system procedure of that name, or null for one the stand-in does not run. */
    public org.galdevo.catalog.Procedure getProcedureFromName(String name) {
        // Only names in SYSTEM_PROCEDURES give a Procedure, with no catalog lookup; user
        // procedures, and procedures that run() does handle such as @ApplyBinaryLogSP or
        // @LoadVoltTableMP, give null in this stub.
        return SYSTEM_PROCEDURES.contains(name) ? new org.galdevo.catalog.Procedure(name) : null;
    }

    public CreateTransactionResult createTransaction(long connectionId, StoredProcedureInvocation invocation, boolean isReadOnly,
            boolean isSinglePartition, boolean isEverySite, int partition, int messageSize, long now) {
        org.voltcore.network.Connection connection = m_connections.get(connectionId);
        if (connection != null) {
            if (partition != MpInitiator.MP_INIT_PID && !GaldeVo.instance().getCartographer().getPartitions().contains(partition)) {
                return CreateTransactionResult.PARTITION_REMOVED;
            }
            // a partition's site runs its transactions one at a time, in the order they came
            m_sites.computeIfAbsent(partition, p -> Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Site P" + p);
                t.setDaemon(true);
                return t;
            })).execute(() -> {
                ClientResponseImpl response = run(invocation.getProcName(), invocation.getParams().toArray(), partition);
                response.setClientHandle(invocation.getClientHandle());
                connection.writeStream().enqueue(new ClientResponseWork(response));
            });
            return CreateTransactionResult.SUCCESS;
        }
        SimpleClientResponseAdapter adapter = m_adapters.get(connectionId);
        if (adapter == null) {
            // An id bound to neither map also gives PARTITION_REMOVED in this stub, and the
            // invocation is neither run nor answered.
            return CreateTransactionResult.PARTITION_REMOVED;
        }
        long start = System.currentTimeMillis();
        m_worker.execute(() -> {
            ClientResponseImpl response = run(invocation.getProcName(), invocation.getParams().toArray());
            response.setClientRoundtrip((int) (System.currentTimeMillis() - start));
            adapter.handleResponse(invocation.getClientHandle(), response);
        });
        return CreateTransactionResult.SUCCESS;
    }

    /**
     * Runs an engine task on the node's sites (params: int task type, the ExecutionEngine.TaskType
     * ordinal, then the task's own parameters); a STATUS row per site, 0 done, -1 unknown task. The
     * elastic change event needs no engine work; the DR protocol version is kept.
     */
    public ClientResponse callExecuteTask(long timeoutMs, byte[] params) throws java.io.IOException, InterruptedException {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(params);
        int taskId = buf.getInt();
        long status = 0;
        // Only three task types are acted on, and any other type gets rows of -1 instead of
        // running; the task runs inline, so timeoutMs is ignored. The row count comes from the
        // cartographer's partition count, not from per-site results: with 2 partitions and
        // SET_DR_PROTOCOL_VERSION the table has two rows of 0.
        if (taskId == ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal()) {
            m_drProtocolVersion = buf.getInt();
        } else if (taskId == ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER.ordinal()) {
            m_engine.resetAppliedTrackers(-1, -1);
        } else if (taskId != ExecutionEngine.TaskType.ELASTIC_CHANGE.ordinal()) {
            status = -1;
        }
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT));
        int sites = Math.max(1, GaldeVo.instance().getCartographer().getPartitionCount());
        for (int i = 0; i < sites; i++) {
            result.addRow(status);
        }
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, null, new VoltTable[] { result }, null);
    }

    /** The DR protocol version the sites were last told to use; -1 before any. */
    private volatile int m_drProtocolVersion = -1;

    /** The topics groups and offsets the engine keeps (its system tables). */
    private final org.galdevo.jni.TopicsGroupProcedures m_topicsGroups = new org.galdevo.jni.TopicsGroupProcedures();

    private static final java.util.Set<String> SYSTEM_PROCEDURES = java.util.Set.of("@GetHashinatorConfig",
            "@BalancePartitions", "@UpdateSettings", "@RestartDRConsumerNT", "@Statistics", "@FetchTopicsGroups",
            "@StoreTopicsGroup", "@CommitTopicsGroupOffsets", "@FetchTopicsGroupOffsets", "@DeleteTopicsGroup",
            "@DeleteExpiredTopicsOffsets");

    private ClientResponseImpl run(String proc, Object[] args) {
        return run(proc, args, MpInitiator.MP_INIT_PID);
    }

    private ClientResponseImpl run(String proc, Object[] args, int partition) {
        long start = System.nanoTime();
        try {
            switch (proc) {
            case "@ApplyBinaryLogSP":
            case "@ApplyBinaryLogMP":
                return applyBinaryLog(proc, args, partition, start);
            case "@LoadVoltTableSP":
                return loadTable(partition, (String) args[1], (VoltTable) args[2]);
            case "@LoadVoltTableMP":
                return loadTable(MpInitiator.MP_INIT_PID, (String) args[0], (VoltTable) args[1]);
            case "@ResetDR": {
                m_engine.resetAppliedTrackers(-1, ((Number) args[0]).intValue());
                VoltTable t = new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT),
                        new VoltTable.ColumnInfo("ERR_MSG", VoltType.STRING));
                t.addRow(VoltSystemProcedure.STATUS_OK, "");
                return success(t);
            }
            case "@ExecuteTask":
                return executeDrTask(java.nio.ByteBuffer.wrap((byte[]) args[0]));
            case "@ExecuteTask_SP": {
                byte[] task = (byte[]) args[1];
                if (task[0] != ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER_SINGLE.ordinal()) {
                    return failure("Unknown task " + task[0]);
                }
                m_engine.resetAppliedTrackers(partition, task[1]);
                return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
            }
            case "@Pause":
            case "@Resume":
                // The mode changes only when the instance is a RealGaldeVo; otherwise the call
                // still answers success and nothing changes.
                if (GaldeVo.instance() instanceof RealGaldeVo) {
                    ((RealGaldeVo) GaldeVo.instance()).setMode(proc.equals("@Pause") ? OperationMode.PAUSED : OperationMode.RUNNING);
                }
                return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
            case "@GetHashinatorConfig": {
                VoltTable t = new VoltTable(new VoltTable.ColumnInfo("CONFIG", VoltType.VARBINARY));
                t.addRow((Object) TheHashinator.getCurrentConfig().configBytes);
                return success(t);
            }
            case "@BalancePartitions":
                return balancePartitions((String) args[0], (byte[]) args[2], (byte[]) args[3], start);
            case "@UpdateSettings":
                // The settings object is replaced whole from the bytes, with no check of the new
                // values in this stub.
                m_settings = new ClusterSettings(Settings.bytesToProperties((byte[]) args[0]));
                return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
            case "@RestartDRConsumerNT":
                // No consumer is restarted here: the answer is always an empty HOST_ID/ERROR
                // table.
                return success(new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                        new VoltTable.ColumnInfo("ERROR", VoltType.STRING)));
            case "@FetchTopicsGroups":
            case "@StoreTopicsGroup":
            case "@CommitTopicsGroupOffsets":
            case "@FetchTopicsGroupOffsets":
            case "@DeleteTopicsGroup":
            case "@DeleteExpiredTopicsOffsets":
                return m_topicsGroups.run(proc, args);
            case "@Statistics":
                if ("TOPIC".equals(args[0])) {
                    VoltTable topics = GaldeVo.instance().getStatsAgent().getStatsAggregate(StatsSelector.TOPIC, false,
                            System.currentTimeMillis());
                    return topics == null ? failure("No TOPIC statistics") : success(topics);
                }
                // EXPORT and DRProducerPartition always answer with their columns and no rows in
                // this stub, whatever streams exist; any selector other than these and TOPIC is a
                // failure.
                if ("EXPORT".equals(args[0])) {
                    return success(new VoltTable(new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                            new VoltTable.ColumnInfo("SOURCE", VoltType.STRING),
                            new VoltTable.ColumnInfo("TARGET", VoltType.STRING),
                            new VoltTable.ColumnInfo("TUPLE_PENDING", VoltType.BIGINT),
                            new VoltTable.ColumnInfo("STATUS", VoltType.STRING)));
                }
                if ("DRProducerPartition".equals(args[0])) {
                    return success(new VoltTable(new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                            new VoltTable.ColumnInfo("REMOTE_CLUSTER_ID", VoltType.BIGINT),
                            new VoltTable.ColumnInfo("LASTQUEUEDDRID", VoltType.BIGINT),
                            new VoltTable.ColumnInfo("LASTACKDRID", VoltType.BIGINT)));
                }
                return failure("Invalid statistics selector " + args[0]);
            default:
                return failure("Procedure " + proc + " was not found");
            }
        } catch (Exception e) {
            log.error("Procedure " + proc + " failed", e);
            return failure(proc + " failed: " + e);
        }
    }

    private ClientResponseImpl balancePartitions(String request, byte[] cookedHashinator, byte[] rangeOwnerships,
            long start) throws Exception {
        VoltTable result = new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT),
                new VoltTable.ColumnInfo("PARTITION_ID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("HOST_ID", VoltType.BIGINT),
                new VoltTable.ColumnInfo("BYTESTRANSFERRED", VoltType.BIGINT),
                new VoltTable.ColumnInfo("CALLTIMENANOS", VoltType.BIGINT),
                new VoltTable.ColumnInfo("TRANSFERTIMENANOS", VoltType.BIGINT),
                new VoltTable.ColumnInfo("ROWSTRANSFERRED", VoltType.BIGINT));
        if (request != null) {
            int pending = ElasticOperationUtils.decompressRangeOwnerships(rangeOwnerships).size();
            for (BalancePartitionsRequest.PartitionPair pair : new BalancePartitionsRequest(new JSONObject(request)).partitionPairs) {
                // A missing destination ends the loop with app status 1 while the status stays
                // SUCCESS; rows moved for earlier pairs stay moved, and the hashinator below is
                // not installed.
                if (!m_engine.hasPartition(pair.destPartition)) {
                    return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 1, "no destination partition",
                            new VoltTable[] { result }, null);
                }
                long transferStart = System.nanoTime();
                List<Long> keys = m_engine.moveRange(pair.srcPartition, pair.destPartition, pair.rangeStart, pair.rangeEnd);
                int rows = keys.size();
                tellListeners(pair, keys);
                long now = System.nanoTime();
                log.info(String.format("@BalancePartitions: range [%d, %d] moved from partition %d to %d, %d rows (%d ranges pending)",
                        pair.rangeStart, pair.rangeEnd, pair.srcPartition, pair.destPartition, rows, pending));
                // BYTESTRANSFERRED is a fixed 8 bytes per moved row in this stub, so 10 rows
                // report 80, and every row is tagged with this host's id.
                result.addRow(0, pair.srcPartition, m_hostId, rows * 8L, now - start, now - transferStart, rows);
            }
        }
        TheHashinator.updateHashinator(new ElasticHashinator(cookedHashinator, true).getConfigBytes());
        return success(result);
    }

    /** The elastic coordinator's listeners hear of the range and of the KV (table 0) rows moved with it. */
    private static void tellListeners(BalancePartitionsRequest.PartitionPair pair, List<Long> keys) {
        if (GaldeVo.instance().getElasticService() == null) {
            return;
        }
        VoltTable tuples = new VoltTable(new VoltTable.ColumnInfo("KEY", VoltType.BIGINT));
        for (long key : keys) {
            tuples.addRow(key);
        }
        for (BalancePartitionsListener listener : ElasticOperationUtils.getElasticCoordinator().getBalancePartitionsListeners()) {
            listener.hashinatorUpdated(pair);
            // Table id 0 is fixed here: listeners only hear of the keys moveRange returned, as a
            // one-column BIGINT table, never of other tables' rows.
            if (listener.isInterested(0, true)) {
                tuples.resetRowPosition();
                listener.onTuplesRemoved(tuples);
            }
            if (listener.isInterested(0, false)) {
                tuples.resetRowPosition();
                listener.onTuplesAdded(tuples);
            }
            listener.release();
        }
    }

    private static ClientResponseImpl success(VoltTable t) {
        return new ClientResponseImpl(ClientResponse.SUCCESS, (byte) 0, null, new VoltTable[] { t }, null);
    }

    private static ClientResponseImpl failure(String message) {
        return new ClientResponseImpl(ClientResponse.GRACEFUL_FAILURE, (byte) 0, null, new VoltTable[0], message);
    }

    private final java.util.concurrent.atomic.AtomicLong m_localUniqueIds = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.List<String> m_applied = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Each binary log apply run here, in order: procedure, partition, and per producer partition its DR ids and rows. */
    public java.util.List<String> getAppliedBinaryLogs() {
        return m_applied;
    }

    /** The DR tables' signature hashes (first 8 bytes of the signature's SHA-1, little-endian). */
    private static Map<Long, String> drTableNames() throws Exception {
        Map<Long, String> names = new java.util.HashMap<>();
        for (org.galdevo.catalog.Table t : GaldeVo.instance().getCatalogContext().database.getTables()) {
            if (t.getIsdred()) {
                java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
                names.put(java.nio.ByteBuffer.wrap(md.digest(t.getSignature().getBytes()))
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong(), t.getTypeName());
            }
        }
        return names;
    }

    /** SP: one producer partition's log; MP: the logs and trackers of each producer partition. */
    private ClientResponseImpl applyBinaryLog(String proc, Object[] args, int partition, long start) throws Exception {
        int clusterId = (Integer) args[1];
        java.util.List<DRConsumerDrIdTracker> trackers = new java.util.ArrayList<>();
        java.util.List<byte[]> logs = new java.util.ArrayList<>();
        if (proc.equals("@ApplyBinaryLogSP")) {
            trackers.add(new DRConsumerDrIdTracker((byte[]) args[3]));
            logs.add((byte[]) args[4]);
        } else {
            for (java.nio.ByteBuffer b : org.galdevo.dr2.BinaryLogHelper.sliceTrackerBufs(java.nio.ByteBuffer.wrap((byte[]) args[3]))) {
                byte[] bytes = new byte[b.remaining()];
                b.get(bytes);
                trackers.add(new DRConsumerDrIdTracker(bytes));
            }
            java.nio.ByteBuffer concat = java.nio.ByteBuffer.wrap((byte[]) args[4]);
            for (int i = concat.getInt(); i > 0; i--) {
                byte[] log = new byte[concat.getInt()];
                concat.get(log);
                logs.add(log);
            }
        }
        Map<Long, String> names = drTableNames();
        DRIdempotencyResult verdict = DRIdempotencyResult.SUCCESS;
        int rows = 0;
        StringBuilder fragments = new StringBuilder();
        for (int i = 0; i < trackers.size(); i++) {
            // homogeneous clusters: producer partition p's part of an MP transaction is partition p's
            int rowPartition = proc.equals("@ApplyBinaryLogSP") ? partition : trackers.get(i).getProducerPartitionId();
            ExecutionEngine.ApplyResult r = m_engine.applyBinaryLog(partition, rowPartition, clusterId, trackers.get(i),
                    logs.get(i), names);
            rows += r.rowCount;
            if (r.result != DRIdempotencyResult.SUCCESS) {
                verdict = r.result;
            }
            fragments.append(' ').append(trackers.get(i).toShortString()).append(' ').append(r.result)
                    .append(" rows ").append(r.rowCount);
        }
        m_applied.add(proc + " on P" + partition + " from C" + clusterId + ":" + fragments);
        DRConsumerDrIdTracker last = trackers.get(trackers.size() - 1);
        long sourceUniqueId = proc.equals("@ApplyBinaryLogSP") ? last.getLastSpUniqueId() : last.getLastMpUniqueId();
        VoltTable t = org.galdevo.dr2.DRInvocationAdapter.createBinaryLogResultTable(last.getLastDrId(), sourceUniqueId,
                (m_localUniqueIds.incrementAndGet() << 14) | (partition & 16383), rows, System.nanoTime() - start);
        return new ClientResponseImpl(ClientResponse.SUCCESS, verdict.id(), null, new VoltTable[] { t }, null);
    }

    /** A table of VARBINARY rows (the binary log's row form) into the engine's DR table on pid. */
    private final java.util.List<String> m_loaded = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Each table load run here (a sync snapshot's chunks), in order: table, partition, rows. */
    public java.util.List<String> getLoadedTables() {
        return m_loaded;
    }

    private ClientResponseImpl loadTable(int pid, String name, VoltTable table) {
        java.util.List<byte[]> rows = new java.util.ArrayList<>();
        table.resetRowPosition();
        while (table.advanceRow()) {
            rows.add((byte[]) table.get(0));
        }
        m_engine.loadDR(pid, name, rows);
        m_loaded.add(name + " on P" + pid + ": " + rows.size() + " rows");
        return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
    }

    /** The DR tracker tasks (4-byte task type, then the task's bytes). */
    private ClientResponseImpl executeDrTask(java.nio.ByteBuffer task) throws Exception {
        if (!task.hasRemaining()) {
            // no task: done once the transactions before it are
            return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
        }
        int type = task.getInt();
        Map<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker>>> all = m_engine.getAppliedTrackers();
        if (type == ExecutionEngine.TaskType.JAVA_GET_DRID_TRACKER.ordinal()) {
            int clusterFilter = task.getInt();
            java.util.Set<Integer> pids = new java.util.HashSet<>();
            for (int i = task.getInt(); i > 0; i--) {
                pids.add(task.getInt());
            }
            VoltTable t = new VoltTable(new VoltTable.ColumnInfo("PARTITION_ID", VoltType.INTEGER),
                    new VoltTable.ColumnInfo("DATA", VoltType.VARBINARY));
            synchronized (m_engine) {
                for (Map.Entry<Integer, Map<Integer, Map<Integer, DRConsumerDrIdTracker>>> site : all.entrySet()) {
                    io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.buffer();
                    long lastSp = Long.MIN_VALUE;
                    long lastMp = Long.MIN_VALUE;
                    int clusters = 0;
                    io.netty.buffer.ByteBuf body = io.netty.buffer.Unpooled.buffer();
                    for (Map.Entry<Integer, Map<Integer, DRConsumerDrIdTracker>> cluster : site.getValue().entrySet()) {
                        if ((clusterFilter != -1 && cluster.getKey() != clusterFilter) || cluster.getValue().isEmpty()) {
                            continue;
                        }
                        clusters++;
                        body.writeByte(cluster.getKey()).writeChar(cluster.getValue().size());
                        int n = 0;
                        for (int pid : cluster.getValue().keySet()) {
                            n += pids.isEmpty() || pids.contains(pid) ? 1 : 0;
                        }
                        body.writeChar(n);
                        for (Map.Entry<Integer, DRConsumerDrIdTracker> p : cluster.getValue().entrySet()) {
                            DRConsumerDrIdTracker tr = p.getValue();
                            lastSp = Math.max(lastSp, tr.getLastSpUniqueId());
                            lastMp = Math.max(lastMp, tr.getLastMpUniqueId());
                            if (pids.isEmpty() || pids.contains(p.getKey())) {
                                body.writeInt(p.getKey());
                                DRConsumerDrIdTracker.DRSiteDrIdTracker site2 = DRConsumerDrIdTracker.createSiteTracker(-1,
                                        tr.getFirstDrId(), tr.getLastSpUniqueId(), tr.getLastMpUniqueId(), p.getKey());
                                site2.mergeTracker(tr);
                                site2.serialize(body);
                            }
                        }
                    }
                    if (clusters == 0) {
                        continue;
                    }
                    buf.writeLong(lastSp).writeLong(lastMp).writeByte(clusters).writeBytes(body);
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    t.addRow(site.getKey(), bytes);
                }
            }
            return success(t);
        }
        if (type == ExecutionEngine.TaskType.SET_MERGED_DRID_TRACKER.ordinal()) {
            io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.wrappedBuffer(task);
            Map<Integer, Map<Integer, DRConsumerDrIdTracker>> merged = new java.util.TreeMap<>();
            for (int c = buf.readInt(); c > 0; c--) {
                Map<Integer, DRConsumerDrIdTracker> cluster = merged.computeIfAbsent(buf.readInt(), k -> new java.util.TreeMap<>());
                for (int n = buf.readInt(); n > 0; n--) {
                    int pid = buf.readInt();
                    DRConsumerDrIdTracker tr = DRConsumerDrIdTracker.createBufferTracker(Long.MIN_VALUE, Long.MIN_VALUE, pid);
                    tr.mergeTracker(new DRConsumerDrIdTracker.DRSiteDrIdTracker(buf, false));
                    cluster.put(pid, tr);
                }
            }
            synchronized (m_engine) {
                for (int site : GaldeVo.instance().getCartographer().getPartitions()) {
                    Map<Integer, Map<Integer, DRConsumerDrIdTracker>> s = all.computeIfAbsent(site, k -> new java.util.TreeMap<>());
                    merged.forEach((c, ps) -> {
                        Map<Integer, DRConsumerDrIdTracker> copy = new java.util.TreeMap<>();
                        ps.forEach((pid, tr) -> copy.put(pid, new DRConsumerDrIdTracker(tr)));
                        s.put(c, copy);
                    });
                }
            }
            return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
        }
        if (type == ExecutionEngine.TaskType.RESET_DR_APPLIED_TRACKER.ordinal()) {
            m_engine.resetAppliedTrackers(-1, -1);
            return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
        }
        if (type == ExecutionEngine.TaskType.INIT_DRID_TRACKER.ordinal()) {
            // the producer clusters and their partition counts; trackers are made as logs arrive
            return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
        }
        return failure("Unknown task " + type);
    }

    /** The node's execution engine (its in-memory tables). */
    public ExecutionEngine getExecutionEngine() {
        return m_engine;
    }
}
