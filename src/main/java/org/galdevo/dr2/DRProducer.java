/*
 * Runs the producer side of DR replication on one dedicated thread: other threads hand it work
 * through m_taskQueue, and its run loop executes those tasks and then asks the connection
 * interface to dispatch data for every active consumer reader. It keeps a DR log stream per
 * partition (an empty stream while nothing replicates, a binary log once a conversation exists), a
 * reader set per consumer cluster, cached consumer connection metadata, and the sync snapshot
 * gateway used to seed a new consumer. Startup runs in a fixed order: construct,
 * startAndWaitForGlobalAgreement scans saved conversation files and starts the thread,
 * initialStatesConverged rebuilds recovered streams and opens the start barrier, initForSite adds
 * each partition, then completeInitialization and startListening finish recovery and enable the
 * network. Conversations are persisted in checksummed .dcf files so a recovered cluster can resume
 * them.
 */
package org.galdevo.dr2;

import static org.galdevo.dr2.DRCtrlRespFailure.*;

import com.google_voltpatches.common.base.Charsets;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.ImmutableSet;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;
import com.google_voltpatches.common.util.concurrent.FutureCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.hadoop_voltpatches.util.PureJavaCrc32C;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.voltcore.network.VoltNetworkPool;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.voltcore.zk.SynchronizedStatesManager;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.CommandLog;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.DRLogSegmentId;
import org.galdevo.DRProducerNodeStats;
import org.galdevo.DRProducerStatsBase;
import org.galdevo.DRRoleStats;
import org.galdevo.ProducerDRGateway;
import org.galdevo.SnapshotTableInfo;
import org.galdevo.StatsSelector;
import org.galdevo.TheHashinator;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.VoltZK;
import org.galdevo.catalog.Cluster;
import org.galdevo.catalog.DRCatalogCommands;
import org.galdevo.catalog.DRCatalogDiffEngine;
import org.galdevo.catalog.Database;
import org.galdevo.catalog.Table;
import org.galdevo.client.ClientResponse;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.dr2.InvocationBuffer.InvocationBufferSerializer;
import org.galdevo.dr2.ProducerDRState.ConversationInfo;
import org.galdevo.dr2.ProducerDRState.ConversationsSummary;
import org.galdevo.dr2.ProducerDRState.DRStateMachineResponseHandler;
import org.galdevo.dr2.snapshot.StreamingDRPartitionStreamReader;
import org.galdevo.dr2.snapshot.SyncSnapshotGateway;
import org.galdevo.elastic.ElasticCoordinator;
import org.galdevo.elastic.ElasticOperationStateException;
import org.galdevo.elastic.ElasticOperationUtils;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.jni.ExecutionEngine;
import org.galdevo.pmsg.DRAgent;
import org.galdevo.pmsg.DRAgent.CtrlProtoResponse;
import org.galdevo.sysprocs.saverestore.SnapshotUtil;
import org.galdevo.utils.BinaryDeque;
import org.galdevo.utils.MiscUtils;
import org.galdevo.utils.PbdSegmentName;
import org.galdevo.utils.VoltFile;
import org.galdevo.utils.VoltTrace;
import org.galdevo.utils.VoltTrace.TraceEventBatch;

/**
 * The thread's run loop is the executor for every Runnable placed on m_taskQueue, so methods
 * marked as a TASK, and every queued lambda below, run here and can touch the plain (non-volatile,
 * unsynchronized) maps and flags without locking. Public entry points that are called from other
 * threads mostly just queue a task, and some of them then block on a FutureTask until this thread
 * has run it.
 */
public class DRProducer extends Thread implements ProducerDRGateway {
    private static final VoltLogger drLog = new VoltLogger("DR");
    private static final VoltLogger consoleLog = new VoltLogger("CONSOLE");

    /*
     * Maximum number of invocation buffers queued on this producer before site threads block.
     */
    private static final int MAX_QUEUE_PERMIT_NUM = Integer.getInteger("DR_MAX_QUEUE_PERMIT", 40000);

    /**
     * Read once from a system property and passed as the timeout of callExecuteTask in
     * setDRProtocolVersion; the default is 30,000 milliseconds, so a caller can block that long
     * before the call fails.
     */
    private static final int MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS
            = Integer.getInteger("MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS", 30_000);

    /**
     * Shared by all producers in the process; the pool size is max(2, availableProcessors / 4), so
     * 16 processors give 4 single-thread executors and 4 processors still give 2.
     */
    private static final ExecutorService m_compressionPool[];
    static {
        int threadCount = Math.max(2, CoreUtils.availableProcessors() / 4);
        m_compressionPool = new ExecutorService[threadCount];
        for (int ii = 0; ii < threadCount; ii++) {
            m_compressionPool[ii] = CoreUtils.getSingleThreadExecutor("DR Buffer Compression - " + ii);
        }
    }
    /**
     * Maps a partition to a fixed executor by modulo, so with 4 executors partition 9 always lands
     * on executor 1; because each executor has one thread, the buffers of a given partition are
     * compressed in the order they were submitted.
     */
    public static ExecutorService getCompressionExecutor(int partitionId) {
        return m_compressionPool[partitionId % m_compressionPool.length];
    }

    /**
     * Set by a task queued from dropLocal and read by isDropLocal on other threads, hence
     * volatile; deactivateDRProducer clears it after logging that the cluster has left the mesh.
     */
    private volatile boolean m_dropLocal = false;

    /**
     * Holds one retrieval of all three stats kinds, so the node, partition and cluster stats
     * sources can be served from a single getStats call instead of three round trips through the
     * task queue.
     */
    private class DRProducerStatsTriad {
        List<DRProducerClusterStats> clusterStats;
        Collection<DRProducerNodeStats> nodeStats;
        List<PartitionDRStats> partitionStats;

        public DRProducerStatsTriad(List<DRProducerClusterStats> clusterStats,
                Collection<DRProducerNodeStats> nodeStats,
                List<PartitionDRStats> partitionStats) {
            this.clusterStats = clusterStats;
            this.nodeStats = nodeStats;
            this.partitionStats = partitionStats;
        }
    }
    /**
     * Shared cache between the three stats sources: the node and cluster sources leave it filled
     * when they fetch it and clear it when they find it already filled, while the partition source
     * always clears it after use, so the next request cycle starts with a fresh retrieval.
     */
    private DRProducerStatsTriad m_lastRetrievedStats = null;

    public boolean isDropLocal() {
        return this.m_dropLocal;
    }

    /**
     * Partition stats use row keys that are plain indexes into m_stats, and updateStatsRow turns
     * each index back into the PartitionDRStats entry it names.
     */
    private class PartitionStatsSource extends DRProducerStatsBase.DRProducerPartitionStatsBase {
        List<PartitionDRStats> m_stats;

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            // Only non-interval stats are supported; every source here throws for interval
            // requests rather than returning stale or partial data.
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            // A request will ask for a single row first
            // Do the stats retriving on the first request only
            if (m_lastRetrievedStats == null) {
                // getStats blocks until the producer thread has gathered the stats, or returns
                // disabled defaults when the thread is not running.
                m_lastRetrievedStats = DRProducer.this.getStats();
            }
            // The finally clears the cache after the iterator is built, so the list is kept in
            // m_stats but the next call starts with a new retrieval.
            try {
                m_stats = DRProducer.this.m_lastRetrievedStats.partitionStats;
                return buildIterator();
            } finally {
                m_lastRetrievedStats = null;
            }
        }

        /**
         * Yields the Integers 0 to size-1 of the current m_stats list; for three partition rows
         * the keys are 0, 1 and 2, and next throws NoSuchElementException past the end.
         */
        private Iterator<Object> buildIterator() {
            return new Iterator<Object> () {
                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < m_stats.size();
                }

                @Override
                public Object next() {
                    if (index < m_stats.size()) {
                        return index++;
                    } else {
                        throw new NoSuchElementException();
                    }
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }};
        }

        @Override
        protected void updateStatsRow(Object rowKey, Object rowValues[]) {
            super.updateStatsRow(rowKey, rowValues);
            int rowIndex = (Integer) rowKey;
            assert(rowIndex >= 0);
            assert(rowIndex < m_stats.size());
            PartitionDRStats stat = m_stats.get(rowIndex);
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = stat.clusterId;
            rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = stat.consumerClusterId;
            rowValues[columnNameToIndex.get("PARTITION_ID")] = stat.partition;
            rowValues[columnNameToIndex.get("STREAMTYPE")] = stat.streamType;
            rowValues[columnNameToIndex.get("TOTALBYTES")] = stat.totalBytes;
            rowValues[columnNameToIndex.get("TOTALBYTESINMEMORY")] = stat.totalBytesInMemory;
            rowValues[columnNameToIndex.get("TOTALBUFFERS")] = stat.totalBuffers;
            rowValues[columnNameToIndex.get("LASTQUEUEDDRID")] = stat.lastQueuedDRId;
            rowValues[columnNameToIndex.get("LASTACKDRID")] = stat.lastAckedDRId;
            rowValues[columnNameToIndex.get("LASTQUEUEDTIMESTAMP")] = stat.lastQueuedTimestamp;
            rowValues[columnNameToIndex.get("LASTACKTIMESTAMP")] = stat.lastAckedTimestamp;
            rowValues[columnNameToIndex.get("QUEUE_GAP")] = stat.queueGap;
            rowValues[columnNameToIndex.get("ISSYNCED")] = stat.synced;
            rowValues[columnNameToIndex.get("MODE")] = stat.mode;
            rowValues[columnNameToIndex.get("CONNECTION_STATUS")] = stat.connectionStatus;
        }
    }

    /**
     * Node stats use the DRProducerNodeStats objects themselves as row keys, one per consumer
     * cluster, or a single placeholder row when there is none.
     */
    private class NodeStatsSource extends DRProducerStatsBase.DRProducerNodeStatsBase {
        Collection<DRProducerNodeStats> m_stats;

        @Override
        protected void updateStatsRow(Object rowKey, Object[] rowValues) {
            super.updateStatsRow(rowKey, rowValues);
            DRProducerNodeStats nodeStats = (DRProducerNodeStats) rowKey;
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = nodeStats.clusterId;
            rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = nodeStats.consumerClusterId;
            rowValues[columnNameToIndex.get("STATE")] = nodeStats.state.toString();
            rowValues[columnNameToIndex.get("SYNCSNAPSHOTSTATE")] = nodeStats.syncSnapshotState;
            rowValues[columnNameToIndex.get("ROWSINSYNCSNAPSHOT")] = nodeStats.rowsInSyncSnapshot;
            rowValues[columnNameToIndex.get("ROWSACKEDFORSYNCSNAPSHOT")] = nodeStats.rowsAckedForSyncSnapshot;
            rowValues[columnNameToIndex.get("QUEUEDEPTH")] = nodeStats.queueDepth;
            // The remote creation timestamp is multiplied by 1000 before it is reported, so a
            // stored value of 1,700 is shown as 1,700,000.
            rowValues[columnNameToIndex.get("REMOTECREATIONTIMESTAMP")] = nodeStats.remoteCreationTs * 1000;
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            // A request will ask for a single row first
            // Do the stats retriving on the first request only
            if (m_lastRetrievedStats == null) {
                // First request of a cycle: fetch and keep the triad cached so another source in
                // the same cycle can reuse it.
                m_lastRetrievedStats = DRProducer.this.getStats();
                m_stats = DRProducer.this.m_lastRetrievedStats.nodeStats;
                return buildIterator();
            } else {
                // Cache already filled by another source: consume it and clear it in the finally
                // so the following cycle fetches again.
                try {
                    m_stats = DRProducer.this.m_lastRetrievedStats.nodeStats;
                    return buildIterator();
                } finally {
                    m_lastRetrievedStats = null;
                }
            }
        }

        private Iterator<Object> buildIterator() {
            // The iterator wraps the collection's own iterator, so rows come out in the
            // collection's order.
            final Iterator<DRProducerNodeStats> iter = m_stats.iterator();
            return new Iterator<Object>() {
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }
                @Override
                public Object next() {
                    return iter.next();
                }
            };
        }
    }

    /**
     * Cluster stats produce one row per consumer cluster that has a recorded last failure, as
     * built by getClusterDRStatsInternal.
     */
    private class ClusterStatsSource extends DRProducerStatsBase.DRProducerClusterStatsBase {
        List<DRProducerClusterStats> m_stats;

        @Override
        protected void updateStatsRow(Object rowKey, Object[] rowValues) {
            DRProducerClusterStats clusterStats = (DRProducerClusterStats) rowKey;
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = clusterStats.clusterId;
            rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = clusterStats.consumerClusterId;
            rowValues[columnNameToIndex.get("STATE")] = clusterStats.state.toString();
            rowValues[columnNameToIndex.get("LASTFAILURE")] = clusterStats.lastErrorCode;
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            // A request will ask for a single row first
            // Do the stats retriving on the first request only
            if (m_lastRetrievedStats == null) {
                // Same fetch-or-consume scheme as the node source: the first source to run keeps
                // the cache, the second one clears it.
                m_lastRetrievedStats = DRProducer.this.getStats();
                m_stats = DRProducer.this.m_lastRetrievedStats.clusterStats;
                return buildIterator();
            } else {
                try {
                    m_stats = DRProducer.this.m_lastRetrievedStats.clusterStats;
                    return buildIterator();
                } finally {
                    m_lastRetrievedStats = null;
                }
            }
        }

        private Iterator<Object> buildIterator() {
            final Iterator<DRProducerClusterStats> iter = m_stats.iterator();
            return new Iterator<Object>() {
                @Override
                public boolean hasNext() {
                    return iter.hasNext();
                }
                @Override
                public Object next() {
                    return iter.next();
                }
            };
        }
    }

    /**
     * A single permit: whichever of initialStatesConverged and blockOnDRStateConvergence acquires
     * it first sets m_shutdown to false and opens the start barrier, so that happens only once.
     */
    private final Semaphore m_setupPermit = new Semaphore(1);
    /**
     * run waits on this latch before entering its loop; shutdown also counts it down so a thread
     * that never got set up can still exit.
     */
    private final CountDownLatch m_startBarrier = new CountDownLatch(1);
    // Tasks executed on the DR producer thread
    final LinkedBlockingQueue<Runnable> m_taskQueue = new LinkedBlockingQueue<>();
    /**
     * Each InvocationBufferTask takes one permit when it is built, on the offering thread, and
     * gets it back through the buffer queue callback or through discard; when all permits (40,000
     * by default) are held, further offers block the site threads.
     */
    private final Semaphore m_queuePermit = new Semaphore(MAX_QUEUE_PERMIT_NUM);
    /**
     * Used for the persistent elastic-operation blocker nodes created during recovery or
     * activation and removed on deactivation.
     */
    private final ZooKeeper m_zk;

    /**
     * Created by enableNetwork and nulled by closeNetwork; many tasks use a non-null value as the
     * sign that DR networking is currently enabled.
     */
    VoltNetworkPool m_network = null;
    DRProducerConnectionInterface m_connectionInterface = null;
    /**
     * The port stays -1 while listening is disabled; updateCatalog only replaces it when the
     * network is not already running.
     */
    int m_drListenPort = -1;
    String m_portInterface;

    /**
     * Taken from the catalog and narrowed to a byte; it prefixes PBD nonces and conversation file
     * names and is the cluster component of the DR ids built here.
     */
    final byte m_producerClusterId;
    // Does the current configuration enable DR
    private boolean m_drListeningEnabled;

    // Set when a reset of all replication has been requested
    private volatile boolean m_resetAllInitiated;

    /**
     * The readers one consumer cluster uses, keyed by partition id; isSyncingSnapshot is true
     * while the readers come from the sync snapshot gateway and false once they read the normal DR
     * log.
     */
    public static class ClusterStreamReaders {
        public long consumerCreationId;
        public boolean isSyncingSnapshot;
        public TreeMap<Integer, DRPartitionStreamReader> readers;

        public ClusterStreamReaders(long consumerCreationId, boolean isSyncingSnapshot) {
            this.consumerCreationId = consumerCreationId;
            this.isSyncingSnapshot = isSyncingSnapshot;
            this.readers = new TreeMap<>();
        }
    }

    /**
     * Keyed by consumer cluster id; the run loop walks every reader in it on each iteration, so a
     * cluster appears here only once its readers are ready to be dispatched.
     */
    private final TreeMap<Byte, ClusterStreamReaders> m_activeClusterStreamReaders = new TreeMap<>();
    /**
     * Holds every partition stream, including the dangling ones, which appear in both this map and
     * m_danglingPartitionStreams.
     */
    private final TreeMap<Integer, DRPartitionStream> m_partitionStreams = new TreeMap<>();
    // Streams of partitions that have DR log files but no local site
    private final TreeMap<Integer, DRPartitionStream> m_danglingPartitionStreams = new TreeMap<>();
    /**
     * Both stay -1 until every local partition has reported a command-logged MP unique id; after
     * that they name the partition with the oldest durable MP unique id and that id, which bounds
     * how far MP buffers may be released.
     */
    private int m_lastPartitionBlockingMpBuffers = -1;
    private long m_lastUniqueIdBlockingMpBuffers = -1;
    // Last command logged MP unique id of each partition
    private final HashMap<Integer, Long> m_perPartitionDurableMpUniqueIds = new HashMap<>();
    /**
     * Incremented once per initForSite and decremented on decommission; it sizes the sync latch in
     * forceAllBuffersToDisk and tells setCommandLoggedUniqueId when every partition has reported.
     */
    int m_sitesPerHost = 0;
    /**
     * Starts true so that, if shutdown opens the start barrier before setup has happened, run
     * skips its loop and goes straight to cleanup.
     */
    private volatile boolean m_shutdown = true;

    private final File m_drLogDir;
    private final File m_snapshotDir;
    /**
     * Compiled by createConversationFilePattern for this cluster id, so only this cluster's .dcf
     * files are recognized and kept.
     */
    private final Pattern m_conversationsPattern; // for the conversations files

    private DRCatalogCommands m_catalogCommands = null;

    /**
     * Written through setActive and read through isActive from any thread; run clears it when an
     * unexpected error breaks replication.
     */
    private volatile boolean m_active = false;

    // Checking whether command log replay is completed or not
    private boolean m_commandLogReplayComplete = false;
    private final Mode m_mode;
    /**
     * True only when command logging is enabled and asynchronous; new streams then start with
     * durable unique ids of 0 instead of Long.MAX_VALUE.
     */
    private final boolean m_asyncCommandLogEnabled;

    /**
     * Starts from the constructor argument and is later replaced by elastic partition count
     * changes and by query, which reads the cartographer's count.
     */
    private int m_configuredPartitions;

    // reusable SHA-1 hash
    private MessageDigest m_md = null;

    /**
     * Rebuilt from the catalog at construction and on every catalog update;
     * getSignatureToTableNames hands out the current immutable map.
     */
    private ImmutableMap<Long, String> m_signatureToNames;

    /**
     * Prefix of this host's member name in the per-host states manager, and of the names
     * collectLocalNodeInfo checks with isActiveMember.
     */
    private static final String s_HostPrefix = "Host_";
    private SynchronizedStatesManager m_perHostStatesManager;
    final ProducerDRState m_stateMachine;
    /**
     * Cached per connected consumer cluster: the creation id and protocol version are fixed when
     * the entry is made, while the recovery id and the set of connected nodes change with connects
     * and disconnects.
     */
    private class ConsumerClusterMetadata {
        final long m_creationId;
        final int m_protocolVersion;
        long m_recoveryId;
        Set<HostAndPort> m_nodeInfo;

        private ConsumerClusterMetadata(long creationId, int protocolVersion, long recoveryId) {
            m_creationId = creationId;
            m_protocolVersion = protocolVersion;
            m_recoveryId = recoveryId;
        }

        /**
         * Creates the node set lazily and ignores null; the return value is true only when the
         * node was not already present, which connect uses to decide whether to announce a
         * topology change.
         */
        public boolean addNodeInfo(HostAndPort nodeInfo) {
            if (nodeInfo == null) {
                return false;
            }
            if (m_nodeInfo == null) {
                m_nodeInfo = new HashSet<>();
            }
            return m_nodeInfo.add(nodeInfo);
        }

        /**
         * Returns false when either the set or the argument is null, so a disconnect from a node
         * that never connected changes nothing.
         */
        public boolean removeNodeInfo(HostAndPort nodeInfo) {
            if (m_nodeInfo == null || nodeInfo == null) {
                return false;
            }
            return m_nodeInfo.remove(nodeInfo);
        }

        @Override
        public String toString() {
            return "(" + m_creationId + ", " + m_protocolVersion + ", " + m_recoveryId + ")";
        }
    }

    // Connected consumer clusters (a cache of consumer cluster metadata)
    private final Map<Byte, ConsumerClusterMetadata> m_connectedConsumerClusters = new HashMap<>();

    /**
     * Filled from the converged state during recovery and used by initForSite to pick the stream
     * type; startListening moves it into m_activeConsumerClusters and sets it to null.
     */
    private Map<Byte, ConversationInfo> m_initialConversations = new HashMap<>();
    // Active consumer clusters (conversations that have started and the stream readers on all
    // partition streams have started)
    private final Map<Byte, ConversationInfo> m_activeConsumerClusters = new HashMap<>();
    /**
     * One entry per consumer cluster whose last connect or request outcome has been recorded; this
     * map is what the cluster stats rows are built from, and entries are removed when a
     * conversation is removed.
     */
    private final Map<Byte, DRCtrlRespFailure> m_lastReportedFailure = new HashMap<>();

    // Indicate the current DR is in SYNC SNAPSHOT mode, and should reject sync snapshot request until the current one
    // expires and the sync snapshot stream data is discarded from the queues.
    boolean m_rejectSnapshotRequests = false;
    // Indicate the snapshot request is being processed (across different consumer clusters)
    private boolean m_snapshotRequestInProgress = false;
    /**
     * Set while a StartCursor request is with the state machine and cleared by
     * DRStartCursorRequestResponseHandler, so only one such request is processed at a time.
     */
    private boolean m_startCursorInProgress = false;

    /**
     * -1 means no version has been negotiated yet; connect then adopts the first consumer's
     * version, and deactivation resets it to -1.
     */
    private int m_activeProtocolVersion = -1;
    private final ClientInterface m_ci;

    // This is the gateway for generating a synchronization snapshot
    private SyncSnapshotGateway m_snapshotGateway = null;
    // Keep track the receipt of snapshot finishes from individual partitions, which helps identify when to transition
    // back to regular DR stream invocations.
    private final Map<Byte, Set<Integer>> m_snapshotFinishes = new HashMap<>();

    /**
     * Fed with each ack's average row latency per partition and consulted through
     * getTargetRowCount.
     */
    private final DRBufferSizeTuner m_bufferSizeTuner = new DRBufferSizeTuner();

    // Truncation points of each partition, used to truncate the DR log of each partition on recover
    private ImmutableMap<Integer, Long> m_truncationPoints = null;
    // Starting DR sequence numbers of each partition, used on rejoin
    private ImmutableMap<Integer, Long> m_rejoinStartDRSNs = null;

    /**
     * A FileFilter used only for its side effects while the DR log directory is listed: PBD
     * segment files register their partition as dangling, this cluster's conversation files are
     * left alone, and any other file is deleted.
     */
    private class PartitionStreamInitializer implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            PbdSegmentName pbdSegName = PbdSegmentName.parseFile(drLog, pathname);
            Matcher conversationsMatcher = m_conversationsPattern.matcher(pathname.getName());
            if (pbdSegName.m_nonce != null) {
                // PBD nonces have the form clusterId_partitionId, so a nonce of 3_12 yields
                // partition 12.
                int partitionId = parsePartitionFromPbdNonce(pbdSegName.m_nonce);
                // Could be a non-local partition; it is kept as a dangling stream
                if (partitionId >= m_configuredPartitions
                    && partitionId != MpInitiator.MP_INIT_PID) {
                    drLog.warn("DR log file for P" + partitionId
                            + " found but configured partition count is " + m_configuredPartitions);
                }
                // A null placeholder is stored here; initialStatesConverged replaces it with a
                // real stream for each recorded partition once the scan is over.
                m_danglingPartitionStreams.put(partitionId, null);
            } else if (!conversationsMatcher.matches()) {
                if (!pathname.delete()) {
                    drLog.warn("Failed to remove unrecognized file " + pathname.getAbsolutePath());
                } else {
                    drLog.info("Deleted unrecognized file: " + pathname.getAbsolutePath());
                }
            }
            return false; // We are not really filtering, just acting on the pathname
        }
    }

    /**
     * Deletes every regular file in the directory it is applied to and leaves subdirectories
     * alone; failures are only logged.
     */
    private static class DRFileCleaner implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isFile()) {
                if (!pathname.delete()) {
                    drLog.warn("Failed to remove stale DR file " + pathname.getAbsolutePath());
                }
            }
            return false;
        }
    }

    /**
     * Keeps the newest valid conversations file: a file counts only if it matches the pattern,
     * passes readConversationsFile, and its revision in the name equals the one inside; with valid
     * files 5_r3.dcf and 5_r7.dcf, the summary ends up holding revision 7.
     */
    static class LatestConversationsFinder implements FileFilter {
        private final Pattern m_pattern;
        private final ConversationsSummary m_details;

        LatestConversationsFinder(Pattern pattern, ConversationsSummary details) {
            m_pattern = pattern;
            m_details = details;
        }

        @Override
        public boolean accept(File pathname) {
            Matcher matcher = m_pattern.matcher(pathname.getName());
            ConversationsSummary conv = null;
            // The file is read and checksum-verified before the revision in its name is parsed, so
            // a corrupt file is skipped even when its name looks right.
            if (matcher.matches() && (conv = readConversationsFile(pathname)) != null) {
                try {
                    int revision = Integer.parseInt(matcher.group(1));
                    if (revision < 0) {
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Got conversation file with negative version/revision number");
                        }
                    } else if (revision != conv.m_conversationsRevision) {
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Got conversation file with inconsistent filename and content");
                        }
                    } else if (revision > m_details.m_conversationsRevision) {
                        m_details.m_conversationsRevision = conv.m_conversationsRevision;
                        m_details.m_activeProtocolVersion = conv.m_activeProtocolVersion;
                        m_details.m_conversations = conv.m_conversations;
                        m_details.m_resetConversations = conv.m_resetConversations;
                    }
                } catch (NumberFormatException e) {
                    if (drLog.isDebugEnabled()) {
                        drLog.debug("Got conversation file with invalid version number", e);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Debug logging happens only when the value actually changes; the assignment itself is
     * unconditional.
     */
    void setActiveProtocolVersion(int protocolVersion) {
        if (drLog.isDebugEnabled() && protocolVersion != m_activeProtocolVersion) {
            drLog.debug("Setting active protocol version from " + m_activeProtocolVersion + " to " + protocolVersion);
        }
        m_activeProtocolVersion = protocolVersion;
    }

    // Read the conversations summary from a file
    private static ConversationsSummary readConversationsFile(File file) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                                                            Charsets.UTF_8));
            PureJavaCrc32C crc = new PureJavaCrc32C();

            String revisionLine = br.readLine();
            if (revisionLine == null) {
                throw new IOException("Revision number line not found");
            }

            // Only the line text is fed to the checksum, matching writeConversationsSummary, which
            // also leaves out the newline.
            crc.update(revisionLine.getBytes(Charsets.UTF_8));
            int revision = Integer.parseInt(revisionLine);

            long savedChecksum = 0;
            boolean readChecksum = false;

            String jsonLine = br.readLine();
            if (jsonLine == null) {
                throw new IOException("Conversation information JSON line not found");
            }
            crc.update(jsonLine.getBytes(Charsets.UTF_8));

            // A missing checksum line is not an error by itself, but readChecksum stays false and
            // the file is then rejected below.
            String checksumLine = br.readLine();
            if (checksumLine != null) {
                savedChecksum = Long.parseLong(checksumLine);
                readChecksum = true;
                String nextLine = br.readLine();
                if (nextLine != null) {
                    throw new IOException("Unexpected lines found after checksum");
                }
            }

            if (!readChecksum || savedChecksum != crc.getValue()) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Checksum not found or did not match for conversation file " + file);
                }
                return null;
            }

            ConversationsSummary retval = new ConversationsSummary();
            JSONObject summaryJSON = new JSONObject(jsonLine);

            int activeProtocolVersion = summaryJSON.getInt("activeProtocolVersion");
            JSONArray conversationsJSON = summaryJSON.getJSONArray("conversations");
            Map<Byte, ConversationInfo> conversations = new HashMap<>();
            int conversationCount = conversationsJSON.length();
            for (int i = 0; i < conversationCount; i++) {
                JSONObject conversation = conversationsJSON.getJSONObject(i);
                // Cluster ids are written as JSON integers and narrowed back to byte here.
                byte clusterId = (byte)conversation.getInt("clusterId");
                ConversationInfo conversationInfo = new ConversationInfo(conversation);
                conversations.put(clusterId, conversationInfo);
            }

            JSONObject resetConversationsJSON = summaryJSON.getJSONObject("resetConversations");
            Map<Byte, Long> resetConversations = new HashMap<>();
            // Reset conversations are keyed by the cluster id written as a decimal string, so a
            // key of "4" becomes cluster 4.
            Iterator<String> resetConversationsIterator = resetConversationsJSON.keys();
            while (resetConversationsIterator.hasNext()) {
                String clusterId = resetConversationsIterator.next();
                resetConversations.put(Byte.valueOf(clusterId), resetConversationsJSON.getLong(clusterId));
            }

            retval.m_conversationsRevision = revision;
            retval.m_activeProtocolVersion = activeProtocolVersion;
            retval.m_conversations = conversations;
            retval.m_resetConversations = resetConversations;
            return retval;
        } catch (IOException e) {
            drLog.warn("Unexpected error trying to read conversation file " + file + ". Ignoring.", e);
        } catch (JSONException e) {
            drLog.warn("Unexpected error trying to parse conversation information in " + file + ". Ignoring.", e);
        } catch (NumberFormatException e) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("Invalid conversation file contents in " + file + ". Ignoring.", e);
            }
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Error closing conversation file", e);
                }
            }
        }
        return null;
    }

    /**
     * The file name is clusterId_r<revision>.dcf, for example 2_r14.dcf, which
     * m_conversationsPattern recognizes; a write failure breaks all replication because the
     * conversations on disk could no longer be trusted on recovery.
     */
    void writeConversationsFile(int revision, Map<Byte, ConversationInfo> conversations,
                                Map<Byte, Long> resetConversations) {
        File file = new File(m_drLogDir, m_producerClusterId + "_r" + revision + ".dcf");
        try {
            writeConversationsFile(file, revision, m_activeProtocolVersion, conversations, resetConversations);
        } catch (IOException | JSONException e) {
            drLog.warn("Breaking replication because writing the conversation file failed: " + e.getMessage());
            m_stateMachine.breakAllReplication();
        }
    }

    /**
     * Writes the summary and then its checksum line, and forces the channel to disk before
     * closing, so a file that exists after a crash is complete and verifiable.
     */
    static void writeConversationsFile(File file, int revision, int activeProtocolVersion,
                                       Map<Byte, ConversationInfo> conversations,
                                       Map<Byte, Long> resetConversations)
        throws IOException, JSONException {
        FileOutputStream fos = new FileOutputStream(file);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        try {
            long checksum = writeConversationsSummary(bw, revision, activeProtocolVersion, conversations, resetConversations);
            bw.write(String.valueOf(checksum));
            bw.newLine();
            bw.flush();
            fos.getChannel().force(true);
        } finally {
            bw.close();
        }
    }

    static long writeConversationsSummary(BufferedWriter bw, int revision, int activeProtocolVersion,
                                          Map<Byte, ConversationInfo> conversations,
                                          Map<Byte, Long> resetConversations)
        throws IOException, JSONException {
        return writeConversationsSummary(bw, Integer.toString(revision), activeProtocolVersion, conversations, resetConversations);
    }

    /**
     * Writes the revision line and the JSON line and returns the CRC32C of their UTF-8 bytes; the
     * caller must append that value as the third line for readConversationsFile to accept the
     * file.
     */
    static long writeConversationsSummary(BufferedWriter bw, String revision, int activeProtocolVersion,
                                          Map<Byte, ConversationInfo> conversations,
                                          Map<Byte, Long> resetConversations)
        throws IOException, JSONException {
        PureJavaCrc32C crc = new PureJavaCrc32C();
        crc.update(revision.getBytes(Charsets.UTF_8));
        bw.write(revision);
        bw.newLine();

        JSONStringer stringer = new JSONStringer();
        stringer.object();

        stringer.key("activeProtocolVersion").value(activeProtocolVersion);

        stringer.key("conversations");
        stringer.array();
        // Each conversation is written as an object holding clusterId plus whatever fields
        // ConversationInfo.toJSON adds, the same object readConversationsFile hands back to the
        // ConversationInfo constructor.
        for (Map.Entry<Byte, ConversationInfo> entry : conversations.entrySet()) {
            stringer.object();
            stringer.key("clusterId").value(entry.getKey());
            entry.getValue().toJSON(stringer);
            stringer.endObject();
        }
        stringer.endArray();

        stringer.key("resetConversations");
        stringer.object();
        for (Map.Entry<Byte, Long> entry : resetConversations.entrySet()) {
            stringer.key(entry.getKey().toString()).value(entry.getValue());
        }
        stringer.endObject();

        stringer.endObject();

        String summaryJSONStr = stringer.toString();
        crc.update(summaryJSONStr.getBytes(Charsets.UTF_8));
        bw.write(summaryJSONStr);
        bw.newLine();

        return crc.getValue();
    }

    /**
     * listFiles is used only to drive the filter over each entry; a RuntimeException caused by an
     * IOException inside the filter is turned back into a checked IOException for the caller.
     */
    private void scanPersistentFiles(VoltFile drLogDir, FileFilter actor) throws IOException {
        try {
            drLogDir.listFiles(actor);
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IOException) {
                throw new IOException(e);
            } else {
                throw e;
            }
        }
    }

    /*
     * Go through all of the tables and build a map from table signature hash to name
     */
    private void buildHashToTableNameMap(Cluster cluster) {
        // Only tables flagged for DR are hashed; the hash is the first eight bytes of the SHA-1 of
        // the table signature read as a little-endian long.
        Database db = cluster.getDatabases().get("database");
        ImmutableMap.Builder<Long, String> bldr = ImmutableMap.<Long,String>builder();
        for (Table table : db.getTables()) {
            if (table.getIsdred()) {
                // The digest is shared across tables and calls, so it is reset before each table
                // to keep one signature's bytes from leaking into the next hash.
                m_md.reset();
                m_md.update(table.getSignature().getBytes());
                ByteBuffer bb = ByteBuffer.wrap(m_md.digest());
                // This is what the hash function does so this little endian thing works
                bb.order(ByteOrder.LITTLE_ENDIAN);
                Long hash = bb.getLong();
                bldr.put(hash, table.getTypeName());
            }
        }
        m_signatureToNames = bldr.build();
    }

    /**
     * Sets up fields, the DR log directory, the per-host state manager, the state machine and the
     * three stats sources, but does not start the thread; startAndWaitForGlobalAgreement does
     * that.
     */
    public DRProducer(File drLogDir, File snapshotDir, Mode mode, boolean active,
            int configuredPartitions, int configuredHosts)
        throws IOException, RuntimeException
    {
        super("DRProducer");

        m_drLogDir = drLogDir;
        VoltFile realDrLogDir = new VoltFile(m_drLogDir.getAbsolutePath());
        m_snapshotDir = snapshotDir;
        m_mode = mode;
        m_active = active;
        m_configuredPartitions = configuredPartitions;
        GaldeVoInterface instance = GaldeVo.instance();
        CommandLog commandLog = instance.getCommandLog();
        // Asynchronous command logging means enabled and not synchronous; with no command log at
        // all, streams start as fully durable.
        m_asyncCommandLogEnabled = commandLog.isEnabled() && ! commandLog.isSynchronous();
        m_ci = instance.getClientInterface();
        m_catalogCommands = null;

        // SHA-1 is needed for the table signature map, so its absence stops the process.
        try {
            m_md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            assert(false);
            System.exit(-1);
        }

        final Cluster cluster = instance.getCatalogContext().cluster;

        buildHashToTableNameMap(cluster);

        m_producerClusterId = (byte) cluster.getDrclusterid();
        m_drListeningEnabled = cluster.getDrproducerenabled();
        m_zk = instance.getHostMessenger().getZK();
        String hostIdStr = s_HostPrefix + instance.getHostMessenger().getHostId();
        SynchronizedStatesManager statesManager = null;
        try {
            // If the state manager cannot be created, null is stored and still handed to
            // ProducerDRState.
            statesManager = new SynchronizedStatesManager(instance.getHostMessenger().getZK(),
                    "/db/synchronized_states", "PER_HOST_DR_STATES", hostIdStr);
        } catch (KeeperException | InterruptedException e) {
            statesManager = null;
        }

        m_perHostStatesManager = statesManager;
        m_conversationsPattern = createConversationFilePattern(m_producerClusterId);
        // Creates only the last directory level; an existing directory must be both readable and
        // writable or construction fails.
        if (!realDrLogDir.exists()) {
            if (!realDrLogDir.mkdir()) {
                throw new IOException("Cannot create invocation buffer overflow directory");
            }
        } else {
            if (!realDrLogDir.canRead() || !realDrLogDir.canWrite()) {
                throw new IOException("Invocation buffer overflow directory does not have read or write permissions");
            }
        }
        m_stateMachine = new ProducerDRState(m_perHostStatesManager,
                "DR_PRODUCER_STATES", drLog, this, configuredHosts);
        // All three stats sources are registered under id 0 and read through the shared
        // m_lastRetrievedStats cache.
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRPRODUCERNODE,
                                                              0,
                                                              new NodeStatsSource());
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRPRODUCERPARTITION,
                                                              0,
                                                              new PartitionStatsSource());
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRPRODUCERCLUSTER,
                                                              0,
                                                              new ClusterStatsSource());
    }

    // This method is for testing
    DRPartitionStreamReader getDRPartitionStreamReadersForTest(byte clusterId, int partitionId) {
        return m_activeClusterStreamReaders.get(clusterId).readers.get(partitionId);
    }

    /**
     * Joins cluster and partition with an underscore: cluster 2, partition 5 gives "2_5".
     */
    static String createPBDNonce(byte producerClusterId, int partitionId) {
        return producerClusterId + "_" + partitionId;
    }

    static int parsePartitionFromPbdNonce(String nonce) {
        // Takes everything after the last underscore, so "2_5" yields 5; a nonce without a number
        // there throws NumberFormatException.
        return Integer.parseInt(nonce.substring(nonce.lastIndexOf('_') + 1));
    }

    static Pattern createConversationFilePattern(byte producerClusterId) {
        // For cluster 2 this matches names such as 2_r14.dcf, and group 1 captures the revision
        // digits "14".
        return Pattern.compile(producerClusterId + "_r(\\d+)\\.dcf");
    }

    /**
     * Used when DR is not enabled at startListening: every dangling stream left from recovery is
     * removed from m_partitionStreams and its log deleted, then the dangling map is emptied.
     */
    private void deleteRecoveredDRLogs() throws IOException {
        for (DRPartitionStream danglingPartitionStream : m_danglingPartitionStreams.values()) {
            m_partitionStreams.remove(danglingPartitionStream.getPartitionId());
            danglingPartitionStream.delete();
            drLog.info("Deleted DR log for non-local partition "
                    + danglingPartitionStream.getPartitionId());
        }
        m_danglingPartitionStreams.clear();
    }

    /**
     * Errors while listing or deleting are dropped, since the files are being discarded anyway.
     */
    private void cleanupAllDRFiles() {
        VoltFile realDrLogDir = new VoltFile(m_drLogDir.getAbsolutePath());
        try {
             scanPersistentFiles(realDrLogDir, new DRFileCleaner());
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Called once the cluster-wide DR state has converged. When listening is enabled it recovers
     * or clears local state, rewrites the conversations file and opens the start barrier;
     * otherwise the state must be DR_DISABLED and every DR file is deleted.
     */
    void initialStatesConverged(ProducerDRState.StateChange currentState) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Ready to initialize DR with state " + currentState.toString());
        }
        if (m_drListeningEnabled) {
            if (currentState.m_status == ProducerDRState.DR_STATUS.DR_DISABLED) {
                // The local listening configuration and the converged state disagree, so
                // replication is broken instead of recovered.
                breakReplication(null);
                return;
            }
            assert(currentState.m_status == ProducerDRState.DR_STATUS.NO_SNAPSHOT
                    || currentState.m_status == ProducerDRState.DR_STATUS.ACTIVE_SNAPSHOT);
            // Without conversations there is nothing to resume, so any DR files left on disk are
            // deleted and no version is assumed.
            if (currentState.m_conversations.isEmpty()) {
                assert(currentState.m_status == ProducerDRState.DR_STATUS.NO_SNAPSHOT);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Initialized active protocol version to uninitialized state in the absence of conversations");
                }
                m_activeProtocolVersion = -1;
                cleanupAllDRFiles();
            } else {
                m_activeProtocolVersion = currentState.m_activeProtocolVersion;
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Recovered active protocol version to " + m_activeProtocolVersion);
                }

                m_initialConversations.putAll(currentState.m_conversations);
                // A recovered sync snapshot is treated as expired: new snapshot requests are
                // rejected until startListening proposes discarding it.
                if (currentState.m_status == ProducerDRState.DR_STATUS.ACTIVE_SNAPSHOT) {
                    m_rejectSnapshotRequests = true;
                }
                VoltFile realDrLogDir = new VoltFile(m_drLogDir.getAbsolutePath());
                PartitionStreamInitializer partitionStreamInitializer = new PartitionStreamInitializer();
                try {
                    scanPersistentFiles(realDrLogDir, partitionStreamInitializer);
                    // Each dangling partition found by the scan gets a real stream; since
                    // conversations exist, addPartitionStream creates a binary log stream and also
                    // puts it into m_partitionStreams, starting it as durable unless command
                    // logging is asynchronous.
                    for (int partitionId : m_danglingPartitionStreams.keySet()) {
                        m_danglingPartitionStreams.put(partitionId, addPartitionStream(partitionId, currentState.m_conversations,
                            m_asyncCommandLogEnabled ? 0 : Long.MAX_VALUE,
                            m_asyncCommandLogEnabled ? 0 : Long.MAX_VALUE));
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Initialized old DR log for P" + partitionId);
                        }
                    }
                } catch (IOException e) {
                    drLog.warn("Recovery of existing DR log files failed");
                }
                drLog.info("DR logging is active because DR log files from a previous " +
                        "invocation of GaldeVo exist");
                GaldeVo.instance().setReplicationActive(true);
            }

            // Rewrites the converged conversations under their revision so a later recovery can
            // find them, except in NEW mode.
            if (m_mode != Mode.NEW) {
                writeConversationsFile(currentState.m_conversationsRevision,
                                       currentState.m_conversations,
                                       currentState.m_resetConversations);
            }

            // A recovered conversation whose protocol version is below 8 blocks elastic operations
            // through a persistent blocker node, as activation does for the same versions.
            if (m_mode == Mode.RECOVER &&
                m_activeProtocolVersion != -1 && m_activeProtocolVersion < 8) {
                VoltZK.createActionBlocker(m_zk, VoltZK.no_elastic_blocker, CreateMode.PERSISTENT,
                                           drLog, "block elastic operation request");
            }

            // If blockOnDRStateConvergence already took the permit, the barrier is open and this
            // only logs.
            if (m_setupPermit.tryAcquire()) {
                m_shutdown = false;
                m_startBarrier.countDown();
            } else {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Bypassed DR Start Barrier");
                }
            }
        } else {
            assert(currentState.m_status == ProducerDRState.DR_STATUS.DR_DISABLED);
            cleanupAllDRFiles();
        }
    }

    @Override
    public Pair<Byte, List<MeshMemberInfo>> getInitialConversations() {
        assert(m_initialConversations != null);
        List<MeshMemberInfo> list = new ArrayList<>(m_initialConversations.size());
        byte dataSource = -1;
        for (Map.Entry<Byte, ConversationInfo> e : m_initialConversations.entrySet()) {
            ConversationInfo info = e.getValue();
            if (info.m_isSnapshotSource) {
                dataSource = e.getKey();
            }
            list.add(MeshMemberInfo.createFromHostStrings(e.getKey(), info.m_clusterCreationId,
                                                          info.m_clusterPartitionCount,
                                                          info.m_clusterProtocolVersion,
                                                          info.m_clusterNodeInfo));
        }
        return Pair.of(dataSource, list);
    }

    @Override
    public Map<Long, String> getSignatureToTableNames() {
        return m_signatureToNames;
    }

    /**
     * When DR listening is disabled no convergence callback opens the barrier, so it is opened
     * here; otherwise the caller waits until initialStatesConverged opens it, or returns on
     * interrupt.
     */
    private void blockOnDRStateConvergence() {
        if (!m_drListeningEnabled) {
            if (m_setupPermit.tryAcquire()) {
                m_shutdown = false;
                m_startBarrier.countDown();
            }
        } else {
            try {
                m_startBarrier.await();
            } catch (InterruptedException e) {
                return; // must be shutting down
            }
        }
    }

    /**
     * Replies never advertise a version below 7: an unset version of -1 gives 7 and a version of 8
     * gives 8.
     */
    int protocolVersionForReply() {
        return Math.max(m_activeProtocolVersion, 7);
    }

    @Override
    public boolean setDRProtocolVersion(int drVersion) {
        ClientResponse response;

        try {
            // Twelve bytes are allocated but only the first eight are written; the rest stay zero
            // in the array sent.
            ByteBuffer params = ByteBuffer.allocate(12);
            params.putInt(ExecutionEngine.TaskType.SET_DR_PROTOCOL_VERSION.ordinal());
            params.putInt(drVersion);
            response = m_ci.callExecuteTask(MAX_SET_DR_PROTOCOL_TIMEOUT_MILLIS, params.array());
        } catch (IOException e) {
            drLog.warn("Failed to serialized DR protocol version parameters for command logging", e);
            return false;
        } catch (InterruptedException e) {
            drLog.warn("Fail to set DR protocol due to an InterruptedException", e);
            return false;
        } catch (Exception e) {
            drLog.warn("Fail to set DR protocol due to an unexpected exception", e);
            return false;
        }

        if (response == null || response.getStatus() != ClientResponse.SUCCESS) {
            return false;
        }
        VoltTable[] results = response.getResults();
        assert((results != null) && (results.length == 1));
        while (results[0].advanceRow()) {
            long resultStatus = results[0].getLong("STATUS");
            if (resultStatus != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a sync snapshot placeholder to each snapshot partition's log; these partitions must
     * hold binary log streams, which activation guarantees for local partitions.
     */
    private void openReaderForSyncSnapshot(ImmutableSet<Integer> snapshotPartitions)
        throws IOException {
        try {
            for (int partitionId : snapshotPartitions) {
                ((DRBinaryLogPartitionStream)m_partitionStreams.get(partitionId)).addSyncSnapshotPlaceholder();
            }
        } catch (IOException e) {
            drLog.warn("Failed to create sync snapshot placeholder for log files", e);
            throw e;
        }
    }

    /**
     * Registers conversations into the active set. A cluster that was already active is being
     * re-established, so its old readers are removed from every partition stream and from the
     * active reader map before the new entry replaces it.
     */
    private void registerNewConversation(Map<Byte, ConversationInfo> conversations) {
        for (byte clusterId : conversations.keySet()) {
            if (m_activeConsumerClusters.containsKey(clusterId)) {
                // The conversation is being re-established, drop the old stream readers
                for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                    partitionStream.removeDRStreamReader(clusterId);
                }
                ClusterStreamReaders streamReaders = m_activeClusterStreamReaders.remove(clusterId);
                if (streamReaders != null) {
                    streamReaders.readers.clear();
                }
            }
        }

        m_activeConsumerClusters.putAll(conversations);

        for (Map.Entry<Byte, ConversationInfo> conv : conversations.entrySet()) {
            byte clusterId = conv.getKey();
            long creationId = conv.getValue().m_clusterCreationId;
            // A new conversation clears any earlier failure for that cluster in the stats.
            updateLastFailure(clusterId, DRCtrlRespFailure.NONE);
            ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
            // The connection cache already describes this same cluster incarnation, so its
            // recovery id and node set are kept.
            if (metadata != null && metadata.m_creationId == creationId) {
                continue;
            }
            if (metadata != null) {
                drLog.warn("Overwriting connection cache cluster " + clusterId + "/" + metadata.m_creationId
                        + " with cluster " + clusterId + "/" + creationId
                        + " that we are adding to connected consumer cluster set.");
            }
            // A missing or stale cache entry is replaced with recovery id 0 and the conversation's
            // protocol version.
            m_connectedConsumerClusters.put(clusterId, new ConsumerClusterMetadata(
                    creationId, conv.getValue().m_clusterProtocolVersion, 0));
            drLog.info("Added cluster " + clusterId + "/" + creationId + " to active consumer cluster set.");
        }
    }

    /**
     * Attaches a reader for every listed partition to each new consumer. Without a snapshot those
     * readers become the cluster's active set; with a snapshot they stay attached to the partition
     * streams, to be picked up later by switchActiveDRPartitionStreamReader, while the gateway's
     * readers serve the cluster meanwhile.
     */
    private void startNewConversation(Map<Byte, ConversationInfo> conversations, boolean doSnapshot,
                                      Set<Integer> normalReaderPartitions)
        throws IOException {
        // We always create normal stream readers, except on sync snapshot
        Map<Byte, ClusterStreamReaders> normalStreamReaders = null;
        if (!doSnapshot) {
            normalStreamReaders = new TreeMap<Byte, ClusterStreamReaders>();
            for (Map.Entry<Byte, ConversationInfo> entry : conversations.entrySet()) {
                normalStreamReaders.put(entry.getKey(),
                        new ClusterStreamReaders(entry.getValue().m_clusterCreationId, false));
            }
        }
        for (int partitionId : normalReaderPartitions) {
            DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
            try {
                for (Map.Entry<Byte, ConversationInfo> entry : conversations.entrySet()) {
                    byte clusterId = entry.getKey();
                    // Partitions come from m_partitionStreams' keys, so the stream looked up here
                    // exists.
                    DRPartitionStreamReader normalReader = partitionStream.addDRStreamReader(clusterId,
                            entry.getValue().m_clusterCreationId);
                    if (!doSnapshot) {
                        normalStreamReaders.get(clusterId).readers.put(partitionId, normalReader);
                    }
                }
            } catch (IOException e) {
                drLog.warn("Failed to create binary log partition stream reader", e);
                throw e;
            }
        }
        if (doSnapshot) {
            // Register newly added clusters and their local partitions with the snapshot gateway
            for (Map.Entry<Byte, ConversationInfo> entry : conversations.entrySet()) {
                byte clusterId = entry.getKey();
                m_activeClusterStreamReaders.put(clusterId,
                        m_snapshotGateway.registerCluster(clusterId, entry.getValue().m_clusterCreationId));
                // An empty finish set is created per cluster; reportSnapshotCompletion fills it as
                // partitions finish.
                m_snapshotFinishes.put(clusterId, new HashSet<Integer>());
            }
        } else {
            m_activeClusterStreamReaders.putAll(normalStreamReaders);
        }
    }

    /**
     * Removes whole consumer clusters. If the set covers every cluster with active readers, for
     * example removing {2, 3} when {2, 3} are active, the whole producer is deactivated first,
     * which clears the shared maps; removing only {2} takes the per-cluster path.
     */
    void removeConversationSync(Set<Byte> clusterIdSet) {
        if (Sets.difference(m_activeClusterStreamReaders.keySet(), clusterIdSet).isEmpty()) {
            deactivateDRProducer();
        }

        for (byte clusterId : clusterIdSet) {
            // It is possible that we removes a stream before it fully establishes
            m_activeConsumerClusters.remove(clusterId);
            m_lastReportedFailure.remove(clusterId);
            ClusterStreamReaders streamReaders = m_activeClusterStreamReaders.remove(clusterId);
            if (streamReaders != null) {
                streamReaders.readers.clear();
            }

            // Release all resources held for this cluster
            Set<DRPartitionStream> copy = new HashSet<DRPartitionStream>(m_partitionStreams.values());
            // Every stream is flushed without fsync before readers are removed and logs deleted;
            // this blocks until the sync latch is released.
            forceAllBuffersToDisk(true);
            for (DRPartitionStream partitionStream : copy) {
                // remove the cluster stream reader
                if (partitionStream.removeDRStreamReader(clusterId)) {
                    int partitionId = partitionStream.getPartitionId();
                    long lastDurableSpUniqueId = partitionStream.getLastDurableSpUniqueId();
                    long lastDurableMpUniqueId = partitionStream.getLastDurableMpUniqueId();
                    try {
                        partitionStream.delete();
                    } catch (IOException e) {
                        drLog.error("Deletion of DR log for P" + partitionId
                                + " failed after disable");
                    }
                    if (m_danglingPartitionStreams.remove(partitionId) == null) {
                        m_partitionStreams.put(partitionId,
                            new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId));
                    } else {
                        m_partitionStreams.remove(partitionId);
                    }
                }
            }
            drLog.info("Removed cluster " + clusterId + " from active consumer cluster set.");

            // Also remove sync support for this cluster
            if (m_snapshotGateway != null && m_snapshotGateway.deregisterCluster(clusterId)) {
                m_snapshotGateway.discardSyncSnapshot();
                m_snapshotGateway.shutdown();
                m_snapshotGateway = null;
            }
            m_snapshotFinishes.remove(clusterId);
        }
    }

    /**
     * Queues the removal and runs completionTask right after it, on the producer thread.
     */
    void removeConversationAsync(final Set<Byte> clusterIdSet, final Runnable completionTask) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                removeConversationSync(clusterIdSet);
                completionTask.run();
            }
        });
    }

    /**
     * Registers the conversations; if replication was not yet active, the proposer blocks elastic
     * operations for versions below 8 and sets the protocol version, and every node swaps its
     * streams to binary logs. The snapshot gateway is then set up if asked, readers are attached,
     * and replication is marked active. Any failure is thrown to the caller.
     */
    void addNewConversationsSync(int activeProtocolVersion, TreeMap<Byte, ConversationInfo> conversations,
                                 boolean doSnapshot, boolean setupForSnapshot, boolean isSnapshotProposer)
        throws Exception {
        boolean wasReplicationActive = GaldeVo.instance().getReplicationActive();
        registerNewConversation(conversations);
        if (!wasReplicationActive) {
            if (isSnapshotProposer) {
                if (activeProtocolVersion < 8) {
                    String blockError = VoltZK.createActionBlocker(m_zk, VoltZK.no_elastic_blocker, CreateMode.PERSISTENT,
                                                                   drLog, "block elastic operation request");

                    if (blockError != null) {
                        throw new Exception("Failed to activate DR because the requested " +
                                            "protocol version does not support elastic " +
                                            "modification during DR but there is an elastic " +
                                            "modification being requested");
                    }
                }

                if (!setDRProtocolVersion(activeProtocolVersion)) {
                    throw new IOException("Failed to activate DR because DR protocol version failed to be set");
                }
            }

            try {
                activateDR();
            } catch (IOException e) {
                throw new IOException("Failed to activate DR because log files cannot be created", e);
            }
        }
        if (setupForSnapshot) {
            // Build the data structure for the first remote cluster only.
            byte consumerClusterId = conversations.firstKey();
            ConversationInfo convInfo = conversations.get(consumerClusterId);
            int consumerClusterPartitionCount = convInfo.m_clusterPartitionCount;
            // Only partitions with a local site take part in the snapshot, so dangling partitions
            // are subtracted.
            Set<Integer> localPartitions = new HashSet<Integer>(m_partitionStreams.keySet());
            localPartitions.removeAll(m_danglingPartitionStreams.keySet());
            ImmutableSet<Integer> snapshotPartitions = ImmutableSet.<Integer>copyOf(localPartitions);

            initializeSnapshotGateway(consumerClusterId, consumerClusterPartitionCount, snapshotPartitions);
            openReaderForSyncSnapshot(snapshotPartitions);
        }
        Set<Integer> normalReaderPartitions = new HashSet<Integer>(m_partitionStreams.keySet());
        // Dangling partitions get normal readers only when no snapshot is being done, since a
        // snapshot consumer reads just local partitions.
        if (doSnapshot) {
            normalReaderPartitions.removeAll(m_danglingPartitionStreams.keySet());
        }
        startNewConversation(conversations, doSnapshot, normalReaderPartitions);
        if (!wasReplicationActive) {
            GaldeVo.instance().setReplicationActive(true);
        }
    }

    void addNewConversationsAsync(
            final int activeProtocolVersion,
            final TreeMap<Byte, ConversationInfo> conversations,
            final boolean doSnapshot,
            final boolean setupForSnapshot,
            final boolean isSnapshotProposer,
            final Runnable completionTask,
            final Runnable failureTask) {
        // On failure the message and cause are logged and only failureTask runs; completionTask
        // runs only after a full success.
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    addNewConversationsSync(activeProtocolVersion, conversations,
                            doSnapshot, setupForSnapshot, isSnapshotProposer);
                    completionTask.run();
                } catch (Exception e) {
                    drLog.warn(e.getMessage(), e.getCause());
                    failureTask.run();
                    return;
                }
            }
        });
    }

    void notifyOfGlobalSnapshotDiscard() {
        // Clears the rejection flag and closes the gateway on the producer thread, so later
        // snapshot requests can be accepted again.
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                m_rejectSnapshotRequests = false;
                if (m_snapshotGateway != null) {
                    m_snapshotGateway.shutdown();
                    m_snapshotGateway = null;
                }
            }
        });
    }

    /**
     * Package-private so the gateway construction can be replaced; it binds the gateway to this
     * producer, the state machine, the snapshot directory and the first consumer cluster.
     */
    SyncSnapshotGateway createSnapshotGateway(byte consumerClusterId, int consumerClusterPartitionCount,
                                              ImmutableSet<Integer> snapshotPartitions) {
        return new SyncSnapshotGateway.SyncSnapshotGatewayImpl(this, m_stateMachine,
                m_snapshotDir.getPath(), GaldeVo.instance().getClusterCreateTime(), m_producerClusterId,
                snapshotPartitions,
                consumerClusterId, consumerClusterPartitionCount);
    }

    /**
     * An empty conversation map gives an EmptyDRPartitionStream, otherwise a binary log stream in
     * m_drLogDir that queues its work on m_taskQueue; either way it replaces any earlier stream
     * for the partition.
     */
    private DRPartitionStream addPartitionStream(int partitionId,
        Map<Byte, ConversationInfo> activeConsumerClusters,
        long lastDurableSpUniqueId, long lastDurableMpUniqueId)
            throws IOException {
        DRPartitionStream partitionStream;
        if (activeConsumerClusters.isEmpty()) {
            partitionStream = new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId);
        } else {
            partitionStream = new DRBinaryLogPartitionStream(partitionId, m_producerClusterId, m_mode,
                    lastDurableSpUniqueId, lastDurableMpUniqueId, m_taskQueue,
                    m_drLogDir, createBufferQueueCallback());
        }
        m_partitionStreams.put(partitionId, partitionStream);
        return partitionStream;
    }

    /**
     * Each completed buffer add, successful or failed, releases exactly one queue permit, matching
     * the one taken in InvocationBufferTask's constructor; a failure also breaks all replication.
     */
    protected FutureCallback<Integer> createBufferQueueCallback() {
        return new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (drLog.isTraceEnabled()) {
                    // Zero available permits means site threads were blocked in offer, so the
                    // release below lets one continue.
                    if (m_queuePermit.availablePermits() == 0) {
                        drLog.trace("Site threads are now unblocked on DR compression!");
                    }
                }
                m_queuePermit.release();
            }

            @Override
            public void onFailure(Throwable t) {
                drLog.error("Error adding invocation buffer to set", t);
                m_stateMachine.breakAllReplication();
                m_queuePermit.release();
            }
        };
    }

    @Override
    public void startAndWaitForGlobalAgreement() throws IOException {
        boolean checkForBestConversation = true;
        VoltFile realDrLogDir = new VoltFile(m_drLogDir.getAbsolutePath());
        if (m_mode != Mode.RECOVER) {
            checkForBestConversation = false;
        } else {
            // find the conversations file with the latest revision
            LatestConversationsFinder lastConversation =
                    new LatestConversationsFinder(m_conversationsPattern, m_stateMachine.m_latestLocalConversations);
            scanPersistentFiles(realDrLogDir, lastConversation);
        }
        start();
        m_stateMachine.initialize(m_drListeningEnabled, checkForBestConversation);
        blockOnDRStateConvergence();
    }

    @Override
    public void completeInitialization() {
        if (m_mode != Mode.RECOVER && m_mode != Mode.REJOIN) {
            return;
        }
        m_taskQueue.offer(() -> {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                try {
                    // In RECOVER with cached truncation points, binary logs are cut back to them;
                    // the MP partition gets -1 when it has no entry.
                    if (m_mode == Mode.RECOVER && m_truncationPoints != null && partitionStream instanceof DRBinaryLogPartitionStream) {
                        Long truncationPoint = m_truncationPoints.get(partitionStream.getPartitionId());
                        if (partitionStream.getPartitionId() == MpInitiator.MP_INIT_PID && truncationPoint == null) {
                            truncationPoint = -1L;
                        }
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Truncating DR log for P" + partitionStream.getPartitionId() +
                                        " with " + (truncationPoint == null ? "null" : truncationPoint));
                        }
                        partitionStream.truncateLogForRestore(truncationPoint);
                    } else {
                        // Otherwise the stream is checked, and on REJOIN the writer's last queued
                        // id is set to the DR id built from this cluster and the partition's
                        // cached starting sequence number.
                        partitionStream.performIntegrityCheck();
                        if (m_mode == Mode.REJOIN && m_rejoinStartDRSNs != null && partitionStream instanceof DRBinaryLogPartitionStream) {
                            long snapshotDrId = DRLogSegmentId.makeDRIdFromComponents(
                                    m_producerClusterId,
                                    m_rejoinStartDRSNs.get(partitionStream.getPartitionId()));
                            partitionStream.getDRStreamWriter().setLastQueuedTxn(
                                    snapshotDrId, Long.MIN_VALUE, Long.MIN_VALUE);
                        }
                    }
                } catch (Exception e) {
                    GaldeVo.crashLocalGaldeVo("Failed to complete DR stream initialization of partition "
                                                    + partitionStream.getPartitionId(), true, e);
                }
            }

            // Both caches are consumed once; a value cached after this task was queued is not used
            // by it.
            m_truncationPoints = null;
            m_rejoinStartDRSNs = null;
        });
    }

    @Override
    public void startListening(boolean drProducerEnabled, int listenPort, String portInterface) {
        m_portInterface = portInterface;
        m_commandLogReplayComplete = true;
        if (m_mode == Mode.RECOVER) {
            FutureTask<Void> setProtocolVersionTask = new FutureTask<>(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    if (m_activeProtocolVersion != -1) {
                        setDRProtocolVersion(m_activeProtocolVersion);
                    }
                    return null;
                }

            });
            m_taskQueue.offer(setProtocolVersionTask);
            try {
                // The caller blocks until the producer thread has run the task; a failure there
                // breaks all replication rather than leaving an unset version.
                setProtocolVersionTask.get();
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Successfully set protocol version during recover");
                }
            } catch (InterruptedException | ExecutionException e) {
                drLog.error("Error setting protocol version during recover, breaking replication", e);
                m_stateMachine.breakAllReplication();
            }
            m_taskQueue.offer(new Runnable() {

                @Override
                public void run() {
                    for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                        partitionStream.setRecoveredDurableUniqueId();
                    }
                }

            });
        }
        if (m_mode != Mode.NEW) {
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Recovered conversations become active here and the initial map is
                        // dropped; a reader is then attached for every partition stream, dangling
                        // ones included, per cluster.
                        if (m_initialConversations != null) {
                            m_activeConsumerClusters.putAll(m_initialConversations);
                            m_initialConversations.clear();
                            m_initialConversations = null;
                        }
                        logActiveConversationsInternal();
                        for (Map.Entry<Byte, ConversationInfo> conversation : m_activeConsumerClusters.entrySet()) {
                            byte clusterId = conversation.getKey();
                            long clusterCreationId = conversation.getValue().m_clusterCreationId;
                            ClusterStreamReaders streamReaders = new ClusterStreamReaders(clusterCreationId, false);
                            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                                streamReaders.readers.put(partitionStream.getPartitionId(),
                                                          partitionStream.addDRStreamReader(clusterId, clusterCreationId));
                            }
                            m_activeClusterStreamReaders.put(conversation.getKey(), streamReaders);
                        }
                    } catch (IOException e) {
                        drLog.error("Error initializing conversations during " +
                                    m_mode.name().toLowerCase() + ", breaking replication", e);
                        m_stateMachine.breakAllReplication();
                    }
                }
            });
        }
        if (drProducerEnabled) {
            m_drListenPort = listenPort;
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    // Still set only when the converged state had an active snapshot, so its
                    // discard is proposed before the network accepts consumers.
                    if (m_rejectSnapshotRequests) {
                        if (drLog.isDebugEnabled()) {
                            drLog.debug("Proposing to NO_SNAPSHOT after rejoining with ACTIVE_SNAPSHOT");
                        }
                        m_stateMachine.discardSnapshot(true);
                    }
                    assert (m_network == null);
                    enableNetwork();
                }
            });
        } else {
            try {
                // Runs on the calling thread, not through the task queue.
                deleteRecoveredDRLogs();
            } catch (IOException e) {
                drLog.error("Clean up of recovered DR log files failed");
            }
        }
    }

    @Override
    public boolean isStarted() {
        return m_commandLogReplayComplete;
    }

    @Override
    public void logActiveConversations() {
        m_taskQueue.offer(() -> logActiveConversationsInternal());
    }

    /**
     * Logs nothing unless info logging is on and the role is XDCR or MASTER; the role is read from
     * the current catalog on each call.
     */
    private void logActiveConversationsInternal() {
        String role = GaldeVo.instance().getCatalogContext().cluster.getDrrole();
        if (!drLog.isInfoEnabled()) {
            return;
        }

        if (!(DrRoleType.XDCR.value().equals(role) || DrRoleType.MASTER.value().equals(role))) {
            return;
        }

        if (m_activeConsumerClusters.isEmpty()) {
            drLog.info("This cluster is a DR producer, but currently not replicating to any other cluster");
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (Map.Entry<Byte, ConversationInfo> conversation : m_activeConsumerClusters.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(conversation.getKey() + "/" + conversation.getValue().m_clusterCreationId);
        }
        drLog.info("This cluster is a DR producer replicating to: " + sb);
    }

    /**
     * Queues the partition's setup and returns its future. A dangling stream recovered for the
     * partition is taken out of the dangling map and reused, since it is already in
     * m_partitionStreams; otherwise a new stream is created from the recovered conversations.
     */
    FutureTask<Boolean> initForSite(final int partitionId) {
        FutureTask<Boolean> initTask = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Site initialized DR Log for P" + partitionId);
                }
                m_sitesPerHost++;
                // Unless command logging is asynchronous, new streams start out as fully durable
                DRPartitionStream partitionStream = m_danglingPartitionStreams.remove(partitionId);
                if (partitionStream == null) {
                    addPartitionStream(partitionId, m_initialConversations,
                        m_asyncCommandLogEnabled ? 0 : Long.MAX_VALUE,
                        m_asyncCommandLogEnabled ? 0 : Long.MAX_VALUE);
                }
                return true;
            }
        } );
        m_taskQueue.offer(initTask);
        return initTask;
    }

    /**
     * True only if the cluster is in the connection cache and its active conversation has the same
     * creation id; a cluster missing from the cache is also logged.
     */
    boolean validateConversation(byte consumerClusterId) {
        if (!m_connectedConsumerClusters.containsKey(consumerClusterId)) {
            drLog.warn("Cluster " + consumerClusterId + " has not been successfully connected. "
                + "It might be a cluster in the middle of dropping from mesh. It should be shutdown eventually.");
            return false;
        }
        return m_activeConsumerClusters.containsKey(consumerClusterId)
            && m_activeConsumerClusters.get(consumerClusterId).m_clusterCreationId
                      == m_connectedConsumerClusters.get(consumerClusterId).m_creationId;
    }

    /**
     * One network thread is enough here; the connection interface then accepts consumer
     * connections.
     */
    private void enableNetwork() {
        m_network = new VoltNetworkPool(1, 1, null, "DRProducer");
        m_network.start();
        m_connectionInterface = new DRProducerConnectionInterface(this);
        m_connectionInterface.startListeningForClientConnections();
    }

    private void disableNetwork() {
        closeNetwork();
    }

    /**
     * Replaces every stream with one chosen from the active conversations, keeping its durable
     * unique ids; putting an existing key into a TreeMap only swaps its value, so the loop can
     * keep iterating.
     */
    private void activateDR() throws IOException {
        assert(m_danglingPartitionStreams.isEmpty());
        for (DRPartitionStream partitionStream : m_partitionStreams.values()){
            int partitionId = partitionStream.getPartitionId();
            addPartitionStream(partitionId, m_activeConsumerClusters,
                partitionStream.getLastDurableSpUniqueId(),
                partitionStream.getLastDurableMpUniqueId());
        }
        if (drLog.isDebugEnabled()) {
            drLog.debug("DR activated");
        }
    }

    void deactivateDRProducer(byte clusterId) {
        removeConversationSync(Collections.singleton(clusterId));
    }

    /**
     * Tears down all replication: each stream's log is deleted and replaced by an empty stream
     * (dangling ones dropped), request flags and the elastic blocker are cleared, every consumer
     * map is emptied, the gateway is discarded, and DR files are deleted before replication is
     * marked inactive.
     */
    private void deactivateDRProducer() {
        Set<DRPartitionStream> copy = new HashSet<DRPartitionStream>(m_partitionStreams.values());
        for (DRPartitionStream partitionStream : copy) {
            int partitionId = partitionStream.getPartitionId();
            long lastDurableSpUniqueId = partitionStream.getLastDurableSpUniqueId();
            long lastDurableMpUniqueId = partitionStream.getLastDurableMpUniqueId();
            try {
                partitionStream.delete();
            } catch (IOException e) {
                drLog.error("Deletion of DR log for P" + partitionId
                        + " failed after disable");
            }
            if (m_danglingPartitionStreams.remove(partitionId) == null) {
                m_partitionStreams.put(partitionId,
                    new EmptyDRPartitionStream(partitionId, lastDurableSpUniqueId, lastDurableMpUniqueId));
            } else {
                m_partitionStreams.remove(partitionId);
            }
        }
        m_rejectSnapshotRequests = false;
        m_snapshotRequestInProgress = false;
        m_startCursorInProgress = false;
        VoltZK.removeActionBlocker(m_zk, VoltZK.no_elastic_blocker, drLog);
        m_activeProtocolVersion = -1;
        m_connectedConsumerClusters.clear();
        m_activeConsumerClusters.clear();
        m_lastReportedFailure.clear();
        m_activeClusterStreamReaders.clear();
        m_snapshotFinishes.clear();
        if (m_snapshotGateway != null) {
            m_snapshotGateway.discardSyncSnapshot();
            m_snapshotGateway.shutdown();
            m_snapshotGateway = null;
        }
        m_stateMachine.clearPendingLockedRequestQueue();
        cleanupAllDRFiles();
        GaldeVo.instance().setReplicationActive(false);
        if (drLog.isDebugEnabled()) {
            drLog.debug("DR deactivated");
        }

        if (m_dropLocal) {
            consoleLog.info("Gracefully dropped current cluster off the mesh, Safe to shutdown...");
            m_dropLocal = false;
        }
    }

    /**
     * Runs only when the network is down, so repeated enables do not restart listening or
     * re-enable DR.
     */
    private void enableDRProducer() {
        if (m_network == null) {
            enableNetwork();
            m_stateMachine.enableDR();
        }
    }

    /**
     * A break is proposed only for a cluster with an active conversation, using its creation id so
     * the state machine can match it.
     */
    private void proposeBreakReplication(byte clusterId) {
        if (m_network != null && m_activeConsumerClusters.containsKey(clusterId)) {
            m_stateMachine.breakReplication(clusterId, m_activeConsumerClusters.get(clusterId).m_clusterCreationId);
        }
    }

    /**
     * Only acts while the network is up; the network is closed before local state is torn down and
     * the state machine told.
     */
    private void disableDRProducer() {
        if (m_network != null) {
            disableNetwork();
            deactivateDRProducer();
            m_stateMachine.disableDR();
        }
    }

    @Override
    public void updateCatalog(final CatalogContext catalog, final int listenPort) {
        m_taskQueue.offer(new Runnable() {

            @Override
            public void run() {
                if (m_activeProtocolVersion != -1) {
                    m_catalogCommands = DRCatalogDiffEngine.serializeCatalogCommandsForDr(catalog.catalog, m_activeProtocolVersion);
                }
                final Cluster cluster = catalog.cluster;
                buildHashToTableNameMap(cluster);
                m_drListeningEnabled = cluster.getDrproducerenabled();
                if (!m_commandLogReplayComplete) {
                    return;
                }
                if (m_drListeningEnabled) {
                    if (m_network == null) {
                        m_drListenPort = listenPort;
                    }
                    enableDRProducer();
                } else {
                    m_drListenPort = -1;
                    disableDRProducer();
                }
            }

        });
    }

    public boolean IsResetAllInitiated() {
        return m_resetAllInitiated;
    }

    @Override
    public void deactivateDR(final boolean forReset) {
        // Set before queuing so that connect requests are rejected right away
        if (forReset) {
            m_resetAllInitiated = true;
        }
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                // Nothing is done while DR listening is disabled or before command log replay has
                // completed.
                if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
                    return;
                }
                if (forReset) {
                    m_stateMachine.resetAllReplication();
                } else {
                    disableDRProducer();
                }
            }
        });
    }

    @Override
    public void deactivateDR(final byte clusterId) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
                    return;
                }
                proposeBreakReplication(clusterId);
            }
        });
    }

    @Override
    public void activateDRProducer() {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                if (!m_drListeningEnabled || !m_commandLogReplayComplete) {
                    return;
                }
                if (DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())
                                && GaldeVo.instance().getConsumerDRGateway() != null) {
                    try {
                        GaldeVo.instance().getConsumerDRGateway().restart(false);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        m_stateMachine.resetAllReplication();
                        return;
                    } catch (ExecutionException executionException) {
                        m_stateMachine.resetAllReplication();
                        return;
                    }
                }
                m_resetAllInitiated = false;
                if (m_network == null) {
                    enableNetwork();
                }
            }
        });
    }

    void breakReplication(Runnable completionTask) {
        // A cluster id of -1 selects the branch that stops replication to every consumer.
        breakReplication((byte) -1, completionTask);
    }

    @Override
    public void run() {
        try {
            m_startBarrier.await();
            long blockNanos = TimeUnit.MILLISECONDS.toNanos(10);
            while (!m_shutdown) {
                try {
                    Runnable task;
                    /*
                     * If the last block invocation returned work done, don't poll the queue block,
                     * otherwise poll the queue
                     */
                    if (blockNanos <= 0 || (task = m_taskQueue.poll(blockNanos, TimeUnit.NANOSECONDS)) == null) {
                        blockNanos = TimeUnit.MILLISECONDS.toNanos(10);
                    } else {
                        task.run();
                        blockNanos = 0;
                    }

                    if (dispatchQueue(m_taskQueue)) {
                        blockNanos = 0;
                    }

                    if (m_connectionInterface != null) {
                        for (ClusterStreamReaders readers : m_activeClusterStreamReaders.values()) {
                            for (DRPartitionStreamReader reader : readers.readers.values()) {
                                long status = m_connectionInterface.prepareForDispatch(reader);
                                if (status >= 0) {
                                    blockNanos = Math.min(blockNanos, status);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // An unexpected error marks the producer inactive, releases the full permit
                    // count so blocked site threads can go on, breaks replication, and drains the
                    // queue, cancelling buffer tasks and dropping other tasks unrun; the loop then
                    // continues.
                    drLog.error("DR has to break replication because of an unexpected error. "
                            + "Killing the remote cluster and starting over may be able to "
                            + "start a new conversation.", t);
                    setActive(false);
                    m_queuePermit.release(MAX_QUEUE_PERMIT_NUM);
                    m_stateMachine.breakAllReplication();
                    Runnable r;
                    while ((r = m_taskQueue.poll()) != null) {
                        if (r instanceof InvocationBufferTask) {
                            ((InvocationBufferTask) r).discard();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // do nothing and fall through
        } finally {
            // On exit the network is closed and queued buffer tasks are discarded so their buffers
            // are cancelled and permits returned.
            closeNetwork();
            Runnable r;
            while ((r = m_taskQueue.poll()) != null) {
                if (r instanceof InvocationBufferTask) {
                    ((InvocationBufferTask) r).discard();
                }
            }
        }
    }

    void breakReplication(final byte clusterId, final Runnable completionTask) {
        // consumer cluster id < 0 means that local cluster itself needs to break the replication.
        if (clusterId >= 0) {
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    if (m_network != null) {
                        deactivateDRProducer(clusterId);
                    }
                    m_connectedConsumerClusters.remove(clusterId);
                    if (DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
                        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
                        consumerGW.deactivateConsumerDispatcher(clusterId);
                        consumerGW.resetDrAppliedTracker(clusterId);
                    }
                    if (completionTask != null) {
                        completionTask.run();
                    }
                }
            });
        } else {
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    if (m_network != null) {
                        disableNetwork();
                        deactivateDRProducer();
                    }
                    if (completionTask != null) {
                        completionTask.run();
                    }
                }
            });
        }
    }

    /*
     * Scans the persistent DR logs of all partition streams with the given collector.
     */
    public void debugGetPendingInvocationList(BinaryDeque.BinaryDequeTruncator ibCollector) {
        // Scans run on the calling thread and only while a connection interface exists; an
        // IOException on one stream is printed and the next stream is still scanned.
        if (m_connectionInterface != null) {
            for (DRPartitionStream partitionStream : m_partitionStreams.values()){
                try {
                    partitionStream.getDRStreamWriter().scanPersistentLogWith(ibCollector);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps polling until the queue is empty, so tasks added while draining also run; the result
     * tells run whether any work was done.
     */
    private boolean dispatchQueue(Queue<Runnable> tasks) {
        Runnable r;
        boolean didWork = false;
        while ((r = tasks.poll()) != null) {
            r.run();
            didWork = true;
        }
        return didWork;
    }

    boolean isSyncingSnapshot(byte clusterId) {
        // Callers must first confirm the cluster is still active, since the lookup is not guarded.
        assert(m_activeClusterStreamReaders.containsKey(clusterId)); // One should check if the cluster is still active.
        return m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot;
    }

    /**
     * Called when every snapshot partition has been acked: the normal readers that were attached
     * at conversation start are taken from the partition streams, each reset to its partition's
     * snapshot DR id so the log resumes right after the snapshot, and they replace the snapshot
     * readers.
     */
    private void switchActiveDRPartitionStreamReader(byte clusterId, ImmutableSet<Integer> snapshotPartitions) {
        if (!m_activeClusterStreamReaders.containsKey(clusterId) ||
            !m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot) {
            // we could find that the cluster has went away.
            return;
        }
        ClusterStreamReaders snapshotStreamReaders = m_activeClusterStreamReaders.remove(clusterId);
        assert(m_connectedConsumerClusters.get(clusterId).m_creationId == snapshotStreamReaders.consumerCreationId);

        assert(m_snapshotGateway != null);
        ImmutableMap<Integer, DRLogSegmentId> partitionSnapshotIds = m_snapshotGateway.getPartitionSnapshotIds();
        assert(partitionSnapshotIds != null);

        ClusterStreamReaders normalStreamReaders = new ClusterStreamReaders(snapshotStreamReaders.consumerCreationId, false);
        for (int partitionId : snapshotPartitions) {
            DRPartitionStream partitionStream = m_partitionStreams.get(partitionId);
            assert(partitionStream != null);
            DRPartitionStreamReader reader = partitionStream.getDRStreamReader(clusterId);
            assert(reader != null);
            normalStreamReaders.readers.put(partitionId, reader);
            assert(reader.getSubscribeId().clusterCreationId == snapshotStreamReaders.consumerCreationId);
            DRLogSegmentId snapshotIds = partitionSnapshotIds.get(partitionId);
            assert(snapshotIds != null);
            reader.resetToDRId(snapshotIds.drId);
            // A dangling partition whose reader is already empty can be closed out right away
            // during the switch.
            checkEndOfStream(reader, normalStreamReaders.readers);
        }
        m_activeClusterStreamReaders.put(clusterId, normalStreamReaders);

        // notify the gateway that this cluster has finished syncing
        m_snapshotGateway.notifyOfClusterSyncSnapshotCompletion(clusterId);
        // Discarding is scheduled at most once per snapshot, because the rejection flag is set
        // before scheduling and checked here.
        if (!m_rejectSnapshotRequests && m_snapshotGateway.shouldDiscardSyncSnapshot(false)) {
            if (drLog.isDebugEnabled()) {
                drLog.debug("schedule first time in switchActiveDRPartitionStreamReader");
            }
            // If the sync snapshot gateway is no longer syncing for remote cluster but has not been discarded,
            // and the sync snapshot is allowed to be expired, it is time to discard sync snapshot from DR log.
            m_rejectSnapshotRequests = true;
            m_snapshotGateway.scheduleToDiscardSyncSnapshot(true, false);
        }
    }

    // ---------------------------------
    // Producer part of DR protocol
    // ---------------------------------

    // The TASK to take a snapshot under distributed lock and notify the state machine of the snapshot completion.
    void initiateSnapshotUnderDistributedLock() {
        // Collects the DR tables of the current catalog, starts the sync snapshot, and reports
        // success to the state machine as soon as the snapshot has been initiated.
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                assert(m_snapshotGateway != null);
                List<SnapshotTableInfo> drTables = SnapshotUtil.getTablesToSave(
                        GaldeVo.instance().getCatalogContext().database, Table::getIsdred, false);
                m_snapshotGateway.initiateSyncSnapshot(drTables);
                m_stateMachine.notifyOfSnapshotRequestResponse(ResponseStatus.SUCCESS, null);
            }
        });
    }

    /**
     * At most one of the three tasks runs, and none when no gateway exists; the first caller for
     * which the gateway agrees to discard sets the rejection flag, so later callers get
     * alreadyTriggeredTask.
     */
    public void checkIfFirstTriggerToDiscardSnapshot(final boolean unconditional,
            final Runnable firstTriggerTask,
            final Runnable notTriggeredTask,
            final Runnable alreadyTriggeredTask) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                if (m_snapshotGateway == null) {
                    return;
                }
                if (!m_rejectSnapshotRequests) {
                    if (m_snapshotGateway.shouldDiscardSyncSnapshot(unconditional)) {
                        m_rejectSnapshotRequests = true;
                        if (firstTriggerTask != null) {
                            firstTriggerTask.run();
                        }
                    } else if (notTriggeredTask != null) {
                        notTriggeredTask.run();
                    }
                } else {
                    if (alreadyTriggeredTask != null) {
                        alreadyTriggeredTask.run();
                    }
                }
            }
        });
    }

    // DR STATE TRANSITION TASK:
    void tryToDiscardSyncSnapshot(final Runnable successTask, final Runnable failureTask) {
        // Fails only while a gateway exists and still cannot discard; with no gateway, the discard
        // path runs and successTask follows.
        m_taskQueue.offer(new Runnable() {

            @Override
            public void run() {
                if ((m_snapshotGateway != null) && (!m_snapshotGateway.canDiscardSyncSnapshot())) {
                    if (failureTask != null) {
                        failureTask.run();
                    }
                    // still streaming sync snapshot. Keep waiting.
                    return;
                }
                discardSyncSnapshot(true);
                if (successTask != null) {
                    successTask.run();
                }
            }
        });
    }

    // This is a SYNCHRONOUS check
    boolean canDiscardSyncSnapshot() {
        // Runs on the calling thread and needs a gateway to exist.
        return m_snapshotGateway.canDiscardSyncSnapshot();
    }

    // DR STATE TRANSITION TASK:
    private void discardSyncSnapshot(boolean forActualDiscard) {
        if (m_snapshotGateway != null) {
            m_snapshotGateway.discardSyncSnapshot();
        }
        m_snapshotFinishes.clear();
        if (forActualDiscard) {
            // If we really want to discard the sync snapshot from DR log, remove those streams we have added for the special
            // purpose of access sync snapshot.
            for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                ((DRBinaryLogPartitionStream)partitionStream).removeSyncSnapshotPlaceholder();
            }
        }
    }

    void scheduleToDiscardSyncSnapshotSync(boolean tryNow, boolean executeDirect) {
        if (m_snapshotGateway != null) {
            m_snapshotGateway.scheduleToDiscardSyncSnapshot(tryNow, executeDirect);
        }
    }

    void scheduleToDiscardSyncSnapshotAsync(final boolean tryNow, final boolean executeDirect) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                scheduleToDiscardSyncSnapshotSync(tryNow, executeDirect);
            }
        });
    }

    /**
     * Records a finished partition for the cluster; once the set covers all snapshot partitions,
     * the cluster switches back to normal readers. With snapshot partitions {0, 1, 2} and reports
     * 0, 2, 1, the switch happens on the third report, and repeated reports are absorbed by the
     * set.
     */
    void reportSnapshotCompletion(byte clusterId, int partitionId) {
        Set<Integer> snapshotFinishedPartitions = m_snapshotFinishes.get(clusterId);
        snapshotFinishedPartitions.add(partitionId);
        if (snapshotFinishedPartitions.containsAll(m_snapshotGateway.getSnapshotPartitions())) {
            consoleLog.info("Cluster " + clusterId + ": All sync snapshot rows acked. Transitioning back to regular invocations");
            switchActiveDRPartitionStreamReader(clusterId, m_snapshotGateway.getSnapshotPartitions());
        }
    }

    // ---------------------------------
    // Handling of consumer requests
    // ---------------------------------

    public void handleConsumerDisconnect(byte clusterId, long clusterCreationId, HostAndPort nodeInfo) {
        ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
        if (metadata == null || metadata.m_creationId != clusterCreationId) {
            return;
        }

        metadata.removeNodeInfo(nodeInfo);
        if (drLog.isDebugEnabled() && nodeInfo != null) {
            drLog.debug("Removed " + nodeInfo + " from connected cache for consumer cluster " +
                    clusterId + "/" + metadata.m_creationId);
        }

        if (metadata.m_nodeInfo != null && metadata.m_nodeInfo.isEmpty()) {
            if (m_activeConsumerClusters.containsKey(clusterId)) {
                // Clear the recovery id so that consumers can reconnect without breaking
                metadata.m_recoveryId = 0L;
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Connection cache for cluster " + clusterId + "/" + metadata.m_creationId
                        + " has no node information.  Updated recovery id in cache to " + 0);
                }
            } else {
                m_connectedConsumerClusters.remove(clusterId);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Connection cache for cluster " + clusterId + "/" + metadata.m_creationId
                        + " has no node information and is not active yet. Removed it from connected cache");
                }
            }
        }
    }

    // This is a TASK
    // returns success of the connect
    boolean connect(byte clusterId, long clusterCreationId, int protocolVersion, long clusterRecoveryId,
            HostAndPort nodeInfo, CtrlProtoResponse.Builder responseb) {

        // Checks run in a fixed order, and each rejection fills the response with a failure cause
        // and returns false; only a request that passes them all updates the connection cache and
        // gets a connect response.
        if (m_resetAllInitiated) {
            // No reason to go further
            setFailureCause(RESET_IN_PROGRESS_CONNECT, responseb, m_producerClusterId);
            return false;
        }
        ZooKeeper zk = GaldeVo.instance().getHostMessenger().getZK();
        if (drLog.isDebugEnabled()) {
            drLog.debug("Received new connect request from DR consumer clusterId "
                    + clusterId + " host " + (nodeInfo == null ? null : nodeInfo.getHost()) + " (started at " + new Date(clusterCreationId).toString() + ").");
        }

        // Check for elastic add/drain in progress.  If so, ensure this is
        // a reconnect by a known consumer before with the same creation id
        // before allowing the connection.
        try {
            // While an elastic operation is blocked in ZooKeeper, only a known active cluster
            // reconnecting with the same creation id may connect; any ZooKeeper error is ignored
            // and treated as no operation.
            if (zk.exists(VoltZK.elastic_blocker, false)!=null) {
                if (!m_activeConsumerClusters.containsKey(clusterId) ||
                    m_activeConsumerClusters.get(clusterId).m_clusterCreationId != clusterCreationId) {
                    drLog.error("New DR consumers may not connect while an elastic operation is active");
                    setFailureCause(ELASTIC_OPERATION_IN_PROGRESS, responseb, m_producerClusterId);
                    updateLastFailure(clusterId, ELASTIC_OPERATION_IN_PROGRESS);
                    return false;
                }
            }
        } catch (Exception ignore) { }

        // DR source cluster and destination cluster ID cannot be the same
        if (clusterId == m_producerClusterId) {
            drLog.warn("DR consumer attempting to connect with same clusterId as this Cluster");
            setFailureCause(CONNECT_CLUSTER_ID_CONFLICT, responseb, m_producerClusterId);
            return false;
        }

        // A cached entry with another creation id means a different incarnation of this cluster id
        // is still connected.
        if (m_connectedConsumerClusters.containsKey(clusterId)
            && m_connectedConsumerClusters.get(clusterId).m_creationId != clusterCreationId) {
            drLog.warn("Rejected connect request from cluster (" + clusterId + "/" + clusterCreationId
                    + ") which conflicts with an already connected cluster ("
                    + clusterId + "/" + m_connectedConsumerClusters.get(clusterId) + ")");
            setFailureCause(CONVERSATION_COLLISION_CONNECT, responseb, m_producerClusterId);
            updateLastFailure(clusterId, CONVERSATION_COLLISION_CONNECT);
            return false;
        }

        // The first consumer fixes the version at the lower of its own and 8, so 9 gives 8 and 7
        // gives 7; afterwards a consumer with a lower version than the active one is rejected, for
        // example 7 when 8 is active, while a higher one is accepted.
        if (m_activeProtocolVersion == -1) {
            // Use the lower of the consumer's protocol version and the highest version supported here
            m_activeProtocolVersion = Math.min(protocolVersion, 8);
        } else if (protocolVersion < m_activeProtocolVersion) {
            drLog.warn("Rejected connect request from cluster (" + clusterId + "/" + clusterCreationId
                    + ") whose protocol version (" + protocolVersion
                    + ") is lower than active protocol version (" + m_activeProtocolVersion + ")");
            setFailureCause(MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT, responseb,
                            m_producerClusterId, m_activeProtocolVersion, protocolVersion);
            updateLastFailure(clusterId, MULTI_CLUSTER_PROTOCOL_VERSION_CONFLICT);
            return false;
        }

        // cache the cluster's metadata (creation id and recovery id) prior to starting the conversation
        ConsumerClusterMetadata clusterMetaData = m_connectedConsumerClusters.get(clusterId);
        // An existing entry keeps the protocol version it was created with; only the recovery id
        // is overwritten.
        if (clusterMetaData == null) {
            clusterMetaData = new ConsumerClusterMetadata(clusterCreationId, protocolVersion, clusterRecoveryId);
            m_connectedConsumerClusters.put(clusterId, clusterMetaData);
        }
        // update cluster metadata
        clusterMetaData.m_recoveryId = clusterRecoveryId;

        // The consumer gateway hears about a topology change only when this node is new to the
        // cache.
        if (clusterMetaData.addNodeInfo(nodeInfo)) {
            if (drLog.isDebugEnabled() && nodeInfo != null) {
                drLog.debug("Added " + nodeInfo + " to connected cache for consumer cluster " + clusterId);
            }

            ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
            if (consumerGW != null) {
                assert(clusterMetaData.m_nodeInfo != null);
                consumerGW.producerTopologyUpdated(new MeshMemberInfo(clusterId, clusterMetaData.m_creationId,
                            new ArrayList<>(clusterMetaData.m_nodeInfo)));
            }
        }

        DRAgent.ConnectResponse.Builder connectResponse = DRAgent.ConnectResponse.newBuilder();

        embedCatalogCommands(connectResponse);
        connectResponse.setProtocolVersion(m_activeProtocolVersion);
        // The reply lists every active consumer plus this cluster with its own creation time, so
        // the consumer learns the whole mesh.
        for (Map.Entry<Byte, ConversationInfo> entry : m_activeConsumerClusters.entrySet()) {
            DRAgent.ClusterInfo.Builder builder = DRAgent.ClusterInfo.newBuilder();
            builder.setClusterId(entry.getKey());
            builder.setCreationId(entry.getValue().m_clusterCreationId);
            connectResponse.addClusterInfo(builder);
        }

        // Add the local cluster's own creation ID as well
        DRAgent.ClusterInfo.Builder builder = DRAgent.ClusterInfo.newBuilder();
        builder.setClusterId(m_producerClusterId);
        builder.setCreationId(GaldeVo.instance().getClusterCreateTime());
        connectResponse.addClusterInfo(builder);

        responseb.setConnectResponse(connectResponse);

        return true;
    }

    private void embedCatalogCommands(DRAgent.ConnectResponse.Builder connectResponse) {
        // Catalog commands are serialized lazily for the active version and then reused;
        // updateCatalog replaces them once a version is known.
        if (m_catalogCommands == null) {
            // Serialize the catalog commands for the active protocol version on first use
            m_catalogCommands = DRCatalogDiffEngine.serializeCatalogCommandsForDr(
                    GaldeVo.instance().getCatalogContext().catalog, m_activeProtocolVersion);
        }
        connectResponse.setCatalogCRC(m_catalogCommands.crc);
        connectResponse.setCatalogSignature(m_catalogCommands.commands);
    }

    boolean isActiveConsumerCluster(byte clusterId, long creationId) {
        return m_activeConsumerClusters.containsKey(clusterId)
            && m_activeConsumerClusters.get(clusterId).m_clusterCreationId == creationId;
    }

    // This is a TASK
    DRConsumerProtocol.ResponseStatus requestSnapshot(byte consumerClusterId, CtrlProtoResponse.Builder respb) {
        if (m_rejectSnapshotRequests) {
            // In race that the old sync snapshot is not completely deleted while a second sync snapshot request comes
            drLog.info("Snapshot request rejected because current sync snapshot has expired but not removed yet");
            setFailureCause(STALE_SNAPSHOT, respb);
            updateLastFailure(consumerClusterId, STALE_SNAPSHOT);

            return ResponseStatus.FAILURE;
        }
        if (m_snapshotRequestInProgress) {
            drLog.info("Snapshot request rejected because there is already one being processed");
            setFailureCause(SNAPSHOT_IN_PROGRESS, respb);
            updateLastFailure(consumerClusterId, SNAPSHOT_IN_PROGRESS);
            return ResponseStatus.FAILURE;
        } else if (!m_connectedConsumerClusters.containsKey(consumerClusterId)) {
            drLog.error("Unexpected error: " + consumerClusterId
                + " should have already connected before sending snapshot request");
            setFailureCause(SNAPSHOT_WITHOUT_CONNECT, respb);
            updateLastFailure(consumerClusterId, SNAPSHOT_WITHOUT_CONNECT);
            return ResponseStatus.ERROR;
        }
        long connectedConsumerCreationId = m_connectedConsumerClusters.get(consumerClusterId).m_creationId;
        if (m_activeConsumerClusters.containsKey(consumerClusterId) &&
            m_activeConsumerClusters.get(consumerClusterId).m_clusterCreationId == connectedConsumerCreationId) {
            drLog.warn("Remote cluster has previously started a snapshot syncing. "
                    + "Cannot start a new one for the same cluster");
            setFailureCause(DUPLICATE_SNAPSHOT, respb);
            updateLastFailure(consumerClusterId, DUPLICATE_SNAPSHOT);
            return ResponseStatus.ERROR;
        }
        return null;
    }

    /**
     * Clears the in-progress flag on the producer thread after the state machine has answered, so
     * the next snapshot request is accepted.
     */
    abstract class DRSnapshotRequestResponseHandler implements ProducerDRState.DRStateMachineResponseHandler {
        @Override
        public void onResponseNotified() {
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    m_snapshotRequestInProgress = false;
                }
            });
        }
    }

    /**
     * Marks a request in progress and forwards the cluster's cached creation id, protocol version
     * and node list; the cluster must be in the connection cache, which requestSnapshot checks.
     */
    void requestSnapshotWithStateMachine(byte consumerClusterId, int consumerPartitionCount,
            DRStateMachineResponseHandler handler) {
        m_snapshotRequestInProgress = true;
        ConsumerClusterMetadata consumerInfo = m_connectedConsumerClusters.get(consumerClusterId);
        List<String> nodeInfoList = new ArrayList<>();
        if (consumerInfo.m_nodeInfo != null) {
            for (HostAndPort hp : consumerInfo.m_nodeInfo) {
                nodeInfoList.add(MiscUtils.getHostnameColonPortString(hp.getHost(), hp.getPort()));
            }
        }
        m_stateMachine.requestSnapshot(consumerClusterId, consumerInfo.m_creationId, consumerInfo.m_protocolVersion,
                nodeInfoList, consumerPartitionCount, m_activeProtocolVersion, handler);
    }

    /**
     * Same pattern for StartCursor: the flag is cleared on the producer thread once the response
     * is delivered.
     */
    abstract class DRStartCursorRequestResponseHandler implements ProducerDRState.DRStateMachineResponseHandler {
        @Override
        public void onResponseNotified() {
            m_taskQueue.offer(new Runnable() {
                @Override
                public void run() {
                    m_startCursorInProgress = false;
                }
            });
        }
    }

    // This is a SYNCHRONOUS TASK
    void startCursorWithStateMachineSync(final List<MeshMemberInfo> requestedCursors,
                                         final boolean addDispatchers,
                                         final byte leaderClusterId,
                                         DRStateMachineResponseHandler handler) {
        // Rejects a second request while one is in progress and any request naming the local
        // cluster id; the map is keyed by cluster id, so a repeated id keeps the later entry.
        if (m_startCursorInProgress) {
            drLog.info("StartCursor request rejected because there is already one being processed");
            handler.notifyOfResponse(ResponseStatus.FAILURE,
                    buildMsg(DRCtrlRespFailure.START_CURSOR_IN_PROGRESS));
            return;
        }
        // Reject requests that contain the local cluster id
        Map<Byte, MeshMemberInfo> requestedCursorsMap = new TreeMap<>();
        for (MeshMemberInfo info : requestedCursors) {
            if (info.m_clusterId == m_producerClusterId) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("StartCursor Request failed because one requested conversation has the same cluster id as the local cluster");
                }
                handler.notifyOfResponse(ResponseStatus.FAILURE,
                        buildMsg(DRCtrlRespFailure.LOCAL_CLUSTER_ID_CONFLICT));
                return;
            }
            requestedCursorsMap.put(info.m_clusterId, info);
        }

        if (drLog.isDebugEnabled()) {
            StringBuilder debugStr = new StringBuilder("Ready to process StartCursor request for: ");
            for (MeshMemberInfo info : requestedCursors) {
                debugStr.append(info.m_clusterId).append('/').append(info.m_creationTime).append(", ");
            }
            drLog.debug(debugStr.toString());
        }

        m_startCursorInProgress = true;
        m_stateMachine.startCursor(requestedCursorsMap, m_activeProtocolVersion, addDispatchers,
                                   leaderClusterId, handler);
    }

    @Override
    public void startCursor(final List<MeshMemberInfo> requestedCursors, final int activeProtocolVersion,
            final byte leaderClusterId, final DRProducerResponseHandler handler) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                m_activeProtocolVersion = activeProtocolVersion;
                startCursorWithStateMachineSync(requestedCursors, false, leaderClusterId, new DRStartCursorRequestResponseHandler() {
                    @Override
                    public void notifyOfResponse(ResponseStatus status, String failureCause) {
                        handler.notifyOfResponse(status == ResponseStatus.SUCCESS, failureCause);
                    }});
            }
        });
    }

    /**
     * Only one gateway may exist; it is told of the initiation and then processes snapshot
     * completion right after creation.
     */
    private void initializeSnapshotGateway(byte consumerClusterId, int consumerClusterPartitionCount,
                                           ImmutableSet<Integer> snapshotPartitions) {
        assert(m_snapshotGateway == null);
        m_snapshotGateway = createSnapshotGateway(consumerClusterId, consumerClusterPartitionCount, snapshotPartitions);
        m_snapshotGateway.notifyOfInitiation();
        m_snapshotGateway.processSnapshotCompletion();
    }

    // This is a TASK
    void snapshotSubscribe(byte clusterId, int partitionId) {
        // Streams the partition's snapshot data to the cluster's cached incarnation, so the
        // cluster must be in the connection cache.
        assert(m_snapshotGateway != null);
        m_snapshotGateway.streamPartition(clusterId, m_connectedConsumerClusters.get(clusterId).m_creationId, partitionId);
    }

    // Query & Ack
    private void collectLocalNodeInfo(DRAgent.ClusterInfo.Builder clusterInfo) {
        try {
            VoltZK.updateClusterMetadata(m_clusterMetadata);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        int hostId = GaldeVo.instance().getHostMessenger().getHostId();
        String myMetadata = m_clusterMetadata.get(hostId);
        if (drLog.isDebugEnabled()) {
            drLog.debug("Adding my metadata: " + myMetadata);
        }
        assert(myMetadata != null);
        clusterInfo.addNodeInfo(DRUtils.buildNodeInfo(myMetadata));

        Set<Integer> liveHostIds = GaldeVo.instance().getHostMessenger().getLiveHostIds();
        for (Map.Entry<Integer, String> e : m_clusterMetadata.entrySet()) {
            if (e.getKey() == hostId) {
                continue;
            }

            if (!liveHostIds.contains(e.getKey())) {
                // Host is down as determined by the host messenger
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Node is down, skipping metadata: " + e.getValue());
                }
                continue;
            }

            if (!m_stateMachine.isActiveMember(s_HostPrefix + e.getKey())) {
                // Host is down as determined by the state machine
                continue;
            }

            if (drLog.isDebugEnabled()) {
                drLog.debug("Adding additional metadata: " + e.getValue());
            }
            clusterInfo.addNodeInfo(DRUtils.buildNodeInfo(e.getValue()));
        }
    }

    // This is a TASK
    void meshQuery(CtrlProtoResponse.Builder responseb) {
        // Reports this cluster with protocol version 8, the configured partition count and the
        // instance timestamp as recovery id, followed by every active consumer with its cached
        // recovery id and nodes.
        if (drLog.isDebugEnabled()) {
            drLog.debug("Building mesh query response...");
        }
        DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
        queryResponse.setIncludeMesh(true);

        // Add self
        DRAgent.ClusterInfo.Builder selfClusterInfo = DRAgent.ClusterInfo.newBuilder();
        selfClusterInfo.setClusterId(m_producerClusterId);
        selfClusterInfo.setCreationId(GaldeVo.instance().getClusterCreateTime());
        selfClusterInfo.setProtocolVersion(8);
        selfClusterInfo.setGlobalPartitionCount(m_configuredPartitions);
        selfClusterInfo.setRecoveryId(GaldeVo.instance().getHostMessenger().getInstanceId().getTimestamp());

        // Add node info for this cluster
        collectLocalNodeInfo(selfClusterInfo);

        queryResponse.addClusterInfo(selfClusterInfo);

        // Add active consumer clusters
        for (Map.Entry<Byte, ConversationInfo> entry : m_activeConsumerClusters.entrySet()) {
            DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
            byte clusterId = entry.getKey();
            clusterInfo.setClusterId(clusterId);
            clusterInfo.setCreationId(entry.getValue().m_clusterCreationId);
            clusterInfo.setProtocolVersion(entry.getValue().m_clusterProtocolVersion);
            clusterInfo.setGlobalPartitionCount(entry.getValue().m_clusterPartitionCount);

            ConsumerClusterMetadata metadata = m_connectedConsumerClusters.get(clusterId);
            if (metadata != null) {
                assert(entry.getValue().m_clusterCreationId == metadata.m_creationId);
                clusterInfo.setRecoveryId(metadata.m_recoveryId);
                if (metadata.m_nodeInfo != null) {
                    for (HostAndPort hostPort : metadata.m_nodeInfo) {
                        DRAgent.NodeInfo.Builder nodeInfo = DRAgent.NodeInfo.newBuilder();
                        nodeInfo.setHostname(hostPort.getHost());
                        nodeInfo.setDrport(hostPort.getPort());
                        clusterInfo.addNodeInfo(nodeInfo);
                    }
                }
            }

            if (drLog.isDebugEnabled()) {
                drLog.debug("Adding ClusterInfo for the following consumer cluster " + clusterInfo.getClusterId() +
                        " with hosts: " + clusterInfo.getNodeInfoList().stream()
                        .map(node -> node.getHostname() + ":" + node.getDrport())
                        .collect(Collectors.joining(", ")));
            }

            queryResponse.addClusterInfo(clusterInfo);
        }
        responseb.setQueryResponse(queryResponse);
    }

    // Cached cluster metadata by host id
    private final Map<Integer, String> m_clusterMetadata = new HashMap<>();

    // This is a DR node TASK
    void query(byte consumerClusterId, CtrlProtoResponse.Builder responseb) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Building query response...");
        }
        DRAgent.QueryResponse.Builder queryResponse = DRAgent.QueryResponse.newBuilder();
        DRAgent.ClusterInfo.Builder clusterInfo = DRAgent.ClusterInfo.newBuilder();
        clusterInfo.setClusterId(m_producerClusterId);
        clusterInfo.setCreationId(GaldeVo.instance().getClusterCreateTime());

        // Get ZK metadata results for current cluster creation id
        collectLocalNodeInfo(clusterInfo);

        if (m_activeClusterStreamReaders.containsKey(consumerClusterId)) {
            for (DRPartitionStreamReader reader : m_activeClusterStreamReaders.get(consumerClusterId).readers.values()) {
                DRAgent.PartitionInfo.Builder pinfob = DRAgent.PartitionInfo.newBuilder();
                pinfob.setPartitionId(reader.getSubscribeId().partitionId);
                pinfob.setNextUniqueId(reader.getNextDrId());
                pinfob.setIsSynced(true);
                clusterInfo.addPartitionInfo(pinfob);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Query Response status to CC" + consumerClusterId + " for P" + reader.getSubscribeId().partitionId
                            + ". nextDrId is: " + DRLogSegmentId.getSentinelOrSeqNumFromDRId(reader.getNextDrId()));
                }
            }
        } else {
            // Refresh the partition count before reporting it
            m_configuredPartitions = GaldeVo.instance().getCartographer().getPartitionCount();
            for (int partitionId : m_partitionStreams.keySet()) {
                DRAgent.PartitionInfo.Builder pinfob = DRAgent.PartitionInfo.newBuilder();
                pinfob.setPartitionId(partitionId);
                pinfob.setNextUniqueId(Long.MAX_VALUE);
                pinfob.setIsSynced(true);
                clusterInfo.addPartitionInfo(pinfob);
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Query Response status to CC" + consumerClusterId + " for P" + partitionId
                            + " is SYNCED up to DrId " + Long.MAX_VALUE);
                }
            }
        }
        clusterInfo.setGlobalPartitionCount(m_configuredPartitions);
        queryResponse.addClusterInfo(clusterInfo);
        queryResponse.setHashinatorSignature(TheHashinator.getConfigurationSignature());
        responseb.setQueryResponse(queryResponse);
    }

    /**
     * Synchronized because both the producer thread and the shutdown caller close the network; the
     * null checks make a second call do nothing.
     */
    private synchronized void closeNetwork() {
        if (m_connectionInterface != null) {
            m_connectionInterface.stopListeningForClientConnections();
            m_connectionInterface = null;
        }
        if (m_network != null) {
            try {
                m_network.shutdown();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            m_network = null;
        }
    }

    @Override
    public void shutdown() throws InterruptedException {
        // Release the producer thread in case it is still waiting at the start barrier
        m_startBarrier.countDown();
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                m_shutdown = true;
                try {
                    discardSyncSnapshot(false);
                    if (m_snapshotGateway != null) {
                        m_snapshotGateway.shutdown();
                        m_snapshotGateway = null;
                    }
                    for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
                        partitionStream.close();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        join();
        try {
            closeNetwork();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DRProducerStatsTriad getStats() {
        // Gathers stats on the producer thread and waits for them; when the thread is not running
        // or the task fails, one disabled node row and empty partition and cluster lists are
        // returned.
        if (getState() != Thread.State.NEW && getState() != Thread.State.TERMINATED) {
            try {
                FutureTask<DRProducerStatsTriad> task = new FutureTask<>(this::getStatsImpl);
                m_taskQueue.offer(task);
                return task.get();
            } catch (Exception e) {
                drLog.error("Unexpected exception retrieving DR replication stats", e);
            }
        }
        return new DRProducerStatsTriad(new ArrayList<>(),
                Collections.singleton(DRProducerNodeStats.DISABLED_NODE_STATS),
                new ArrayList<>());
    }

    // Returns the sequence number of the DR id, or -1 if there is none yet
    private long normalizeDrIdToSeqNo(long drId) {
        // A DR id before this cluster's sequence zero or an empty DR id yields -1, which the stats
        // show as nothing acked or queued yet.
        if (DRLogSegmentId.seqIsBeforeZero(drId, m_producerClusterId) || DRLogSegmentId.isEmptyDRId(drId)) {
            return -1L;
        }
        return DRLogSegmentId.getSequenceNumberFromDRId(drId);
    }

    private DRProducerStatsTriad getStatsImpl() throws Exception {
        List<PartitionDRStats> partitionStats = new ArrayList<>();
        for (ClusterStreamReaders streamReaders : m_activeClusterStreamReaders.values()) {
            // For a snapshot reader, next-to-send of Long.MIN_VALUE counts as -1 and the gap is
            // max(0, next - acked - 1): next 10 with acked 6 gives 3.
            if (streamReaders.isSyncingSnapshot) {
                for (DRPartitionStreamReader reader : streamReaders.readers.values()) {
                    long lastAcked = reader.getAcked();
                    long nextToSend = reader.getNextDrId();
                    if (nextToSend == Long.MIN_VALUE) {
                        nextToSend = -1;
                    }
                    long queueGap = Math.max(0, nextToSend - lastAcked - 1);
                    partitionStats.add(new PartitionDRStats((short) getDRClusterId(),
                            (short) reader.getSubscribeId().clusterId, reader.getSubscribeId().partitionId,
                            "SNAPSHOT_SYNC", reader.getTotalBytesInMem(), reader.getTotalBytes(),
                            reader.getTotalBuffers(), lastAcked,
                            ((StreamingDRPartitionStreamReader) reader).getLastQueuedRow(), 0L, 0L, queueGap,
                            reader.getMode().toString(), reader.isSynced(),
                            m_connectionInterface.getReaderConnectionStatus(reader)));
                }
            } else {
                for (DRPartitionStreamReader reader : streamReaders.readers.values()) {
                    DRPartitionStreamWriter writer =
                            m_partitionStreams.get(reader.getSubscribeId().partitionId).getDRStreamWriter();
                    assert(writer != null);
                    long lastAckedSeqNo = normalizeDrIdToSeqNo(reader.getAcked());
                    long nextToSend = reader.getNextDrId();
                    // A normal reader reporting Long.MAX_VALUE has nothing pending, so the
                    // writer's last queued id plus one stands in for next-to-send.
                    if (nextToSend == Long.MAX_VALUE) {
                        nextToSend = writer.getLastQueuedDRId() + 1;
                    }
                    long queueGap;
                    // With nothing acked the gap is -1; otherwise it is counted in sequence
                    // numbers, so acked 100 and next 105 give 4.
                    if (lastAckedSeqNo == -1) {
                        queueGap = -1;
                    } else {
                        queueGap = Math.max(0,
                                DRLogSegmentId.getSequenceNumberFromDRId(nextToSend) - lastAckedSeqNo - 1);
                    }
                    long lastQueuedSeqNo = normalizeDrIdToSeqNo(writer.getLastQueuedDRId());
                    partitionStats.add(new PartitionDRStats((short) getDRClusterId(),
                            (short) reader.getSubscribeId().clusterId, reader.getSubscribeId().partitionId,
                            "TRANSACTIONS", reader.getTotalBytesInMem(), Math.max(0, reader.getTotalBytes()),
                            Math.max(0, reader.getTotalBuffers()), lastAckedSeqNo, lastQueuedSeqNo,
                            reader.getTimestampFromLastAckedUniqueId() * 1000,
                            writer.getTimestampFromLastQueuedUniqueId() * 1000, queueGap,
                            reader.getMode().toString(), reader.isSynced(),
                            m_connectionInterface.getReaderConnectionStatus(reader)));
                }
            }
        }
        return new DRProducerStatsTriad(getClusterDRStatsInternal(), getNodeDRStatsInternal().values(), partitionStats);
    }

    @Override
    public Map<Byte, DRProducerNodeStats> getNodeDRStats() {
        if (getState() != Thread.State.NEW && getState() != Thread.State.TERMINATED) {
            try {
                FutureTask<Map<Byte, DRProducerNodeStats>> task = new FutureTask<>(this::getNodeDRStatsInternal);
                m_taskQueue.offer(task);
                return task.get();
            } catch (InterruptedException | ExecutionException e) {
                // report the stats as disabled
            }
        }
        return ImmutableMap.of((byte) -1, DRProducerNodeStats.DISABLED_NODE_STATS);
    }

    /**
     * Builds one row per cluster with active readers, or a single row for cluster -1 when there is
     * none; during a snapshot ackSum adds each reader's ack value plus one, so acks of 9 and 19
     * give 30, and rows in the snapshot show Long.MIN_VALUE when no snapshot is running.
     */
    private Map<Byte, DRProducerNodeStats> getNodeDRStatsInternal() {
        Map<Byte, DRProducerNodeStats> stats = new HashMap<>();
        String snapshotSyncState = getSnapshotSyncState();
        DRRoleStats.State replicationState = determineState(m_drListeningEnabled, isActive(), isListeningInternal());
        for (Map.Entry<Byte, ClusterStreamReaders> e : m_activeClusterStreamReaders.entrySet()) {
            byte clusterId = e.getKey();
            ClusterStreamReaders readers = e.getValue();
            boolean isDoingSyncSnapshot = readers.isSyncingSnapshot;
            // Rows acked for the sync snapshot, summed over all partitions
            long ackSum = 0;
            if (isDoingSyncSnapshot) {
                for (DRPartitionStreamReader reader : readers.readers.values()) {
                    ackSum += reader.getAcked() + 1;
                }
            }
            long rowsInSyncSnapshot = (isDoingSyncSnapshot && m_snapshotGateway != null)
                    ? m_snapshotGateway.getRowsConverted(clusterId) : Long.MIN_VALUE;
            ConversationInfo consumerInfo = m_activeConsumerClusters.get(clusterId);
            stats.put(clusterId, new DRProducerNodeStats((short) getDRClusterId(), (short) clusterId,
                    replicationState, snapshotSyncState, rowsInSyncSnapshot, ackSum, m_taskQueue.size(),
                    consumerInfo != null ? consumerInfo.m_clusterCreationId : 0L));
        }
        if (stats.isEmpty()) {
            stats.put((byte) -1, new DRProducerNodeStats((short) getDRClusterId(), (short) -1,
                    replicationState, snapshotSyncState, Long.MIN_VALUE, 0L, m_taskQueue.size(), 0L));
        }
        return stats;
    }

    private List<DRProducerClusterStats> getClusterDRStatsInternal() {
        // Clusters without an active conversation have their state combined with PENDING.
        List<DRProducerClusterStats> stats = new ArrayList<>();
        DRRoleStats.State replicationState = determineState(m_drListeningEnabled, isActive(), isListeningInternal());
        for (Map.Entry<Byte, DRCtrlRespFailure> e : m_lastReportedFailure.entrySet()) {
            byte remoteClusterId = e.getKey();
            DRRoleStats.State state = replicationState;
            if (!m_activeConsumerClusters.containsKey(remoteClusterId)) {
                // No active conversation with this cluster yet
                state = state.and(DRRoleStats.State.PENDING);
            }
            stats.add(new DRProducerClusterStats((short) getDRClusterId(), (short) remoteClusterId,
                    state, e.getValue().errorCode()));
        }
        return stats;
    }

    /**
     * Checked in order: disabled beats active, active beats listening, and anything else is
     * STOPPED.
     */
    static DRRoleStats.State determineState(boolean enabled, boolean active, boolean listening) {
        if (!enabled) {
            return DRRoleStats.State.DISABLED;
        }
        if (active) {
            return DRRoleStats.State.ACTIVE;
        }
        if (listening) {
            return DRRoleStats.State.PENDING;
        }
        return DRRoleStats.State.STOPPED;
    }

    private String getSnapshotSyncState() {
        if (m_snapshotGateway == null) {
            return "NONE";
        }
        return m_snapshotGateway.getSnapshotState();
    }

    // Ack
    // This is a DR node TASK
    void ack(byte clusterId, int partitionId, long ackDRId,
             long averageRowLatencyNanos,
             CtrlProtoResponse.Builder responseb) {

        TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        if (traceLog != null) {
            traceLog.add(() -> VoltTrace.endAsync("sendBinLog", DRUtils.binLogTraceID(
                    m_producerClusterId, clusterId, partitionId, DRLogSegmentId.getSequenceNumberFromDRId(ackDRId)),
                    "producer", m_producerClusterId,
                    "consumer", clusterId,
                    "partition", partitionId,
                    "endDRID", DRLogSegmentId.getDebugStringFromDRId(ackDRId),
                    "avgRowLatency", averageRowLatencyNanos
                    ));
        }

        m_bufferSizeTuner.reportDownstreamLatency(partitionId, averageRowLatencyNanos);

        assert(m_activeClusterStreamReaders.containsKey(clusterId));
        Map<Integer, DRPartitionStreamReader> readers = m_activeClusterStreamReaders.get(clusterId).readers;
        DRPartitionStreamReader reader = readers.get(partitionId);
        if (reader != null) {
            reader.ack(ackDRId);
        }
        DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
        ackResponse.setIsEndOfStream(checkEndOfStream(reader, readers));
        responseb.setAckResponse(ackResponse);
    }

    // Subscribe
    // This is a DR node TASK
    void resetToDRId(byte clusterId, int partitionId, long drId, CtrlProtoResponse.Builder responseb) {

        TraceEventBatch traceLog = VoltTrace.log(VoltTrace.Category.DRPRODUCER);
        if (traceLog != null) {
            traceLog.add(() -> VoltTrace.instant("subscribe",
                    "producer", m_producerClusterId,
                    "consumer", clusterId,
                    "partition", partitionId,
                    "DRID", DRLogSegmentId.getDebugStringFromDRId(drId)
                    ));
        }

        // assert normal operations
        assert(m_activeClusterStreamReaders.containsKey(clusterId)
            && !m_activeClusterStreamReaders.get(clusterId).isSyncingSnapshot);
        // When subscribing to the maximum possible IDs, ignore the request
        // unless the cluster is being contracted
        if (DRLogSegmentId.isMaxDrIdForCluster(drId, m_producerClusterId) && !isClusterShrinking()) {
            return;
        }
        Map<Integer, DRPartitionStreamReader> readers = m_activeClusterStreamReaders.get(clusterId).readers;
        DRPartitionStreamReader reader = readers.get(partitionId);
        if (reader != null) {
            reader.resetToDRId(drId);
        }
        DRAgent.AckResponse.Builder ackResponse = DRAgent.AckResponse.newBuilder();
        ackResponse.setIsEndOfStream(checkEndOfStream(reader, readers));
        responseb.setAckResponse(ackResponse);
    }

    // Check if the current elastic operation is contracting the cluster
    private boolean isClusterShrinking() {
        ElasticCoordinator coordinator = ElasticOperationUtils.getElasticCoordinator();
        try {
            return (coordinator==null) ? false : coordinator.getOperationName().equals("Contracting");
        } catch (ElasticOperationStateException error) {
            // Not much we can really do here
            drLog.warn("Unexpected error trying to get elastic operation",error);
            return false;
        }
    }

    /**
     * Both pause and resume go through the queue and expect that no cluster is syncing a snapshot
     * when they run.
     */
    @Override
    public void resumeAllReadersAsync() {
        m_taskQueue.offer(() -> {
            for (ClusterStreamReaders clusterStreamReaders : m_activeClusterStreamReaders.values()) {
                assert(!clusterStreamReaders.isSyncingSnapshot);
                Map<Integer, DRPartitionStreamReader> readers = clusterStreamReaders.readers;
                for (DRPartitionStreamReader reader : readers.values()) {
                    reader.resume();
                }
            }
        });
    }

    @Override
    public void pauseAllReadersAsync() {
        m_taskQueue.offer(() -> {
            for (ClusterStreamReaders clusterStreamReaders : m_activeClusterStreamReaders.values()) {
                assert(!clusterStreamReaders.isSyncingSnapshot);
                Map<Integer, DRPartitionStreamReader> readers = clusterStreamReaders.readers;
                for (DRPartitionStreamReader reader : readers.values()) {
                    reader.pause();
                }
            }
        });
    }

    /**
     * Only a normal reader on a dangling partition can end: once it has nothing left, it is
     * deleted and dropped from the cluster's map, and if it was the stream's last reader the whole
     * dangling stream is removed and deleted. Snapshot readers and readers of removed clusters
     * never end here.
     */
    private boolean checkEndOfStream(DRPartitionStreamReader reader, Map<Integer, DRPartitionStreamReader> readers) {
        if (reader == null) {
            // The reader can be null, but that probably means partition stream is closed.
            // Anyway, return true to declare stream end
            return true;
        }

        // Determine whether this is the end of this steam.
        DRPartitionStreamReader.SubscribeId subscribeId = reader.getSubscribeId();
        if (!m_activeClusterStreamReaders.containsKey(subscribeId.clusterId)
            || m_activeClusterStreamReaders.get(subscribeId.clusterId).isSyncingSnapshot) {
            // a sync snapshot stream or a stream that has been removed is not declared ended
            return false;
        }
        if (!m_danglingPartitionStreams.containsKey(subscribeId.partitionId)) {
            return false;
        }
        DRPartitionStreamReader danglingReader
            = m_danglingPartitionStreams.get(subscribeId.partitionId).getDRStreamReader(subscribeId.clusterId);
        if (danglingReader == null) {
            return false;
        }
        // Just in case we pass the above check incorrectly
        assert(danglingReader == reader);
        try {
            if (!danglingReader.isEmpty()) {
                return false;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        danglingReader.delete();

        // remove the reader
        readers.remove(subscribeId.partitionId);

        // Try removing the whole stream
        if (m_danglingPartitionStreams.get(subscribeId.partitionId).removeDRStreamReader(subscribeId.clusterId)) {
            m_partitionStreams.remove(subscribeId.partitionId);
            DRPartitionStream danglingStream = m_danglingPartitionStreams.remove(subscribeId.partitionId);
            try {
                danglingStream.delete();
            } catch (IOException e) {
                if (drLog.isDebugEnabled()) {
                    drLog.debug("Unexpected error closing empty stream", e);
                }
            }
        }
        return true;
    }

    /**
     * Delegates to the tuner, which adjusts per partition from the ack latencies reported in ack.
     */
    long getTargetRowCount(int partitionId) {
        return m_bufferSizeTuner.getTargetRowCount(partitionId);
    }

    /**
     * Check if there are any normal subscribes received for given cluster
     * (conversation), or any cluster if forClusterId is negative
     *
     * @param forClusterId
     * @return true if so
     */
    private boolean receivedAnyNormalSubscribes(byte forClusterId) {
        if (forClusterId < 0) {
            for (Set<Integer> receivedPartitions : m_snapshotFinishes.values()) {
                if (!receivedPartitions.isEmpty()) {
                    return true;
                }
            }
            return false;
        } else {
            return !m_snapshotFinishes.get(forClusterId).isEmpty();
        }
    }

    /**
     * Blocks until the sync snapshot for the given remote cluster has been generated,
     * if one is pending.
     */
    @Override
    public void blockOnSyncSnapshotGeneration(final byte forClusterId) {
        // Asks the producer thread what to wait on, retrying every 10 ms while the answer is null;
        // the returned wait task then runs on the calling thread, so the producer thread keeps
        // running while the caller waits for snapshot generation. Shutdown, an existing finished
        // partition or an error returns a no-op.
        Runnable waitTask = null;
        while (waitTask == null) {
            FutureTask<Runnable> task = new FutureTask<Runnable>(new Callable<Runnable>() {

                @Override
                public Runnable call() throws Exception {
                    if(m_shutdown) {
                        return CoreUtils.EMPTY_RUNNABLE;
                    }
                    if (!m_drListeningEnabled) {
                        GaldeVo.crashGlobalGaldeVo("DR listening must be enabled to start active-active",
                                false, null);
                        return null; // this is not reached but javac is confused
                    }
                    if(receivedAnyNormalSubscribes(forClusterId)) {
                        if(drLog.isDebugEnabled()) {
                            drLog.debug( "Already generated a snapshot for the remote cluster");
                        }
                        return CoreUtils.EMPTY_RUNNABLE;
                    } else {
                        return getSnapshotGenWaitTaskMultiCluster(forClusterId);
                    }
                }

            });
            m_taskQueue.offer(task);
            try {
                waitTask = task.get();
            } catch (Exception e) {
                drLog.warn("Error waiting to generate a snapshot for the remote cluster", e);
                waitTask = CoreUtils.EMPTY_RUNNABLE;
            }
            if (waitTask == null) {
                // if we want to wait, sleep for 10ms and re-try
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }
        waitTask.run();
    }

    /**
     * Waits only if a gateway exists for this consumer; the gateway is captured so the wait is not
     * affected if the field is later cleared.
     */
    private Runnable getSnapshotGenWaitTaskMultiCluster(byte forClusterId) {
        if(m_snapshotGateway == null || m_snapshotGateway.getConsumerClusterId() != forClusterId) {
            return CoreUtils.EMPTY_RUNNABLE;
        }
        final SyncSnapshotGateway gateway = m_snapshotGateway;
        return new Runnable() {
            @Override
            public void run() {
                if(drLog.isDebugEnabled()) {
                    drLog.debug( "Waiting to generate a snapshot to send to the remote cluster");
                }
                gateway.awaitSnapshotGeneration();
            }};
    }

    public void breakAllReplicationForTest() {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                m_stateMachine.breakAllReplication();
            }
        });
    }

    /**
     * Returns -1 when no sync snapshot gateway exists.
     */
    byte getSnapshotConsumerClusterId() {
        return m_snapshotGateway != null ? m_snapshotGateway.getConsumerClusterId() : -1;
    }

    public void detachClusterIdForTest(final boolean detachCluster, final byte clusterId) {
        m_taskQueue.offer(new Runnable() {
            @Override
            public void run() {
                m_connectionInterface.detachClusterIdForTest(detachCluster, clusterId);
            }
        });
    }

    private boolean isListeningInternal() {
        return m_connectionInterface != null && m_connectionInterface.isListening();
    }

    /**
     * Blocks until the producer thread answers; an interrupt or task failure is reported as not
     * listening.
     */
    public boolean isListening() {
        boolean listening = false;
        try {
            FutureTask<Boolean> task = new FutureTask<>(this::isListeningInternal);
            m_taskQueue.offer(task);
            listening = task.get().booleanValue();
        } catch (InterruptedException | ExecutionException e1) {
        }
        return listening;
    }

    @Override
    public void dropLocal() {
        m_taskQueue.offer(() -> m_dropLocal = true);
    }

    @Override
    public void elasticChangeUpdatesPartitionCount(final int newPartitionCnt) {
        if (drLog.isDebugEnabled()) {
            drLog.debug("Elastic change updating producer partititon count to " + newPartitionCnt);
        }

        m_taskQueue.offer(() -> m_configuredPartitions = newPartitionCnt);
    }

    // This is a TASK
    public void updateLastFailure(byte consumerClusterId, DRCtrlRespFailure failure) {
        m_lastReportedFailure.put(consumerClusterId, failure);
    }

    // ---------------------
    // Private nested classes
    // ---------------------
    // Hands an invocation buffer to its partition stream; holds a queue permit until done
    private class InvocationBufferTask implements Runnable {
        /**
         * The serializer is cancelled if the buffer is discarded before its partition stream
         * accepts it.
         */
        final InvocationBufferSerializer ds;
        boolean discarded = false;

        /**
         * Acquiring the permit here, on the offering thread, is what makes site threads block when
         * too many buffers are queued.
         */
        InvocationBufferTask(InvocationBufferSerializer ds) throws InterruptedException {
            this.ds = ds;
            m_queuePermit.acquire();
        }
        @Override
        public void run() {
            if(discarded) {
                return;
            }
            assert ds != null;
            DRPartitionStream partitionStream = m_partitionStreams.get(ds.metadata().partitionId());
            assert partitionStream != null;
            if (!partitionStream.add(ds)) {
                discard();
            }
        }

        /**
         * Idempotent, so the permit is released and the serializer cancelled at most once, whether
         * run or shutdown discards it.
         */
        void discard() {
            if(discarded) {
                return;
            }
            discarded = true;
            ds.cancel();
            m_queuePermit.release();
        }
    }

    // -------------------------
    // Public/protected method
    // -------------------------
    public boolean offer(final InvocationBufferSerializer ds) {
        // The task's constructor may block for a permit; if interrupted while waiting, replication
        // is broken and false is returned without queueing.
        try {
            m_taskQueue.offer(new InvocationBufferTask(ds));
            return true;
        } catch (InterruptedException e) {
            drLog.error("Unexpected interrupt", e);
            m_stateMachine.breakAllReplication();
        }
        return false;
    }

    public void offer(Runnable task) {
        m_taskQueue.offer(task);
    }

    /**
     * Returns the entry with the smallest MP unique id, keeping the first one met on ties, or null
     * when no partition has reported.
     */
    private Entry<Integer, Long> getOldestDurableMpUniqueId() {
        Entry<Integer, Long> min = null;
        for (Entry<Integer, Long> entry : m_perPartitionDurableMpUniqueIds.entrySet()) {
            if (min == null || min.getValue() > entry.getValue()) {
                min = entry;
            }
        }
        return min;
    }

    @Override
    public void notifyDecommissionPartitions(final List<Integer> decommissionPartitions) {
        m_taskQueue.offer(() -> {
            m_sitesPerHost -= decommissionPartitions.size();
            m_perPartitionDurableMpUniqueIds.keySet().removeAll(decommissionPartitions);
            Entry<Integer, Long> min = getOldestDurableMpUniqueId();
            if (min == null) {
                m_lastPartitionBlockingMpBuffers = -1;
                m_lastUniqueIdBlockingMpBuffers = -1;
            } else {
                m_lastPartitionBlockingMpBuffers = min.getKey();
                m_lastUniqueIdBlockingMpBuffers = min.getValue();
            }
        });
    }

    void setCommandLoggedUniqueId(int partitionId, long spUniqueId, long mpUniqueId) {
        // Until every site has reported, each stream gets its SP id with no MP bound. With three
        // sites, P0 reporting 10 and P1 reporting 12 each get Long.MIN_VALUE; when P2 reports 11,
        // the bound becomes 10 from P0 and every stream is updated. Later, P1 reporting 15 updates
        // only P1 with bound 10, while P0 reporting 14 moves the bound to P2's 11 and updates
        // every stream.
        m_taskQueue.offer(() -> {
            DRPartitionStream drStream = m_partitionStreams.get(partitionId);
            assert drStream != null;
            if (m_lastPartitionBlockingMpBuffers >= 0) {
                m_perPartitionDurableMpUniqueIds.put(partitionId, mpUniqueId);
                // A report from another partition, or one that does not move past the current
                // bound, cannot raise the bound, so only this stream is updated.
                if (partitionId != m_lastPartitionBlockingMpBuffers
                        || mpUniqueId <= m_lastUniqueIdBlockingMpBuffers) {
                    updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, m_lastUniqueIdBlockingMpBuffers);
                } else { // Acking an old MP, need to check for full ack
                    Entry<Integer, Long> min = getOldestDurableMpUniqueId();
                    if (min == null) {
                        return;
                    }

                    m_lastPartitionBlockingMpBuffers = min.getKey();

                    // The bound changed, so every stream gets the new MP bound; only the reporting
                    // stream also gets its SP id, the others receive Long.MIN_VALUE for it.
                    if (m_lastUniqueIdBlockingMpBuffers != min.getValue()) {
                        m_lastUniqueIdBlockingMpBuffers = min.getValue();
                        for (DRPartitionStream drStream2 : m_partitionStreams.values()) {
                            updateCommandLoggedIdsFillBufferQueue(drStream2 , drStream == drStream2 ?
                                    spUniqueId : Long.MIN_VALUE, m_lastUniqueIdBlockingMpBuffers);
                        }
                    } else {
                        updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, m_lastUniqueIdBlockingMpBuffers);
                    }
                }
            } else {
                m_perPartitionDurableMpUniqueIds.put(partitionId, mpUniqueId);
                if (m_perPartitionDurableMpUniqueIds.size() == m_sitesPerHost) {
                    Entry<Integer, Long> min = getOldestDurableMpUniqueId();
                    if (min == null) {
                        return;
                    }
                    m_lastUniqueIdBlockingMpBuffers = min.getValue();
                    m_lastPartitionBlockingMpBuffers = min.getKey();

                    for (DRPartitionStream drStream2 : m_partitionStreams.values()) {
                        updateCommandLoggedIdsFillBufferQueue(drStream2,
                                drStream == drStream2 ? spUniqueId : Long.MIN_VALUE,
                                m_lastUniqueIdBlockingMpBuffers);
                    }
                } else {
                    updateCommandLoggedIdsFillBufferQueue(drStream, spUniqueId, Long.MIN_VALUE);
                }
            }
        });
    }

    void advanceTruncationHandle(int partitionId, long truncationHandle) {
        // Runs on the calling thread; only binary log streams take the truncation handle.
        DRPartitionStream drStream = m_partitionStreams.get(partitionId);
        if (drStream instanceof DRBinaryLogPartitionStream) {
            drStream.advanceTruncationHandle(truncationHandle);
        }
    }

    private void updateCommandLoggedIdsFillBufferQueue(DRPartitionStream drStream, long spUniqueId, long mpUniqueId) {
        drStream.updateLastCommandLoggedUniqueIds(spUniqueId, mpUniqueId);
    }

    @Override
    public boolean isActive() {
        return m_active;
    }

    @Override
    public void setActive(boolean active) {
        m_active = active;
    }

    /**
     * Each non-dangling stream counts the latch down once, directly when it has nothing to sync or
     * through the sync callback; dangling streams are skipped. On an IOException replication is
     * broken and the latch drained so the waiter wakes.
     */
    private void offerSync(boolean nofsync, final CountDownLatch syncBarrier) {
        for (DRPartitionStream partitionStream : m_partitionStreams.values()) {
            if (m_danglingPartitionStreams.containsKey(partitionStream.getPartitionId())) {
                // skip the dangling streams.
                continue;
            }
            try {
                if ((partitionStream instanceof DRBinaryLogPartitionStream) &&
                        !partitionStream.getDRStreamWriter().isEmpty()) {
                    // Sync all the queues
                    partitionStream.sync(nofsync, createBufferQueueSyncCallback(syncBarrier));
                } else {
                    // Nothing to sync for this stream
                    syncBarrier.countDown();
                }
            } catch (IOException e) {
                drLog.error("Error syncing invocation buffer to disk", e);
                m_stateMachine.breakAllReplication();
                int barrierCount = (int)syncBarrier.getCount();
                for (int i = 0; i < barrierCount; i++) {
                    syncBarrier.countDown();
                }
                break;
            }
        }
    }

    @Override
    public void forceAllBuffersToDisk(boolean nofsync) {
        // Runs on the calling thread: before the thread has started there is nothing to flush, and
        // after it has terminated the call fails. The latch is sized by m_sitesPerHost and the
        // caller waits until every stream has reported.
        if (getState() == Thread.State.NEW) {
            // The producer thread has not started yet, so there is nothing to sync
            return;
        }
        if (getState() == Thread.State.TERMINATED) {
            throw new RuntimeException("DRProducer is terminated");
        }
        // Create a barrier for synchronizing with the DR threads
        final CountDownLatch syncBarrier = new CountDownLatch(m_sitesPerHost);
        offerSync(nofsync, syncBarrier);
        try {
            syncBarrier.await();
        } catch (InterruptedException e) {
            drLog.error("Error waiting all invocation buffer queue sync to disk");
            m_stateMachine.breakAllReplication();
        }
    }

    /**
     * Success and failure both count the latch down once, so the waiter in forceAllBuffersToDisk
     * wakes even when a sync fails; a failure also breaks all replication.
     */
    private FutureCallback<Void> createBufferQueueSyncCallback(final CountDownLatch syncBarrier) {
        return new FutureCallback<Void> () {
            @Override
            public void onSuccess(Void result) {
                syncBarrier.countDown();
            }
            @Override
            public void onFailure(Throwable t) {
                drLog.error("Error syncing invocation buffer queue to disk", t);
                m_stateMachine.breakAllReplication();
                syncBarrier.countDown();
            }
        };
    }

    @Override
    public byte getDRClusterId() {
        return m_producerClusterId;
    }

    @Override
    public void cacheSnapshotRestoreTruncationPoint(Map<Integer, Long> sequenceNumbers) {
        ImmutableMap<Integer,Long> tmpSeqNums = ImmutableMap.copyOf(sequenceNumbers);
        m_taskQueue.offer(() -> m_truncationPoints = tmpSeqNums);
    }

    @Override
    public void cacheRejoinStartDRSNs(Map<Integer, Long> sequenceNumbers) {
        ImmutableMap<Integer,Long> tmpSeqNums = ImmutableMap.copyOf(sequenceNumbers);
        m_taskQueue.offer(() -> m_rejoinStartDRSNs = tmpSeqNums);
    }

}
