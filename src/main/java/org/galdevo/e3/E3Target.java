package org.galdevo.e3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.hsqldb_voltpatches.lib.StringUtil;
import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.ExportStatsBase;
import org.galdevo.GaldeVo;
import org.galdevo.e3.consumer.ConsumerProxy;
import org.galdevo.e3.consumer.PollBlock;
import org.galdevo.e3.consumer.PollCallback;
import org.galdevo.e3.consumer.PollPartitionResult;
import org.galdevo.e3.consumer.PollResult;
import org.galdevo.e3.consumer.PollStatus;
import org.galdevo.e3.consumer.TopicPartition;
import org.galdevo.export.AdvertisedDataSource;
import org.galdevo.export.ExportDataSource;
import org.galdevo.exportclient.ExportClientBase;
import org.galdevo.exportclient.ExportDecoderBase;
import org.galdevo.exportclient.ExportRow;
import org.galdevo.exportclient.ExportRowSchema;

/**
 * Wraps an export client and the consumer proxies polling its data sources.
 * It handles the life cycle of the consumer proxies.
 */
public class E3Target {
    
    private static final VoltLogger exportLog = new VoltLogger("EXPORT");
    private final RateLimitedLogger exportLogLimitedDebug = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(1), exportLog,
            Level.DEBUG);
    private final String m_name;
    private String m_exportClientName;
    private String m_threadPoolName;
    private volatile ThreadPoolExecutor m_thPool;
    private Properties m_properties = new Properties();
    private Set<String> m_tableNames;
    private volatile ExportClientBase m_exportClient;
    private volatile boolean m_isCoordinated = true; // while running, whether consumer proxies' readers are coordinated

    private boolean hasClient() { return m_exportClient != null; }
    

    // advertised source, data source and decoder for a topic assigned to this target
    private class DataSource {
        private AdvertisedDataSource m_ads;
        private E3ExportDataSource m_eds;
        private ExportDecoderBase m_edb;
        public AdvertisedDataSource getAdvertised() {
            return m_ads;
        }
        public DataSource setAdvertised(AdvertisedDataSource m_ads) {
            this.m_ads = m_ads;
            return this;
        }
        public E3ExportDataSource getDataSource() {
            return m_eds;
        }
        public DataSource setDataSource(E3ExportDataSource m_eds) {
            this.m_eds = m_eds;
            return this;
        }
        public ExportDecoderBase getDecoder() {
            return m_edb;
        }
        public DataSource setDecoder(ExportDecoderBase m_edb) {
            this.m_edb = m_edb;
            return this;
        }
    }
    private final ConcurrentHashMap<TopicPartition, DataSource> m_dataSources = new ConcurrentHashMap<>();

    // The BY_PARTITION_TABLE policy uses one consumer proxy for each topic partition,
    // other policies use one consumer proxy for each topic (see getProxyKey).
    private final ConcurrentHashMap<String,ConsumerProxy> m_proxies = new ConcurrentHashMap<>();
    /**
     * This is non-zero only from runPoll until the last proxy's poll chain exits.
     */
    private final AtomicInteger m_outstanding = new AtomicInteger(0); // number of outstanding proxy polls
    // the consumer proxies are re-keyed when the client's decoding policy changes
    private volatile ExportClientBase.DecodingPolicy m_decodingPolicy = ExportClientBase.DecodingPolicy.BY_PARTITION_TABLE;

    // return the proxy key we use in the map
    private String getProxyKey(TopicPartition topic) {
        // Under BY_PARTITION_TABLE every topic partition gets its own proxy. Under any other
        // policy, all partitions of a topic share one proxy keyed by the topic name.
        return m_decodingPolicy == ExportClientBase.DecodingPolicy.BY_PARTITION_TABLE ? topic.toString() : topic.topic();
    }

    private volatile CountDownLatch m_stopLatch = null;
    private volatile State m_state = State.DISABLED;
    private enum State { DISABLED, ENABLED, POLLING, STOPPING };
    private boolean canPoll() { return m_state == State.POLLING; }
    public boolean isRunning() { return m_state == State.POLLING || m_state == State.STOPPING; }
    private boolean isDisabled() { return m_state == State.DISABLED; }

    public E3Target(String name) {
        m_name = name;
    }

    /**
     * @return   this target's name
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return  this target's unique name (for registration)
     */
    public String getUniqueExportTargetName() { return new StringBuilder("Export:").append(m_name).toString(); }

    @Override
    public String toString() {
        String exportClientName = m_exportClientName != null ? m_exportClientName : "undefined export client";
        return "Target " + m_name + " for " + exportClientName + "(" + m_state + ", " + m_outstanding.get() + " polls)";
    }

    /**
     * Update this target with new properties from a deployment change
     * @param enabled           whether this target is enabled
     * @param threadPoolName    this target's thread pool
     * @param properties        properties from the export properties
     * @throws Exception        if anything is wrong with the configuration
     */
    public synchronized void updateTarget(boolean enabled, String threadPoolName, int threadPoolSize, Properties properties, Set<String> tableNames) throws ClassNotFoundException, Exception {
        // Targets must be updated only while not polling or stopping.
        assert !isRunning() : this + " cannot update target while running";

        // check if the thread pool has changed
        threadPoolName = threadPoolName.trim().equals("") ? null : threadPoolName;
        // The names are compared after blank names are turned into null, so a change from blank to
        // null is not seen as a change.
        boolean isThreadPoolChanged = !Objects.equals(threadPoolName, m_threadPoolName);
        m_threadPoolName = StringUtils.isBlank(threadPoolName) ? null : threadPoolName;

        // check if the thread pool changed, if so update the proxies
        if( m_thPool == null || isThreadPoolChanged ) {
            if (StringUtil.isEmpty(m_threadPoolName)) {
                // The pool is looked up on the first update or when the pool name changes. A named
                // pool is created with the given size when the registry does not have it yet.
                m_thPool = E3ThreadPoolRegistry.instance().getDefaultThreadPool();
            } else {
                m_thPool = E3ThreadPoolRegistry.instance().getThreadPool(m_threadPoolName);
                if (m_thPool == null) {
                    m_thPool = E3ThreadPoolRegistry.instance().addThreadPool(m_threadPoolName, threadPoolSize);
                }
            }
            for (ConsumerProxy cp : m_proxies.values()) {
                // Existing proxies must run on the newly resolved pool.
                cp.setExecutor(m_thPool);
            }
            if (! m_proxies.isEmpty() && exportLog.isDebugEnabled()) {
                exportLog.debug(this + " updated " + m_proxies.size() + " proxies with thread pool " + m_threadPoolName  + ", size " + threadPoolSize);
            }
        }

        // check if the properties have changed
        boolean propsChanged = ! m_properties.equals(properties);
        if (propsChanged && exportLog.isDebugEnabled()) {
            exportLog.debug(this + " changed properties");
            exportLog.debug("    Old: " + m_properties);
            exportLog.debug("    New: " + properties);
        }

        // check if the export client type has changed (i.e. different class name)
        String exportClientClassName = properties.getProperty("__EXPORT_TO_TYPE__");
        String exportClientName = null;
        if( exportClientClassName == null ) {
            if (enabled) {
                throw new IllegalArgumentException("Invalid target " + m_name + ": export to type is undefined or custom export plugin class missing.");
            }
        } else {
            // This is the simple class name. For example, "a.b.Foo" gives "Foo", and a name
            // without a dot is kept whole.
            exportClientName = exportClientClassName.substring(exportClientClassName.lastIndexOf(".") + 1);
        }
        // A missing class name never counts as a new client.
        boolean newClient =  exportClientName != null && !exportClientName.equals(m_exportClientName);
        m_exportClientName = exportClientName;

        m_properties = properties != null ? properties : new Properties();
        m_tableNames = tableNames;
        m_state = enabled ? State.ENABLED : State.DISABLED;

        //If we are disabling target or export client data changed, we shutdown client and let it recreate next time
        if( (m_state == State.DISABLED || newClient || propsChanged || isThreadPoolChanged) && m_exportClient != null) {
            // The client is shut down when the target is disabled, the client class changes, the
            // properties change or the thread pool changes. If the target is enabled, a new client
            // is created just below.
            shutdownExportClient();
        }

        // if the client hasn't been configured and the target is enabled, then instantiate anew
        if( m_state == State.ENABLED && m_exportClient == null) {
            assert exportClientClassName != null;
            m_exportClient = createExportClient(exportClientClassName, properties);
            // Clients that run everywhere are not coordinated, so their rows are exported without
            // checking mastership.
            m_isCoordinated = ! m_exportClient.isRunEverywhere();
            ExportClientBase.DecodingPolicy decodingPolicy = m_decodingPolicy;
            m_decodingPolicy = m_exportClient.getDecodingPolicy();
            if (m_decodingPolicy == decodingPolicy) {
                // same decoding policy: update the proxies' coordinated setting,
                // stopping at the first proxy that already has the right one
                boolean logged = false;
                for(ConsumerProxy cp : m_proxies.values()) {
                    // This relies on all proxies holding the same coordination setting, so the
                    // first proxy that already matches ends the loop.
                    if (cp.isCoordinated() == m_isCoordinated) {
                        break;
                    }
                    if (! logged) {
                        exportLog.info(this + "changing coordination to " + m_isCoordinated);
                        logged = true;
                    }
                    cp.setCoordinated(m_isCoordinated);
                }
            } else {
                // we have a new decoding policy: we need to use a new key in m_proxies, so close all the current
                // consumer proxies and reset the new ones from the data sources
                resetProxies();
            }
        }
    }

    // create a new export client
    private ExportClientBase createExportClient(String exportClientClassName, Properties properties) throws ClassNotFoundException, Exception{
        Class<?> clientClass = Class.forName(exportClientClassName);
        ExportClientBase client = (ExportClientBase)clientClass.newInstance();
        client.configure(properties);
        client.setTargetName(m_name);

        if( exportLog.isDebugEnabled() ) {
            exportLog.debug("Created export client " + client.getClass().getSimpleName() + " for target" + this);
        }

        return client;
    }

    // when the decoding policy changes we need to create new consumer proxies because
    // they are keyed differently
    private void resetProxies() throws IOException {
        // remember the latest sequence numbers on the proxies we'll shutdown
        // and use them to set the last-released seq no on the new ones we create
        Map<TopicPartition,Long> lastReleasedSeqNos = new HashMap<>();

        // shutdown the current consumer proxies
        for(ConsumerProxy cp : m_proxies.values()) {
            // Sequence numbers are collected before shutdown so the new proxies keep the stream
            // positions of the old ones.
            lastReleasedSeqNos.putAll(cp.getLastReleasedSeqNos());
            cp.shutdown();
        }
        // The map is emptied before any new proxy is created, because the new key scheme could
        // clash with the old keys.
        m_proxies.clear();

        // create new consumer proxies
        for(Map.Entry<TopicPartition, DataSource> entry: m_dataSources.entrySet()) {
            TopicPartition topic = entry.getKey();
            E3ExportDataSource eds = entry.getValue().getDataSource();
            assert eds != null : this + " has an undefined data source for " + topic;
            // With a policy other than BY_PARTITION_TABLE, several partitions resolve to the same
            // key and share the proxy created for the first of them.
            final String proxyKey = getProxyKey(topic);
            ConsumerProxy cp = m_proxies.get(proxyKey);

            if( cp == null ) {
                // create a new consumer proxy ; pass in the coordination setting
                cp = new ConsumerProxy(getUniqueExportTargetName(), m_thPool, m_isCoordinated);
                m_proxies.put(proxyKey, cp);
            }
            cp.assign(eds);
            // reset the seq no: CAVEAT: we need to assert we get it
            Long lastReleasedSeqNo = lastReleasedSeqNos.get(topic);
            assert lastReleasedSeqNo != null : this + " unable to find last released sequence number for " + topic;
            cp.setLastReleasedSeqNo(topic, lastReleasedSeqNo);
        }

        exportLog.info(this + " has reset " + m_proxies.size() + " polling proxies to poll " + m_decodingPolicy);
    }

    /**
     * Check if the data source is assigned to this target
     * @param source  data source
     * @return        true iff the data source is assigned to this target
     */
    public boolean isAssigned(E3ExportDataSource source) {
        for(ConsumerProxy cp : m_proxies.values()) {
            if( cp.isAssigned(source) ) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Assign data sources to this target
     * @param dataSources  data sources by topic partition
     * @throws IOException 
     */
    public void assignDataSources(Map<TopicPartition,E3ExportDataSource> dataSources) throws IOException {
        assert !isRunning() : this + " cannot assign sources while running";

        // Topics that aren't in the dataSources param are no longer assigned to this target
        // They get unassigned and their consumer proxies are closed.
        if( dataSources.isEmpty() ) {
            // The proxies are shut down here, and the entries in m_dataSources are dropped
            // after their decoders are closed.
            exportLog.info(this + "has no data sources for client " + m_exportClientName);
            finalizeDecoders();
            m_dataSources.clear();
            // unassign all topics
            for(ConsumerProxy cp : m_proxies.values()) {
                cp.shutdown();
            }
            m_proxies.clear();

            return;
        }

        // track the topics to remove from this target
        Set<TopicPartition> topics = new HashSet<>(m_dataSources.keySet());

        // A topic kept in the topics set is unassigned after this loop. Only topics that are still
        // assigned, or orphaned, are taken out of it.
        for (Map.Entry<TopicPartition,E3ExportDataSource> entry : dataSources.entrySet()) {
            // extract the data source and the topic data
            E3ExportDataSource source = entry.getValue();
            TopicPartition topic = entry.getKey();

            // A topic that is assigned but whose table this target no longer exports reaches the
            // next branch. It stays in the topics set and is unassigned below.
            if (m_dataSources.containsKey(topic) && m_tableNames.contains(source.getTableName())) {
                // the data source is already assigned to this target
                if( exportLog.isDebugEnabled() ) {
                    exportLog.debug("Topic " + topic + " is already assigned to target " + this);
                }

                topics.remove(topic);
            } else if (! m_tableNames.contains(source.getTableName())) {
                // the target doesn't export this table
                continue;
            } else if (! source.isLocalPartition()) {
                // we'll remove it from the list of local data sources, so it will not try to assign it again
                if( exportLog.isDebugEnabled() ) {
                    exportLog.debug("Topic " + topic + " is orphaned and not assigned to target " + this);
                }
                // An orphaned topic that was assigned before stays assigned here, because it is
                // not unassigned below.
                topics.remove(topic);
            } else {
                // the data source is not assigned to this target: create or get the consumer proxy
                if( exportLog.isDebugEnabled() ) {
                    exportLog.debug("Assign " + topic + " to target " + this);
                }
                // Create an AdvertisedDataSource for the client's decoder
                AdvertisedDataSource ads = new AdvertisedDataSource(source.getPartitionId(), source.getTableName());
                // store the data source and its advertised content
                DataSource ds = new DataSource().setAdvertised(ads).setDataSource(source);
                // The decoder is created later by createDecoders when polling starts.
                m_dataSources.put(topic, ds);

                // get or create the consumer proxy
                final String proxyKey = getProxyKey(topic);
                ConsumerProxy cp = m_proxies.get(proxyKey);
                if( cp == null ) {
                    // create a new consumer proxy ; pass in the coordination setting
                    cp = new ConsumerProxy(getUniqueExportTargetName(), m_thPool, m_isCoordinated);
                    m_proxies.put(proxyKey,  cp);
                    if( exportLog.isDebugEnabled() ) {
                        exportLog.debug("Added polling proxy " + proxyKey + " to target " + this);
                    }
                }
                // assign the data source partition
                cp.assign(source);
            }
        }

        // unassign the remaining topics if any, which are no longer assigned to this target
        for(TopicPartition topic : topics) {
            unassign(topic);
        }
    }

    // unassign from this target the data source on this topic only
    private void unassign(TopicPartition topic) throws IOException {
        if( exportLog.isDebugEnabled() ) {
            exportLog.debug("Unassign " + topic + " from target " + this);
        }

        DataSource ds = m_dataSources.remove(topic);
        assert ds != null : this + " has no data source for " + topic + " to remove";
        AdvertisedDataSource ads = ds.getAdvertised();
        assert ads != null : this + " has no advertised data source for " + topic + " to remove";

        // Close the decoder because we are no longer polling this data source
        ExportDecoderBase edb = ds.getDecoder();
        if( edb != null ) {
            finalizeDecoder(ads, topic, edb);
        }

        final String proxyKey = getProxyKey(topic);
        ConsumerProxy cp = m_proxies.get(proxyKey);
        // The key must follow the same policy that was in force when the proxy was created.
        assert cp != null;

        // unassign and drop buffers from the consumer proxy
        int numAssigned = cp.unassign(topic);
        // When the last data source of a proxy goes away, the proxy is removed and shut down.
        if( numAssigned == 0 ) {
            // remove and shutdown the consumer proxy if no data sources are assigned
            m_proxies.remove(proxyKey);
            cp.shutdown();
            if( exportLog.isDebugEnabled() ) {
                exportLog.debug("Removed polling proxy " + proxyKey + " from target " + this);
            }
        }
    }

    /**
     * Drop the given data sources: close their decoders and unassign them
     * from their consumer proxies
     */
    public void dropDataSources(List<TopicPartition> topicPartitions) throws IOException {

        for(TopicPartition topic : topicPartitions) {
            // Topics this target does not hold are ignored. The data source entry is removed from
            // m_dataSources.
            DataSource ds = m_dataSources.remove(topic);
            if( ds != null ) {
                AdvertisedDataSource ads = ds.getAdvertised();
                // Close the decoder because we are no longer polling this data source
                ExportDecoderBase edb = ds.getDecoder();
                if( edb != null ) {
                    finalizeDecoder(ads, topic, edb);
                }

                final String proxyKey = getProxyKey(topic);
                ConsumerProxy cp = m_proxies.get(proxyKey);
                assert cp != null;

                // unassign and drop buffers from the consumer proxy, report the operation
                // but do not reset the assigned sources
                int numAssigned = cp.unassign(topic, false);
                if( numAssigned == 0 ) {
                    // remove and shutdown the consumer proxy if no data sources are assigned
                    m_proxies.remove(proxyKey);
                    cp.shutdown();
                    if( exportLog.isDebugEnabled() ) {
                        exportLog.debug("Removed polling proxy " + proxyKey + " from target " + this);
                    }
                }
            }
        }
    }

    /**
     * Close this target during shutdown
     */
    public void shutdown() {
        assert !isRunning() : this + " cannot shutdown while active";
        exportLog.info(this + " shutting down ");

        for(ConsumerProxy cp : m_proxies.values()) {
            cp.shutdown();
        }

        if( m_exportClient != null ) {
            shutdownExportClient();
        }
    }

    private void shutdownExportClient() {
        assert m_exportClient != null;
        exportLog.info(this + " shutting down export client " + m_exportClient.getClass().getSimpleName());
        // Decoders belong to the client, so they are closed before the client shuts down. Clearing
        // the client afterwards lets updateTarget create a new one.
        finalizeDecoders();
        m_exportClient.shutdown();
        m_exportClient = null;
    }
    
    /**
     * Start polling on data sources
     */
    public void startPolling() {
        // A disabled target or one without a client stays ENABLED or DISABLED and never starts
        // polling.
        if (isDisabled() || ! hasClient()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("Will not start polling " + this);
            }
            return;
        }
        assert m_state == State.ENABLED : this + " cannot start polling, already running";

        // Without data sources the state remains ENABLED.
        if(m_dataSources.isEmpty() ) {
            // no data sources assigned
            exportLog.info(this + " has no data sources to poll");
            return;
        }

        // restart the decoders
        createDecoders();
        
        // start polling
        m_state = State.POLLING;
        runPoll();
    }
    
    /**
     * Stop polling on data sources
     */
    public void stopPolling(CountDownLatch stopLatch) {
        assert m_state != State.STOPPING : this + " cannot stop target, already stopping";

        if (! canPoll()) {
            if (exportLog.isDebugEnabled()) {
                exportLog.debug("No need to stop polling " + this);
            }
            // Nothing is running, so the waiter is released at once instead of waiting for
            // exitPolling.
            if (stopLatch != null) {
                stopLatch.countDown();
            }
            return;
        }

        // The latch is stored before the state changes, so whichever proxy poll exits last finds
        // it and releases it.
        m_stopLatch = stopLatch;
        m_state = State.STOPPING;

        // stop decoders
        for(Map.Entry<TopicPartition, DataSource> entry: m_dataSources.entrySet()) {
            TopicPartition topic = entry.getKey();
            DataSource ds = entry.getValue();
            ExportDecoderBase edb = ds.getDecoder();

            if( edb == null ) {
                continue;
            }

            edb.pause();
            if( exportLog.isDebugEnabled() ) {
                exportLog.debug(this + " paused decoder for " + topic);
            }
        }

        // Decoders are paused before the polls are cancelled, and they are resumed by
        // createDecoders on the next start.
        cancelPoll();
    }

    // resume the existing decoders and create the missing ones when restarting
    private void createDecoders() {
        for(Map.Entry<TopicPartition,DataSource> entry : m_dataSources.entrySet()) {
            TopicPartition topic = entry.getKey();
            DataSource ds = entry.getValue();
            ExportDecoderBase edb = ds.getDecoder();

            if( edb != null ) {
                // Decoders that were paused on stop keep their state. Decoders that were finalized
                // are null and get rebuilt.
                edb.resume();
            } else {
                AdvertisedDataSource ads = ds.getAdvertised();
                assert ads != null : this + " has no advertised data source for " + topic + " to remove";
                edb = createDecoder(ads, topic);
                ds.setDecoder(edb);
            }
        }
    }

    // creates a decoder for this target
    private ExportDecoderBase createDecoder(AdvertisedDataSource ads, TopicPartition topic) {
        ExportDecoderBase edb = m_exportClient.constructExportDecoder(ads);

        return edb;
    }
    
    // close all the decoders
    private void finalizeDecoders() {
        if( exportLog.isDebugEnabled() ) {
            exportLog.debug("Finalizing " + m_dataSources.size() + " export decoders");
        }
        for(Map.Entry<TopicPartition, DataSource> entry: m_dataSources.entrySet()) {
            TopicPartition topic = entry.getKey();
            DataSource ds = entry.getValue();
            ExportDecoderBase edb = ds.getDecoder();
            if (edb == null) {
                continue;
            }

            AdvertisedDataSource ads = ds.getAdvertised();
            assert ads != null : this + " has no advertised data source for " + topic;
            
            finalizeDecoder(ads, topic, edb);
            // The decoder reference is cleared so that createDecoders builds a new decoder with
            // the current client.
            ds.setDecoder(null);
        }
    }

    // close one decoder
    private void finalizeDecoder(AdvertisedDataSource ads, TopicPartition topic, ExportDecoderBase edb) {
        try {
            // Only RejectedExecutionException is absorbed here. Any other exception reaches the
            // caller.
            edb.sourceNoLongerAdvertised(ads);
        } catch (RejectedExecutionException e) {
            // nothing to do
            if( exportLog.isDebugEnabled() ) {
                exportLog.debug("Failed to unadvertise " + topic + " in target " + m_name + ":" + e);
            }
        }
    }

    // start polling on the consumer proxies
    private void runPoll() {
        assert canPoll();
        // The counter is set to the proxy count before any poll starts. Each proxy's poll chain
        // later calls exitPolling exactly once, so a poll that completes quickly cannot drive the
        // counter below zero.
        int outstanding = m_outstanding.getAndSet(m_proxies.size());
        assert outstanding == 0 : this + " cannot start a poll when " + outstanding + " other polls are outstanding";

        for(final ConsumerProxy cp : m_proxies.values()) {
            // enable the consumer proxy before polling
            cp.enable();
            // start a new poll cycle
            runProxyPoll(cp);
        }
    }

    // poll on one consumer proxy
    private void runProxyPoll(final ConsumerProxy cp) {
        cp.poll(new PollCallback() {
            @Override
            public void onPollCompleted(PollResult result, Throwable thr) {
                if (thr == null) {
                    handlePollResult(cp, result);
                }
                
                // After every completed poll, the proxy polls again until the target leaves
                // POLLING or the proxy is shut down. Only then does its chain count down the
                // outstanding polls.
                if (! canPoll() || cp.isShutdown()) {
                    exitPolling();
                } else {
                    runProxyPoll(cp);
                }
            }
        });
    }

    // cancel all the consumer proxies' polls
    private void cancelPoll() {
        for(ConsumerProxy cp : m_proxies.values()) {
            cp.disable();
            cp.cancelPoll();
        }
    }

    // count down one finished proxy poll; the last one ends polling and releases the stop latch
    private void exitPolling() {
        int outstanding = m_outstanding.decrementAndGet();
        assert outstanding >= 0;
        
        if (outstanding > 0) {
            return;
        }

        // The state stays STOPPING, and isRunning stays true, until the last proxy chain exits.
        // The stop latch is released only after that.
        m_state = State.ENABLED;
        if( exportLog.isDebugEnabled() ) {
            exportLog.debug("Finished polling " + this);
        }
        if (m_stopLatch != null) {
            m_stopLatch.countDown();
            m_stopLatch = null;
        }
    }

    /**
     * Process the blocks polled by a consumer proxy and ack the ones
     * consumed by the client.
     *
     * Called from the consumer proxy poll callback
     *
     * @param cp      the consumer proxy that ran the poll
     * @param result  the poll result, by topic partition
     */
    private void handlePollResult(ConsumerProxy cp, PollResult result) {
        // process each topic
        for(Map.Entry<TopicPartition, PollPartitionResult> e : result.entrySet()) {
            TopicPartition topic = e.getKey();
            handlePollPartitionResult(cp, topic, e.getValue());
        }
    }

    // calls processBlock() for all blocks in the result
    private void handlePollPartitionResult(ConsumerProxy cp, TopicPartition topic, PollPartitionResult ppResult) {
        // the stream sequence number to rewind to if a block isn't fully processed
        long rewindPos = Long.MAX_VALUE;
        try {
            // only a successful poll has blocks to process
            if (!ppResult.getStatus().equals(PollStatus.OK)) {
                assert ! ppResult.hasBlocks();
                if (ppResult.getStatus().equals(PollStatus.GAP) && exportLog.isDebugEnabled()) {
                    // The message is rate limited to once a minute, since a gap can repeat on
                    // every poll.
                    exportLogLimitedDebug.log(this + " hits gap " + ppResult.getGap() + " on topic " + topic, EstTime.currentTimeMillis());
                }
                return;
            }

            if( ppResult.hasBlocks() ) {
                // process each block from this topic until one fails
                for(Iterator<PollBlock> it = ppResult.getBlocks().iterator(); it.hasNext();) {
                    PollBlock block = it.next();
                    long start = 0;
                    if( exportLog.isDebugEnabled() ) {
                        exportLog.debug(this +" processing " + block + " on " + topic);
                        start = System.nanoTime();
                    }
                    try {
                        // Once polling stops, the remaining blocks are not processed and the topic
                        // is rewound to the first of them.
                        if (canPoll() && processBlock(topic, block)) {
                            if (exportLog.isDebugEnabled()) {
                                long elapsedMs = TimeUnit.MILLISECONDS.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
                                long elapsedS = TimeUnit.SECONDS.convert(elapsedMs, TimeUnit.MILLISECONDS);
                                // The rate divides by whole seconds, with at least 1 to avoid
                                // division by zero. For example, 5000 rows in 400 ms reports 5000
                                // rows/s.
                                long rowsS = block.getTupleCount() / ((elapsedS > 0) ? elapsedS : 1);
                                exportLog.debug("Processed " + block + " on " + topic + ", " + block.getTupleCount() + " rows in " + elapsedMs + " ms" + " (" + rowsS + " rows/s)");
                            }
                            // The block is removed from the result before it is discarded. That
                            // way the finally clause below discards only the blocks that were not
                            // processed.
                            it.remove();
                            block.discard();
                            cp.ack(topic, block.getLastSeqNo(), block.getCommittedSeqNo(),
                                   block.lastTimestamp(), block.getCommittedTxnId(),
                                   block.getStartTime());
                        } else {
                            // processing ended early (polling stopped or mastership lost) so we need to rewind
                            // to the first stream sequence number in this block
                            rewindPos = block.getStartSeqNo();
                            break;
                        }
                    } catch(Exception ex) {
                        // skip the failed block rather than retrying it
                        exportLog.error(this + " got an error processing block " + block + ", on " + topic + ", these rows will be skipped", ex);
                        // rewind to the first row after this block
                        rewindPos = block.getLastSeqNo() + 1;
                        break;
                    }
                }

                // if a block threw an error while processing, or wasn't fully processed, we need to rewind
                if (rewindPos < Long.MAX_VALUE) {
                    // Long.MAX_VALUE means no rewind is needed. A processing error rewinds past
                    // the failed block, so its rows are skipped. An early stop rewinds to the
                    // block's first row, so those rows are polled again.
                    cp.rewind(topic, rewindPos);
                }
            }
        } catch(Throwable t) {
            // Anything thrown outside the per-block handling stops the local node instead of
            // leaving the stream in an unknown position.
            GaldeVo.crashLocalGaldeVo(this + " got an unexpected error processing export block", true, t);
        } finally {
            // discard all the blocks for this topic if they weren't processed
            try {
                // This always runs, so blocks left after an early stop, an error or a non-OK
                // status are released.
                if( ppResult.hasBlocks()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " discarding " + ppResult.getBlocks().size()+ " unprocessed blocks on topic " + topic);
                    }
                    for(PollBlock block : ppResult.getBlocks()) {
                        block.discard();
                    }
                }
            } catch(Exception e) {
                exportLog.error(this + "failed to discard export blocks", e);
            }
        }
    }

    // feed all the rows from the block into the client's decoder one by one
    private boolean processBlock(TopicPartition topic, PollBlock block) throws Exception {
        DataSource ds = m_dataSources.get(topic);
        assert ds != null : this + " cannot process data for unassigned topic " + topic;
        E3ExportDataSource source = ds.getDataSource();
        assert source != null : this + " has no data source for " + topic;
        ExportDecoderBase edb = ds.getDecoder();
        assert edb != null : this + " has no decoder for " + topic;

        // run the row processing loop
        int startPosition = block.b().position();
        // The first restart backoff is 10 to 19, because the int cast truncates 10 * [0, 1) to
        // 0..9. It is passed to Thread.sleep, so it is in milliseconds.
        int backoffQuantity = 10 + (int) (10 * ThreadLocalRandom.current().nextDouble());
        long committedTxnId = 0;
        long currSeqNo = block.getStartSeqNo();
        long unreleasedSeqNo = block.getStreamBlock().unreleasedSequenceNumber();

        // This retries the block after each RestartBlockException until polling stops. Once
        // polling stops the method falls through and returns false.
        while (canPoll()) {
            try {
                long tupleCount = 0;

                // reset the cursor to the beginning of the block
                ByteBuffer buf = block.b();
                // A RestartBlockException replays the whole block, so the cursor must go back to
                // the first row on every attempt.
                buf.position(startPosition);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                ExportRow row = null;
                boolean firstRowOfBlock = true;
                final int originalLimit = buf.limit();

                while (buf.hasRemaining() && canPoll()) {

                    // if streams are coordinated, stop when this host is no longer the master
                    if (m_isCoordinated && !source.getCoordinator().isMaster()) {
                        if (exportLog.isDebugEnabled()) {
                            exportLog.debug(this + " lost mastership after processing " + tupleCount + " rows in block " + block + ", on "
                                    + topic + ", these rows will be re-exported by the new master");
                        }
                        break;
                    }
                    // Each row is prefixed with a 4-byte little-endian length, which does not
                    // include the prefix itself.
                    int length = buf.getInt();
                    block.updateStartTime();
                    // Rows below the unreleased sequence number are stepped over without decoding.
                    // They are still counted below, so the tuple count can match the block's
                    // count.
                    if( currSeqNo < unreleasedSeqNo ) {
                        // this row was already acked
                        if( exportLog.isDebugEnabled() ) {
                            exportLog.debug("Not sending sequence number " + currSeqNo + " to " + this + " because it was already acked");
                        }
                        buf.position(buf.position() + length);
                    } else {
                        ExportRowSchema schema = edb.getExportRowSchema();
                        if ((schema == null) || (schema.generation != block.getSchema().generation)) {
                            // A block carries a single schema, so a schema change can only be seen
                            // on its first decoded row.
                            assert firstRowOfBlock;
                            ExportRowSchema newSchema = block.getSchema();
                            if (exportLog.isDebugEnabled()) {
                                exportLog.debug(this + " sets topic " + topic + " schema to: " + newSchema);
                            }
                            edb.setExportRowSchema(newSchema);
                        }

                        // limit to the length encoded in the buffer
                        assert buf.limit(buf.position() + length) != null;
                        row = ExportRow.decodeRow(edb.getExportRowSchema(), source.getPartitionId(), buf);
                        // restore the original limit; fails when the row wasn't fully consumed
                        assert !buf.hasRemaining() && buf.limit(originalLimit) != null
                            : "ExportRow.decodeRow: did not consume: " + buf.remaining();

                        if (firstRowOfBlock) {
                            edb.onBlockStart(row);
                            firstRowOfBlock = false;
                        }
                        edb.processRow(row);

                        // remember the txnId if this was the committed seqNo of this block
                        if (committedTxnId == 0) {
                            // Only the first row whose sequence number equals the block's
                            // committed sequence number sets this. Zero means no such row has been
                            // found yet.
                            committedTxnId = extractCommittedTxnId(row, block.getCommittedSeqNo());
                        }
                    }

                    // we skipped or processed one row
                    ++tupleCount;
                    ++currSeqNo;
                }

                // notify the decoder we're done with the block
                if( row != null ) {
                    // This is skipped when every row was already acked, because then no row was
                    // decoded.
                    edb.onBlockCompletion(row);
                }

                if( committedTxnId != 0) {
                    block.setCommittedTxnId(committedTxnId);
                }

                // This is true only when every row of the block was counted as skipped or
                // processed. Leaving early for lost mastership or stopped polling makes it false,
                // and the caller then rewinds to the block's start sequence number.
                return tupleCount == block.getTupleCount();
            } catch (ExportDecoderBase.RestartBlockException e) {
                /*
                 * Reset the buffer to process it again.
                 */
                if (!canPoll()) {
                    if (exportLog.isDebugEnabled()) {
                        exportLog.debug(this + " ignores block restart exception when stopping polling.");
                    }
                    // Returning false makes the caller rewind to the start of this block.
                    return false;
                }

                if (e.requestBackoff) {
                    try {
                        if( exportLog.isDebugEnabled() ) {
                            exportLog.debug("Target " + m_name + " sleeping " + backoffQuantity + " seconds on " + topic);
                        }

                        // An interrupt only cuts the wait short, and the block is then retried.
                        Thread.sleep(backoffQuantity);
                    } catch (InterruptedException ignoreIt) {
                    }
                    // grow the backoff with some random jitter while it is below 8000 ms
                    if (backoffQuantity < 8000) {
                        // Compound assignment narrows the double back to int, truncating. Starting
                        // from 10 this gives 15, then 15 to 22 with the jitter. Growth stops only
                        // once the value reaches 8000, so the final wait can go past 8000 by up to
                        // about 2.25 times.
                        backoffQuantity += backoffQuantity * 0.5;
                        backoffQuantity += backoffQuantity * 0.5 * ThreadLocalRandom.current().nextDouble();
                    }
                }
            }
        }

        return false;
    }

    // extract the transaction Id of the commit seqNo
    private long extractCommittedTxnId(ExportRow row, long committedSeqNo) {
        long ret = 0;

        // the sequence number is not defined
        if (committedSeqNo == ExportDataSource.NULL_COMMITTED_SEQNO) {
            return ret;
        }

        // If the committed seqNo is in this row (third column), return its transaction Id (the first column of the row)
        final long seqNo = (long)row.values[2];
        // The row's third column holds its sequence number and its first column holds the
        // transaction id. Both must be Long values, or the cast fails.
        if (seqNo != committedSeqNo) {
            return ret;
        }
        ret = (long)row.values[0];

        return ret;
    }
    
    /**
     * Return all the statistics for this target's consumer proxies.
     * @param interval
     * @return  statistics
     */
    public List<ExportStatsBase.ExportStatsRow> getStats(boolean interval) {
        ArrayList<ExportStatsBase.ExportStatsRow> stats = new ArrayList<>();
        // A disabled target reports its statistics under an empty name.
        final String name = isDisabled() ? "" : m_name;

        for(ConsumerProxy cp : m_proxies.values()) {
            stats.addAll(cp.getStats(interval, name));
        }

        return stats;
    }

    public int getOutstanding() { return m_outstanding.get(); }

}
