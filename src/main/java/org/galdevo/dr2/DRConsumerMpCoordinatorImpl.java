/*
 * Coordinates DR multipart work on the consumer side. Each host forwards per-partition MP work
 * units, last-executed IDs and drain or reneg requests to the coordinator instance on the MP
 * initiator's host. That leader gathers one unit from each producer partition per MP unique ID,
 * combines them into a single transaction, and sends per-partition responses back to the sending
 * mailboxes. State is kept per producer cluster in PerClusterInfo and per producer partition in
 * PerPartitionInfo. Message handling, response handling and promotion are queued onto m_es before
 * they touch that state. Responses are matched against each partition's oldest outstanding unit,
 * so units complete in MP unique ID order.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.voltcore.logging.VoltLogger;
import org.voltcore.messaging.HostMessenger;
import org.voltcore.utils.CoreUtils;
import org.galdevo.ClientInterface;
import org.galdevo.ClientResponseImpl;
import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRConsumerMpCoordinator;
import org.galdevo.DRIdempotencyResult;
import org.galdevo.DRLogSegmentId;
import org.galdevo.StoredProcedureInvocation;
import org.galdevo.GaldeVo;
import org.galdevo.VoltSystemProcedure;
import org.galdevo.VoltTable;
import org.galdevo.client.ClientResponse;
import org.galdevo.exceptions.DRTableNotFoundException;
import org.galdevo.iv2.Cartographer;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.UniqueIdGenerator;
import org.galdevo.messaging.Dr2MultipartResponseMessage;
import org.galdevo.messaging.Dr2MultipartTaskMessage;
import org.galdevo.utils.MiscUtils;

public class DRConsumerMpCoordinatorImpl implements DRConsumerMpCoordinator {
    private int m_hostId;
    private Cartographer m_cartographer = null;
    /**
     * Registered at this host's fixed coordinator site ID; it is used both to reach the leader's
     * coordinator and to send responses back to a unit's source HSId.
     */
    private DRConsumerMpCoordinatorMailbox m_mailbox;
    /**
     * Creates the combined MP transactions and, on promotion, runs the verification task.
     */
    private DRMpInvocationAdapter m_invocationAdapter;

    private ExecutorService m_es;
    private ConsumerDRGatewayImpl m_consumerGateway;
    private final HostMessenger m_hostMessenger;

    /**
     * Leader-side record of a drain or reneg request that could not be answered at once because
     * the partition still had outstanding work. The flags are mutable so that a later drain or
     * reneg for the same partition merges into this record, and one reply carries both. The reply
     * goes to the sourceHSId captured when the record was first created.
     */
    private class LeaderCallbackState {
        final Callable<Boolean> cb;
        private boolean m_sendDrained;
        private boolean m_sendReneged;

        LeaderCallbackState(
                PerClusterInfo clusterInfo,
                int producerPID, long sourceHSId, boolean sendDrained, boolean sendReneged) {
            // The callback reads the flag fields when it is called, not when it is built, so flags
            // set by sendDrain or sendReneg after registration are included. It returns true only
            // after sending the reply, which tells checkIsDrainedForPartitionsOnLeader to drop the
            // record.
            cb = () -> {
                if (isEmptyOrBlockedOnPartition(clusterInfo, producerPID)) {
                    sendDrainOrRenegResponse(clusterInfo.m_clusterId, producerPID, sourceHSId, m_sendDrained, m_sendReneged);
                    return true;
                } else {
                    return false;
                }
            };
            m_sendDrained = sendDrained;
            m_sendReneged = sendReneged;
        }

        void sendDrain() {
            m_sendDrained = true;
        }
        void sendReneg() {
            m_sendReneged = true;
        }
    }

    /**
     * Per producer partition progress, as seen by the leader.
     */
    private static class PerPartitionInfo {
        final int m_partitionId;
        /**
         * Outstanding units of this partition keyed by MP unique ID, in ascending order. The first
         * key is the oldest unit still awaiting a transaction response, and responses are checked
         * against it. A unit stays here from arrival until its transaction's response is
         * processed, until a newer last-executed ID retires it, or until a reneg removes it.
         */
        final TreeMap<Long, DRMPWorkUnit> m_works = new TreeMap<>();
        /**
         * Highest MP unique ID known to be finished for this partition. MIN_VALUE means none yet,
         * so any incoming ID passes the duplicate check.
         */
        long m_lastExecutedMpUniqueId = Long.MIN_VALUE;
        /**
         * MP unique ID whose apply returned the table-hash-not-found status. MAX_VALUE means none,
         * which keeps the greater-than check in processMultipartTaskMessage from ever firing.
         */
        long m_hashNotFoundMpUniqueId = Long.MAX_VALUE;
        PerPartitionInfo(int partitionId) {
            m_partitionId = partitionId;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PerPartitionInfo summary:").append(" m_partitionId = ").append(m_partitionId)
                    .append(" m_lastExecutedMpUniqueId = ").append(m_lastExecutedMpUniqueId)
                    .append(" m_hashNotFoundMpUniqueId = ").append(m_hashNotFoundMpUniqueId).append("\n");
            for (Map.Entry<Long, DRMPWorkUnit> entry : m_works.entrySet()) {
                sb.append("DRMPWorkUnit for transaction id: ").append(entry.getKey())
                        .append(entry.getValue()).append("\n");
            }
            return sb.toString();
        }
    }
    /**
     * All coordinator state for one producer cluster, on both the leader and follower sides.
     */
    private static class PerClusterInfo {
        final byte m_clusterId;
        /**
         * Filled lazily by getPartitionWithLazyAdd, so a partition appears once any task, drain or
         * reneg mentions it.
         */
        final Map<Integer, PerPartitionInfo> m_worksByPartition = new HashMap<>();
        // Partitions waiting for MP coordinator to generate combined MP txn for the last processed txn
        final Set<Integer> m_partitionsWithPendingWork = new HashSet<>();
        /**
         * Maps an MP unique ID to the units gathered so far for a transaction not yet initiated.
         * Once a list reaches the producer partition count, combineAndInitMP moves it to
         * m_inProgressWorks.
         */
        final Map<Long, List<DRMPWorkUnit>> m_pendingIncompleteWorks = new HashMap<>();
        /**
         * Maps an MP unique ID to the units of initiated transactions that await their response.
         * More than one can be in flight when processMultipartTaskMessage chains later
         * transactions.
         */
        final Map<Long, List<DRMPWorkUnit>> m_inProgressWorks = new HashMap<>();
        /**
         * Follower-side callbacks keyed by producer partition ID, run when the leader's drain or
         * reneg reply arrives. A newer request for the same partition replaces the older callback.
         */
        final HashMap<Integer, Callable<Boolean>> m_followerDrainCallbacks = new HashMap<>();
        final HashMap<Integer, Callable<Boolean>> m_followerRenegCallbacks = new HashMap<>();
        /**
         * Deferred leader replies keyed by producer partition ID, rechecked after every processed
         * transaction response.
         */
        final HashMap<Integer, LeaderCallbackState> m_leaderDrainCallbacks = new HashMap<>();

        PerClusterInfo(byte clusterId) {
            m_clusterId = clusterId;
        }

        /**
         * Never returns null. An unknown partition gets an empty PerPartitionInfo, which drain
         * checks then treat as having no outstanding work.
         */
        PerPartitionInfo getPartitionWithLazyAdd(int partitionId) {
            PerPartitionInfo partitionInfo = m_worksByPartition.get(partitionId);
            if (partitionInfo == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Adding partitionInfo in MPCoordinator for PC" + m_clusterId + "P" + partitionId);
                }
                partitionInfo = new PerPartitionInfo(partitionId);
                m_worksByPartition.put(partitionId, partitionInfo);
            }
            return partitionInfo;
        }
    }

    /**
     * Keyed by producer cluster ID. Entries are created on first use by getClusterWithLazyAdd and
     * removed only by removeCluster.
     */
    private final HashMap<Byte, PerClusterInfo> m_perClusterInfo = new HashMap<>();

    final static VoltLogger log = new VoltLogger("DRAGENT");;

    public DRConsumerMpCoordinatorImpl(ConsumerDRGatewayImpl consumerGateway,
                                       Cartographer cartographer,
                                       HostMessenger hostMessenger,
                                       int hostId,
                                       ClientInterface clientInterface) {
        m_hostMessenger = hostMessenger;
        m_consumerGateway = consumerGateway;
        m_cartographer = cartographer;
        m_hostId = hostId;
        // Every coordinator mailbox uses this same fixed site ID on its own host. That is what
        // lets sendMessageToLeader compute the leader's mailbox from the MP initiator's host ID
        // alone.
        long mpCoordinatorHSId = CoreUtils.getHSIdFromHostAndSite(m_hostId, -12);
        m_mailbox = new DRConsumerMpCoordinatorMailbox(this, hostMessenger, mpCoordinatorHSId);
        hostMessenger.createMailbox(mpCoordinatorHSId, m_mailbox);
        m_invocationAdapter = new DRMpInvocationAdapter(clientInterface, this, m_hostId);
        m_es = DRConsumerTaskUtils.getExecutorService("DRConsumerMpCoordinator", null);
    }

    /**
     * Creates the cluster entry on first reference, so a late drain, reneg or response message for
     * a cluster recreates an empty entry instead of failing.
     */
    private PerClusterInfo getClusterWithLazyAdd(byte producerClusterId) {
        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);
        if (clusterInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("Adding perClusterInfo in MPCoordinator for PC" + producerClusterId);
            }
            clusterInfo = new PerClusterInfo(producerClusterId);
            m_perClusterInfo.put(producerClusterId, clusterInfo);
        }
        return clusterInfo;
    }

    /**
     * Drops all state for a cluster and ignores unknown clusters. The asserts require that no
     * drain or reneg callback is still registered, because removing the entry discards them.
     */
    public void removeCluster(byte producerClusterId) {
        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);
        if (clusterInfo == null) {
            if (log.isDebugEnabled()) {
                log.debug("perClusterInfo from MPCoordinator for PC" + producerClusterId + " does not exist.");
            }
            return;
        }
        assert(clusterInfo.m_followerDrainCallbacks.isEmpty());
        assert(clusterInfo.m_followerRenegCallbacks.isEmpty());
        assert(clusterInfo.m_leaderDrainCallbacks.isEmpty());

        if (log.isDebugEnabled()) {
            log.debug("Removing perClusterInfo from MPCoordinator for PC" + producerClusterId);
        }
        m_perClusterInfo.remove(producerClusterId);
    }

    /**
     * Packs one producer partition's MP log entry into a StoredProcedureInvocation and forwards it
     * to the leader. The message also carries the partition's last executed MP unique ID, which
     * the leader uses to retire stale units.
     */
    public void sendMultipartTaskMessage(AbstractDRPartitionBufferReceiver.LogicalStoredProcedure lsp,
                                         int producerPID, short producerPartitionCnt,
                                         long lastExecutedMPUniqueID) {
        if (log.isTraceEnabled()) {
            log.trace("next invocation to MPCoordinator: " + lsp.toString());
        }
        StoredProcedureInvocation spi = new StoredProcedureInvocation();
        spi.setProcName(lsp.getName());
        byte[] trackerBuf = new byte[lsp.getTracker().getSerializedSize()];
        lsp.getTracker().serialize(trackerBuf);
        // The parameter layout depends on the kind of entry. A reset carries the cluster ID, two
        // fixed bytes and the tracker. Binary-log entries carry the log, plus the extra option and
        // parameters for elastic changes. combineBinaryLog on the leader reads these positions
        // back.
        if (lsp.isReset()) {
            spi.setParams((byte)lsp.getProducerClusterId(), (byte) 1, (byte) 0, trackerBuf);
        } else if (lsp.isElasticChange()) {
            spi.setParams(new byte[0], lsp.getProducerClusterId(), lsp.getNextSendLogIds(), trackerBuf,
                    lsp.getBinaryLog().array(), lsp.getExtraOption(), lsp.getExtraParameters());
        } else {
            spi.setParams(new byte[0], lsp.getProducerClusterId(), lsp.getNextSendLogIds(), trackerBuf,
                    lsp.getBinaryLog().array());
        }
        Dr2MultipartTaskMessage message = new Dr2MultipartTaskMessage(
                spi, (byte)lsp.getProducerClusterId(),
                producerPID, producerPartitionCnt, lastExecutedMPUniqueID);
        sendMessageToLeader(message);
    }

    /**
     * The message has no invocation. The leader only advances the partition's last executed MP
     * unique ID, answers DUPLICATE for stored units at or below it, and stops because getSpi() is
     * null.
     */
    public void sendLastExecutedMPUniqueIDMessage(byte producerClusterId, int producerPID, short producerPartitionCnt, long uniqueID) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Last executed MP unique ID for PC%dP%d is %s", producerClusterId,
                    producerPID, UniqueIdGenerator.toShortString(uniqueID)));
        }
        sendMessageToLeader(new Dr2MultipartTaskMessage(null, producerClusterId, producerPID, producerPartitionCnt, uniqueID));
    }

    /**
     * Asks the leader to report when the partition has no outstanding MP work, then runs
     * postDrainCallback. A retry is scheduled before the request is queued. If the reply arrives
     * first, the wrapper cancels it. Otherwise the retry re-enters this method, which schedules
     * another retry and replaces the registered callback.
     */
    public void sendDrainMessage(byte producerClusterId, int producerPID,  Runnable postDrainCallback) {

        ScheduledFuture<?> retryFuture = GaldeVo.instance().scheduleWork(
                ()-> sendDrainMessage(producerClusterId, producerPID,  postDrainCallback),
                1, -1, TimeUnit.SECONDS);


        // Returning true lets checkIsDrainedForPartitionsOnFollower remove the wrapper once it has
        // run during leader promotion.
        Callable<Boolean> cbWrapper = () -> {
            retryFuture.cancel(false);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Running drain callback for PC%dP%d",
                        producerClusterId, producerPID));
            }
            postDrainCallback.run();
            return true;
        };

        // The callback is registered before the request is sent, so a reply handled by
        // processDrainResponse finds it in the map.
        m_es.submit(() -> {
            PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
            clusterInfo.m_followerDrainCallbacks.put(producerPID,  cbWrapper);
            sendMessageToLeader(Dr2MultipartTaskMessage.createDrainMessage(producerClusterId, producerPID));
        });
    }

    /**
     * Uses the same retry-and-callback scheme as sendDrainMessage. Before replying, the leader
     * first discards the partition's units that are not part of an in-flight transaction.
     */
    public void sendRenegMessage(byte producerClusterId, int producerPID, Runnable postRenegCallback) {
        ScheduledFuture<?> retryFuture = GaldeVo.instance().scheduleWork(
                ()-> sendRenegMessage(producerClusterId, producerPID, postRenegCallback),
                1, -1, TimeUnit.SECONDS);

        Callable<Boolean> cbWrapper = () -> {
            retryFuture.cancel(false);
            if (log.isTraceEnabled()) {
                log.trace(String.format("Running reneg callback for PC%dP%d",
                        producerClusterId, producerPID));
            }
            postRenegCallback.run();
            return true;
        };

        m_es.submit(() -> {
            PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
            clusterInfo.m_followerRenegCallbacks.put(producerPID, cbWrapper);
            sendMessageToLeader(Dr2MultipartTaskMessage.createRenegMessage(
                    producerClusterId, producerPID));
        });
    }

    /**
     * Entry point for task messages from any host's coordinator. Dispatch happens on m_es, and
     * messages that arrive after the executor rejects work are dropped.
     */
    @Override
    public void deliver(final Dr2MultipartTaskMessage message) {
        try {
            m_es.submit(new Runnable() {
                @Override
                public void run() {
                    if (message.isDrain()) {
                        processDrainMessage(message);
                    } else if (message.isReneg()) {
                        processRenegMessage(message);
                    } else {
                        processMultipartTaskMessage(message);
                    }
                }
            });
        } catch(RejectedExecutionException e) {
            //Node is shutting down just return.
            return;
        }
    }

    /**
     * Leader side of a drain. It replies at once if the partition has no outstanding units.
     * Otherwise it records or updates a LeaderCallbackState, so the reply is sent after a later
     * response leaves the partition empty.
     */
    private void processDrainMessage(final Dr2MultipartTaskMessage message) {
        int producerPID = message.getProducerPID();
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        long sourceHSId = message.m_sourceHSId;

        if (isEmptyOrBlockedOnPartition(clusterInfo, producerPID)) {
            sendDrainOrRenegResponse(producerClusterId, producerPID, sourceHSId,
                    true, false);
        } else {
            // A pending reneg record for the same partition is reused, so one reply carries both
            // flags.
            LeaderCallbackState callbackState = clusterInfo.m_leaderDrainCallbacks.get(producerPID);
            if (callbackState == null) {
                clusterInfo.m_leaderDrainCallbacks.put(producerPID,
                        new LeaderCallbackState(clusterInfo, producerPID, sourceHSId, true, false));
            } else {
                callbackState.sendDrain();
            }
        }
    }

    /**
     * Leader side of a reneg. Units not yet in an in-flight transaction are removed without any
     * response to their senders. The reply is sent once no in-flight unit remains for the
     * partition.
     */
    private void processRenegMessage(final Dr2MultipartTaskMessage message) {
        int producerPID = message.getProducerPID();
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        long sourceHSId = message.m_sourceHSId;

        // If an in-flight unit remains, the deferred callback later waits for the partition to be
        // fully empty, using isEmptyOrBlockedOnPartition rather than repeating the removal.
        if (removePendingRenegedCheckEmptyOnPartition(clusterInfo, producerPID, false)) {
            sendDrainOrRenegResponse(message.getProducerClusterId(), message.getProducerPID(), sourceHSId,
                    false, true);
        } else {
            LeaderCallbackState callbackState = clusterInfo.m_leaderDrainCallbacks.get(producerPID);
            if (callbackState == null) {
                clusterInfo.m_leaderDrainCallbacks.put(producerPID,
                        new LeaderCallbackState(clusterInfo, producerPID, sourceHSId, false, true));
            } else {
                callbackState.sendReneg();
            }
        }
    }

    /**
     * Removes every unit of the partition except those whose MP unique ID is in m_inProgressWorks.
     * Returns true only if none of them was in flight. Each removed unit is taken out of its
     * pending list and clears the partition's pending flag. With sendReponseForReneged, each
     * removed unit's sender gets a GAP response. Example: stored units {100 in flight, 200, 300}
     * leave only 100 and return false.
     */
    private boolean removePendingRenegedCheckEmptyOnPartition(PerClusterInfo clusterInfo, int producerPartition,
            boolean sendReponseForReneged) {
        PerPartitionInfo partitionInfo =  clusterInfo.getPartitionWithLazyAdd(producerPartition);
        boolean result = true;
        if (!partitionInfo.m_works.isEmpty()) {
            Iterator<Map.Entry<Long, DRMPWorkUnit>> it = partitionInfo.m_works.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, DRMPWorkUnit> e = it.next();
                // A kept unit makes the result false, but the loop continues so that later units
                // are still removed.
                if (clusterInfo.m_inProgressWorks.get(e.getValue().getTracker().getLastMpUniqueId()) != null) {
                    result = false;
                    continue;
                }
                // Removes this exact object from the pending list for its key, leaving other
                // partitions' units for the same ID in place.
                List<DRMPWorkUnit> items = clusterInfo.m_pendingIncompleteWorks.get(e.getKey());
                if (items != null) {
                    items.removeIf(workUnit -> workUnit == e.getValue());
                }
                // Clearing the flag lets the partition start a new pending list when a later unit
                // arrives.
                clusterInfo.m_partitionsWithPendingWork.remove(e.getValue().getTracker().getProducerPartitionId());
                it.remove();
                if (sendReponseForReneged) {
                    sendGapResponseForReneged(e.getValue(), e.getKey(), clusterInfo.m_clusterId, producerPartition);
                }
            }
        }
        // When result is false, at least one in-flight unit remains in m_works, so firstKey cannot
        // fail here.
        if (!result && log.isTraceEnabled()) {
            long waitingMpUniqueId = partitionInfo.m_works.firstKey();
            StringBuilder sb = new StringBuilder();
            sb.append("PC").append(clusterInfo.m_clusterId).append("P").append(producerPartition)
                    .append(" is waiting for client response for ").append(UniqueIdGenerator.toShortString(waitingMpUniqueId))
                    .append(" with units ");
            for (PerPartitionInfo pInfo : clusterInfo.m_worksByPartition.values()) {
                if (pInfo.m_works.containsKey(waitingMpUniqueId)) {
                    sb.append(pInfo.m_partitionId).append(",");
                }
            }
            log.trace(sb.toString());
        }
        return result;
    }

    /**
     * Returns true only when the partition has no outstanding units at all. A partition never seen
     * before is created empty, so it counts as drained.
     */
    private static boolean isEmptyOrBlockedOnPartition(PerClusterInfo clusterInfo, int producerPartition) {
        PerPartitionInfo partitionInfo =  clusterInfo.getPartitionWithLazyAdd(producerPartition);
        boolean result = partitionInfo.m_works.isEmpty();
        // A false result means m_works is non-empty, so firstKey is safe.
        if (!result && log.isTraceEnabled()) {
            long waitingMpUniqueId = partitionInfo.m_works.firstKey();
            StringBuilder sb = new StringBuilder();
            sb.append("PC").append(clusterInfo.m_clusterId).append("P").append(producerPartition)
                    .append(" is waiting for client response for ").append(UniqueIdGenerator.toShortString(waitingMpUniqueId))
                    .append(" with units ");
            for (PerPartitionInfo pInfo : clusterInfo.m_worksByPartition.values()) {
                if (pInfo.m_works.containsKey(waitingMpUniqueId)) {
                    sb.append(pInfo.m_partitionId).append(",");
                }
            }
            log.trace(sb.toString());
        }
        return result;
    }

    /**
     * Looks up the host of the current MP initiator and addresses the coordinator mailbox at the
     * fixed site ID on that host. The target therefore follows leadership changes on every call.
     */
    private void sendMessageToLeader(Dr2MultipartTaskMessage message) {
        long mpHSId = m_cartographer.getHSIdForMultiPartitionInitiator();
        int hostId = CoreUtils.getHostIdFromHSId(mpHSId);
        long mpCoordinatorHSId = CoreUtils.getHSIdFromHostAndSite(hostId, -12);
        m_mailbox.send(mpCoordinatorHSId, message);
    }

    /**
     * Initiates one combined transaction and moves its units from pending to in-progress state.
     * Clearing each contributing partition's pending flag lets the chaining loop in
     * processMultipartTaskMessage consider that partition's next stored unit. If combining or
     * initiation throws, the state maps are left untouched.
     */
    private void combineAndInitMP(PerClusterInfo clusterInfo, long mpUniqueId, List<DRMPWorkUnit> workUnits) throws DRConsumerException {
        StoredProcedureInvocation mpSpi = combineBinaryLog(workUnits);
        initMpSpi(mpSpi, clusterInfo.m_clusterId);
        if (log.isTraceEnabled()) {
            log.trace("MPCoordinator initiates MP transaction with MpUniqueId " +
                        UniqueIdGenerator.toShortString(mpUniqueId) + ", " + mpSpi.toString());
        }
        clusterInfo.m_pendingIncompleteWorks.remove(mpUniqueId);
        for (DRMPWorkUnit workUnit : workUnits) {
            clusterInfo.m_partitionsWithPendingWork.remove(workUnit.getTracker().getProducerPartitionId());
        }
        clusterInfo.m_inProgressWorks.put(mpUniqueId, workUnits);
    }

    /**
     * Leader handling of one producer partition's task message. It first uses the carried last
     * executed ID to retire stale units, then stores the unit. It initiates an MP transaction once
     * every producer partition has supplied its unit for the same MP unique ID. After an
     * initiation it pulls each contributing partition's next stored unit, since units that arrived
     * while that partition was busy were stored but not counted.
     */
    private void processMultipartTaskMessage(Dr2MultipartTaskMessage message) {
        long lastExecutedMPUniqueID = message.getLastExecutedMPUniqueID();
        byte producerClusterId = message.getProducerClusterId();
        int producerPartitionId = message.getProducerPID();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        assert(clusterInfo != null);
        PerPartitionInfo partitionInfo = clusterInfo.getPartitionWithLazyAdd(producerPartitionId);
        assert(partitionInfo != null);

        if (log.isTraceEnabled()) {
            log.trace("Received MultipartTaskMessage from PC" + producerClusterId + "P" + producerPartitionId);
        }
        // Only a larger value is applied. Example: stored units {100, 200, 300} and a new value of
        // 200 send DUPLICATE for 100 and 200 and leave 300, because the ascending walk stops at
        // the first key above it.
        if (lastExecutedMPUniqueID > partitionInfo.m_lastExecutedMpUniqueId) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Setting last executed MP unique ID to %s, old value was %s",
                        UniqueIdGenerator.toShortString(lastExecutedMPUniqueID),
                        UniqueIdGenerator.toShortString(partitionInfo.m_lastExecutedMpUniqueId)));
            }
            partitionInfo.m_lastExecutedMpUniqueId = lastExecutedMPUniqueID;
            Iterator<Map.Entry<Long, DRMPWorkUnit>> iter = partitionInfo.m_works.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, DRMPWorkUnit> next = iter.next();
                if (next.getKey() > partitionInfo.m_lastExecutedMpUniqueId) {
                    break;
                }
                sendDuplicateResponse(producerClusterId, next.getValue());
                iter.remove();
            }
        }

        // A message from sendLastExecutedMPUniqueIDMessage carries no invocation and ends here.
        if (message.getSpi() == null) {
            return;
        }

        // The unit records its sender's mailbox, so every response for it goes back to the host
        // that sent it.
        DRMPWorkUnit work = new DRMPWorkUnit(message.m_sourceHSId,
                message.getSpi(), message.getProducerPartitionCnt());
        long trackerLastMpUniqueId = work.getTracker().getLastMpUniqueId();
        // Only the three MP procedure names may arrive. Anything else throws
        // IllegalArgumentException inside the executor task.
        Preconditions.checkArgument("@ApplyBinaryLogMP".equals(work.getSPI().getProcName()) ||
                        "@ResetDR".equals(work.getSPI().getProcName()) ||
                        "@ApplyBinaryLogMP_Elastic".equals(work.getSPI().getProcName()),
                "Received non-MP work %s at the MP coordinator",
                work.getSPI().getProcName());

        /*
         * This is to handle a special scenario where
         *  i.) a dispatcher that has reneged for a MPUniqId  said MPUniqId is processed by MPI and
         *  ii.) then table hash is not found thus marking it as handled without running into sequential duplicate checks.
         *  iii.) unknown messages are processed with different partitionIds leading to broken psuedoChain
         */
        if (trackerLastMpUniqueId > partitionInfo.m_hashNotFoundMpUniqueId) {
            if (log.isDebugEnabled()) {
                log.debug("Sending GAP response for PC"
                    + producerClusterId + "P" + producerPartitionId + " txns after hashNotFound txn."
                    + " Input txnId=" + trackerLastMpUniqueId + ", hashNotFoundTxn=" + partitionInfo.m_hashNotFoundMpUniqueId);
            }
            // The unit is answered GAP without being stored. Example: with the marker at 500, a
            // unit for 600 is answered GAP, while a unit for 500 clears the marker and is
            // processed normally.
            sendGapResponseForReneged(work, trackerLastMpUniqueId, producerClusterId, producerPartitionId);
            return;
        } else if (trackerLastMpUniqueId == partitionInfo.m_hashNotFoundMpUniqueId) {
            if (log.isDebugEnabled()) {
                log.debug("Got hashNotFound txn again for PC"
                    + producerClusterId + "P" + producerPartitionId + ". hashNotFoundTxn=" + partitionInfo.m_hashNotFoundMpUniqueId);
            }
            // Resetting to MAX_VALUE lets later IDs from this partition pass the greater-than
            // check again.
            partitionInfo.m_hashNotFoundMpUniqueId = Long.MAX_VALUE;
        }
        try {
            // When the unit is not a duplicate, this call also stores it in m_works.
            if (detectDuplicate(clusterInfo, partitionInfo, work, partitionInfo.m_lastExecutedMpUniqueId, trackerLastMpUniqueId)) {
                return;
            }

            // The count includes this unit, because detectDuplicate has already stored it.
            if (log.isTraceEnabled()) {
                int received = 0;
                for (PerPartitionInfo p : clusterInfo.m_worksByPartition.values()) {
                    if (p.m_works.containsKey(trackerLastMpUniqueId)) {
                        received += 1;
                    }
                }
                int numProducerPartitions = message.getProducerPartitionCnt();
                log.trace(String.format("MPCoordinator received (%d/%d) fragments with MpUniqueId %s from PC%dP%d (%s), " +
                        "this fragment is %s",
                        received, numProducerPartitions,
                        UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                        clusterInfo.m_clusterId, work.getTracker().getProducerPartitionId(), CoreUtils.hsIdToString(message.m_sourceHSId),
                        work.getSPI().toString()));
            }

            // leader can still poll DRMPWorkUnit from other partition as long as the last processed MP TXN is completed
            // In this situation, we choose to ignore the task. We could break down MP TXN one by one to mitigate
            // possible delay, but it doesn't seem to be necessary.
            if (clusterInfo.m_partitionsWithPendingWork.contains(partitionInfo.m_partitionId)) {
                // The unit stays in m_works, and the chaining loop picks it up once the
                // partition's current pending unit is initiated.
                return;
            }
            // At most one unit per partition is pending at a time, so the list size counts the
            // distinct partitions that have supplied this MP unique ID.
            clusterInfo.m_pendingIncompleteWorks.computeIfAbsent(trackerLastMpUniqueId, k -> new ArrayList<>());
            List<DRMPWorkUnit> pendingWork = clusterInfo.m_pendingIncompleteWorks.get(trackerLastMpUniqueId);
            pendingWork.add(work);
            assert(!clusterInfo.m_partitionsWithPendingWork.contains(partitionInfo.m_partitionId));
            // Marks the partition busy until its pending unit is initiated or removed by a reneg.
            clusterInfo.m_partitionsWithPendingWork.add(partitionInfo.m_partitionId);

            // initiate MP txn if all partitions' tasks are all received
            if (pendingWork.size() == message.getProducerPartitionCnt()) {
                // Example with two producer partitions: P0 sends 100 and then 200, and the second
                // is only stored because P0 is pending. P1 then sends 100, completing the list, so
                // MP 100 starts. The loop then puts P0's 200 on a new pending list and finds
                // nothing after 100 for P1.
                combineAndInitMP(clusterInfo, trackerLastMpUniqueId, pendingWork);
                // One iterator per partition over the units after the one just initiated. Caching
                // it lets a partition advance past successive chained units without rescanning.
                Map<Integer, Iterator<Map.Entry<Long, DRMPWorkUnit>>> iteratorMap = new HashMap<>();
                // Breadth-first queue of just-initiated unit lists whose partitions may have more
                // stored work.
                Queue<List<DRMPWorkUnit>> initiatedWorks = new LinkedList<>();
                initiatedWorks.offer(pendingWork);
                // check if we can generate more MP transactions without additional tasks.
                // this could be the case for unbalanced traffic.
                while(!initiatedWorks.isEmpty()) {
                    List<DRMPWorkUnit> initiatedWork = initiatedWorks.poll();
                    for(DRMPWorkUnit initiatedWorkUnit : initiatedWork) {
                        int partitionId = initiatedWorkUnit.getTracker().getProducerPartitionId();
                        // tailMap with false excludes the initiated unit itself, so the iterator
                        // starts at the partition's next stored unit.
                        Iterator<Map.Entry<Long, DRMPWorkUnit>> iterator = iteratorMap.computeIfAbsent(partitionId,
                                k -> clusterInfo.m_worksByPartition
                                        .get(partitionId).m_works.tailMap(initiatedWorkUnit.getTracker()
                                                .getLastMpUniqueId(), false)
                                        .entrySet().iterator());
                        // A partition with nothing stored after the initiated unit simply stops
                        // chaining.
                        if (iterator.hasNext()) {
                            Map.Entry<Long, DRMPWorkUnit> nextEntry = iterator.next();
                            List<DRMPWorkUnit> workUnitList = clusterInfo.m_pendingIncompleteWorks.computeIfAbsent(nextEntry.getKey(), k -> new ArrayList<>());
                            workUnitList.add(nextEntry.getValue());
                            assert (!clusterInfo.m_partitionsWithPendingWork.contains(partitionId));
                            clusterInfo.m_partitionsWithPendingWork.add(partitionId);
                            // Uses the unit's own partition count, so a chained transaction starts
                            // only when its list holds as many units as the producer reported for
                            // it.
                            if (workUnitList.size() == nextEntry.getValue().getProducerPartitionCnt()) {
                                combineAndInitMP(clusterInfo, nextEntry.getKey(), workUnitList);
                                initiatedWorks.offer(workUnitList);
                            }
                        }
                    }
                }
            }
        } catch(DRConsumerException e) {
            // Combining or initiation failures mark the whole producer cluster unrecoverable
            // rather than failing this message alone.
            m_consumerGateway.clusterUnrecoverable(producerClusterId, e);
        }
    }

    /**
     * Returns true when the unit needs no further handling. An ID at or below the last executed
     * one gets an immediate DUPLICATE response. Otherwise the unit is stored. If a unit with the
     * same ID was already stored, put replaces it and true is returned without any response.
     */
    private boolean detectDuplicate(
            PerClusterInfo clusterInfo,
            PerPartitionInfo partitionInfo,
            DRMPWorkUnit work,
            long lastExecutedMpUniqueId,
            long trackerLastMpUniqueId) {
        if (trackerLastMpUniqueId <= lastExecutedMpUniqueId) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("MP work unit of finished transaction received from partition PC%dP%d. " +
                        "Finished last MP unique ID %s, work unit last MP unique ID %s and last DR ID %s",
                        clusterInfo.m_clusterId, partitionInfo.m_partitionId,
                        UniqueIdGenerator.toShortString(lastExecutedMpUniqueId),
                        UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                        DRLogSegmentId.getDebugStringFromDRId(work.getTracker().getLastDrId())));
            }
            sendDuplicateResponse(clusterInfo.m_clusterId, work);
            return true;

            // detect duplicate MP transaction that is outstanding.
        } else {
            boolean isDup = partitionInfo.m_works.put(trackerLastMpUniqueId, work) != null;
            if (isDup) {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Ignore duplicate MP work unit of outstanding transaction from partition PC%dP%d. " +
                                    "Work unit last MP unique ID %s and last DR ID %s",
                            clusterInfo.m_clusterId, partitionInfo.m_partitionId,
                            UniqueIdGenerator.toShortString(trackerLastMpUniqueId),
                            DRLogSegmentId.getDebugStringFromDRId(work.getTracker().getLastDrId())));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the sender the unit was skipped. The response has SUCCESS status, a GAP idempotency
     * result, and a result row whose local ID, row count and latency slots are all -1.
     */
    private void sendGapResponseForReneged(DRMPWorkUnit work, long sourceUniqueId, byte producerClusterId, int producerPartition) {
        VoltTable partitionResult = DRInvocationAdapter.createBinaryLogResultTable(
                work.getTracker().getLastDrId(), sourceUniqueId,
                -1,
                -1,
                -1);
        if (log.isDebugEnabled()) {
            log.debug("Sending client response for PP" + producerPartition + " for " + work.getTracker());
        }

        sendClientResponse(
                (byte) ClientResponseImpl.SUCCESS,
                null,
                DRIdempotencyResult.GAP,
                "Txn reneged", // clientAppStatusString

                work.getSourceHSId(),
                producerClusterId, producerPartition,
                new VoltTable[]{partitionResult});
    }

    /**
     * Answers a unit that was already applied: SUCCESS with DUPLICATE and a row for its last DR ID
     * and MP unique ID. The fixed 0, 1, 0 fill the slots that carry local ID, row count and
     * latency in real responses.
     */
    private void sendDuplicateResponse(byte producerClusterId, DRMPWorkUnit work) {
        if (log.isTraceEnabled()) {
            log.trace(String.format("Sending duplicate response for %s to PC%dP%d",
                    UniqueIdGenerator.toShortString(work.getTracker().getLastMpUniqueId()),
                    producerClusterId,
                    work.getTracker().getProducerPartitionId()));
        }
        sendClientResponse(
                (byte) ClientResponseImpl.SUCCESS,
                null,   // clientStatusString
                DRIdempotencyResult.DUPLICATE,
                null,   // clientAppStatusString
                work.getSourceHSId(),
                producerClusterId, work.getTracker().getProducerPartitionId(),
                new VoltTable[] {
                        DRInvocationAdapter.createBinaryLogResultTable(work.getTracker().getLastDrId(),
                                work.getTracker().getLastMpUniqueId(),
                                0,
                                1,
                                0) });
    }

    /**
     * Builds the single invocation for one MP unique ID. For a reset, only the first unit's three
     * parameters are used. Otherwise each unit's parameters become an ApplyBinaryLogParams, with
     * the MP initiator partition's set moved to the front. BinaryLogHelper.aggregateParams then
     * merges them into mpSpi.
     */
    private StoredProcedureInvocation combineBinaryLog(Collection<DRMPWorkUnit> works) throws DRConsumerException {
        assert(works != null && !works.isEmpty());
        StoredProcedureInvocation mpSpi = new StoredProcedureInvocation();
        StoredProcedureInvocation firstWorkSpi = works.iterator().next().getSPI();
        // The first unit's procedure name decides the kind of the whole combined invocation.
        if ("@ResetDR".equals(firstWorkSpi.getProcName())) {
            mpSpi.setProcName("@ResetDR");
            mpSpi.setParams(firstWorkSpi.getParams().getParam(0),
                    firstWorkSpi.getParams().getParam(1),
                    firstWorkSpi.getParams().getParam(2));
            if (log.isDebugEnabled()) {
                log.debug("Combined BinaryLog for Reset:" + mpSpi.toJSONString());
            }
            log.info("Invoking DR Reset for cluster "  + firstWorkSpi.getParams().getParam(0) + " via DR DROP.");
            return mpSpi;
        }
        mpSpi.setProcName("@ApplyBinaryLogMP");
        List<ApplyBinaryLogParams> paramSets = new ArrayList<>(works.size());
        for (DRMPWorkUnit work : works) {
            ApplyBinaryLogParams paramSet = new ApplyBinaryLogParams(work.getSPI().getParams());
            // the MP partition's parameters go first
            if (MpInitiator.MP_INIT_PID == work.getTracker().getProducerPartitionId()) {
                paramSets.add(0, paramSet);
            } else {
                paramSets.add(paramSet);
            }
        }
        return BinaryLogHelper.aggregateParams(paramSets, mpSpi);
    }

    /**
     * Invocations without serialized parameters are round-tripped through serialization before the
     * transaction is created. An IOException there becomes a DRConsumerException, which
     * processMultipartTaskMessage turns into a cluster-wide failure.
     */
    private void initMpSpi(StoredProcedureInvocation mpSpi, byte producerClusterId) throws DRConsumerException {
        if (mpSpi.getSerializedParams() == null) {
            try {
                mpSpi = MiscUtils.roundTripForCL(mpSpi);
            } catch (IOException e) {
                throw new DRConsumerException("DR failed to serialize binary log parameters for command logging", e);
            }
        }
        m_invocationAdapter.createTransaction(mpSpi, producerClusterId);
    }

    /**
     * Follower-side entry point for replies from the leader. A reply with a ClientResponse
     * completes a work unit. One without is a drain or reneg reply, and both flags are checked
     * because a merged leader record can set both.
     */
    @Override
    public void deliver(final Dr2MultipartResponseMessage message) {
        m_es.submit(new Runnable() {
            @Override
            public void run() {
                if (message.getResponse() != null) {
                    processMultipartResponseMessage(message);
                } else {
                    if (message.isReneg()) {
                        processRenegResponse(message);
                    }
                    if (message.isDrain()) {
                        processDrainResponse(message);
                    }
                }
            }
        });
    }

    /**
     * Runs and removes the partition's reneg callback. A missing callback, for example one an
     * earlier reply already ran, is ignored.
     */
    private void processRenegResponse(Dr2MultipartResponseMessage message) {
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        Callable<Boolean> cb = clusterInfo.m_followerRenegCallbacks.remove(message.getProducerPID());
        if (cb != null) {
            try {
                cb.call();
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Does the same as processRenegResponse, but for the drain callback map.
     */
    private void processDrainResponse(Dr2MultipartResponseMessage message) {
        byte producerClusterId = message.getProducerClusterId();
        PerClusterInfo clusterInfo = getClusterWithLazyAdd(producerClusterId);
        Callable<Boolean> cb = clusterInfo.m_followerDrainCallbacks.remove(message.getProducerPID());
        if (cb != null) {
            try {
                cb.call();
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Hands the leader's per-partition response to the matching partition receiver, which
     * processes it under the response's client handle. Responses for a dropped dispatcher or a
     * shut-down receiver are discarded. Any failure while the receiver processes the response is
     * reported to the dispatcher as unrecoverable.
     */
    private void processMultipartResponseMessage(Dr2MultipartResponseMessage message) {
        byte producerClusterId = message.getProducerClusterId();
        int producerPartitionId = message.getProducerPID();
        final ClientResponseImpl resp = message.getResponse();
        final DRConsumerDispatcher dispatcher = m_consumerGateway.getDispatcher(producerClusterId);
        if (dispatcher == null && m_consumerGateway.isDropLocal()) {
            if (log.isDebugEnabled()) {
                log.debug("Received MultipartResponseMessage after reset has already removed dispatcher for cluster: " + producerClusterId);
            }
            return;
        }
        assert(dispatcher != null);
        AbstractDRPartitionBufferReceiver partitionReceiver = dispatcher.getDRNormalBufferReceiver().getPartitionReceiver(producerPartitionId);
        if (partitionReceiver == null) {
            if (log.isDebugEnabled()) {
                log.debug("Received response message (" + message + ") without a PartitionBufferReceiver: " + producerPartitionId
                        + ". Buffer receiver was probably shutdown.");
            }
            return;
        }
        partitionReceiver.submitTask(partitionReceiver.new ReceiverTask() {
            @Override
            void execute() {
                try {
                    partitionReceiver.processClientResponse((int) resp.getClientHandle(), resp);
                } catch (Exception e) {
                    dispatcher.unrecoverable(e);
                }
            }
        });
    }

    /**
     * Queues handling of a combined MP transaction's result onto m_es, where it is matched against
     * this coordinator's in-progress work.
     */
    @Override
    public void processClientResponse(byte producerClusterId, ClientResponse response) {
        m_es.submit(new Runnable() {
            @Override
            public void run() {
                processClientResponseMP(producerClusterId, response);
            }
        });
    }

    /**
     * On promotion for the MP partition, runs the adapter's verification task, then fires every
     * follower drain callback held on this host. Those callbacks always return true, so all of
     * them are removed. Reneg callbacks are left in place.
     */
    @Override
    public void becomeLeader(int partitionId) {
        // only the MP partition leader takes over coordination
        if (partitionId != MpInitiator.MP_INIT_PID) {
            return;
        }
        m_es.submit(new Runnable() {
            @Override
            public void run() {
                if (log.isDebugEnabled()) {
                    log.debug("DRConsumerMpCoordinator promoted: Verifying that any restarted MP txn has completed");
                }
                try {
                    m_invocationAdapter.executeTask(Long.MAX_VALUE, new byte[0]);
                    for (PerClusterInfo clusterInfo : m_perClusterInfo.values()) {
                        checkIsDrainedForPartitionsOnFollower(clusterInfo.m_followerDrainCallbacks);
                    }
                } catch (DRConsumerException e) {
                    m_consumerGateway.clusterUnrecoverable((byte) -1, e);
                }
            }
        });
    }

    /**
     * Stops accepting tasks and waits up to ten seconds for queued ones before removing the
     * mailbox and shutting down the adapter.
     */
    @Override
    public void shutdown() {
        m_es.shutdown();
        try {
            m_es.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        m_hostMessenger.removeMailbox(m_mailbox.getHSId());
        m_invocationAdapter.shutdownAdapter();
    }

    private void processClientResponseMP(byte producerClusterId, ClientResponse response) {
        final ClientResponseImpl resp = (ClientResponseImpl)response;
        // global procedure response only contains one result
        if (resp.getResults().length == 0) {
            String msg = "Unexpected empty response: " + resp.toJSONString();
            log.error(msg);
            throw new RuntimeException(msg);
        }
        VoltTable result = resp.getResults()[0];
        result.advanceRow();

        // Uses get rather than the lazy variant, so a cluster removed by a reset stays absent and
        // its response is interpreted below.
        PerClusterInfo clusterInfo = m_perClusterInfo.get(producerClusterId);

        if (clusterInfo == null) {
            try {
                long status = result.getLong("STATUS");
                String message = result.getString("ERR_MSG");
                if (log.isDebugEnabled()) {
                    log.debug("Received DR reset response after reset have already removed dispatcher for cluster: " + producerClusterId);
                    log.debug("clientResponse Status: " + status + " Message: " + message);
                }
                // Only these two exact messages are accepted for a removed cluster. Any other
                // message throws, and so does a failed column lookup on the row.
                if ("Successfully reset target cluster.".equals(message)) {
                    return;
                } else if ("It is unsafe to remove a single cluster from XDCR unless it has drained all of its DR queues. Either use the --force option or use --all to break connection with all other clusters.".equals(message)) {
                    log.error("Failed to process reset command from the remote cluster "
                            + producerClusterId
                            + ". The remote cluster needs to be reset by executing reset single manually.");
                    return;
                } else {
                    throw new RuntimeException("Received unexpected DR reset response with message: " + message);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                String errorMsg = "Received Invocation response after reset has already removed dispatcher for cluster: " + producerClusterId
                        + " clientResponse: " + ((ClientResponseImpl)response).toJSONString();
                throw new RuntimeException(errorMsg);
            }
        }

        // A response that arrives with nothing in flight cannot be matched to any units.
        if (clusterInfo.m_inProgressWorks.isEmpty()) {
            throw new RuntimeException(String.format("Unknown response received for cluster %d: %s",
                    producerClusterId, ((ClientResponseImpl)response).toJSONString()));
        }

        boolean isResetResponse = false;
        long mpUniqueId = -1;

        // A reset is recognized only when exactly one transaction is in flight and its first unit
        // is @ResetDR.
        if (clusterInfo.m_inProgressWorks.size()  == 1) {
            DRMPWorkUnit work = clusterInfo.m_inProgressWorks.values().iterator().next().get(0);
            if (work.getSPI().getProcName().equals("@ResetDR")) {
                isResetResponse = true;
                mpUniqueId =  work.getTracker().getLastMpUniqueId();
            }
        }

        if (isResetResponse) {
            long status = result.getLong("STATUS");
            String message = result.getString("ERR_MSG");
            if (log.isDebugEnabled()) {
                log.debug("MPCoordinator received response for @ResetDR, MpUniqueId: " +
                        UniqueIdGenerator.toShortString(mpUniqueId) + ", clientResponse: status: " + status + ", message: " + message);
            }
            for (DRMPWorkUnit work : clusterInfo.m_inProgressWorks.get(mpUniqueId)) {
                DRConsumerDrIdTracker tracker = work.getTracker();
                PerPartitionInfo partitionInfo = clusterInfo.m_worksByPartition.get(tracker.getProducerPartitionId());
                // Units must complete in MP unique ID order for each partition. Any other first
                // key means responses arrived out of order.
                if (partitionInfo.m_works.firstKey() != mpUniqueId) {
                    throw new RuntimeException(String.format("@ResetDR out of order execution, expecting %s, but received %s",
                            UniqueIdGenerator.toShortString(partitionInfo.m_works.firstKey()),
                            UniqueIdGenerator.toShortString(mpUniqueId)));
                }
                assert(mpUniqueId > partitionInfo.m_lastExecutedMpUniqueId);
                partitionInfo.m_lastExecutedMpUniqueId = mpUniqueId;
                partitionInfo.m_works.pollFirstEntry();
            }

            // The reset's units are retired and last executed IDs advanced before the status is
            // checked, so a failed reset still frees the partitions. No per-partition client
            // response is sent for a reset.
            clusterInfo.m_inProgressWorks.remove(mpUniqueId);
            if (VoltSystemProcedure.STATUS_OK != status) {
                DRConsumerException e = new DRConsumerException("Failed to process reset command from the remote cluster "
                        + producerClusterId + ". The remote cluster needs to be reset by executing reset single manually.");
                DRConsumerDispatcher disptcher = m_consumerGateway.getDispatcher(producerClusterId);
                if (disptcher != null) {
                    disptcher.unrecoverable(e);
                } else  {
                    log.error("Failed to Reset DR for cluster " + producerClusterId, e);
                }
            }

        } else {
            mpUniqueId = result.getLong("SOURCE_UNIQUEID");
            // Several transactions can be in flight after chaining, so the ID only needs to match
            // one of them.
            if (!clusterInfo.m_inProgressWorks.containsKey(mpUniqueId)) {
                throw new RuntimeException(String.format("@ApplyBinaryLogMP out of order execution, expecting any in %s, but received %s",
                        clusterInfo.m_inProgressWorks.keySet().stream().map(UniqueIdGenerator::toShortString).collect(Collectors.toList()),
                        UniqueIdGenerator.toShortString(mpUniqueId)));
            }
            if (log.isTraceEnabled()) {
                log.trace("MPCoordinator received response for @ApplyBinaryLogMP, MpUniqueId: "
                        + UniqueIdGenerator.toShortString(mpUniqueId) + ", clientResponse: "  + resp.toJSONString());
            }

            // The -1 defaults remain in the reply when the response is not SUCCESS.
            long localUniqueId = -1;
            long rowCount = -1;
            long deltaNanos = -1;
            if (resp.getStatus() == ClientResponse.SUCCESS) {
                localUniqueId = result.getLong("LOCAL_UNIQUEID");
                rowCount = result.getLong("ROW_COUNT");
                deltaNanos = result.getLong("LATENCY_NANOS");
            }

            // Each contributing partition gets its own reply, built from the shared result row.
            for (DRMPWorkUnit work : clusterInfo.m_inProgressWorks.get(mpUniqueId)) {
                DRConsumerDrIdTracker tracker = work.getTracker();
                PerPartitionInfo partitionInfo = clusterInfo.m_worksByPartition.get(tracker.getProducerPartitionId());
                if (partitionInfo.m_works.firstKey() != mpUniqueId) {
                    throw new RuntimeException(String.format("@ApplyBinaryLogMP out of order execution, expecting %s, but received %s",
                            UniqueIdGenerator.toShortString(partitionInfo.m_works.firstKey()),
                            UniqueIdGenerator.toShortString(mpUniqueId)));
                }
                assert(mpUniqueId > partitionInfo.m_lastExecutedMpUniqueId);
                // status -12: table hash not found
                DRIdempotencyResult idempotency = resp.getStatus() == -12 ?
                        DRIdempotencyResult.SUCCESS : DRIdempotencyResult.fromID(resp.getAppStatus());
                // The last executed ID advances only on SUCCESS with a non-GAP result. Otherwise,
                // later duplicate checks do not count this ID as finished.
                if (resp.getStatus() == ClientResponse.SUCCESS && idempotency != DRIdempotencyResult.GAP) {
                    partitionInfo.m_lastExecutedMpUniqueId = mpUniqueId;
                }
                // The unit is removed whatever the status, so the partition's next unit becomes
                // its oldest.
                partitionInfo.m_works.pollFirstEntry();

                VoltTable partitionResult = null;
                // For the table-hash-not-found status, the reply carries a table built from the
                // catalog version. The partition also records this ID, so later units beyond it
                // are answered GAP.
                if (resp.getStatus() == -12) {
                    int catalogVersion = (int)result.getLong("CATALOG_VERSION");
                    partitionResult = DRTableNotFoundException.getClientResponseTable(mpUniqueId, catalogVersion);
                    partitionInfo.m_hashNotFoundMpUniqueId = mpUniqueId;
                } else {
                    partitionResult = DRInvocationAdapter.createBinaryLogResultTable(
                            tracker.getLastDrId(), mpUniqueId,
                            localUniqueId,
                            rowCount,
                            deltaNanos);
                }

                sendClientResponse(
                        resp.getStatus(),
                        resp.getStatusString(),
                        idempotency,
                        resp.getAppStatusString(),
                        work.getSourceHSId(),
                        producerClusterId, tracker.getProducerPartitionId(),
                        new VoltTable[]{partitionResult});
            }

            if (resp.getStatus() == -12) {
                /*
                 * Now send a response for any pending reneged for all partitions of this cluster
                 */
                for (int partition : clusterInfo.m_worksByPartition.keySet()) {
                    if (log.isDebugEnabled()) {
                        log.debug("TABLE_HASH_NOT_FOUND. Removing pending reneged for " + partition);
                    }
                    // Every partition of the cluster drops its units that are not in flight and
                    // sends GAP for each one. This transaction's units were already polled above.
                    removePendingRenegedCheckEmptyOnPartition(clusterInfo, partition, true);
                }
            }

            // Removed only after the reneg sweep, so during that sweep units of any other
            // in-flight transaction are still kept.
            clusterInfo.m_inProgressWorks.remove(mpUniqueId);
        }

        // Each response may leave partitions empty, so deferred leader replies are retried here.
        checkIsDrainedForPartitionsOnLeader(clusterInfo.m_leaderDrainCallbacks);
    }

    /**
     * Calls each deferred leader callback and drops those that sent their reply. A callback that
     * throws is logged and kept for the next check.
     */
    private static void checkIsDrainedForPartitionsOnLeader(
            HashMap<Integer, LeaderCallbackState> drainCallbacks) {
        Iterator<LeaderCallbackState> iter = drainCallbacks.values().iterator();
        while (iter.hasNext()) {
            Callable<Boolean> cb = iter.next().cb;
            try {
                if (cb.call()) {
                    iter.remove();
                }
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Runs the same loop for follower callbacks. Each one returns true after running, so each that
     * does not throw is removed.
     */
    private static void checkIsDrainedForPartitionsOnFollower(
            HashMap<Integer, Callable<Boolean>> drainCallbacks) {
        Iterator<Callable<Boolean>> iter = drainCallbacks.values().iterator();
        while (iter.hasNext()) {
            Callable<Boolean> cb = iter.next();
            try {
                if (cb.call()) {
                    iter.remove();
                }
            } catch (Exception e) {
                log.warn("Failed to invoke partition drain callback", e);
            }
        }
    }

    /**
     * Wraps the per-partition result in a ClientResponseImpl built with the idempotency result's
     * ID and the MP initiator partition ID, and sends it to the mailbox that sent the unit.
     */
    private void sendClientResponse(byte status,
                                    String statusString,
                                    DRIdempotencyResult idempotencyResult,
                                    String appStatusString,
                                    long sourceHSId,
                                    byte producerClusterId,
                                    int producerPid,
                                    VoltTable[] partitionResult) {
        final ClientResponseImpl partitionResponse = new ClientResponseImpl(
                status,
                idempotencyResult.id(),
                appStatusString,
                partitionResult,
                statusString,
                MpInitiator.MP_INIT_PID);
        Dr2MultipartResponseMessage message = new Dr2MultipartResponseMessage(producerClusterId, producerPid, partitionResponse);
        m_mailbox.send(sourceHSId, message);
    }

    /**
     * Sends a reply with no ClientResponse. Its two flags tell the follower's deliver which
     * callback maps to consult.
     */
    private void sendDrainOrRenegResponse(byte producerClusterId, int pid,  long sourceHSId,
            boolean withDrainFlag, boolean withRenegFlag) {
        m_mailbox.send(sourceHSId, Dr2MultipartResponseMessage.createDrainOrRenegMessage(
                producerClusterId, pid, withDrainFlag, withRenegFlag));
    }

    /**
     * Blocks until an empty task submitted to m_es has run. It returns early if the wait is
     * interrupted or fails.
     */
    void flush() {
        try {
            m_es.submit(()->{}).get();
        } catch (InterruptedException | ExecutionException e1) {
        }
    }

    /**
     * Warns that a cluster's MP work has stalled and appends the dump from debug.
     */
    void stuckLog(Byte clusterId) {
        log.warn("No new DR multipart transactions have been processed on DRConsumerMpCoordinator on producer cluster "
                + clusterId + " in the last " +
                DRConnectionService.DETECT_DR_STUCK_INTERVAL + " seconds. "
                + "Please gather diagnostics and contact GaldeVo support.\n"
                + debug(clusterId));
    }

    /**
     * Dumps a cluster's per-partition units, its pending partitions, and its pending and
     * in-progress work by MP unique ID. It reads the maps directly rather than through m_es, and
     * returns an empty builder for an unknown cluster.
     */
    public StringBuilder debug(Byte clusterId) {
        StringBuilder logMsgBuilder = new StringBuilder();
        PerClusterInfo clusterInfo = this.m_perClusterInfo.get(clusterId);
        String sep = System.lineSeparator();
        if (clusterInfo != null) {
            for (Map.Entry<Integer, PerPartitionInfo> entry : clusterInfo.m_worksByPartition.entrySet()) {
                logMsgBuilder.append("Works by partition id: ").append(entry.getKey()).append(". ").append(entry.getValue());
            }
            logMsgBuilder.append("Partitions with pending work: ").append(StringUtils.join(clusterInfo.m_partitionsWithPendingWork,
                            ",")).append(sep);
            for (Map.Entry<Long, List<DRMPWorkUnit>> entry : clusterInfo.m_pendingIncompleteWorks.entrySet()) {
                logMsgBuilder.append("Pending incomplete work for transaction id: ").append(entry.getKey()).append(". ")
                        .append(StringUtils.join(entry.getValue(), ","));
            }
            for (Map.Entry<Long, List<DRMPWorkUnit>> entry : clusterInfo.m_inProgressWorks.entrySet()) {
                logMsgBuilder.append("In progress work for transaction id: ").append(entry.getKey()).append(". ")
                        .append(StringUtils.join(entry.getValue(), ","));
            }
        }
        return logMsgBuilder;
    }
}
