/*
 * Collects statistics for the consumer side of one replication stream from a single producer
 * cluster, and publishes them through two stats sources that are registered with the stats agent
 * when the object is built. Callers feed it buffer byte counts, per-partition received/applied
 * segment ids, pause flags and producer creation ids. A timer folds the byte count into moving
 * rates every tick. The node and partition sources read that shared state when a stats row is
 * requested. The nested cluster-stats class is independent: it keeps a copy-on-write map of the
 * dispatcher and last error code for each producer cluster id.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Functions;
import com.google_voltpatches.common.base.Predicates;
import com.google_voltpatches.common.collect.ImmutableMap;
import com.google_voltpatches.common.collect.Iterators;
import com.google_voltpatches.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.Pair;
import org.galdevo.StatsSelector;
import org.galdevo.GaldeVo;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.pmsg.DRAgent;

class DRConsumerStats extends DRConsumerStatsBase {

    /**
     * Tick period in milliseconds, read once from a system property with a default of 5000; it
     * sets both the timer period and the smoothing factors below.
     */
    private static final int STATS_TICK_INTERVAL = Integer.getInteger("DR_STATS_TICK_INTERVAL", 5000);

    final String m_localHostAndAddress;
    final DRConsumerDispatcher m_dispatcher;

    // Bytes reported through reportIncomingBuffer; reset at each stats tick.
    final AtomicLong m_runningByteCounter = new AtomicLong(0L);
    /**
     * Guarded by synchronizing on the map itself.
     */
    final Map<Integer, DRConsumerPartitionStatsSource> m_partitionStats = new HashMap<>();
    /**
     * Copy-on-write map from client to producer creation id. Writers are synchronized and swap in
     * a new immutable map; the node stats row iterates whichever map is current without locking.
     */
    ImmutableMap<AbstractDRClient, Long> m_producerCreationIds = ImmutableMap.of();

    /**
     * Both sources are created and registered in the constructor and removed again by deregister.
     */
    private final DRConsumerNodeStats m_DRConsumerNodeStats;
    private final DRConsumerPartitionStats m_DRConsumerPartitionStats;

    // 1-min and 5-min moving averages of the replication rate
    double m_replicationRate1mEWMA = 0;
    double m_replicationRate5mEWMA = 0;

    /**
     * Requires a non-null dispatcher, since its producer cluster id, consumer cluster id and state
     * are read here and on every stats row.
     */
    public DRConsumerStats(DRConsumerDispatcher dispatcher)
    {
        m_localHostAndAddress = CoreUtils.getHostnameAndAddress();
        m_dispatcher = dispatcher;
        assert(m_dispatcher != null);

        m_DRConsumerNodeStats = new DRConsumerNodeStats(dispatcher.m_drProducerClusterId);
        m_DRConsumerPartitionStats = new DRConsumerPartitionStats(dispatcher.m_drProducerClusterId);
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERNODE,
                0L,
                m_DRConsumerNodeStats);
        GaldeVo.instance().getStatsAgent().registerStatsSource(StatsSelector.DRCONSUMERPARTITION,
                0L,
                m_DRConsumerPartitionStats);
        // The smoothing factors follow from the tick length: with the 5000 ms default, alpha1 = 1
        // - e^(-5/60) ≈ 0.080 and alpha5 = 1 - e^(-5/300) ≈ 0.0165, so each tick moves the
        // 1-minute rate about 8% and the 5-minute rate about 1.7% toward the latest sample.
        double tickIntervalSeconds = STATS_TICK_INTERVAL / 1000.0;
        final double alpha1 = 1.0 - Math.exp(-tickIntervalSeconds / 60);
        final double alpha5 = 1.0 - Math.exp(-tickIntervalSeconds / 60 / 5);
        // Runs on the fixed tick after an initial delay of one tick.
        GaldeVo.instance().scheduleWork(new Runnable() {
            boolean firstPeriod = true;

            @Override
            public void run() {
                // Takes and zeroes the byte count in one atomic step, so bytes reported during the
                // swap count in exactly one period.
                long outstandingBytes = m_runningByteCounter.getAndSet(0L);

                // Example: 10,000,000 bytes in a 5-second tick gives a rate of 2,000,000 bytes per
                // second.
                double rateThisPeriod = outstandingBytes / tickIntervalSeconds;
                // The first sample seeds both averages directly rather than decaying up from zero.
                if (firstPeriod) {
                    m_replicationRate1mEWMA = rateThisPeriod;
                    m_replicationRate5mEWMA = rateThisPeriod;
                    firstPeriod = false;
                } else {
                    // Standard exponential update. With the averages at 1,000,000, a sample of
                    // 2,000,000 moves the 1-minute rate to about 1,080,000 and the 5-minute rate
                    // to about 1,016,500.
                    m_replicationRate1mEWMA += alpha1 * (rateThisPeriod - m_replicationRate1mEWMA);
                    m_replicationRate5mEWMA += alpha5 * (rateThisPeriod - m_replicationRate5mEWMA);
                }
            }
        }, STATS_TICK_INTERVAL, STATS_TICK_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears the byte count, every per-partition source and both rates. The timer's first-period
     * flag is not reset, so the next tick decays up from zero instead of seeding.
     */
    public void reset()
    {
        m_runningByteCounter.set(0L);
        synchronized(m_partitionStats) {
            m_partitionStats.clear();
        }
        m_replicationRate1mEWMA = 0.0;
        m_replicationRate5mEWMA = 0.0;
    }

    /**
     * Uses the same selectors, site id 0 and source objects that the constructor registered.
     */
    public void deregister()
    {
        GaldeVo.instance().getStatsAgent().deregisterStatsSource(StatsSelector.DRCONSUMERNODE,
                                                                0L,
                                                                m_DRConsumerNodeStats);
        GaldeVo.instance().getStatsAgent().deregisterStatsSource(StatsSelector.DRCONSUMERPARTITION,
                0L,
                m_DRConsumerPartitionStats);
    }

    /**
     * Lazily creates the partition's source under the map lock, so concurrent callers for the same
     * partition get the same instance.
     */
    public DRConsumerPartitionStatsSource getStatsSourceForPartition(int partitionId)
    {
        DRConsumerPartitionStatsSource context;
        Integer partition = partitionId;
        synchronized(m_partitionStats) {
            if ((context = m_partitionStats.get(partition)) == null) {
                context = new DRConsumerPartitionStatsSource();
                m_partitionStats.put(partition, context);
            }
        }
        return context;
    }

    /**
     * Removing an unknown partition is a no-op. A later lookup recreates an empty source.
     */
    public void removeStatsSourceForPartition(int partitionId)
    {
        synchronized(m_partitionStats) {
            m_partitionStats.remove(partitionId);
        }
    }

    /**
     * Creates the partition's source if needed, then attaches the topology used by collect to
     * decide coverage.
     */
    public void registerTopologyStatsSourceForPartition(int partitionId, ReplicaSetInfo topologySource)
    {
        DRConsumerPartitionStatsSource context = getStatsSourceForPartition(partitionId);
        context.setTopologyStatsSource(topologySource);
    }

    /**
     * Only accumulates; the timer task turns the total into a rate.
     */
    public void reportIncomingBuffer(long bytes)
    {
        m_runningByteCounter.addAndGet(bytes);
    }

    /**
     * Only replaces an existing entry, so a client must first be added with addClient. A zero id,
     * or one equal to the stored id, leaves the map unchanged.
     */
    public synchronized void updateProducerCreationId(AbstractDRClient client, long producerCreationId) {
        final Long creationTs = m_producerCreationIds.get(client);
        if (creationTs != null && producerCreationId != 0L && creationTs != producerCreationId) {
            ImmutableMap.Builder<AbstractDRClient, Long> builder = ImmutableMap.builder();
            // The new map is built from all other entries plus the client's new value, because an
            // immutable builder rejects a duplicate key.
            builder.putAll(Maps.filterKeys(m_producerCreationIds, Predicates.not(Predicates.equalTo(client))));
            builder.put(client, producerCreationId);
            m_producerCreationIds = builder.build();
        }
    }

    /**
     * Per-partition context
     */
    class DRConsumerPartitionStatsSource
    {
        /**
         * Unset until registerTopologyStatsSourceForPartition runs; while null, collect reports
         * the partition as not covered.
         */
        ReplicaSetInfo m_topologySource = null;
        boolean isCovered = false;
        String coveringHost = "";
        // TS, last received, last applied
        long lastReceivedTimestamp = 0;
        /**
         * Both timestamps only move forward: each report keeps the maximum seen so far, so an
         * older segment never lowers them.
         */
        long lastAppliedTimestamp = 0;
        boolean isStreamPaused = false;

        void setTopologyStatsSource(ReplicaSetInfo topologySource)
        {
            m_topologySource = topologySource;
        }

        /**
         * Uses the larger of the single-partition and multi-partition unique ids, extracts its
         * timestamp and multiplies it by 1000.
         */
        void reportReceivedLogSegment(long spUniqueId, long mpUniqueId) {
            long uniqueId = Math.max(spUniqueId, mpUniqueId);
            lastReceivedTimestamp = Math.max(
                    lastReceivedTimestamp,
                    UniqueIdGenerator.getTimestampFromUniqueId(uniqueId) * 1000);
        }

        void reportAppliedLogSegment(long spUniqueId, long mpUniqueId) {
            long uniqueId = Math.max(spUniqueId, mpUniqueId);
            lastAppliedTimestamp = Math.max(
                    lastAppliedTimestamp,
                    UniqueIdGenerator.getTimestampFromUniqueId(uniqueId) * 1000);
        }

        void reportStreamIsPaused(boolean paused) {
            isStreamPaused = paused;
        }

        /**
         * Recomputed on every stats row. The flags are reset first so a replica that stopped
         * covering is not reported from an earlier call.
         */
        void collect() {
            isCovered = false;
            coveringHost = "";

            if (m_topologySource != null) {
                ReplicaInfo coveringReplica = m_topologySource.getCoveringReplica();
                // A covering replica counts only if it reports that it can cover; its hostname
                // then becomes the covering host.
                if (coveringReplica != null && coveringReplica.canCover()) {
                    isCovered = true;
                    coveringHost = coveringReplica.getHostname();
                }
            }
        }
    }

    /**
     * One row per producer cluster id known in m_lastFailures, each giving the dispatcher state
     * and the last failure code. Updates rebuild the immutable map instead of mutating it.
     */
    public static class DRConsumerClusterStats extends DRConsumerClusterStatsBase {
        private final byte m_localClusterId;
        // (dispatcher, last error code) per producer cluster id
        private Map<Byte, Pair<DRConsumerDispatcher, Byte>> m_lastFailures = ImmutableMap.of();

        public DRConsumerClusterStats(byte localClusterId) {
            m_localClusterId = localClusterId;
        }

        /**
         * Only full snapshots are supported; a request for interval stats throws.
         */
        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval) {
            if (interval) {
                throw new UnsupportedOperationException("Haven't implemented interval stats for DR replication");
            }
            return buildIterator();
        }

        /**
         * Wraps the key-set iterator of the map that is current at call time, so later swaps of
         * m_lastFailures do not affect an iteration already in progress.
         */
        final private Iterator<Object> buildIterator() {
            final Iterator<Byte> iter = m_lastFailures.keySet().iterator();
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

        @SuppressWarnings("boxing")
        @Override
        protected void updateStatsRow(Object rowKey, Object rowValues[])
        {
            // The local cluster id is written even if no entry matches the row key.
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = m_localClusterId;
            for (Map.Entry<Byte, Pair<DRConsumerDispatcher, Byte>> e : m_lastFailures.entrySet()) {
                // Scans for the entry whose key is this row key and fills its columns.
                if (!(rowKey == e.getKey())) {
                    continue;
                }
                DRConsumerDispatcher dispatcher = e.getValue().getFirst();
                // A cluster whose failure was recorded before any dispatcher was attached has a
                // null dispatcher and is reported as INITIALIZE.
                rowValues[columnNameToIndex.get("STATE")] = dispatcher == null ?
                                DRStateMachine.State.INITIALIZE.name() : dispatcher.getState().name();
                rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = e.getKey();
                rowValues[columnNameToIndex.get("LAST_FAILURE")] = e.getValue().getSecond();
                break;
            }
        }

        /**
         * Rebuilds the entry only when the cluster is new or its dispatcher object differs,
         * keeping the previously recorded error code.
         */
        public void updateDispatcher(Byte producerClusterId, DRConsumerDispatcher dispatcher) {
            Pair<DRConsumerDispatcher, Byte> pair = m_lastFailures.get(producerClusterId);
            if (pair == null || pair.getFirst() != dispatcher) {
                ImmutableMap.Builder<Byte, Pair<DRConsumerDispatcher, Byte>> builder = ImmutableMap.builder();
                builder.putAll(Maps.filterKeys(m_lastFailures, Predicates.not(Predicates.equalTo(producerClusterId))));
                // Keep the last error code if there is one, else use NONE.
                builder.put(producerClusterId,
                        Pair.of(dispatcher, pair == null ? DRCtrlRespFailure.NONE.errorCode() : pair.getSecond()));
                m_lastFailures = builder.build();
            }
        }

        /**
         * Records the latest error code while keeping the existing dispatcher, or null if the
         * cluster was not yet known.
         */
        public void update(Byte producerClusterId, Byte errorCode) {
            // A producer cluster id of -1 is ignored, so no row is created for it.
            if (producerClusterId == -1) {
                return;
            }
            Pair<DRConsumerDispatcher, Byte> pair = m_lastFailures.get(producerClusterId);
            if (pair == null || pair.getSecond() != errorCode) {
                ImmutableMap.Builder<Byte, Pair<DRConsumerDispatcher, Byte>> builder = ImmutableMap.builder();
                builder.putAll(Maps.filterKeys(m_lastFailures, Predicates.not(Predicates.equalTo(producerClusterId))));
                builder.put(producerClusterId, Pair.of(pair == null ? null : pair.getFirst(), errorCode));
                m_lastFailures = builder.build();
            }
        }
    }

    /**
     * Node-level row for this stream: host, the two cluster ids, dispatcher state, smoothed rates
     * and the remote creation timestamp.
     */
    private class DRConsumerNodeStats extends DRConsumerNodeStatsBase {
        final byte m_remoteClusterId;

        DRConsumerNodeStats(byte remoteClusterId) {
            m_remoteClusterId = remoteClusterId;
        }

        /*
         * Node stats only need a single row.
         */
        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval)
        {

            // The key 1 only marks the single row; updateStatsRow does not read it.
            return Iterators.singletonIterator(1);
        }

        @SuppressWarnings("boxing")
        @Override
        protected void updateStatsRow(Object rowKey, Object rowValues[])
        {
            // The base class fills its own columns first; the assignments below overwrite or add
            // to them.
            super.updateStatsRow(rowKey, rowValues);
            // Fill in values generated here
            rowValues[columnNameToIndex.get("HOSTNAME")] = m_localHostAndAddress;
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = m_dispatcher.m_drConsumerClusterId;
            rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = m_remoteClusterId;
            // use the dispatcher state
            assert(m_dispatcher.getState() != null);
            rowValues[columnNameToIndex.get("STATE")] = m_dispatcher.getState().toString();
            // Rates are truncated to whole bytes per second.
            rowValues[columnNameToIndex.get("REPLICATION_RATE_1M")] = (long)m_replicationRate1mEWMA;
            rowValues[columnNameToIndex.get("REPLICATION_RATE_5M")] = (long)m_replicationRate5mEWMA;
            // Finds the first client whose actual producer cluster matches this stream's remote
            // cluster id. It stays 0 if none matches or the producer info is not yet known.
            long producerCreationId = 0L;
            for (Iterator<Map.Entry<AbstractDRClient, Long>> iterator = m_producerCreationIds.entrySet().iterator() ;
                    iterator.hasNext();) {
                final Map.Entry<AbstractDRClient, Long> e = iterator.next();
                final DRAgent.ClusterInfo producerInfo = e.getKey().getActualProducerClusterInfo();
                if (producerInfo != null && producerInfo.getClusterId() == m_remoteClusterId) {
                    producerCreationId = e.getValue();
                    break;
                }
            }
            // The creation id is multiplied by 1000 for this column, so no match gives 0.
            rowValues[columnNameToIndex.get("REMOTE_CREATION_TIMESTMAP")] = producerCreationId * 1000;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean equals(Object o) {
            // Equal only when the base state, the remote cluster id and the same dispatcher
            // instance all match.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DRConsumerNodeStats that = (DRConsumerNodeStats) o;

            return m_remoteClusterId == that.m_remoteClusterId && m_dispatcher == that.getDRConsumerDispatcher();

        }

        /**
         * Combines the same fields as equals with the usual 31-multiplier scheme, so equal objects
         * hash alike.
         */
        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) m_remoteClusterId;
            result = 31 * result + m_dispatcher.hashCode();
            return result;
        }

        private DRConsumerDispatcher getDRConsumerDispatcher(){
            return m_dispatcher;
        }
    }

    /**
     * Per-partition rows for the producer partitions this host currently leads, read from the
     * dispatcher on each request.
     */
    private class DRConsumerPartitionStats extends DRConsumerPartitionStatsBase {
        final byte m_remoteClusterId;

        DRConsumerPartitionStats(byte remoteClusterId) {
            m_remoteClusterId = remoteClusterId;
        }

        @Override
        protected Iterator<Object> getStatsRowKeyIterator(boolean interval)
        {
            // One row per locally led producer partition
            Iterator<Object> iter =
                    Iterators.transform(m_dispatcher.m_locallyLedProducerPartitions.iterator(),
                            Functions.identity());
            // Read-only view, so stats collection cannot remove partitions from the dispatcher's
            // collection through it.
            return Iterators.unmodifiableIterator(iter);
        }

        /**
         * Update the rowValues array with the latest statistical data. This method is
         * overridden in each of the delegate implementations.
         * @param rowKey  The key used to get the data for the particular row
         * @param rowValues table row for the given interval implemented as an array of Objects
         */
        @SuppressWarnings("boxing")
        @Override
        protected void updateStatsRow(Object rowKey, Object rowValues[]) {
            super.updateStatsRow(rowKey, rowValues);
            // Row keys come from the dispatcher's partition set and are cast back to Integer ids
            // here.
            Integer partitionId = (Integer)rowKey;
            // Fill in values generated here
            DRConsumerPartitionStatsSource partitionStats;
            // The lock is held only for the lookup; collect and the reads below run outside it.
            synchronized(m_partitionStats) {
                partitionStats = m_partitionStats.get(partitionId);
            }
            if (partitionStats != null) {
                partitionStats.collect();
            } else {
                // A led partition without a source yet gets a temporary default one that is not
                // stored: not covered, empty host, zero timestamps and not paused.
                partitionStats = new DRConsumerPartitionStatsSource();
            }
            rowValues[columnNameToIndex.get("HOSTNAME")] = m_localHostAndAddress;
            rowValues[columnNameToIndex.get("CLUSTER_ID")] = m_dispatcher.m_drConsumerClusterId;
            rowValues[columnNameToIndex.get("REMOTE_CLUSTER_ID")] = m_remoteClusterId;
            rowValues[columnNameToIndex.get("PARTITION_ID")] = partitionId;
            // Boolean columns are written as the strings "true" or "false".
            rowValues[columnNameToIndex.get("IS_COVERED")] = Boolean.toString(partitionStats.isCovered);
            rowValues[columnNameToIndex.get("COVERING_HOST")] = partitionStats.coveringHost;
            rowValues[columnNameToIndex.get("LAST_RECEIVED_TIMESTAMP")] = partitionStats.lastReceivedTimestamp;
            rowValues[columnNameToIndex.get("LAST_APPLIED_TIMESTAMP")] = partitionStats.lastAppliedTimestamp;
            rowValues[columnNameToIndex.get("IS_PAUSED")] = Boolean.toString(partitionStats.isStreamPaused);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            DRConsumerPartitionStats that = (DRConsumerPartitionStats) o;

            return m_remoteClusterId == that.m_remoteClusterId && m_dispatcher == that.getDRConsumerDispatcher();

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) m_remoteClusterId;
            result = 31 * result + m_dispatcher.hashCode();
            return result;
        }

        private DRConsumerDispatcher getDRConsumerDispatcher(){
            return m_dispatcher;
        }
    }

    /**
     * Registers a client with creation id 0 until updateProducerCreationId sets a real one. A
     * client that is already present makes the builder throw IllegalArgumentException when the map
     * is built.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addClient(AbstractDRClient client) {
        final ImmutableMap.Builder<AbstractDRClient, Long> builder = ImmutableMap.builder();
        builder.putAll(m_producerCreationIds);
        builder.put(client, 0L);
        m_producerCreationIds = builder.build();
    }

    /**
     * Rebuilds the map without the client; removing an absent client produces an equal copy.
     */
    public synchronized void removeClient(AbstractDRClient client) {
        m_producerCreationIds = ImmutableMap.<AbstractDRClient, Long>builder().putAll(
                Maps.filterKeys(m_producerCreationIds, Predicates.not(Predicates.equalTo(client))))
                .build();
    }
}
