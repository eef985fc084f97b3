/*
 * Coordinates export streams and topics on one host. It turns the catalog's connectors into
 * targets and keeps one data source per stream partition, keyed by TopicPartition. It routes
 * buffers, gap-fill messages, snapshot-restore truncation and leadership changes to those sources.
 * The calls run in this order: construct, then initialize, then startListeners, then startPolling;
 * startPolling opens the durable cursor, hands sources to targets and starts polling, and
 * updateCatalog may later stop and restart polling around a rebuild of sources and targets. The
 * source and target maps are concurrent maps that unsynchronized methods also read, while every
 * method that adds or removes entries is synchronized on this object. A one-permit semaphore stays
 * taken while any source is closing, and waitOnClosingSources waits on it.
 */
package org.galdevo.e3;

import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.primitives.Longs;
import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.protocol.Errors;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.jfree.util.Log;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.voltcore.utils.Pair;
import org.galdevo.AuthSystem;
import org.galdevo.CatalogContext;
import org.galdevo.ClientInterface;
import org.galdevo.ClientInterfaceRepairCallback;
import org.galdevo.ExportStatsBase;
import org.galdevo.SimpleClientResponseAdapter;
import org.galdevo.SnapshotCompletionMonitor;
import org.galdevo.TTLManager;
import org.galdevo.TableType;
import org.galdevo.GaldeVo;
import org.galdevo.GaldeVoInterface;
import org.galdevo.VoltTable;
import org.galdevo.catalog.CatalogMap;
import org.galdevo.catalog.Connector;
import org.galdevo.catalog.ConnectorProperty;
import org.galdevo.catalog.ConnectorTableInfo;
import org.galdevo.catalog.Table;
import org.galdevo.catalog.ThreadPool;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.compiler.deploymentfile.ExportType;
import org.galdevo.compiler.deploymentfile.TopicsType;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.e3.topics.TopicsGateway;
import org.galdevo.export.ExportDataSource;
import org.galdevo.export.ExportManagerInterface;
import org.galdevo.export.ExportStats;
import org.galdevo.export.Generation;
import org.galdevo.export.StreamControlOperation;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.utils.CatalogUtil;
import org.galdevo.utils.DurableCursor;
import org.galdevo.utils.LogKeys;
import org.galdevo.utils.PbdSegmentName;
import org.galdevo.utils.VoltFile;

/**
 * Each exporting stream partition gets an E3ExportDataSource stored under the TopicPartition built
 * from the stream name and partition id. Each connector becomes an E3Target stored under its
 * upper-cased name. Targets are handed the whole source map through assignDataSources, both when
 * polling starts and after a catalog rebuild.
 */
public class E3ExportManager implements ExportManagerInterface {
    @Override
    public ExportMode getExportMode() {
        return ExportMode.ADVANCED;
    }

    /**
     * Reaches the messenger through the globally installed export manager, so it returns null when
     * that manager is some other ExportManagerInterface implementation. releaseResources relies on
     * it to remove the mailboxes of dropped partitions.
     */
    public static E3Messenger getMessenger() {
        E3Messenger msg = null;
        ExportManagerInterface em = GaldeVo.getExportManager();
        if (em instanceof E3ExportManager) {
            E3ExportManager e3em = (E3ExportManager) em;
            msg = e3em.m_messenger;
        }
        return msg;
    }

    private static final VoltLogger exportLog = new VoltLogger("EXPORT");

    public static final String CONFIG_CHECK_ONLY = "__galdevo_config_check_only__";
    public static final byte RELEASE_BUFFER=1;

    // Sync the export cursor file every 1 second.
    public static final int EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND = 1000;
    /**
     * The prefix is shared by three steps: startPolling opens the current cursor with it,
     * checkAndRecoverBestCursor recovers the best existing cursor by it, and the same method
     * destroys the cursor files by it.
     */
    private final static String EXPORT_CURSOR_FILE_PREFIX = "export_cursor";// Cursor file prefix
    // Site id used for data sources of partitions not hosted locally
    private static final int NON_LOCAL_SITEID = 16384;

    private ExportStats m_exportStats;
    private final int m_hostId;
    /**
     * Maps each connector's type name to its properties and to the set of table names it exports.
     * updateConfig fills a new map and then swaps the reference, so readers of this volatile field
     * see either the old or the new configuration as a whole.
     */
    private volatile Map<String, Pair<Properties, Set<String>>> m_config = new HashMap<>();
    /**
     * Summed over connectors, so a table exported by two connectors counts twice here. Both counts
     * stay 0 if the constructor returns early because no connector is enabled.
     */
    private int m_exportTablesCount = 0;
    private int m_connCount = 0;
    /**
     * Set by startPolling. setSubscribers checks it to decide whether to enable subscribers
     * immediately, updateCatalog checks it to decide whether polling restarts after a rebuild, and
     * setReadyForPolling passes it to every source.
     */
    private boolean m_startPolling = false;
    private SimpleClientResponseAdapter m_migratePartitionAdapter;
    private ClientInterface m_ci;


    /**
     * Concurrent because pushBuffer and handleGapFillMessage read it without holding the monitor,
     * while synchronized methods add and remove entries.
     */
    private final Map<TopicPartition, E3ExportDataSource> m_dataSources = new ConcurrentHashMap<>();
    private final Map<String, E3Target> m_targets = new ConcurrentHashMap<>();
    /**
     * Holds sources that onClosingSource registered and onClosedSource has not yet removed. sync
     * and shutdownDataSources skip these, and waitOnClosingSources lists them in its warnings.
     */
    private final Set<TopicPartition> m_dataSourcesClosing = new HashSet<>();
    /**
     * Has a single permit. onClosingSource takes it when the closing set goes from empty to
     * non-empty, and onClosedSource returns it when the set empties again. A waiter can therefore
     * acquire it only while no source is closing.
     */
    private final Semaphore m_allowCatalogUpdate = new Semaphore(1);
    private final long UPDATE_CORE_TIMEOUT_SECONDS = 10;
    /**
     * Assigned at most once by setSubscribers. Until then, topic checks answer
     * UNKNOWN_SERVER_ERROR, the allowed-topics list is empty and polling skips subscribers.
     */
    private volatile E3SubscriberManager m_subscribers = null;

    private File m_overFlowDirectory;
    private File m_topicsDataDirectory;

    /**
     * Created in the main constructor with handleGapFillMessage as its gap-fill handler and shut
     * down in shutdown. addDataSource and addOrUpdateDataSources pass it to every new data source.
     */
    private final E3Messenger m_messenger;
    // partitions for which this host is the leader
    private final Set<Integer> m_leaderOfPartitions = new HashSet<>();
    // Kafka Gateway
    private final TopicsGateway m_topicsGateway;

    // Durable Cursor (for all streams) which gets updated after every new generation
    private volatile DurableCursor m_currentCursor;
    // Durable Cursor (for all streams) which was recovered
    private volatile DurableCursor m_initialCursor;

    /**
     * Package-private constructor that wires only the given messenger. The host id is 0, the
     * topics gateway stays null, and no stats object or configuration is built.
     */
    E3ExportManager(E3Messenger msg) {
        m_hostId = 0;
        m_messenger = msg;
        m_topicsGateway = null;
    }

    private E3ExportDataSource getSource(TopicPartition topic) {
        return m_dataSources.get(topic);
    }

    /**
     * Construct ExportManager with all the necessary elements and references this instance needs to operate.
     * @param myHostId
     * @param configuration
     * @param catalogContext
     * @param messenger
     * @throws ExportManagerInterface.SetupException
     */
    public E3ExportManager(int myHostId, GaldeVo.Configuration configuration,
            CatalogContext catalogContext, HostMessenger messenger)
                    throws ExportManagerInterface.SetupException {

        // Builds the messenger, the stats and the topics gateway before looking at connectors, so
        // these exist even when export is unused. If no enabled connector exists, the constructor
        // returns early and leaves m_config empty until initialize calls updateConfig again.
        exportLog.info("Export starting in ADVANCED mode");

        m_hostId = myHostId;
        GaldeVo.setE3ExecutorFactoryInstance(new E3ExecutorFactory());
        // The handler reads m_dataSources, which the field initializers have already created
        // before this constructor body runs.
        m_messenger = new E3Messenger(messenger, this::handleGapFillMessage);
        m_exportStats = new ExportStats();
        m_topicsGateway = TopicsGateway.create(configuration, messenger, this);

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Running " + this.getClass().getName());
        }
        // Boolean.getBoolean reads a system property, so compression is reported as enabled unless
        // EXPORT_DISABLE_COMPRESSION is set to true.
        boolean compress = !Boolean.getBoolean("EXPORT_DISABLE_COMPRESSION");
        exportLog.info("Export has compression " + (compress ? "enabled" : "disabled")
                + " in " + GaldeVo.instance().getExportOverflowPath());
        exportLog.info("Default thread pool size: " + calculateLatestDefaultThreadPoolSize());

        ConsumerProxy.logDefaults();

        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        if (!CatalogUtil.hasEnabledConnectors(connectors)) {
            exportLog.info("System is not using any export functionality "
                    + "or connectors configured are disabled.");
            return;
        }

        updateConfig(connectors);

        exportLog.info(String.format("Export is enabled and can overflow to %s.",
                GaldeVo.instance().getExportOverflowPath()));
    }

    @Override
    public void startListeners(ClientInterface cif) {
        // The client interface kept here is the one invokeMigrateRowsDelete later calls through,
        // so that method depends on this having run first.
        m_ci = cif;
        m_topicsGateway.startListeners(cif, m_hostId);

        // connection id of the adapter receiving partition leader changes
        m_migratePartitionAdapter = new SimpleClientResponseAdapter(-9223372036854775803L,
                getClass().getSimpleName());

        // A completed repair and a migrated leader both mean a partition has a new leader. Both go
        // through handlePartitionLeader, which tells onPartitionLeaderMigrated whether the new
        // initiator runs on this host.
        cif.bindAdapter(m_migratePartitionAdapter, new ClientInterfaceRepairCallback() {
            @Override
            public void repairCompleted(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            @Override
            public void leaderMigrated(int partitionId, long initiatorHSId) {
                handlePartitionLeader(partitionId, initiatorHSId);
            }

            private void handlePartitionLeader(int partitionId, long initiatorHSId) {
                // skip the multi-partition initiator's partition
                if (partitionId == MpInitiator.MP_INIT_PID)
                {
                    return;
                }

                // A new leader on another host is reported as lost leadership. This removes the
                // partition from m_leaderOfPartitions even if this host never held it, which does
                // nothing in that case.
                onPartitionLeaderMigrated(isLocalHost(initiatorHSId), partitionId);
            }

            // Extracts the host part of the combined host-site id and compares it with this
            // manager's host id.
            private boolean isLocalHost(long hsId) {
                return CoreUtils.getHostIdFromHSId(hsId) == m_hostId;
            }

        });
    }

    /**
     * Deletes the contents of the overflow directory. An IOException becomes a SetupException that
     * carries the directory and the message; the stack trace is logged only at debug level.
     */
    @Override
    public synchronized void clearOverflowData() throws ExportManagerInterface.SetupException {
        // do the cleanup work: delete overflow data
        File overflowDir = GaldeVo.instance().getExportOverflowPath();
        try {
            exportLog.info(String.format("Cleaning out contents of export overflow directory %s for create with force",
                    overflowDir));
            VoltFile.recursivelyDelete(overflowDir, false);
        } catch (IOException e) {
            String msg = String.format("Error cleaning out export overflow directory %s: %s",
                    overflowDir, e.getMessage());
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(msg, e);
            }
            throw new ExportManagerInterface.SetupException(msg);
        }
    }

    /**
     * Keeps only the first manager, and a repeated call with the same instance returns without
     * redoing anything. If startPolling has already run, the current sources are copied into an
     * immutable snapshot for the subscribers and their polling is enabled at once. Otherwise
     * startPollingTargets enables them later.
     */
    public synchronized void setSubscribers(E3SubscriberManager subscribers) {
        assert(m_subscribers == null || m_subscribers == subscribers) :
            "only one subscriber manager instance";
        if (m_subscribers != null) {
            return;
        }

        m_subscribers = subscribers;
        if (m_startPolling) {
            if (!m_dataSources.isEmpty()) {
                m_subscribers.update(GaldeVo.instance().getCatalogContext(),
                        ImmutableMap.copyOf(m_dataSources));
            }
            m_subscribers.enablePolling();
        }
    }

    /**
     * Before setSubscribers has run, every topic check fails with UNKNOWN_SERVER_ERROR, whatever
     * the user or topic.
     */
    public Errors checkAllowedTopic(AuthSystem.AuthUser authUser, String topic, boolean autoCreate) {
        if (m_subscribers != null) {
            return m_subscribers.checkAllowedTopic(authUser, topic, autoCreate);
        }

        return Errors.UNKNOWN_SERVER_ERROR;
    }

    public Collection<String> getAllowedTopics(AuthSystem.AuthUser user) {
        if (m_subscribers != null) {
            return m_subscribers.getAllowedTopics(user);
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * m_initialCursor is non-null here only if checkAndRecoverBestCursor recovered a cursor and
     * kept it because it was not older than the snapshot. In that case the new cursor continues
     * the recovered sequence and is not marked new. Otherwise it starts at sequence 0 as a new
     * cursor.
     */
    @Override
    public synchronized void startPolling(CatalogContext catalogContext) {
        // First, instantiate or refresh the cursor. Since we are the only thread updating
        // this, it is safe to just set it behind a volatile
        boolean isNew = (m_initialCursor == null);
        int currentSequence = isNew ? 0 : m_initialCursor.getCurrentSequence();
        // The sorted partition set also takes in the recovered cursor's partitions, so the new
        // cursor covers partitions that the old cursor tracked even when this host no longer hosts
        // them.
        TreeSet<Integer> partitionIds = new TreeSet<>(
                GaldeVo.instance().getCartographer().getPartitionIdsForLocalhost());
        if (!isNew) {
            partitionIds.addAll(m_initialCursor.getPartitionIds());
        }

        // The catalog generation becomes the cursor's opaque as 8 big-endian bytes; genId 5, for
        // example, becomes seven zero bytes followed by 5. checkAndRecoverBestCursor reads it back
        // with Longs.fromByteArray to compare it with a snapshot's generation.
        byte[] newGenerationId = Longs.toByteArray(catalogContext.m_genId);
        try {
             // If the cursor file cannot be created, the local node crashes instead of exporting
             // without a cursor.
             m_currentCursor = new DurableCursor(EXPORT_CURSOR_SYNC_INTERVAL_MILLISECOND,
                     new File(GaldeVo.instance().getExportCursorPath()), EXPORT_CURSOR_FILE_PREFIX,
                     10, partitionIds, newGenerationId, currentSequence, isNew);
             if (exportLog.isDebugEnabled()) {
                 exportLog.debug("Opened durable cursor " + EXPORT_CURSOR_FILE_PREFIX
                         + " (new: " + isNew + "), generation: " + catalogContext.m_genId);
             }
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Failed to create the Durable Cursor file "
                    + GaldeVo.instance().getExportCursorPath(), false, e);
        }

        Set<String> tables = new HashSet<>();
        // One cursor block is added per stream, not per partition. The tables set remembers the
        // streams already added, so a stream with partitions 0 to 3 causes a single addCursorBlock
        // call.
        for (Map.Entry<TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
            TopicPartition t = e.getKey();
            if (!tables.contains(t.topic())) {
                tables.add(t.topic());
                m_currentCursor.addCursorBlock(t.topic(), newGenerationId);
            }

            // A new cursor has no recovered positions, so only the blocks are created for it.
            if (isNew) continue;
            // find the sequence of this partition
            long seqNo = m_initialCursor.getCursor(t.topic(), t.partition());
            // A recovered position of 0 or less is treated as absent. A positive one, say 1200 for
            // partition 2 of a stream, is written into that partition's slot in the new cursor and
            // also given to the source as its recovered sequence number.
            if (seqNo > 0) {
                int cursorSlot = m_currentCursor.slotForBlockId(t.partition(), t.topic());
                m_currentCursor.updateCursor(cursorSlot, seqNo);
                e.getValue().setRecoveredSeqNo(seqNo);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Recovering cursor for: " + t + " = " + seqNo);
                }
            }
        }

        // Get rid of the intial cursor now.
        shutdownInitialCursor();

        // Start the scheduled writer for the current cursor
        m_currentCursor.startupScheduledWriter();
        // The flag is set before polling starts, so setReadyForPolling passes true to every
        // source. Later setSubscribers or updateCatalog calls also see polling as started. The
        // topics gateway starts only after the export targets are polling.
        m_startPolling = true;

        startPolling();
        m_topicsGateway.start(catalogContext);
    }

    /**
     * Shared by startPolling and updateCatalog. It gives every target the full source map, marks
     * the sources ready with the current cursor, makes the sources of partitions led here lead,
     * and then starts the targets and the subscribers. An IOException while assigning sources
     * crashes the node.
     */
    private void startPolling() {
        try {
            for (E3Target target : m_targets.values()) {
                target.assignDataSources(m_dataSources);
            }
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Unexpected error assigning data sources to targets", true, e);
        }

        setReadyForPolling();
        setPartitionLeaders();
        startPollingTargets();
    }

    private void setReadyForPolling() {
        for (E3ExportDataSource source : m_dataSources.values()) {
            source.setReadyForPolling(m_startPolling, m_currentCursor);
        }
    }

    private void startPollingTargets() {
        if (m_targets.isEmpty() && exportLog.isDebugEnabled()) {
            exportLog.debug("No targets to poll");
        }
        exportLog.info("Start polling " + m_targets.size() + " targets.");
        for (E3Target target : m_targets.values()) {
            target.startPolling();
        }

        if (m_subscribers != null) {
            m_subscribers.enablePolling();
        }
    }

    /**
     * Subscribers are told to stop first and return a latch of their own. Every target gets one
     * shared latch sized to the target count, so with three targets the wait ends after three
     * count-downs, and with none it ends at once. An interrupt or error is only logged, after
     * which the subscriber latch is still awaited without a timeout.
     */
    private void stopPolling() {
        CountDownLatch subsLatch =
                m_subscribers != null ? m_subscribers.disablePolling() : null;

        if (m_targets.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No targets to stop");
            }
        } else {
            exportLog.info("Stop polling " + m_targets.size() + " targets ...");
        }
        CountDownLatch latch = new CountDownLatch(m_targets.size());
        for (E3Target target : m_targets.values()) {
            target.stopPolling(latch);
        }
        try {
            // Waits in one-minute rounds with no overall limit. After each expired round it logs
            // every target that still reports outstanding work.
            while (!latch.await(1, TimeUnit.MINUTES)) {
                for (E3Target target : m_targets.values()) {
                    if (target.getOutstanding() > 0) {
                        exportLog.warn("Waiting for export target to stop: " + target);
                    }
                }
            }
            exportLog.info("Stopped " + m_targets.size() + " targets.");
        } catch (InterruptedException e) {
            exportLog.error("Interrupted trying to stop " + m_targets.size() + " targets.");
        } catch (Exception e) {
            exportLog.error("Error trying to stop " + m_targets.size() + " targets", e);
        }
        if (subsLatch != null) {
            try {
                subsLatch.await();
            } catch (InterruptedException e) {
                exportLog.error("Interrupted trying to stop subscribers.");
            } catch (Exception e) {
                exportLog.error("Error trying to stop subscribers ", e);
            }
        }
    }

    /**
     * Builds the whole configuration in local variables and assigns the three fields only at the
     * end. A connector without config properties still gets an empty Properties entry, so
     * createTargets still builds a target for it.
     */
    private void updateConfig(CatalogMap<Connector> connectors) {
        Map<String, Pair<Properties, Set<String>>> config = new HashMap<>();
        int connCount = 0;
        int tableCount = 0;
        for (Connector conn : connectors) {
            connCount++;
            Properties properties = new Properties();
            Set<String> tables = new HashSet<>();
            String targetName = conn.getTypeName();
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Update config for target " + (conn.getTypeName()));
            }

            for (ConnectorTableInfo ti : conn.getTableinfo()) {
                tables.add(ti.getTable().getTypeName());
                tableCount++;
            }
            if (conn.getConfig() != null) {
                Iterator<ConnectorProperty> connPropIt = conn.getConfig().iterator();
                while (connPropIt.hasNext()) {
                    ConnectorProperty prop = connPropIt.next();
                    properties.put(prop.getName(), prop.getValue().trim());
                    // password properties keep their value untrimmed
                    if (!prop.getName().toLowerCase().contains("password")) {
                        properties.put(prop.getName(), prop.getValue().trim());
                    } else {
                        properties.put(prop.getName(), prop.getValue());
                    }
                }
            }
            Pair<Properties, Set<String>> connConfig = new Pair<>(properties, tables);
            config.put(targetName, connConfig);
        }

        m_connCount = connCount;
        m_exportTablesCount = tableCount;
        // Assigned last, so a reader of the volatile field sees either the previous map or this
        // fully built one.
        m_config = config;
    }

    @Override
    public synchronized int getExportTablesCount() {
        return m_exportTablesCount;
    }

    @Override
    public synchronized int getConnCount() {
        return m_connCount;
    }

    /**
     * Sources for data left on disk are registered first. The catalog pass then finds them in the
     * map and refreshes them with updateCatalog instead of creating duplicates. The default pool
     * size is set before createTargets builds the targets. Any failure, including a directory that
     * can be neither written nor created, is logged and rethrown as a RuntimeException.
     */
    @Override
    public synchronized void initialize(CatalogContext catalogContext,
            Map<Integer, Integer> partitionsToSites,
            boolean isRejoin) {
        try {
            m_overFlowDirectory = GaldeVo.instance().getExportOverflowPath();
            // canWrite is false for a missing directory, so this one test also covers creation. An
            // existing but read-only directory also reaches mkdirs, which returns false for an
            // existing path, so it raises the IOException.
            if (!m_overFlowDirectory.canWrite()) {
                if (!m_overFlowDirectory.mkdirs()) {
                    throw new IOException("Could not create " + m_overFlowDirectory);
                }
            }
            m_topicsDataDirectory = GaldeVo.instance().getTopicsDataPath();
            if (!m_topicsDataDirectory.canWrite()) {
                if (!m_topicsDataDirectory.mkdirs()) {
                    throw new IOException("Could not create " + m_topicsDataDirectory);
                }
            }

            m_topicsGateway.initialize();

            CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
            CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Initialize on generation " + catalogContext.m_genId + ", for "
                        + connectors.size()
                        + " connectors.");
                CatalogUtil.dumpConnectors(exportLog, connectors);
            }

            updateConfig(connectors);

            // listFiles returns null when the path is not a readable directory. In that case the
            // whole disk scan is skipped, including the walk of the topics data tree.
            File files[] = m_overFlowDirectory.listFiles();
            if (files != null) {
                initializeDataSourcesFromDisk(catalogContext, files, partitionsToSites, catalogContext.m_genId);
            }
            initializeDataSourcesFromCatalog(catalogContext, connectors, m_hostId, partitionsToSites);
            E3ThreadPoolRegistry.instance()
                .setDefaultThreadPoolSize(calculateLatestDefaultThreadPoolSize());
            createTargets(connectors, threadPools, m_config);
        } catch (Exception e) {
            exportLog.error("Initialize failed with:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * There are two paths. Without a new export generation, each source only takes the new
     * generation id. With one, polling stops, sources and targets are reconciled with the catalog,
     * and polling restarts if it had been started. Thread pools and the topics gateway are
     * refreshed on both paths.
     */
    @Override
    public synchronized void updateCatalog(CatalogContext catalogContext,
            boolean requireCatalogDiffCmdsApplyToEE,
            boolean requiresNewE3ExportGeneration,
            Map<Integer, Integer> partitionsToSites) {
        CatalogMap<Connector> connectors = CatalogUtil.getConnectors(catalogContext);
        CatalogMap<ThreadPool> threadPools = CatalogUtil.getThreadPools(catalogContext);

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("UpdateCatalog: generation " + catalogContext.m_genId
                    + ", requiresNewGeneration: " + requiresNewE3ExportGeneration + ", for "
                    + connectors.size()
                    + " connectors.");
            CatalogUtil.dumpConnectors(exportLog, connectors);
        }

        updateConfig(connectors);

        try {
            // Sources that only moved to a new generation keep their targets, cursors and polling
            // state. Subscribers get the new catalog without a new source snapshot.
            if (!requiresNewE3ExportGeneration) {
                exportLog.info("No stream related changes in update catalog.");
                for (E3ExportDataSource source : m_dataSources.values()) {
                    source.updateGenerationId(catalogContext.m_genId);
                }

                if (m_subscribers != null) {
                    m_subscribers.updateCatalog(catalogContext);
                }
            } else {
                // Since new tables are coming in, the generation has changed. So we must stop polling.
                stopPolling();
                // Holds the stream names from before the rebuild. After removeAll below it keeps
                // only the streams dropped from the catalog. Example: old streams {A, B} and
                // catalog {B, C} give newAddedTables {C} and oldTables {A}.
                Set<String> oldTables = m_dataSources.values().stream()
                        .map(eds -> eds.getTableName())
                        .collect(Collectors.toSet());
                // This call creates sources for new streams, refreshes existing ones, and marks
                // sources whose stream has left the catalog as DROPPED before they are removed
                // below.
                Set<String> curTables = initializeDataSourcesFromCatalog(catalogContext, connectors,
                        m_hostId,
                        partitionsToSites);
                Set<String> newAddedTables = Sets.difference(curTables, oldTables).immutableCopy();
                oldTables.removeAll(curTables);
                if (exportLog.isDebugEnabled()) {
                    exportLog.debug("Removing data sources for tables:" + oldTables);
                }
                // The sources leave the map here, before the targets and subscribers receive it,
                // but they are closed and deleted only after both have the trimmed map.
                Set<E3ExportDataSource> removedSources = removeDataSources(oldTables);
                Set<String> oldTargets = new HashSet<>();
                oldTargets.addAll(m_targets.keySet());
                // createTargets returns the upper-cased names it configured, which match the keys
                // of m_targets, so the subtraction leaves exactly the targets whose connector is
                // gone.
                Set<String> curTargets = createTargets(connectors, threadPools, m_config);
                oldTargets.removeAll(curTargets);
                dropTargets(oldTargets);

                for (E3Target target : m_targets.values()) {
                    target.assignDataSources(m_dataSources);
                }

                if (m_subscribers != null) {
                    m_subscribers.update(catalogContext, ImmutableMap.copyOf(m_dataSources));
                }

                // Each dropped source is registered as closing, which takes the catalog-update
                // permit until onClosedSource is called for it.
                dropDataSources(removedSources);

                // The current cursor exists only after startPolling. Before that there are no
                // blocks to adjust, and startPolling later adds blocks for all sources. Blocks are
                // removed for dropped streams and added for new ones, each tagged with the new
                // generation id.
                if (m_currentCursor != null) {
                    // Remove the dropped tables from and add the newly added tables to the currentCursor

                    byte[] newGenerationId = Longs.toByteArray(catalogContext.m_genId);
                    for (String streamToRemove : oldTables) {
                        m_currentCursor.removeCursorBlock(streamToRemove, newGenerationId);
                    }

                    for (String streamToAdd : newAddedTables) {
                        m_currentCursor.addCursorBlock(streamToAdd, newGenerationId);
                    }
                }
                // Polling restarts only if startPolling has already run. Before that, the targets
                // stay stopped after stopPolling until startPolling starts them.
                if (m_startPolling) {
                    startPolling();
                }
            }

            // Kafka data
            TopicsType topics = catalogContext.getDeployment().getTopics();
            updateThreadPools(topics, connectors, threadPools);
            m_topicsGateway.updateCatalog(catalogContext);
        } catch (IOException | InterruptedException e) {
            // Checked exceptions from stopping or reassigning become RuntimeExceptions. Any other
            // Throwable is logged and rethrown unchanged.
            exportLog.error("Unexpected error in updateCatalog", e);
            throw new RuntimeException(e);
        } catch (Throwable t) {
            exportLog.error("Unexpected error in updateCatalog", t);
            throw t;
        }
    }

    /**
     * The topics gateway is stopped before the monitor is taken. The rest of the teardown runs
     * under the monitor, so no synchronized catalog update or polling start can run in between.
     * The wait on the data-source shutdown futures happens after the monitor is released, and a
     * failure there is only logged.
     */
    @Override
    public void shutdown() {
        try {
            m_topicsGateway.shutdown();
        } catch (InterruptedException e) {
            Log.warn("Interrupted while waiting for topics gateway to shutdown");
        }

        List<ListenableFuture<?>> tasks;
        synchronized (this) {
            stopPolling();

            for (E3Target target : m_targets.values()) {
                target.shutdown();
            }

            if (m_subscribers != null) {
                m_subscribers.shutdown();
            }

            m_messenger.shutdown();

            // Both cursor helpers null their field only after a clean shutdown, so an interrupted
            // writer leaves the field set.
            shutdownInitialCursor();

            shutdownCursor();

            tasks = shutdownDataSources();
        }
        // Futures.allAsList fails as soon as any source's shutdown fails, and that failure is only
        // logged.
        try {
            Futures.allAsList(tasks).get();
        } catch (Exception e) {
            exportLog.error("Error closing export data sources", e);
        }
    }

    private void shutdownCursor() {
        if (m_currentCursor != null) {
            try {
                m_currentCursor.shutdown();
                m_currentCursor = null;
            } catch (InterruptedException e) {
                exportLog.warn("Export durable cursor's periodic writer is interrupted.", e);
            }
        }
    }

    void shutdownInitialCursor() {
        if (m_initialCursor != null) {
            try {
                m_initialCursor.shutdown();
                m_initialCursor = null;
            } catch (InterruptedException e) {
                exportLog.warn("Export recovered cursor's periodic writer is interrupted.", e);
            }
        }

    }

    /**
     * Sources already registered as closing are skipped because their close has already started.
     * The futures of the other sources are returned for shutdown to await.
     */
    private List<ListenableFuture<?>> shutdownDataSources() {
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (Map.Entry<TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
            if (m_dataSourcesClosing.contains(e.getKey())) {
                // already closing
                continue;
            }
            tasks.add(e.getValue().shutdown());
        }
        return tasks;
    }

    @Override
    public List<ExportStatsBase.ExportStatsRow> getStats(boolean interval) {
        ArrayList<ExportStatsBase.ExportStatsRow> stats = new ArrayList<>();
        for (E3Target target : m_targets.values()) {
            List<ExportStatsBase.ExportStatsRow> targetStats = target.getStats(interval);
            stats.addAll(targetStats);
        }
        return stats;
    }

    /**
     * Runs without the monitor and depends on the concurrent source map. When no source exists for
     * the stream partition, the container is discarded so the buffer is not left held. Any
     * exception is logged and swallowed, so the engine caller never sees a failure. tupleCount is
     * narrowed to int for the source.
     */
    @Override
    public void pushBuffer(int partitionId, String tableName,
            long startSequenceNumber, long committedSequenceNumber,
            long tupleCount, long uniqueId, DBBPool.BBContainer container) {
        try {
            TopicPartition topic = new TopicPartition(tableName, partitionId);
            E3ExportDataSource source = getSource(topic);

            if (source == null) {
                if (container != null) {
                    exportLog.warn("No data source for " + topic
                            + ", discarding " + tupleCount
                            + " tuples starting at sequence " + startSequenceNumber);
                    container.discard();
                } else {
                    exportLog.warn("No data source for " + topic + " (no buffer)");
                }
            } else {
                source.pushExportBuffer(startSequenceNumber, committedSequenceNumber, (int) tupleCount,
                        uniqueId, container);
            }
        } catch (Exception e) {
            exportLog.error("Error pushing export buffer", e);
        }
    }

    /**
     * Only this partition's snapshot entry matters. A missing entry, a missing source or a source
     * that is not local leaves everything unchanged. The truncation future is awaited after the
     * monitor is released, and a failure crashes the node.
     */
    @Override
    public void updateInitialExportStateToSeqNo(int partitionId, String streamName,
            ExportDataSource.StreamStartAction action,
            Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition) {
        ListenableFuture<?> task = null;

        SnapshotCompletionMonitor.ExportSnapshotTuple sequences = sequenceNumberPerPartition.get(partitionId);
        if (sequences == null) {
            return;
        }
        synchronized (this) {
            TopicPartition tp = new TopicPartition(streamName, partitionId);
            E3ExportDataSource source = m_dataSources.get(tp);
            if (source == null || !source.isLocalPartition()) {
                return;
            }
            // The cursor is recovered or discarded before truncating, so startPolling later sees
            // only a cursor that is not older than the snapshot.
            checkAndRecoverBestCursor(action, sequences.getGenerationId());
            task = source.truncateExportToSeqNo(action, sequences.getSequenceNumber(), sequences.getGenerationId());
        }
        try {
             task.get();
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. " +
                    "You can back up export overflow data and start the DB without it to get past this error",
                    true, e);
        }

    }

    /**
     * Update the export state of the non-local data sources to the sequence numbers of the snapshot.
     */
    @Override
    public void updateDanglingExportStates(ExportDataSource.StreamStartAction action,
            Map<String, Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple>> exportSequenceNumbers) {
        // Handles only sources for partitions not hosted locally. A stream missing from the
        // snapshot map, or a partition missing from its entry, only produces a warning and is not
        // truncated. Every truncation starts under the monitor, and all of them are awaited
        // together afterwards.
        List<ListenableFuture<?>> tasks = new ArrayList<>();

        synchronized (this) {
            for (E3ExportDataSource source : m_dataSources.values()) {
                if (source.isLocalPartition()) {
                    // This is taken care of by the updateInitialExportStateToSeqNo()
                    continue;
                }
                // find the sequence number from the snapshot
                Map<Integer, SnapshotCompletionMonitor.ExportSnapshotTuple> sequenceNumberPerPartition
                    = exportSequenceNumbers.get(source.getTableName());
                if (sequenceNumberPerPartition == null) {
                    exportLog.warn("Could not find export sequence number for table "
                      + source.getTableName() + ". This warning is safe to ignore if you are loading a pre 1.3 "
                      + "snapshot which would not contain these sequence numbers (added in 1.3). If this is a "
                      + "post 1.3 snapshot then the restore has failed and export sequence "
                      + " are reset to 0");
                    continue;
                }

                SnapshotCompletionMonitor.ExportSnapshotTuple sequences =
                        sequenceNumberPerPartition.get(source.getPartitionId());
                if (sequences != null) {
                    checkAndRecoverBestCursor(action, sequences.getGenerationId());
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Updating dangling export " + source);
                    }
                    // Update the export sequence number to what was in the snapshot
                    ListenableFuture<?> task = source.truncateExportToSeqNo(action,
                            sequences.getSequenceNumber(), sequences.getGenerationId());
                    tasks.add(task);
                }
                else {
                    exportLog.warn("Could not find an export sequence number for table "
                            + source.getTableName()
                            + " partition " + source.getPartitionId()
                    + ". This warning is safe to ignore if you are loading a pre 1.3 "
                    + "snapshot  which would not contain these sequence numbers (added in 1.3). If this is a "
                    + "post 1.3 snapshot then the restore has failed and export sequence "
                    + " are reset to 0");
                }
            }
        }

        // A failure in any truncation crashes the node.
        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Unexpected exception truncating export data during snapshot restore. " +
                    "You can back up export overflow data and start the DB without it to get past this error",
                    true, e);
        }
    }

    /**
     * Does nothing for start actions other than RECOVER and REJOIN. The best cursor on disk is
     * recovered once and reused on later calls. A failed recovery is only logged and leaves the
     * field null, so the next call tries again. A recovered cursor of generation 5 against a
     * snapshot of generation 7 is shut down, and its files are destroyed. A cursor of generation 7
     * or 8 is kept.
     */
    private void checkAndRecoverBestCursor(ExportDataSource.StreamStartAction startAction, long snapShotGenerationId) {
        if (startAction == ExportDataSource.StreamStartAction.RECOVER
                || startAction == ExportDataSource.StreamStartAction.REJOIN) {
            // Recover the cursor the first time through
            if (m_initialCursor == null) {
                try {
                    m_initialCursor = DurableCursor.recoverBestCursor(
                            new File(GaldeVo.instance().getExportCursorPath()), EXPORT_CURSOR_FILE_PREFIX);
                 } catch (IOException e) {
                     exportLog.error("Fail to recover the export durable cursor.", e);
                 }
            }
            if (m_initialCursor != null) {
                // Discard a recovered cursor older than the snapshot
                long generationId = Longs.fromByteArray(m_initialCursor.getLatestOpaque());
                if (generationId < snapShotGenerationId) {
                    try {
                        m_initialCursor.shutdown();
                    } catch (InterruptedException e) {
                        // Keep going
                    }
                    m_initialCursor = null;
                    DurableCursor.destroyCursorFile(new File(GaldeVo.instance().getExportCursorPath()),
                            EXPORT_CURSOR_FILE_PREFIX);
                    exportLog.info("Destroyed durable cursor " + EXPORT_CURSOR_FILE_PREFIX
                            + ", generation: " + generationId + ", snapshot generation: " + snapShotGenerationId);

                }
            }
        }
    }

    /**
     * Sources that are closing are skipped, and a null future from a source is not awaited. Every
     * sync starts under the monitor, but the wait happens after it is released. Any failure is
     * logged without being reported to the caller.
     */
    @Override
    public void sync() {
        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Syncing export data");
        }
        List<ListenableFuture<?>> tasks = new ArrayList<>();

        synchronized (this) {
            for (Map.Entry<TopicPartition, E3ExportDataSource> e : m_dataSources.entrySet()) {
                if (m_dataSourcesClosing.contains(e.getKey())) {
                    // already closing
                    continue;
                }
                ListenableFuture<?> syncFuture = e.getValue().sync();
                if (syncFuture != null) {
                    tasks.add(syncFuture);
                }
            }
        }

        try {
            if (!tasks.isEmpty()) {
                Futures.allAsList(tasks).get();
            }
        } catch (Exception e) {
            exportLog.error("Unexpected exception syncing export data during snapshot save.", e);
        }
    }

    @Override
    public synchronized ExportStats getExportStats() {
        return m_exportStats;
    }

    /**
     * This manager keeps no Generation, so every call throws UnsupportedOperationException.
     */
    @Override
    public Generation getGeneration() {
        throw new UnsupportedOperationException("getGeneration");
    }

    /**
     * Acts only on sources whose partition this host currently leads. A null or empty stream name
     * selects every stream, and a named stream is matched ignoring letter case.
     */
    @Override
    public synchronized void processExportControl(String exportStream, List<String> exportTargets,
            StreamControlOperation operation, VoltTable results) {
        exportLog.info("Export " + operation + " source: " + exportStream + " targets: " + exportTargets);

        // all streams option if exportStream is null or empty
        final boolean allStreams = StringUtil.isEmpty(exportStream);

        final List<E3ExportDataSource> sources = m_dataSources.values().stream()
                .filter(s -> (allStreams || s.getTableName().equalsIgnoreCase(exportStream)) &&
                        m_leaderOfPartitions.contains(s.getPartitionId()))
                    .collect(Collectors.toList());

        // When all streams are selected, an empty source list is not an error and no stream-level
        // FAILED row is added.
        if (sources.isEmpty() && !allStreams) {
            results.addRow(exportStream, "All targets", -1, "FAILED",
                    exportStream + " is not an exporting stream");
            return;
        }

        // Target names are upper-cased to match the map keys. Each unknown name adds its own
        // FAILED row and does not stop the others. With an empty target list no source is
        // processed at all.
        final List<E3Target> targets = new ArrayList<>();
        for (String targetName : exportTargets) {
            String tgtUppercase = targetName.toUpperCase();
            E3Target target = m_targets.get(tgtUppercase);
            if (target == null) {
                results.addRow(exportStream, tgtUppercase, -1, "FAILED",
                        tgtUppercase + " is not an export target");
                continue;
            }
            targets.add(target);
        }

        // A source is handled only if at least one named target has it assigned. It gets a SUCCESS
        // row only when its own processExportControl returns true, so a false result adds no row.
        for (E3ExportDataSource source : sources) {
            // Ignore the source if it's not for the targets
            if (!targets.stream().anyMatch(t -> t.isAssigned(source))) {
                continue;
            }

            if (source.processExportControl(operation)) {
                results.addRow(source.getTableName(), "All targets", source.getPartitionId(),
                        "SUCCESS", "");
            }
        }
    }

    /**
     * Asserts that subscribers exist and hands them the request together with the set of
     * partitions this host leads.
     */
    @Override
    public synchronized void processTopicControl(String topic, StreamControlOperation operation, VoltTable results) {
        assert(m_subscribers != null);
        m_subscribers.processTopicControl(topic, operation, m_leaderOfPartitions, results);
    }

    /*
     * Create target instances (but don't assign to data sources)
     */
    private Set<String> createTargets(CatalogMap<Connector> connectors,
            CatalogMap<ThreadPool> threadPools,
            Map<String, Pair<Properties, Set<String>>> config) {
        // Creates a target for each configured name that has none yet and reconfigures existing
        // ones in place. Names are upper-cased for the connector lookup and for the map keys, so
        // two configuration keys that differ only in case raise the duplicate error. The pool size
        // stays 0 when the connector names no pool or the pool is not in the catalog. Targets
        // created earlier in the loop stay in m_targets if a later entry throws.
        Set<String> confTargets= new HashSet<String>();

        for (Map.Entry<String, Pair<Properties,Set<String>>> e : config.entrySet()) {
            String targetName = e.getKey().toUpperCase();
            Connector conn = connectors.get(targetName);
            if (conn == null) {
                throw new IllegalArgumentException("No connector for target " + targetName);
            }
            if (confTargets.contains(targetName)) {
                throw new IllegalArgumentException("Duplicate target " + targetName);
            }
            confTargets.add(targetName);

            Properties properties = e.getValue().getFirst();
            Set<String> tableNames = e.getValue().getSecond();
            int threadPoolSize = 0;
            String threadPoolName = conn.getThreadpoolname();
            if (!StringUtil.isEmpty(threadPoolName) && threadPools.get(threadPoolName) != null) {
                threadPoolSize = threadPools.get(threadPoolName).getSize();
            }
            try {
                E3Target target = m_targets.get(targetName);

                if (target == null) {
                    target = new E3Target(targetName);
                    target.updateTarget(conn.getEnabled(), threadPoolName, threadPoolSize,
                            properties, tableNames);
                    m_targets.put(targetName, target);
                    exportLog.info("Created target: " + target);
                } else {
                    target.updateTarget(conn.getEnabled(), threadPoolName, threadPoolSize,
                            properties, tableNames);
                    exportLog.info("Updated target: " + target);
                }
            } catch (ClassNotFoundException ex) {
                exportLog.l7dlog( Level.ERROR,
                        LogKeys.export_ExportManager_NoLoaderExtensions.name(),ex);
                throw new RuntimeException(ex);
            } catch(Throwable t) {
                throw new RuntimeException(t);
            }
        }

        return confTargets;
    }

    /*
     * Remove one or more targets (which have no data sources!)
     */
    private void dropTargets(Set<String> targetNames) {
        // The names come from the earlier key set of m_targets minus the configured ones, so each
        // is present when removed. Each removed target is shut down at once.
        for (String targetName : targetNames) {
            E3Target target = m_targets.remove(targetName);

            target.shutdown();

            exportLog.info("Removed target: " + target);
        }
    }

    /*
     * Called during initialization to create datasources for data
     * that was left behind on the file system.
     */
    private void initializeDataSourcesFromDisk(CatalogContext catalogContext, File files[],
            Map<Integer, Integer> partitionsToSites, long genId) {
        // Rebuilds sources from data left on disk in two places. The first is segment files lying
        // directly in the overflow directory, whose nonce names the stream and partition. The
        // second is the topics data tree, laid out as stream, then partition, then segment. Data
        // of streams no longer in the catalog is deleted. Every partition seen is recorded, and
        // those without a local site are announced to the messenger at the end.
        Set<Integer> onDiskPartitions = new HashSet<>();
        NavigableMap<String, Table> streams = CatalogUtil.getAllStreamsExcludingViews(catalogContext.database);

        for (File data : files) {
            PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, data);
            if (pbdName.m_result == PbdSegmentName.Result.OK) {
                // A stream partition with several segment files is added once, because later files
                // find it already in the map.
                TopicPartition tp = getTopicPartititionFromNonce(pbdName.m_nonce);
                if (!m_dataSources.containsKey(tp)) {
                    Table table = streams.get(tp.topic());
                    if (table != null) {
                        try {
                            addDataSource(table, tp, partitionsToSites, onDiskPartitions, genId,
                                    data.getParent());
                        } catch (IOException e) {
                            GaldeVo.crashLocalGaldeVo("Error intializing export datasource " + tp,
                                    true, e);
                        }
                    } else {
                        // The segment belongs to a stream no longer in the catalog, so this file
                        // is deleted. Other files of that stream are deleted as the loop reaches
                        // them.
                        data.delete();
                    }
                }
            } else {
                if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                    exportLog.warn(data.getAbsolutePath() + " is not a PBD file.");
                } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                    exportLog.warn(data.getAbsolutePath() + " doesn't have valid PBD name.");
                }
            }
        }

        // scan the topics data directory for pbds
        try {
            // The visitor tracks depth through its fields. The first directory is the root, the
            // next level sets table, the level under a known table sets partition, and anything
            // deeper is skipped with a warning. postVisitDirectory unwinds the same fields: it
            // clears partition when leaving a partition directory and table when leaving a stream
            // directory.
            Files.walkFileTree(m_topicsDataDirectory.toPath(), new FileVisitor<Path> () {
                boolean rootVisited = false;
                Table table = null;
                int partition = -1;
                boolean pbdFound = false;
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (!rootVisited) {
                        rootVisited = true;
                    } else {
                        if (table == null) {
                            // A directory whose name is not a stream in the catalog is deleted
                            // with its contents, and its subtree is not visited.
                            table = streams.get(dir.getFileName().toString());
                            if (table == null) {
                                if (exportLog.isDebugEnabled()) {
                                    exportLog.debug("Deleting directory for topic which doesn't exist: " + dir);
                                }
                                VoltFile.recursivelyDelete(dir.toFile());
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                        } else if (partition == -1) {
                            // Partition directory names are read with Integer.parseInt, so they
                            // must be decimal integers. pbdFound starts false again for each
                            // partition directory.
                            partition = Integer.parseInt(dir.getFileName().toString());
                            pbdFound = false;
                        } else {
                            exportLog.warn("Unexpected directory encountered while loading topics: "
                                    + dir);
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Only files inside a stream/partition directory count. The first valid
                    // segment registers the source for that partition, and SKIP_SIBLINGS stops the
                    // scan of the rest of the directory, so no second source is created for it.
                    if (table != null && partition != -1) {
                        PbdSegmentName pbdName = PbdSegmentName.parseFile(exportLog, file.toFile());
                        if (pbdName.m_result == PbdSegmentName.Result.OK) {
                            pbdFound = true;
                            // there can be only one pbd found in this partiton dir
                            assert(getPathForStream(table, partition).equals(file.getParent().toString()));
                            addDataSource(table, new TopicPartition(table.getTypeName(), partition),
                                    partitionsToSites, onDiskPartitions, genId, file.getParent().toString());
                            return FileVisitResult.SKIP_SIBLINGS;
                        }

                        if (pbdName.m_result == PbdSegmentName.Result.NOT_PBD) {
                            exportLog.warn(file + " is not a PBD file.");
                        } else if (pbdName.m_result == PbdSegmentName.Result.INVALID_NAME) {
                            exportLog.warn(file + " doesn't have valid PBD name.");
                        }
                    } else {
                        exportLog.warn("Unexpected file encountered while loading topics: " + file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // Any entry that cannot be visited aborts the whole walk, and the handler
                    // below then crashes the node.
                    throw new IOException("Error visiting: " + file, exc);
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    /*
                     * exiting out of the partition dir, cleanup empty dir
                     */
                    if (partition != -1) {
                        // A partition directory with no valid segment is deleted together with any
                        // non-segment files left in it.
                        if (!pbdFound) {
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug("Deleteing empty directory: " + dir);
                            }
                            VoltFile.recursivelyDelete(dir.toFile());
                        }
                        partition = -1;
                    } else {
                        table = null;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            GaldeVo.crashLocalGaldeVo("Error intializing topic data source", true, e);
        }

        // What remains are partitions with data on disk but no local site. For example, local {0,
        // 1} and disk {0, 1, 4} leave {4}, which the messenger is told about.
        onDiskPartitions.removeAll(partitionsToSites.keySet());

        if (!onDiskPartitions.isEmpty()) {
            m_messenger.updatePartitions(onDiskPartitions);
        }
    }

    /*
     * Parse a nonce of the form <topic>_<partition>.
     */
    private TopicPartition getTopicPartititionFromNonce(String nonce) {
        // Splits at the last underscore, so stream names may contain underscores themselves. For
        // example, "MY_STREAM_12" gives stream "MY_STREAM" and partition 12.
        int index = nonce.lastIndexOf('_');
        assert(index >= 0);

        return new TopicPartition(nonce.substring(0,index),
                Integer.parseInt(nonce.substring(index+1, nonce.length())));
    }

    /*
     * Scan the tables and update or create datasources for the tables associated with
     * the partitions this instance is now responsible for.
     */
    private Set<String> initializeDataSourcesFromCatalog(CatalogContext catalogContext,
            CatalogMap<Connector> connectors,
            int hostId,
            Map<Integer, Integer> partitionsToSites) {
        // Every catalog stream gets a source for each local partition, and the returned names
        // drive the added and dropped sets in updateCatalog. The messenger's partitions are
        // updated only when at least one stream exists.
        NavigableMap<String, Table> streams = CatalogUtil.getAllStreamsExcludingViews(catalogContext.database);
        Set<String> curTables = new HashSet<>();
        for (Table stream : streams.values()) {
            addOrUpdateDataSources(stream, hostId, partitionsToSites, catalogContext.m_genId);
            curTables.add(stream.getTypeName());
        }

        // Mark the streams that were dropped.
        updateStreamStatus(curTables);

        if (!curTables.isEmpty()) {
            // update the endpoint
            m_messenger.updatePartitions(partitionsToSites.keySet());
        }
        return curTables;
    }

    /*
     * Mark data sources of dropped streams as dropped and reactivate those whose stream is back.
     */
    private void updateStreamStatus(Set<String> exportedTables) {
        // Sources whose stream has left the catalog become DROPPED. A DROPPED source whose stream
        // is back returns to ACTIVE. Other statuses are left unchanged.
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!exportedTables.contains(source.getTableName()) ) {
                source.setStatus(E3ExportDataSource.StreamStatus.DROPPED);
            } else if(source.getStatus() == E3ExportDataSource.StreamStatus.DROPPED) {
                source.setStatus(E3ExportDataSource.StreamStatus.ACTIVE);
            }
        }
    }

    /**
     * Used for data found on disk. A partition missing from the local map gets NON_LOCAL_SITEID
     * and is marked non-local; these are the sources onDrainedSource later removes. For
     * persistent-migrate tables, the rows deleter uses the multi-partition initiator's partition
     * when the table is replicated, and the source's own partition otherwise.
     */
    private void addDataSource(Table table, TopicPartition topic,
            Map<Integer, Integer> localPartitionsToSites,
            Collection<Integer> filePartitions, long genId, String directory) throws IOException {
        int partition = topic.partition();

        int siteId = localPartitionsToSites.getOrDefault(topic.partition(), NON_LOCAL_SITEID);

        boolean isLocalPartition = siteId != NON_LOCAL_SITEID;

        E3ExportDataSource source = new E3ExportDataSource(table, partition, siteId,
              genId, directory, isLocalPartition, false, m_messenger);
        source.createCoordinator(m_messenger.getZK(), m_messenger.getHostId());
        if (TableType.isPersistentMigrate(table.getTabletype())) {
            source.setupMigrateRowsDeleter(table.getIsreplicated()
                    ? MpInitiator.MP_INIT_PID : source.getPartitionId());
        }

        // Local partitions are recorded here too. The caller subtracts the local partitions once
        // the scan ends.
        filePartitions.add(source.getPartitionId());

        if (exportLog.isDebugEnabled()) {
            exportLog.debug("Creating " + source.toString() + " for " + topic);
        }

        m_dataSources.put(topic, source);
    }

    /**
     * Scan a table and update or create datasources for those found.
     */
    private void addOrUpdateDataSources(Table table, int hostId,
            Map<Integer, Integer> partitionsToSites,
            long genId) {
        // Iterates only over local partitions, so every source created here is local. Existing
        // sources, including those loaded from disk, are refreshed with the new table and
        // generation rather than replaced.
        for (Map.Entry<Integer, Integer> partitionAndSiteId : partitionsToSites.entrySet()) {
            int partition = partitionAndSiteId.getKey();
            int siteId = partitionAndSiteId.getValue();
            TopicPartition topic = new TopicPartition(table.getTypeName(), partition);
            try {
                if (!m_dataSources.containsKey(topic)) {
                    E3ExportDataSource exportDataSource =
                            new E3ExportDataSource(table, partition, siteId, genId,
                                    getPathForStream(table, partition), true, true, m_messenger);
                    exportDataSource.createCoordinator(m_messenger.getZK(), m_messenger.getHostId());
                    if (TableType.isPersistentMigrate(table.getTabletype())) {
                        exportDataSource.setupMigrateRowsDeleter(table.getIsreplicated() ?
                                MpInitiator.MP_INIT_PID : exportDataSource.getPartitionId());
                    }
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug("Created ExportDataSource for " + topic + " on site " + siteId);
                    }
                    m_dataSources.put(topic, exportDataSource);
                } else {
                    m_dataSources.get(topic).updateCatalog(table, genId);
                }
            } catch (IOException e) {
                GaldeVo.crashLocalGaldeVo("Error creating datasources for table "
                        + table.getTypeName() + " host id " + hostId, true, e);
            }
        }
    }

    /**
     * Topic streams get one directory per partition under the topics data path, such as the ORDERS
     * directory with subdirectory 3 for partition 3. It is created if missing, and a plain file
     * with that name is replaced. All other streams share the overflow directory, where the
     * segment nonce tells them apart.
     */
    private String getPathForStream(Table stream, int partition) throws IOException {
        if (stream.getIstopic()) {
            Path path = Paths.get(m_topicsDataDirectory.getPath(), stream.getTypeName(),
                    Integer.toString(partition));
            if (!Files.isDirectory(path)) {
                Files.deleteIfExists(path);
                Files.createDirectories(path);
            }
            return path.toString();
        } else {
            return m_overFlowDirectory.getPath();
        }
    }

    /**
     * Only removes sources from the map; dropDataSources closes and deletes them later, so
     * updateCatalog can hand the trimmed map to targets and subscribers first. Removing while
     * iterating the values is allowed because the map is a ConcurrentHashMap.
     */
    private Set<E3ExportDataSource> removeDataSources(Set<String> tableNames) {
        Set<E3ExportDataSource> removed = new HashSet<>();

        for (E3ExportDataSource source : m_dataSources.values()) {
            if (!tableNames.contains(source.getTableName())) {
                continue;
            }

            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Remove data source "  + source );
            }

            TopicPartition topic = new TopicPartition(source.getTableName(), source.getPartitionId());
            removed.add(m_dataSources.remove(topic));
        }

        return removed;
    }

    /**
     * Registers each source as closing before closeAndDelete. The catalog-update permit stays
     * taken until onClosedSource is called for every one of them.
     */
    private void dropDataSources(Set<E3ExportDataSource> sources) {
        for (E3ExportDataSource source : sources) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Drop data source " + source);
            }

            onClosingSource(source.getTableName(), source.getPartitionId());

            source.closeAndDelete();
        }
    }

    @Override
    public void invokeMigrateRowsDelete(
            int partition, String tableName, long deletableTxnId, ProcedureCallback cb) {
        m_ci.getDispatcher().getInternelAdapterNT().callProcedure(
                m_ci.getInternalUser(), true, TTLManager.NT_PROC_TIMEOUT, cb,
                "@MigrateRowsDeleterNT", new Object[] {partition, tableName, deletableTxnId});
    }

    /**
     * Gaining leadership makes every existing source of that partition lead at once. Losing it
     * only removes the id from the set. Sources created later are made leaders by
     * setPartitionLeaders when polling starts or restarts.
     */
    synchronized void onPartitionLeaderMigrated(boolean isLeader, int partitionId) {
        if (isLeader) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Acquired leadership of partition " + partitionId);
            }
            m_leaderOfPartitions.add(partitionId);
            for (E3ExportDataSource source : m_dataSources.values()) {
                if (source.getPartitionId() == partitionId) {
                    source.becomeLeader();
                }
            }
        } else {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Lost leadership of partition " + partitionId);
            }
            m_leaderOfPartitions.remove(partitionId);
        }
    }

    /**
     * Used when polling starts or restarts, so sources created after a leadership change still
     * take the lead for partitions held here.
     */
    private void setPartitionLeaders () {
        for (E3ExportDataSource source : m_dataSources.values()) {
            if (m_leaderOfPartitions.contains(source.getPartitionId())) {
                source.becomeLeader();
            }
        }
    }

    /**
     * The default pool is resized only when the computed size differs from the registry's current
     * one. The named pools referenced by connectors or by the topics configuration are then passed
     * together, each with its catalog size.
     */
    private void updateThreadPools(TopicsType topics, CatalogMap<Connector> connectors,
            CatalogMap<ThreadPool> threadPools) {
        // update default thread pool size
        int defaultPoolSize = calculateLatestDefaultThreadPoolSize();
        if (E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize() != defaultPoolSize) {
            exportLog.info("update default export thread pool size from "
                    + E3ThreadPoolRegistry.instance().getDefaultThreadPoolSize()
                    + " to " + defaultPoolSize);
            E3ThreadPoolRegistry.instance().updateDefaultThreadPoolSize(defaultPoolSize);
        }

        // Collect pool names
        Map<String, Integer> newPoolInfo = new HashMap<>();
        for (Connector connector : connectors) {
            collectPoolInfo(connector.getThreadpoolname(), threadPools, newPoolInfo);
        }

        // thread pool configured for topics
        if (topics != null) {
            collectPoolInfo(topics.getThreadpool(), threadPools, newPoolInfo);
        }

        E3ThreadPoolRegistry.instance().updateConfiguredThreadPools(newPoolInfo);
    }

    /**
     * An empty pool name adds nothing. A name shared by several connectors is stored once with the
     * same size.
     */
    private void collectPoolInfo(String thPoolName, CatalogMap<ThreadPool> threadPools,
            Map<String, Integer> poolInfo) {

        if (StringUtil.isEmpty(thPoolName)) {
            return;
        }
        assert(threadPools.get(thPoolName) != null) :
            "catalog updates should check thread pool references";

        int threadPoolSize = threadPools.get(thPoolName).getSize();

        poolInfo.put(thPoolName, threadPoolSize);
    }

    public DurableCursor getCurrentCursor() {
        return m_currentCursor;
    }

    /**
     * The assertions expect only orphaned sources without readers here. The mailbox for the
     * partition is removed only when no other stream still has a source on it. For example,
     * draining ORDERS partition 4 while CLICKS partition 4 remains keeps mailbox 4.
     */
    @Override
    public synchronized void onDrainedSource(String tableName, int partition) {
        TopicPartition topic = new TopicPartition(tableName, partition);
        E3ExportDataSource source = m_dataSources.remove(topic);
        if (source == null) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug(this + " attempted to remove drained source which does not exist: " + topic);
            }
            return;
        }
        assert (!source.isLocalPartition()) :
            "Source for " + tableName + ", partition " + partition + " should be orphaned";
        assert (!source.hasReaders()) :
            "Source for " + tableName + ", partition " + partition + " is orphaned and has readers";

        exportLog.info("Drained orphaned source for " + tableName + ", partition " + partition);

        onClosingSource(tableName, partition);
        source.closeAndDelete();

        boolean partitionInUse = false;
        for (TopicPartition t : m_dataSources.keySet()) {
            if (t.partition() == partition) {
                partitionInUse = true;
                break;
            }
        }
        // Check to see if this was the last partition with that Id
        // and if it is an orphan, remove the local host's messenger
        if (!partitionInUse) {
            m_messenger.removeMailbox(partition);
        }
    }

    /**
     * Returns 0 when the instance, its catalog context or the node settings are missing.
     */
    private static int getLocalSitesCount() {
        int locSitesCount = 0;
        GaldeVoInterface volt = GaldeVo.instance();
        if (volt != null && volt.getCatalogContext() != null
                && volt.getCatalogContext().getNodeSettings() != null) {
            locSitesCount = volt.getCatalogContext().getNodeSettings().getLocalActiveSitesCount();
        }
        return locSitesCount;
    }

    /**
     * calculateLatestDefaultThreadPoolSize defaults to
     * the number of local sites if defaultPoolSize isn't configured
     */
    private static int calculateLatestDefaultThreadPoolSize() {
        // A configured default pool size wins only when it is positive. Zero or unset falls back
        // to the local active site count, so 8 local sites give a default pool of 8.
        ExportType export = GaldeVo.instance().getCatalogContext().getDeployment().getExport();
        if (export != null && export.getDefaultpoolsize() != null
                && export.getDefaultpoolsize() > 0) {
            return export.getDefaultpoolsize();
        } else {
            return getLocalSitesCount();
        }
    }

    /**
     * Acquiring the single permit succeeds only once no source is closing, and the permit is
     * released again at once, so this call only waits. After 10 seconds without the permit, the
     * streams still closing are logged, and the method returns anyway.
     */
    @Override
    public void waitOnClosingSources() {
        boolean locked = false;
        try {
            locked = m_allowCatalogUpdate.tryAcquire(UPDATE_CORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!locked && !m_dataSourcesClosing.isEmpty()) {
                exportLog.warn("After " + UPDATE_CORE_TIMEOUT_SECONDS + " seconds, "
                        + "these export streams are still closing: " +
                        m_dataSourcesClosing);
            }
        } catch (Exception ex) {
            if(!m_dataSourcesClosing.isEmpty()) {
                exportLog.warn("Unable to wait: " + ex + "; these export streams are still closing: " +
                        m_dataSourcesClosing);
            }
        } finally {
            if (locked) {
                m_allowCatalogUpdate.release();
            }
        }
    }

    /**
     * Only the change from an empty set to a non-empty one takes the permit, so ten sources
     * closing together hold it once. acquireUninterruptibly blocks while waitOnClosingSources
     * briefly holds the permit.
     */
    @Override
    public synchronized void onClosingSource(String tableName, int partition) {
        if (m_dataSourcesClosing.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Locking catalog updates");
            }
            m_allowCatalogUpdate.acquireUninterruptibly();
        }
        m_dataSourcesClosing.add(new TopicPartition(tableName, partition));
    }

    /**
     * Removing an untracked source never releases the permit, which keeps acquires and releases
     * paired. The permit is released only when a tracked removal empties the set.
     */
    @Override
    public synchronized void onClosedSource(String tableName, int partition) {
        boolean removed = m_dataSourcesClosing.remove(new TopicPartition(tableName, partition));
        if (exportLog.isDebugEnabled()) {
            if (removed) {
                exportLog.debug("Closed " + tableName + ", partition " + partition);
            } else {
                exportLog.debug("Closed untracked " + tableName + ", partition " + partition
                        + " (ok on shutdown)");
            }
        }
        if (removed && m_dataSourcesClosing.isEmpty()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Unlocking catalog updates");
            }
            m_allowCatalogUpdate.release();
        }
    }

    /**
     * Sources on the removed partitions leave the map first and are then closed and deleted. Each
     * is then marked closed here, which returns the catalog-update permit that dropDataSources
     * took. Mailboxes for every listed partition are removed, and each target is told the dropped
     * topics; an IOException from one target is logged and the other targets still run.
     */
    @Override
    public synchronized void releaseResources(List<Integer> removedPartitions) {
        Set<E3ExportDataSource> removedSrcs = Sets.newHashSet();
        List<TopicPartition> removedTopics = new ArrayList<>();
        for (TopicPartition topic : m_dataSources.keySet()) {
            if (removedPartitions.contains(topic.partition())) {
                removedSrcs.add(m_dataSources.get(topic));
                removedTopics.add(topic);
            }
        }

        m_dataSources.keySet().removeAll(removedTopics);
        dropDataSources(removedSrcs);
        removedSrcs.stream().forEach(s -> onClosedSource(s.getTableName(), s.getPartitionId()));
        removedPartitions.stream().forEach(p -> getMessenger().removeMailbox(p));
        for (E3Target target : m_targets.values()) {
            try {
                target.dropDataSources(removedTopics);
            } catch (IOException e) {
                exportLog.error("Could not remove export target:" + e.getMessage());
            }
        }

        if (exportLog.isDebugEnabled()) {
            exportLog.info("Remaining datasources:" + m_dataSources);
        }
    }
    /**
     * Registered with the messenger in the constructor. Messages for a known stream partition go
     * to its source. For an unknown one, only a request or a continuation gets an error reply, and
     * any other message is dropped.
     */
    private void handleGapFillMessage(GapFillMessage message) {
        TopicPartition tp = new TopicPartition(message.getStreamName(), message.getPartitionId());
        E3ExportDataSource source = m_dataSources.get(tp);
        if (source == null) {
            if (message instanceof GapFillRequest ||
                    message instanceof GapFillContinue) {
                // new gap fill session with this stream partition can't be created, inform the client
                E3ServerGapSession.sendErrorResponse(m_messenger, message);
            }
        } else {
            source.handleGapFillMessage(message);
        }
    }
}
