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
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.settings.ClusterSettings;
import org.galdevo.settings.Settings;
import org.galdevo.sysprocs.BalancePartitionsRequest;

public class ClientInterface {
    private static final VoltLogger log = new VoltLogger("HOST");
    private static final String INTERNAL_USER = "internal";
    public static final long CL_REPLAY_BASE_CID = Long.MIN_VALUE + 100;

    public class InternalConnectionHandler {
        public boolean callProcedure(Object user, boolean isAdmin, int timeout, SyncCallback cb, String proc,
                Object... args) {
            m_worker.execute(() -> cb.clientCallback(run(proc, args)));
            return true;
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

    public Object getInternalUser() {
        return INTERNAL_USER;
    }

    public boolean createTransaction(long connectionId, StoredProcedureInvocation invocation, boolean isReadOnly,
            boolean isSinglePartition, boolean isEverySite, int partition, int messageSize, long now) {
        SimpleClientResponseAdapter adapter = m_adapters.get(connectionId);
        if (adapter == null) {
            return false;
        }
        long start = System.currentTimeMillis();
        m_worker.execute(() -> {
            ClientResponseImpl response = run(invocation.getProcName(), invocation.getParams().toArray());
            response.setClientRoundtrip((int) (System.currentTimeMillis() - start));
            adapter.handleResponse(invocation.getClientHandle(), response);
        });
        return true;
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
        if (taskId == ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal()) {
            m_drProtocolVersion = buf.getInt();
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

    private ClientResponseImpl run(String proc, Object[] args) {
        long start = System.nanoTime();
        try {
            switch (proc) {
            case "@GetHashinatorConfig": {
                VoltTable t = new VoltTable(new VoltTable.ColumnInfo("CONFIG", VoltType.VARBINARY));
                t.addRow((Object) TheHashinator.getCurrentConfig().configBytes);
                return success(t);
            }
            case "@BalancePartitions":
                return balancePartitions((String) args[0], (byte[]) args[2], (byte[]) args[3], start);
            case "@UpdateSettings":
                m_settings = new ClusterSettings(Settings.bytesToProperties((byte[]) args[0]));
                return success(new VoltTable(new VoltTable.ColumnInfo("STATUS", VoltType.BIGINT)));
            case "@RestartDRConsumerNT":
                return success(new VoltTable(new VoltTable.ColumnInfo("HOST_ID", VoltType.INTEGER),
                        new VoltTable.ColumnInfo("ERROR", VoltType.STRING)));
            case "@Statistics":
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

    /** The node's execution engine (its in-memory tables). */
    public ExecutionEngine getExecutionEngine() {
        return m_engine;
    }
}
