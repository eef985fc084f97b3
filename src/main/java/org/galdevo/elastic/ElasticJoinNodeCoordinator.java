/*
 * Drives a joining host through elastic join: it registers the host in the shared ZooKeeper join
 * record, blocks until a callback delivers the topology and snapshot nonce, then sends an
 * initiation message to each local site and waits for the sites' responses, first-fragment notices
 * and replay completions. Site replies arrive through deliver, which counts down the latches and
 * fills the set and sink map that startJoin's waits depend on. Calls must come in order:
 * initialize, then setPartitionsToHSIds, then startJoin, because startJoin reads m_localSites and
 * m_sitesNotFinishedReplay, which only setPartitionsToHSIds sets. Progress is written back to the
 * shared record twice: after all sites are initialized and after the join finishes.
 */
package org.galdevo.elastic;

import com.google_voltpatches.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper_voltpatches.KeeperException;
import org.json_voltpatches.JSONObject;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.messaging.VoltMessage;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.DBBPool;
import org.galdevo.AbstractTopology;
import org.galdevo.GaldeVo;
import org.galdevo.catalog.Database;
import org.galdevo.messaging.EnableTasksOnPartitionsMessage;
import org.galdevo.messaging.RejoinMessage;
import org.galdevo.rejoin.JoinCoordinator;

public class ElasticJoinNodeCoordinator extends JoinCoordinator {
    private final static VoltLogger log = new VoltLogger("ELASTIC");

    private final int m_hostId;
    /**
     * Number of hosts that join together, kfactor+1; for example, kfactor 1 gives 2, and
     * registerToZK stops this host once 2 hosts are already ready.
     */
    private final int m_hostsToAdd;
    private volatile AbstractTopology m_topo = null;
    /**
     * Released by getPartitionAssignmentAndSnapshotNonce once a topology appears in the shared
     * record; initialize blocks on it.
     */
    private final CountDownLatch m_partitionsAssigned = new CountDownLatch(1);
    private volatile String m_snapshotNonce = null;

    /**
     * Recreated by each initiateJoinOnSites call with one count per local site; onSiteInitialized
     * counts it down.
     */
    private CountDownLatch m_initiatedLatch;
    private Map<Integer, Long> m_localSites = null;

    // HSIds of local sites that reported receiving the first snapshot fragment.
    // The coordinator compares the size of this set with the local site count to tell if it's ready to go
    private final Set<Long> m_sitesWithFirstFragments = Collections.synchronizedSet(new HashSet<Long>());

    // Site HSId -> snapshot sink HSId
    private final Map<Long, Long> m_snapshotSinks = Collections.synchronizedMap(new HashMap<Long, Long>());
    /**
     * Smallest site id seen among initiation responses; starting at Integer.MAX_VALUE lets the
     * first response always replace it.
     */
    private AtomicInteger m_lowestSite = new AtomicInteger(Integer.MAX_VALUE);
    /**
     * Sink HSId of the site held in m_lowestSite; published per host in
     * notifyNodeFinishedInitialization.
     */
    private Long m_lowestSiteSinkHSId = 0l;

    /**
     * Both pools go to every site in its initiation message and are drained and discarded in
     * waitForSitesToFinishReplay.
     */
    private final Queue<DBBPool.BBContainer> m_snapshotDataBufPool;
    private final Queue<DBBPool.BBContainer> m_snapshotCompressedDataBufPool;

    /**
     * Sized to the local site count in setPartitionsToHSIds; onReplayFinished counts it down.
     */
    private CountDownLatch m_sitesNotFinishedReplay = null;

    private final ElasticCoordinatorState m_coordinatorState;

    /**
     * Shared with m_coordinatorState, which runs ZooKeeper callbacks on it; shut down at the end
     * of startJoin.
     */
    private final ExecutorService m_es = CoreUtils.getCachedSingleThreadExecutor(
            "Elastic join node coordinator", 15000);

    /**
     * Startup progress counters, read and written under m_progLock.
     */
    private int m_totalSites;
    private int m_completedSites;
    private Object m_progLock = new Object();

    public ElasticJoinNodeCoordinator(HostMessenger messenger, String voltroot, int kfactor) {
        super(messenger);
        clearOverflowDir(voltroot);
        m_hostId = messenger.getHostId();
        m_snapshotDataBufPool = new ConcurrentLinkedQueue<>();
        m_snapshotCompressedDataBufPool = new ConcurrentLinkedQueue<>();
        m_hostsToAdd = kfactor+1;
        m_coordinatorState = new ElasticCoordinatorState(messenger.getZK(), m_es);
    }

    @Override
    public void initialize() throws InterruptedException {
        // Marks this host ready in the shared record, then waits until the topology callback
        // releases the latch.
        registerToZK(m_hostsToAdd);
        m_partitionsAssigned.await();
    }

    @Override
    public int getHostsJoining() {
        return m_hostsToAdd;
    }

    @Override
    public AbstractTopology getTopology() {
        return m_topo;
    }

    @Override
    public boolean startJoin(Database catalog) {

        // Reports 0 of N local sites before any site starts, so progress begins from zero.
        m_completedSites = 0;
        m_totalSites = m_localSites.size();
        GaldeVo.instance().reportNodeStartupProgress(m_completedSites, m_totalSites);
        // On failure the method returns before anything is published or the executor is shut down.
        if (!initiateJoinOnSites(m_snapshotNonce)) {
            return false;
        }
        // Sinks are published only after every site responded and saw its first fragment, so the
        // sink map is complete by then.
        notifyNodeFinishedInitialization();
        waitForSitesToFinishReplay();
        // Waiting for the executor to terminate lets queued ZooKeeper callbacks finish before the
        // join is reported as finished.
        m_es.shutdown();
        try {
            m_es.awaitTermination(356, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            log.error("Failed to shutdown elastic join node coordinator", e);
        }
        GaldeVo.instance().onExecutionSiteRejoinCompletion(0);
        notifyNodeFinishedJoin();
        return true;
    }

    private void onReplayFinished(long HSId) {
        // The counter update and report happen under one lock so two sites finishing at once
        // cannot lose an increment or report counts out of order.
        synchronized(m_progLock) {
            m_completedSites++;
            GaldeVo.instance().reportNodeStartupProgress(m_completedSites, m_totalSites);
        }
        // Counts once per message; the HSId argument is not checked.
        m_sitesNotFinishedReplay.countDown();
    }

    @Override
    public void setPartitionsToHSIds(Map<Integer, Long> partsToHSIds) {
        // An immutable copy is taken, and the replay latch gets one count per site; for example, 4
        // local sites give a latch of 4.
        m_localSites = ImmutableMap.copyOf(partsToHSIds);
        m_sitesNotFinishedReplay = new CountDownLatch(m_localSites.size());
    }

    public Map<Long,Long> getSnapshotSinks() {
        return m_snapshotSinks;
    }

    /**
     * Sends a join initiation to each local execution site, then waits for
     * all of them to respond and to receive their first snapshot fragment.
     * @return false if the sites did not all respond to the initiation
     */
    public boolean initiateJoinOnSites(String replicatedNonce)
    {
        // The latch is created before any message is sent, so an early reply cannot count down a
        // missing or stale latch.
        m_initiatedLatch = new CountDownLatch(m_localSites.size());
        initiateJoin(replicatedNonce);
        if (!waitForInitiationResponses()) {
            return false;
        }
        // Runs only after all initiation responses arrived, since the fragment count is compared
        // against every local site.
        waitForSitesToSeeFragments(m_localSites.size());
        log.info("All sites have received the first fragment");
        return true;
    }

    private void initiateJoin(String nonce)
    {
        for (Map.Entry<Integer, Long> e : m_localSites.entrySet()) {
            long hsId = e.getValue();
            // Every site receives the same two buffer pools, so buffers are shared across all
            // local sites.
            RejoinMessage rm = new RejoinMessage(getHSId(), RejoinMessage.Type.INITIATION, nonce,
                                                 m_snapshotDataBufPool, m_snapshotCompressedDataBufPool);
            send(hsId, rm);
        }
    }

    private boolean waitForInitiationResponses()
    {
        try {
            // Waits at most 5 minutes; a timeout or an interrupt both yield false.
            if (m_initiatedLatch.await(5, TimeUnit.MINUTES)) {
                return true;
            }
            else {
                log.fatal("Timed out waiting for initiation responses from local sites");
                return false;
            }
        } catch (InterruptedException e) {
            log.fatal("Interrupted waiting for all local sites finish initialization", e);
            return false;
        }
    }

    private void waitForSitesToSeeFragments(int expectedCount)
    {
        log.debug("Waiting for local sites to see the first fragments");
        // Polls every 20 ms with no time limit; interrupts are swallowed and the loop continues.
        // The set absorbs repeat reports from the same site.
        while (m_sitesWithFirstFragments.size() != expectedCount) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {}
        }
        log.debug("All local sites have seen the first fragments");
    }
    /**
     * Blocks until all sites on this machine have finished replaying, then
     * releases the snapshot data buffers
     */
    public void waitForSitesToFinishReplay()
    {
        try {
            // Blocks until every local site has sent REPLAY_FINISHED; an interrupt crashes the
            // node.
            m_sitesNotFinishedReplay.await();
        } catch (InterruptedException e) {
            GaldeVo.crashLocalGaldeVo("Interrupted waiting for all local sites to finish replay", true, e);
        } 
        // Buffers are discarded only after replay, when no site still needs them.
        while (m_snapshotDataBufPool.size() > 0) {
            m_snapshotDataBufPool.poll().discard();
        }
        while (m_snapshotCompressedDataBufPool.size() > 0) {
            m_snapshotCompressedDataBufPool.poll().discard();
        }
    }

    @Override
    public void close()
    {
    }

    @Override
    public void deliver(VoltMessage message) {
        // Enables tasks and calls the parent's close, since this class's own close does nothing.
        if (message instanceof EnableTasksOnPartitionsMessage) {
            log.info("ElasticJoinNodeCoordinator received EnableTasksOnPartitionsMessage from "
                             + CoreUtils.hsIdToString(message.m_sourceHSId));
            GaldeVo.instance().getTaskManager().enableTasksOnPartitions();
            super.close();
            return;
        }

        if (!(message instanceof RejoinMessage)) {
            GaldeVo.crashLocalGaldeVo("Unknown message type " + message.getClass().toString() +
                    " sent to the join coordinator", false, null);
        }
        RejoinMessage rm = (RejoinMessage) message;

        // INITIATION_RESPONSE feeds m_initiatedLatch and the sink map, FIRST_FRAGMENT_RECEIVED
        // feeds the set polled by waitForSitesToSeeFragments, and REPLAY_FINISHED feeds the replay
        // latch; any other type crashes the node.
        if (rm.getType() == RejoinMessage.Type.INITIATION_RESPONSE) {
            log.info("ElasticJoinNodeCoordinator received initiation response from "
                             + CoreUtils.hsIdToString(rm.m_sourceHSId));
            onSiteInitialized(rm.m_sourceHSId, rm.getMasterHSId(), rm.getSnapshotSinkHSId());
        } else if (rm.getType() == RejoinMessage.Type.FIRST_FRAGMENT_RECEIVED) {
            log.info("ElasticJoinNodeCoordinator received first fragment response from "
                    + CoreUtils.hsIdToString(rm.m_sourceHSId));
            m_sitesWithFirstFragments.add(rm.m_sourceHSId);
        } else if (rm.getType() == RejoinMessage.Type.REPLAY_FINISHED) {
            log.info("ElasticJoinNodeCoordinator received replay finish message from "
                             + CoreUtils.hsIdToString(rm.m_sourceHSId));
            onReplayFinished(rm.m_sourceHSId);
        }
        else {
            GaldeVo.crashLocalGaldeVo("Wrong join message of type " + rm.getType() +
                    " sent to the join coordinator", false, null);
        }
    }

    private void onSiteInitialized(long HSId, long masterHSId, long dataSinkHSId)
    {
        if (log.isDebugEnabled()) {
            log.debug("Initialized site " + CoreUtils.getSiteIdFromHSId(HSId) + " SinkHSID " + dataSinkHSId +
                              " current lowest site is " + m_lowestSite.get());
        }

        /*
         * Remember the siteId and dataSinkHSID of the lowest siteID
         */
        while (true) {
            // A compare-and-set loop keeps the minimum. For example, with the current value 5, a
            // response from site 3 swaps 5 for 3 and records its sink, and a later site 7 breaks
            // at once. If another thread changes the value between get and the swap, the loop
            // retries.
            int lowestSite = m_lowestSite.get();
            if (lowestSite <= CoreUtils.getSiteIdFromHSId(HSId)) {
                break;
            }
            if (m_lowestSite.compareAndSet(lowestSite, CoreUtils.getSiteIdFromHSId(HSId))) {
                m_lowestSiteSinkHSId = dataSinkHSId;
                break;
            }
        }
        // The sink is stored before the countdown, so when the latch reaches zero every site's
        // sink is already in the map.
        m_snapshotSinks.put(HSId, dataSinkHSId);
        m_initiatedLatch.countDown();
    }

    private void registerToZK(int expectedHostCount) {
        log.debug("Registering elastic join node to ZK");
        // The callback is registered before this host is marked ready, so a topology written in
        // response is not missed.
        m_coordinatorState.registerInfoChangeCallback(ElasticJoinNodeInfo.class,
                                                      this::getPartitionAssignmentAndSnapshotNonce);
        try {
            m_coordinatorState.updateInfo(info -> {
                // NONE starts a fresh join record, JOIN adds this host to the existing one, and
                // any other operation crashes the node.
                switch (info.getOperation()) {
                    case NONE:
                        info = new ElasticJoinNodeInfo();
                        break;
                    case JOIN:
                        break;
                    default:
                        GaldeVo.crashLocalGaldeVo(
                                "Can not perform a join now another elastic operation is ongoing: " +
                                        info.getOperation());
                        return null;
                }
                ElasticJoinNodeInfo joinNodeInfo = (ElasticJoinNodeInfo) info;
                // With expectedHostCount 2, ready hosts {1,2} mean the group is full and the node
                // crashes; with {1}, adding this host makes 2.
                boolean complete = joinNodeInfo.getReadyHosts().size() >= expectedHostCount;
                if (complete) {
                    GaldeVo.crashLocalGaldeVo("The cluster is currently expanding. No more nodes can be " +
                                                    "added until the current process finishes.Use the " +
                                                    "@Statistics REBALANCE system procedure to check the " +
                                                    "status.", false, null);
                }
                joinNodeInfo.addReadyHosts(m_hostId);
                return joinNodeInfo;
            });
            // Creates a child node named by this host's id.
            m_coordinatorState.createChildNode(Integer.toString(m_hostId), null);
        } catch (InterruptedException | KeeperException | ElasticOperationStateException e) {
            GaldeVo.crashLocalGaldeVo("Failed to register joining node to ZooKeeper", true, e);
        }
    }

    private void getPartitionAssignmentAndSnapshotNonce(ElasticJoinNodeInfo info)
    {
        try {
            // The nonce is taken on every callback, even before a topology exists.
            m_snapshotNonce = info.getSnapshotNonce();
            JSONObject topology = info.getTopology();
            if (topology != null) {
                m_topo = AbstractTopology.topologyFromJSON(topology);
                // Releasing the latch unblocks initialize, and clearing the callbacks stops later
                // record changes from overwriting m_topo.
                m_partitionsAssigned.countDown();
                m_coordinatorState.clearInfoChangeCallbacks();
            }
            if (log.isDebugEnabled()) {
                log.debug("Received partition assignment " +
                    (m_topo == null ? null :
                        m_topo.getPartitionIdList(CoreUtils.getHostIdFromHSId(getHSId()))) +
                        " and snapshot nonce " + m_snapshotNonce);
            }
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to get partition assignment", true, e);
        }
    }

    private void notifyNodeFinishedInitialization()
    {
        log.debug("Notifying node initialized for elastic join");
        try {
            m_coordinatorState.updateInfo(
                    new ElasticJoinOperator.ElasticJoinNodeInfoUpdater() {
                      @Override
                      ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                          // Adds this coordinator's HSId, every site-to-sink pair and this host's
                          // lowest-site sink to the shared record in one update.
                          info.addInitializedElasticCoordinator(getHSId());
                          info.addSnapshotSinkHSIds(getSnapshotSinks());
                          info.addLowestSiteSinkHSId(m_hostId, m_lowestSiteSinkHSId);
                          return info;
                      }
                    }
            );
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to add host to initialized host list", true, e);
        }
    }

    private void notifyNodeFinishedJoin()
    {
        log.debug("Notifying node finished elastic join");
        try {
            m_coordinatorState.updateInfo(
                    new ElasticJoinOperator.ElasticJoinNodeInfoUpdater() {
                        @Override
                        ElasticJoinNodeInfo updateInternal(ElasticJoinNodeInfo info) {
                            // Marks this coordinator as finished in the shared record.
                            info.addFinishedElasticCoordinator(getHSId());
                            return info;
                        }
                    }
            );
        } catch (Exception e) {
            GaldeVo.crashLocalGaldeVo("Failed to add host to initialized host list", true, e);
        }
    }
}
