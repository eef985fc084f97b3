/*
 * Keeps the producer's replication state (status, conversations with remote clusters and reset
 * conversations) agreed across members as one encoded buffer in a shared state machine. Request
 * methods wrap their work in tasks that run while holding the distributed lock, or wait in a small
 * evicting queue until it is granted. A task checks m_currentState and either cancels itself or
 * proposes a new encoded state, usually after asking the producer to add or remove conversations
 * locally. Each member votes in stateChangeProposed and adopts the outcome in
 * proposedStateResolved, after which the proposer runs its next queued task. A coordinated report
 * task lets an unassigned group start from the highest conversations revision any member holds.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Charsets;
import com.google_voltpatches.common.collect.EvictingQueue;
import com.google_voltpatches.common.collect.Sets;
import com.google_voltpatches.common.net.HostAndPort;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.json_voltpatches.JSONArray;
import org.json_voltpatches.JSONException;
import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.voltcore.logging.VoltLogger;
import org.voltcore.zk.SynchronizedStatesManager;
import org.galdevo.ConsumerDRGateway;
import org.galdevo.ProducerDRGateway;
import org.galdevo.ProducerDRGateway.MeshMemberInfo;
import org.galdevo.GaldeVo;
import org.galdevo.compiler.deploymentfile.DrRoleType;
import org.galdevo.dr2.DRConsumerProtocol.ResponseStatus;
import org.galdevo.utils.MiscUtils;

/**
 * The agreed state is the byte buffer built by encodeState and read back by decodeBuffer; the
 * manager drives this instance through the overridden callbacks below. Callbacks handed to the
 * producer re-enter this instance's monitor before proposing, voting or touching the task queue.
 */
public class ProducerDRState extends SynchronizedStatesManager.StateMachineInstance {

    /**
     * The ordinal of each status is written as the first byte of every encoded state, and
     * hasConversations relies on UNASSIGNED and DR_DISABLED coming first, so the constants must
     * keep their order and new ones cannot be placed ahead of them.
     */
    enum DR_STATUS {
        /**
         * Starting status when the best conversation set must first be gathered from the members
         * before replication can resume.
         */
        UNASSIGNED,
        DR_DISABLED,
        NO_SNAPSHOT,
        ACTIVE_SNAPSHOT;

        /**
         * @return {@code true} when this status carries
         * replication conversations.
         */
        boolean hasConversations() { return ordinal() > DR_DISABLED.ordinal(); }
    }

    /**
     * Returned by getType of each queued task; in this class it only feeds the debug log text.
     */
    enum DISTRIBUTED_TASK_TYPE {
        REQUEST_SNAPSHOT,
        DISCARD_SNAPSHOT,
        START_CURSOR,
        GET_LATEST_CONVERSATIONS,
        BREAK_REPLICATION,
        CHANGE_STATE;
    }

    /**
     * The ordinal is the single byte of a coordinated task request, and taskToString,
     * taskResultToString and taskRequested index values() with that byte.
     */
    private enum TASK_ID {
        REPORT_CONVERSATION
    }

    /**
     * Capacity of the pending-task queue; offering an eighth task while seven are waiting makes
     * the evicting queue drop the oldest waiting task, which then never runs and never replies.
     */
    private static final int PENDING_LOCKED_REQUEST_LIMIT = 7;

    /**
     * Value describing one conversation with a remote cluster, compared field by field in equals.
     * The node list is stored as passed in, not copied, so callers must not change it afterwards.
     */
    static class ConversationInfo {

        /**
         * Snapshot generation the conversation was added under; RequestSnapshot compares it with
         * the state's latest generation to recognise a repeated request for the running snapshot.
         */
        final int m_snapshotGeneration;
        final long m_clusterCreationId;
        final int m_clusterProtocolVersion;
        final List<String> m_clusterNodeInfo;
        final int m_clusterPartitionCount;
        final boolean m_isSnapshotSource;

        /**
         * Shorthand that marks the remote cluster as not being the snapshot source.
         */
        ConversationInfo(int snapshotGeneration, long clusterCreationId, int clusterProtocolVersion,
                List<String> clusterNodeInfo, int clusterPartitionCount) {
            this(snapshotGeneration, clusterCreationId, clusterProtocolVersion, clusterNodeInfo,
                    clusterPartitionCount, false);
        }

        ConversationInfo(int snapshotGeneration, long clusterCreationId, int clusterProtocolVersion,
                List<String> clusterNodeInfo, int clusterPartitionCount, boolean isSnapshotSource) {
            m_snapshotGeneration = snapshotGeneration;
            m_clusterCreationId = clusterCreationId;
            m_clusterProtocolVersion = clusterProtocolVersion;
            m_clusterNodeInfo = clusterNodeInfo;
            m_clusterPartitionCount = clusterPartitionCount;
            m_isSnapshotSource = isSnapshotSource;
        }

        ConversationInfo(JSONObject jsonObj) throws JSONException {
            // The JSON form carries no generation (toJSON does not write one), so every
            // conversation read from JSON is given generation 1. Any missing key makes the getters
            // below throw JSONException.
            m_snapshotGeneration = 1;
            m_clusterCreationId = jsonObj.getLong("clusterCreationId");
            m_clusterProtocolVersion = jsonObj.getInt("clusterProtocolVersion");
            m_clusterPartitionCount = jsonObj.getInt("clusterPartitionCount");
            m_isSnapshotSource = jsonObj.getBoolean("isSnapshotSource");

            JSONArray nodeInfoArray = jsonObj.getJSONArray("clusterNodeInfo");
            int nodeCount = nodeInfoArray.length();
            m_clusterNodeInfo = new ArrayList<>(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                String nodeInfo = nodeInfoArray.getString(i);
                m_clusterNodeInfo.add(nodeInfo);
            }
        }

        /**
         * Reads fields in exactly the order serialize writes them and leaves the buffer positioned
         * just after this record, so decodeBuffer and decodeReportConversationTaskResult can read
         * the next cluster id straight away.
         */
        ConversationInfo(ByteBuffer buf) {
            m_snapshotGeneration = buf.getInt();
            m_clusterCreationId = buf.getLong();
            m_clusterProtocolVersion = buf.getInt();
            m_clusterPartitionCount = buf.getInt();
            // Any nonzero byte reads as true; serialize only ever writes 0 or 1.
            m_isSnapshotSource = buf.get() != 0;
            int nodeCount = buf.getInt();
            m_clusterNodeInfo = new ArrayList<>(nodeCount);
            for (int i = 0; i < nodeCount; i++) {
                int nodeInfoStringLen = buf.getInt();
                byte[] nodeInfoBytes = new byte[nodeInfoStringLen];
                buf.get(nodeInfoBytes);
                // Node strings are decoded as UTF-8, matching the encoding used in serialize and
                // getSerializedSize.
                m_clusterNodeInfo.add(new String(nodeInfoBytes, Charsets.UTF_8));
            }
        }

        /**
         * Must match serialize byte for byte, since encodeState sizes its buffer from it. The
         * fixed 25 bytes are 4 generation + 8 creation id + 4 protocol version + 4 partition count
         * + 1 source flag + 4 node count; each node adds a 4-byte length plus its UTF-8 bytes, so
         * a single node "h:1" gives 25 + 4 + 3 = 32.
         */
        int getSerializedSize() {
            int size = 25;
            for (String node : m_clusterNodeInfo) {
                size += 4 + node.getBytes(Charsets.UTF_8).length;
            }
            return size;
        }

        /**
         * The buffer must have at least getSerializedSize() bytes remaining, otherwise ByteBuffer
         * throws BufferOverflowException partway through the record.
         */
        void serialize(ByteBuffer buf) {
            buf.putInt(m_snapshotGeneration);
            buf.putLong(m_clusterCreationId);
            buf.putInt(m_clusterProtocolVersion);
            buf.putInt(m_clusterPartitionCount);
            buf.put(m_isSnapshotSource ? (byte)1 : (byte)0);
            buf.putInt(m_clusterNodeInfo.size());
            for (String node : m_clusterNodeInfo) {
                byte[] nodeInfoBytes = node.getBytes(Charsets.UTF_8);
                buf.putInt(nodeInfoBytes.length);
                buf.put(nodeInfoBytes);
            }
        }

        /**
         * Uses the same six fields as equals, so equal conversations hash alike inside the
         * TreeMap-based state maps and their hash codes.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + m_snapshotGeneration;
            hash = 31 * hash + Long.hashCode(m_clusterCreationId);
            hash = 31 * hash + m_clusterProtocolVersion;
            hash = 31 * hash + m_clusterPartitionCount;
            hash = 31 * hash + Boolean.hashCode(m_isSnapshotSource);
            hash = 31 * hash + m_clusterNodeInfo.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConversationInfo)) {
                return false;
            }
            ConversationInfo that = (ConversationInfo)obj;
            // Generation takes part in equality, so the same remote cluster registered under
            // another snapshot generation is a different conversation.
            return that.m_snapshotGeneration == this.m_snapshotGeneration
                    && that.m_clusterCreationId == this.m_clusterCreationId
                    && that.m_clusterProtocolVersion == this.m_clusterProtocolVersion
                    && that.m_clusterPartitionCount == this.m_clusterPartitionCount
                    && that.m_isSnapshotSource == this.m_isSnapshotSource
                    && that.m_clusterNodeInfo.equals(this.m_clusterNodeInfo);
        }

        /**
         * Debug text only; the node list keeps a trailing ", " after its last entry.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(m_snapshotGeneration)
                .append(", ").append(m_clusterCreationId)
                .append(", ").append(m_clusterProtocolVersion)
                .append(", ").append(m_clusterPartitionCount)
                .append(", ").append(m_isSnapshotSource)
                .append(", [");
            for (String nodeInfo : m_clusterNodeInfo) {
                sb.append(nodeInfo).append(", ");
            }
            sb.append("]]");
            return sb.toString();
        }

        /**
         * Save data to the JSONStringer
         * @param stringer Stringer instance
         * @throws JSONException
         */
        void toJSON(JSONStringer stringer) throws JSONException {
            // Writes keys into an object the caller has already opened and must close itself; the
            // snapshot generation is not written, which is why the JSON constructor restores it as
            // 1.
            stringer.key("clusterCreationId").value(m_clusterCreationId);
            stringer.key("clusterProtocolVersion").value(m_clusterProtocolVersion);
            stringer.key("clusterPartitionCount").value(m_clusterPartitionCount);
            stringer.key("isSnapshotSource").value(m_isSnapshotSource);
            stringer.key("clusterNodeInfo");
            stringer.array();
            for (String info : m_clusterNodeInfo) {
                stringer.value(info);
            }
            stringer.endArray();
        }
    }

    /**
     * The ordinal is stored as the second byte of an encoded state whenever the status has
     * conversations, and tells each voting member which local action the proposal needs.
     * StateChange.equals and hashCode ignore it.
     */
    enum DR_STATE_CHANGE_TYPE {
        NO_CONVERSATION_CHANGE,

        // NO_SNAPSHOT -> ACTIVE_SNAPSHOT
        ADD_FOR_SNAPSHOT,

        // ACTIVE_SNAPSHOT -> ACTIVE_SNAPSHOT or
        // NO_SNAPSHOT -> NO_SNAPSHOT
        ADD_FOR_CURSOR_ONLY,

        // ACTIVE_SNAPSHOT -> ACTIVE_SNAPSHOT or
        // NO_SNAPSHOT -> NO_SNAPSHOT
        ADD_FOR_CURSOR_DISPATCHER,

        // ACTIVE_SNAPSHOT -> ACTIVE_SNAPSHOT or NO_SNAPSHOT, or
        // NO_SNAPSHOT -> NO_SNAPSHOT
        REMOVE_SINGLE_FOR_RESET,

        // ACTIVE_SNAPSHOT or NO_SNAPSHOT -> NO_SNAPSHOT
        REMOVE_ALL_FOR_RESET,

        // ACTIVE_SNAPSHOT or NO_SNAPSHOT -> NO_SNAPSHOT
        REMOVE_ALL_FOR_BREAK;

        /**
         * True for the three add kinds; StateChange's derive constructor then merges the change
         * set into the conversations instead of removing it.
         */
        boolean doAdd() {
            return this.equals(ADD_FOR_SNAPSHOT) ||
                   this.equals(ADD_FOR_CURSOR_ONLY) ||
                   this.equals(ADD_FOR_CURSOR_DISPATCHER);
        }

        /**
         * Like doAdd but leaves out ADD_FOR_SNAPSHOT, which separates plain cursor requests from
         * snapshot requests when voting and resolving.
         */
        boolean doAddCursor() {
            return this.equals(ADD_FOR_CURSOR_ONLY) || this.equals(ADD_FOR_CURSOR_DISPATCHER);
        }

        /**
         * NO_CONVERSATION_CHANGE is neither an add nor a remove, so the derive constructor must
         * never be called with it (its assert would fail).
         */
        boolean doRemove() {
            return this.equals(REMOVE_ALL_FOR_BREAK) ||
                   this.equals(REMOVE_SINGLE_FOR_RESET) ||
                   this.equals(REMOVE_ALL_FOR_RESET);
        }

        /**
         * For these kinds the derive constructor resets the latest snapshot generation and the
         * conversations revision to 0.
         */
        boolean doRemoveAll() {
            return this.equals(REMOVE_ALL_FOR_BREAK) ||
                   this.equals(REMOVE_ALL_FOR_RESET);
        }
    }

    /**
     * Decoded form of one agreed state. The maps are TreeMaps when filled by this class, so
     * entries are encoded in key order and every member produces the same bytes for the same
     * content.
     */
    static class StateChange {

        final DR_STATUS m_status;
        final DR_STATE_CHANGE_TYPE m_type;
        final int m_latestSnapshotGeneration;
        final int m_conversationsRevision;
        final int m_activeProtocolVersion;
        Map<Byte, ConversationInfo> m_conversations;
        Map<Byte, Long> m_resetConversations;

        /**
         * For statuses without conversations: the maps stay null, and encodeState and toString
         * only read them when hasConversations is true.
         */
        StateChange(DR_STATUS status) {
            m_status = status;
            m_type = DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE;
            m_latestSnapshotGeneration = 0;
            m_conversationsRevision = 0;
            m_activeProtocolVersion = -1;
            m_conversations = null;
            m_resetConversations = null;
        }

        /**
         * Keeps the given maps themselves rather than copies; the discard paths pass
         * m_currentState's maps, so those states share map objects with the current state.
         */
        StateChange(DR_STATUS status, DR_STATE_CHANGE_TYPE type, int latestSnapshotGeneration,
                int conversationsRevision, int activeProtocolVersion,
                Map<Byte, ConversationInfo> conversations, Map<Byte, Long> resetConversations) {
            m_status = status;
            m_type = type;
            m_latestSnapshotGeneration = latestSnapshotGeneration;
            m_conversationsRevision = conversationsRevision;
            m_activeProtocolVersion = activeProtocolVersion;
            m_conversations = conversations;
            m_resetConversations = resetConversations;
        }

        /**
         * Builds the next state from previousState plus a change set. Example: revision 4,
         * generation 2, conversations {1}, resets {3->C}; ADD_FOR_SNAPSHOT of cluster 3 at
         * generation 3 gives conversations {1,3}, resets {}, generation 3, revision 5.
         * REMOVE_SINGLE_FOR_RESET of cluster 1 with creation id D instead gives conversations {},
         * resets {1->D}, revision 5, generation 2. Both statuses must carry conversations and
         * previousState's maps must be non-null.
         */
        StateChange(StateChange previousState, DR_STATUS status, DR_STATE_CHANGE_TYPE type,
                int activeProtocolVersion, Map<Byte, ConversationInfo> changeSet) {
            assert(previousState.m_status.hasConversations() && status.hasConversations());
            m_status = status;
            m_type = type;
            // Copies are taken so the previous state, often m_currentState, is untouched while the
            // proposal is being voted on.
            m_conversations = new TreeMap<>(previousState.m_conversations);
            m_resetConversations = new TreeMap<>(previousState.m_resetConversations);
            int newLatestSnapshotGeneration = previousState.m_latestSnapshotGeneration;
            if (m_type.doAdd()) {
                assert(!changeSet.isEmpty());
                // Only the first entry's generation is read; every change set built in this class
                // gives all its entries the same generation, so one entry is enough to raise the
                // latest generation.
                int addedSnapshotGeneration = changeSet.values().iterator().
                        next().m_snapshotGeneration;
                if (addedSnapshotGeneration > newLatestSnapshotGeneration) {
                    newLatestSnapshotGeneration = addedSnapshotGeneration;
                }
                m_conversations.putAll(changeSet);
                // Re-adding a cluster takes it out of the reset map, so a cluster that was reset
                // can later hold a conversation again.
                m_resetConversations.keySet().removeAll(changeSet.keySet());
            }
            else {
                assert(m_type.doRemove());
                m_conversations.keySet().removeAll(changeSet.keySet());
                // Records the creation id of each removed conversation; RequestSnapshot and
                // StartCursor refuse later requests with that same cluster id and creation id.
                for (Map.Entry<Byte, ConversationInfo> entry : changeSet.entrySet()) {
                    m_resetConversations.put(entry.getKey(), entry.getValue().m_clusterCreationId);
                }
            }
            // A remove-all starts the revision count again from 0, while every other change bumps
            // it by one so members can order states.
            if (m_type.doRemoveAll()) {
                m_latestSnapshotGeneration = 0;
                m_conversationsRevision = 0;
            }
            else {
                m_latestSnapshotGeneration = newLatestSnapshotGeneration;
                m_conversationsRevision = previousState.m_conversationsRevision + 1;
            }
            m_activeProtocolVersion = activeProtocolVersion;
        }

        /**
         * Leaves out m_type to stay consistent with equals.
         */
        @Override
        public int hashCode() {
            int hash = 7;
            hash = 31 * hash + m_status.ordinal();
            hash = 31 * hash + m_latestSnapshotGeneration;
            hash = 31 * hash + m_conversationsRevision;
            hash = 31 * hash + m_activeProtocolVersion;
            if (m_conversations != null) {
                hash = 31 * hash + m_conversations.hashCode();
            }
            if (m_resetConversations != null) {
                hash = 31 * hash + m_resetConversations.hashCode();
            }
            return hash;
        }

        /**
         * Ignores m_type, so two states that differ only in change type are equal;
         * ChangeStateUnderDistributedLock relies on this to skip proposing a state that already
         * matches the current one.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StateChange)) {
                return false;
            }
            StateChange that = (StateChange)obj;
            return that.m_status == this.m_status
                    && that.m_latestSnapshotGeneration == this.m_latestSnapshotGeneration
                    && that.m_conversationsRevision == this.m_conversationsRevision
                    && that.m_activeProtocolVersion == this.m_activeProtocolVersion
                    && ((that.m_conversations == null && this.m_conversations == null)
                            || (that.m_conversations != null && this.m_conversations != null
                            && that.m_conversations.equals(this.m_conversations)))
                    && ((that.m_resetConversations == null && this.m_resetConversations == null)
                            || (that.m_resetConversations != null && this.m_resetConversations != null
                            && that.m_resetConversations.equals(this.m_resetConversations)));
        }

        /**
         * The maps are read only for statuses that carry conversations, where they are non-null.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(m_status.name()+":"+m_type);
            if (m_status.hasConversations()) {
                sb.append(", ").append(m_latestSnapshotGeneration);
                sb.append(", ").append(m_conversationsRevision);
                sb.append(", ").append(m_activeProtocolVersion);
                sb.append(", [");
                for (Map.Entry<Byte, ConversationInfo> entry : m_conversations.entrySet()) {
                    sb.append(entry.getKey()).append('/').append(entry.getValue()).append(", ");
                }
                sb.append("], [");
                for (Map.Entry<Byte, Long> entry : m_resetConversations.entrySet()) {
                    sb.append(entry.getKey()).append('/').append(entry.getValue()).append(", ");
                }
                sb.append(']');
            }
            return sb.toString();
        }
    }

    /**
     * One member's last known conversations as sent in a REPORT_CONVERSATION result. The defaults
     * (revision 0, protocol version -1, empty maps) are what a member with nothing recorded
     * reports.
     */
    static class ConversationsSummary {

        int m_conversationsRevision = 0;
        int m_activeProtocolVersion = -1;
        Map<Byte, ConversationInfo> m_conversations = new TreeMap<>();
        Map<Byte, Long> m_resetConversations = new TreeMap<>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(m_conversationsRevision);
            sb.append(", ").append(m_activeProtocolVersion);
            sb.append(", [");
            for (Map.Entry<Byte, ConversationInfo> entry : m_conversations.entrySet()) {
                sb.append(entry.getKey()).append('/').append(entry.getValue()).append(", ");
            }
            sb.append("], [");
            for (Map.Entry<Byte, Long> entry : m_resetConversations.entrySet()) {
                sb.append(entry.getKey()).append('/').append(entry.getValue()).append(", ");
            }
            sb.append(']');
            return sb.toString();
        }
    }

    /**
     * Producer that carries out the local work and receives callbacks; null with the test
     * constructor, so paths that call it cannot run there.
     */
    private final DRProducer m_server;
    /**
     * Number of distinct canonical members needed before conversations are gathered or a report
     * result set is accepted.
     */
    private final int m_minimumHostCount;

    /**
     * Local copy of the last agreed state; UNASSIGNED until setInitialState decodes the real one,
     * and replaced only in proposedStateResolved.
     */
    private StateChange m_currentState = new StateChange(DR_STATUS.UNASSIGNED);
    /**
     * True until checkForServerInitializing has told the producer the states converged;
     * notifyOfStateMachineReset sets it again, and membershipChanged only triggers snapshot
     * discards once it is false.
     */
    private boolean m_serverWaitingToStart = true;
    /**
     * Set in setInitialState; until then the request methods either do nothing or reply FAILURE.
     */
    private boolean m_initialized = false;
    /**
     * Stops more than one report task from being started; set when one is issued, when this member
     * answers one, or when the joined state was already assigned.
     */
    private boolean m_latestConversationsRequested = false;
    /**
     * Canonical member names from getCurrentMembersCanonical, refreshed on every membership
     * change.
     */
    private Set<String> m_activeMembers = new HashSet<>();
    /**
     * Cluster ids for which a break has been started by BreakReplicationUnderDistributedLock;
     * cleared on reset.
     */
    private Set<Byte> m_breakingReplicationClusters = new HashSet<>();

    /**
     * Tasks waiting for the distributed lock, run in arrival order.
     */
    private EvictingQueue<DRDistributedTask> m_pendingLockedRequestQueue =
            EvictingQueue.create(PENDING_LOCKED_REQUEST_LIMIT);
    /**
     * Task that currently owns the lock on this member; resolve callbacks reply through it, and it
     * is null when nothing is running.
     */
    private DRDistributedTask m_currentlyRunningRequest = null;
    /**
     * True while a lock request made for the queue head has not yet been granted, so
     * tryToRunNextPendingRequestIfAny does not ask again.
     */
    private boolean m_lockRequestedForPendingLockedRequest = false;

    /**
     * Pre-encoded status-only buffers used to register the instance and, for the disabled one, to
     * answer a reset.
     */
    private final ByteBuffer m_unassignedState;
    private final ByteBuffer m_disabledState;
    private final ByteBuffer m_initialListenState;

    /**
     * Snapshot task still waiting for its reply, so notifyOfSnapshotRequestResponse can answer it
     * later; cleared once replied to.
     */
    private DRDistributedTask m_requestSnapshotDistributedTask = null;

    /**
     * What this member reports when asked for its latest conversations.
     */
    final ConversationsSummary m_latestLocalConversations = new ConversationsSummary();

    // FOR UNIT TESTS
    public ProducerDRState(SynchronizedStatesManager mockSSM) {
        // StateMachineInstance is an inner class of SynchronizedStatesManager, so the enclosing
        // manager must be named with this qualified super call.
        mockSSM.super();
        m_server = null;
        m_minimumHostCount = 0;
        m_unassignedState = encodeState(new StateChange(DR_STATUS.UNASSIGNED));
        m_disabledState = encodeState(new StateChange(DR_STATUS.DR_DISABLED));
        m_initialListenState = encodeState(new StateChange(DR_STATUS.NO_SNAPSHOT,
                    DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, 0, 0,
                    -1,
                    new TreeMap<Byte, ConversationInfo>(), new TreeMap<Byte, Long>()));
    }

    ProducerDRState(SynchronizedStatesManager ssm, String instanceName, VoltLogger logger,
            DRProducer server, int minHostCount) throws RuntimeException {
        // Registers under instanceName on the given manager; the minimum host count gates
        // conversation gathering.
        ssm.super(instanceName, logger);
        m_server = server;
        m_minimumHostCount = minHostCount;
        m_unassignedState = encodeState(new StateChange(DR_STATUS.UNASSIGNED));
        m_disabledState = encodeState(new StateChange(DR_STATUS.DR_DISABLED));
        m_initialListenState = encodeState(new StateChange(DR_STATUS.NO_SNAPSHOT,
                DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, 0, 0,
                -1,
                new TreeMap<Byte, ConversationInfo>(), new TreeMap<Byte, Long>()));
    }

    /**
     * Tells the producer once that the states converged, passing the current state; later calls do
     * nothing until notifyOfStateMachineReset sets the flag again. Called when the joined state is
     * already assigned, or when UNASSIGNED resolves to NO_SNAPSHOT.
     */
    private void checkForServerInitializing() {
        if (m_serverWaitingToStart) {
            m_serverWaitingToStart = false;
            m_server.initialStatesConverged(m_currentState);
        }
    }

    /**
     * Layout: status byte; for statuses with conversations also type byte, generation, revision
     * and protocol version ints, a count byte and per conversation its id byte plus record, then a
     * reset count byte and per reset its id byte plus 8-byte creation id. The 15 covers type,
     * three ints and both counts, and each reset takes 9. NO_SNAPSHOT with empty maps is 1 + 15 =
     * 16 bytes; a status-only state is 1 byte.
     */
    private ByteBuffer encodeState(StateChange state) {
        boolean hasConversations = state.m_status.hasConversations();
        int size = 1;
        if (hasConversations) {
            size += 15;
            for (ConversationInfo info : state.m_conversations.values()) {
                size += 1 + info.getSerializedSize();
            }
            size += 9 * state.m_resetConversations.size();
        }
        ByteBuffer proposal = ByteBuffer.allocate(size);
        proposal.put((byte)state.m_status.ordinal());
        if (hasConversations) {
            proposal.put((byte)state.m_type.ordinal());
            proposal.putInt(state.m_latestSnapshotGeneration);
            proposal.putInt(state.m_conversationsRevision);
            proposal.putInt(state.m_activeProtocolVersion);
            proposal.put((byte)state.m_conversations.size());
            for (Map.Entry<Byte, ConversationInfo> entry : state.m_conversations.entrySet()) {
                proposal.put(entry.getKey());
                entry.getValue().serialize(proposal);
            }
            proposal.put((byte)state.m_resetConversations.size());
            for (Map.Entry<Byte, Long> entry : state.m_resetConversations.entrySet()) {
                proposal.put(entry.getKey());
                proposal.putLong(entry.getValue());
            }
        }
        // Flip leaves position 0 and limit at the written size, so the buffer can be read or
        // proposed as it is.
        proposal.flip();
        return proposal;
    }

    /**
     * Inverse of encodeState, reading from the current position and advancing it. A status or type
     * byte outside its enum makes values()[] throw ArrayIndexOutOfBoundsException.
     */
    private StateChange decodeBuffer(ByteBuffer buffer) {
        DR_STATUS status = DR_STATUS.values()[buffer.get()];
        if (status.hasConversations()) {
            DR_STATE_CHANGE_TYPE type = DR_STATE_CHANGE_TYPE.values()[buffer.get()];
            int latestSnapshotGeneration = buffer.getInt();
            int conversationsRevision = buffer.getInt();
            int activeProtocolVersion = buffer.getInt();
            Map<Byte, ConversationInfo> conversations = new TreeMap<>();
            byte conversationsCount = buffer.get();
            for (byte i = 0; i < conversationsCount; i++) {
                byte clusterId = buffer.get();
                ConversationInfo conversationInfo = new ConversationInfo(buffer);
                conversations.put(clusterId, conversationInfo);
            }
            Map<Byte, Long> resetConversations = new TreeMap<>();
            byte resetConversationsCount = buffer.get();
            for (byte i = 0; i < resetConversationsCount; i++) {
                resetConversations.put(buffer.get(), buffer.getLong());
            }
            return new StateChange(status, type, latestSnapshotGeneration, conversationsRevision,
                    activeProtocolVersion, conversations, resetConversations);
        } else {
            return new StateChange(status);
        }
    }

    /**
     * Same body as encodeState without the status, type and generation fields: revision and
     * protocol version ints plus the two count bytes give the fixed 10 bytes, each conversation
     * adds 1 + its record and each reset adds 9.
     */
    private ByteBuffer encodeLatestLocalConversationsToTaskResult() {
        int size = 10;
        for (ConversationInfo info : m_latestLocalConversations.m_conversations.values()) {
            size += 1 + info.getSerializedSize();
        }
        size += 9 * m_latestLocalConversations.m_resetConversations.size();
        ByteBuffer result = ByteBuffer.allocate(size);
        result.putInt(m_latestLocalConversations.m_conversationsRevision);
        result.putInt(m_latestLocalConversations.m_activeProtocolVersion);
        result.put((byte) m_latestLocalConversations.m_conversations.size());
        for (Map.Entry<Byte, ConversationInfo> entry : m_latestLocalConversations.m_conversations.entrySet()) {
            result.put(entry.getKey());
            entry.getValue().serialize(result);
        }
        result.put((byte) m_latestLocalConversations.m_resetConversations.size());
        for (Map.Entry<Byte, Long> entry : m_latestLocalConversations.m_resetConversations.entrySet()) {
            result.put(entry.getKey());
            result.putLong(entry.getValue());
        }
        result.flip();
        return result;
    }

    /**
     * Inverse of encodeLatestLocalConversationsToTaskResult; reads one member's result buffer from
     * its current position.
     */
    private ConversationsSummary decodeReportConversationTaskResult(ByteBuffer buffer) {
        ConversationsSummary result = new ConversationsSummary();

        result.m_conversationsRevision = buffer.getInt();
        result.m_activeProtocolVersion = buffer.getInt();
        byte conversationsCount = buffer.get();
        for (int i = 0; i < conversationsCount; i++) {
            byte clusterId = buffer.get();
            ConversationInfo conversationInfo = new ConversationInfo(buffer);
            result.m_conversations.put(clusterId, conversationInfo);
        }
        byte resetConversationCount = buffer.get();
        for (int i = 0; i < resetConversationCount; i++) {
            result.m_resetConversations.put(buffer.get(), buffer.getLong());
        }
        return result;
    }

    /**
     * Picks the state this member registers with: listen disabled gives DR_DISABLED; listen
     * enabled with checkForBestConversation gives UNASSIGNED, so conversations are gathered from
     * the members before anything else; otherwise NO_SNAPSHOT with no conversations.
     */
    public void initialize(boolean listenEnabled, boolean checkForBestConversation) {
        ByteBuffer initialState;
        if (listenEnabled) {
            if (checkForBestConversation) {
                initialState = m_unassignedState;
            } else {
                initialState = m_initialListenState;
            }
        } else {
            initialState = m_disabledState;
        }
        try {
            registerStateMachineWithManager(initialState);
        } catch (InterruptedException e) {
            // If we didn't finish initialization, we won't
            // perform any operations
        }
    }

    @Override
    protected String stateToString(ByteBuffer state) {
        StateChange stateChange = decodeBuffer(state);
        return stateChange.toString();
    }

    /**
     * Reads the task id byte, moving the buffer position by one.
     */
    @Override
    protected String taskToString(ByteBuffer task) {
        return TASK_ID.values()[task.get()].name();
    }

    /**
     * Debug name of a task, or "UNKNOWN" for null such as an empty queue head.
     */
    private synchronized String debugDistributedTask(DRDistributedTask distributedTask) {
        if (distributedTask != null) {
            return distributedTask.getType().name();
        } else {
            return "UNKNOWN";
        }
    }

    @Override
    protected String taskResultToString(ByteBuffer task, ByteBuffer taskResult) {
        TASK_ID taskId = TASK_ID.values()[task.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            ConversationsSummary latestConversations =
                    decodeReportConversationTaskResult(taskResult);
            return latestConversations.toString();
        } else  {
            return "Break Replication Complete";
        }
    }

    /**
     * Drops everything from the last '_' onward, so "nodeA_7" and "nodeA_9" both become "nodeA"
     * and, being collected into a set, count as one member.
     */
    private Set<String> getCurrentMembersCanonical() {
        return getCurrentMembers().stream()
            .map(s -> s.substring(0, s.lastIndexOf('_')))
            .collect(Collectors.toSet());
    }

    /**
     * Called with the agreed state when this member joins. For UNASSIGNED it starts gathering only
     * when enough distinct members are present (minimum 3 with 2 members waits for
     * membershipChanged); any other status means the group already agreed, so gathering is marked
     * done and the producer is told.
     */
    @Override
    synchronized protected void setInitialState(ByteBuffer currentAgreedState) {
        m_initialized = true;
        m_activeMembers = getCurrentMembersCanonical();
        m_currentState = decodeBuffer(currentAgreedState);
        if (m_currentState.m_status == DR_STATUS.UNASSIGNED) {
            if (m_minimumHostCount <= m_activeMembers.size()) {
                getLatestConversations();
            }
        } else {
            m_latestConversationsRequested = true;
            checkForServerInitializing();
        }
    }

    /**
     * Starts gathering once the member count first reaches the minimum. After start-up, a member
     * leaving asks the producer whether this is the first trigger to discard the sync snapshot
     * and, through the callback, schedules that discard.
     */
    @Override
    synchronized protected void membershipChanged(Set<String> addedMembers, Set<String> removedMembers) {
        m_activeMembers = getCurrentMembersCanonical();
        if (!m_latestConversationsRequested && m_minimumHostCount <= m_activeMembers.size()) {
            getLatestConversations();
        }
        if (!m_serverWaitingToStart && !removedMembers.isEmpty()) {
            m_server.checkIfFirstTriggerToDiscardSnapshot(true, new Runnable() {
                @Override
                public void run() {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("schedule first time in membershipChanged when node went away");
                    }
                    m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                }
                }, null, null);
        }
    }

    /**
     * Expects a canonical name, as produced by getCurrentMembersCanonical.
     */
    boolean isActiveMember(String memberName) {
        return m_activeMembers.contains(memberName);
    }

    /**
     * Drops waiting tasks without replying to their handlers and leaves any running task alone;
     * does nothing before initialization.
     */
    synchronized void clearPendingLockedRequestQueue() {
        if (m_initialized) {
            m_pendingLockedRequestQueue.clear();
            m_lockRequestedForPendingLockedRequest = false;
        }
    }

    /**
     * Called when a lock request granted after contention completes. If the queue was emptied
     * meanwhile the request is given back with cancelLockRequest; otherwise the head runs, with
     * the pending flag cleared first so a task that finishes at once can request the lock again.
     */
    @Override
    synchronized protected void lockRequestCompleted() {
        if (m_pendingLockedRequestQueue.isEmpty()) {
            cancelLockRequest();
        } else {
            DRDistributedTask nextToRun = m_pendingLockedRequestQueue.poll();
            if (m_log.isDebugEnabled()) {
                m_log.debug("Producer StateMachine: Running (contended lock available) "
                        + debugDistributedTask(nextToRun));
            }
            m_lockRequestedForPendingLockedRequest = false;
            m_currentlyRunningRequest = nextToRun;
            m_currentlyRunningRequest.run();
        }
    }

    /**
     * Runs the task now only when nothing is running, nothing is queued and requestLock returns
     * true; the short-circuit means requestLock is not even called otherwise, so a new task never
     * overtakes queued ones. Example: idle, requestLock false, so the flag is set, the queue holds
     * [T], and lockRequestCompleted later runs T.
     */
    private void tryToRunUnderDistributedLock(DRDistributedTask nextRequest) {
        if (m_currentlyRunningRequest == null && m_pendingLockedRequestQueue.isEmpty() && requestLock()) {
            if (m_log.isDebugEnabled()) {
                m_log.debug("Producer StateMachine: Running (no contention) "
                        + debugDistributedTask(nextRequest));
            }
            m_currentlyRunningRequest = nextRequest;
            nextRequest.run();
        } else {
            if (m_log.isDebugEnabled()) {
                m_log.debug("Queued " + debugDistributedTask(nextRequest));
                if (m_pendingLockedRequestQueue.remainingCapacity() == 0) {
                    m_log.debug("Evicting head of the queue, should not happen");
                }
            }
            // The flag is set only when this call itself made the lock request; tasks queued
            // behind a running one wait for tryToRunNextPendingRequestIfAny to ask.
            if (m_currentlyRunningRequest == null && m_pendingLockedRequestQueue.isEmpty()) {
                m_lockRequestedForPendingLockedRequest = true;
            }
            m_pendingLockedRequestQueue.offer(nextRequest);
        }
    }

    /**
     * Called after the running task ends. With tasks queued and no request outstanding, it asks
     * for the lock and runs the head if granted; otherwise the head stays queued and the running
     * slot is cleared.
     */
    private void tryToRunNextPendingRequestIfAny() {
        if (!m_pendingLockedRequestQueue.isEmpty()) {
            if (!m_lockRequestedForPendingLockedRequest && requestLock()) {
                DRDistributedTask nextToRun = m_pendingLockedRequestQueue.poll();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Producer StateMachine: Running (next pending) "
                            + debugDistributedTask(nextToRun));
                }
                m_currentlyRunningRequest = nextToRun;
                m_currentlyRunningRequest.run();
            } else {
                m_currentlyRunningRequest = null;
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Producer StateMachine: Still Queued "
                            + debugDistributedTask(m_pendingLockedRequestQueue.peek()));
                }
            }
        } else {
            m_currentlyRunningRequest = null;
        }
    }

    /**
     * Task paths that end without a proposal or coordinated task call this, so the lock request is
     * given back and the queue moves on.
     */
    private void cancelStaleRequest() {
        if (m_log.isDebugEnabled()) {
            m_log.debug("Producer StateMachine: Canceled stale request "
                    + debugDistributedTask(m_currentlyRunningRequest));
        }
        cancelLockRequest();
        tryToRunNextPendingRequestIfAny();
    }

    /**
     * Called after this member's own proposal resolves or coordinated task completes; unlike
     * cancelStaleRequest it does not call cancelLockRequest.
     */
    private void checkForNewLockedRequest() {
        if (m_log.isDebugEnabled()) {
            m_log.debug("Producer StateMachine: Completed request "
                    + debugDistributedTask(m_currentlyRunningRequest));
        }
        tryToRunNextPendingRequestIfAny();
    }

    // START STATE CHANGE

    private void addCursors(final StateChange proposedChange, final StateChange currentState,
            boolean doSnapshot, boolean setupForSnapshot, boolean onDRProducerThread) {
        // Voting helper: asks the producer to add the conversations present in the proposal but
        // not in the current state, then votes yes and records the protocol version if that works,
        // or removes them and votes no if it fails. The proposal must contain every current
        // conversation.
        assert(proposedChange.m_conversations.keySet()
                .containsAll(currentState.m_conversations.keySet()));
        final int activeProtocolVersion = proposedChange.m_activeProtocolVersion;
        // Example: current {1,2} and proposed {1,2,4} give {4}; only these new conversations are
        // handed to the producer.
        final Set<Byte> newClusterIds = Sets.difference(proposedChange.m_conversations.keySet(),
                currentState.m_conversations.keySet());
        assert(!doSnapshot || newClusterIds.size() == 1); // Snapshot means a new cluster
        TreeMap<Byte, ConversationInfo> newConversations = new TreeMap<>();
        for (byte newClusterId : newClusterIds) {
            newConversations.put(newClusterId, proposedChange.m_conversations.get(newClusterId));
        }
        // True selects the blocking add with a try/catch; the only caller passing true is the
        // callback handed to checkIfFirstTriggerToDiscardSnapshot.
        if (onDRProducerThread) {
            try {
                m_server.addNewConversationsSync(activeProtocolVersion, newConversations,
                        doSnapshot, setupForSnapshot, false);
                // Takes the monitor before voting because this code runs outside the synchronized
                // stateChangeProposed call.
                synchronized(ProducerDRState.this) {
                    m_server.setActiveProtocolVersion(activeProtocolVersion);
                    requestedStateChangeAcceptable(true);
                }
            } catch (Exception e) {
                // Removes whatever the failed add left behind before voting no, so a rejected
                // proposal leaves no local conversation.
                m_log.warn(e.getMessage(), e.getCause());
                m_server.removeConversationSync(newClusterIds);
                synchronized(ProducerDRState.this) {
                    requestedStateChangeAcceptable(false);
                }
            }
        } else {
            m_server.addNewConversationsAsync(activeProtocolVersion, newConversations,
                    doSnapshot, setupForSnapshot, false, new Runnable() {
                @Override
                public void run() {
                    synchronized(ProducerDRState.this) {
                        m_server.setActiveProtocolVersion(activeProtocolVersion);
                        requestedStateChangeAcceptable(true);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    synchronized(ProducerDRState.this) {
                        m_server.removeConversationSync(newClusterIds);
                        requestedStateChangeAcceptable(false);
                    }
                }
            });
        }
    }

    /**
     * Runs on each member for every proposal, including its own. Each branch votes through
     * requestedStateChangeAcceptable, either directly or inside a producer callback, after doing
     * the local work the change type needs.
     */
    @Override
    synchronized protected void stateChangeProposed(ByteBuffer proposedState) {
        StateChange proposedChange = decodeBuffer(proposedState);
        if (proposedChange.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
            // Any move into ACTIVE_SNAPSHOT is built with the derive constructor, so its revision
            // must be exactly one above the current one.
            assert(proposedChange.m_conversationsRevision ==
                    m_currentState.m_conversationsRevision + 1);
            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                assert(proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT);
                // NO_SNAPSHOT to ACTIVE_SNAPSHOT starts a snapshot for one new cluster, so both
                // snapshot flags are set.
                addCursors(proposedChange, m_currentState, true, true, false);
            } else {
                assert(m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT);
                if (proposedChange.m_type.doAddCursor()) {
                    addCursors(proposedChange, m_currentState, false, false, false);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    // Current minus proposed: the one cluster being reset, e.g. current {1,5} and
                    // proposed {1} give {5}.
                    Set<Byte> newClusterIds= Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert(newClusterIds.size() == 1);
                    m_server.breakReplication(
                            newClusterIds.iterator().next().byteValue(), new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                        }
                    });
                } else { // Add for snapshot when another snapshot is in progress
                    // A second snapshot request while one is active: the first callback schedules
                    // a discard and votes no, the second adds the cursors for the snapshot in
                    // blocking mode and votes through addCursors, and the third votes no.
                    assert(proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT);
                    m_server.checkIfFirstTriggerToDiscardSnapshot(false, new Runnable() {
                        @Override
                        public void run() {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("schedule first time in ACTIVE to ACTIVE" +
                                        " proposal stage disagree");
                            }
                            m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(false);
                            }
                        }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                // Reads m_currentState when the callback runs, not when the
                                // proposal arrived.
                                addCursors(proposedChange, m_currentState, true, false, true);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    requestedStateChangeAcceptable(false);
                                }
                            }
                        });
                }
            }
        } else if (proposedChange.m_status == DR_STATUS.NO_SNAPSHOT) {
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                // Removing every conversation from ACTIVE_SNAPSHOT: break all replication locally,
                // then vote yes.
                if (proposedChange.m_type.doRemoveAll()) {
                    assert(proposedChange.m_conversations.isEmpty());
                    m_server.breakReplication(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                        }
                    });
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    Set<Byte> newClusterIds = Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert(newClusterIds.size() == 1);
                    m_server.breakReplication(
                            newClusterIds.iterator().next().byteValue(), new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                        }
                    });
                } else { // No conversation change in the snapshot process
                    // ACTIVE to NO with no conversation change is a snapshot discard. In both
                    // callbacks, m_rejectSnapshotRequests makes this member schedule the discard
                    // only the first time; the first callback then votes yes, the second votes no.
                    assert(proposedChange.m_type == DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE);
                    m_server.tryToDiscardSyncSnapshot(
                            new Runnable() {
                            @Override
                            public void run() {
                                if (!m_server.m_rejectSnapshotRequests) {
                                    m_server.m_rejectSnapshotRequests = true;
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("schedule first time in ACTIVE to NO " +
                                                "proposal stage agree");
                                    }
                                    m_server.scheduleToDiscardSyncSnapshotSync(true, true);
                                }
                                synchronized(ProducerDRState.this) {
                                    requestedStateChangeAcceptable(true);
                                }
                            }
                        }, new Runnable() {
                        @Override
                        public void run() {
                            if (!m_server.m_rejectSnapshotRequests) {
                                m_server.m_rejectSnapshotRequests = true;
                                if (m_log.isDebugEnabled()) {
                                    m_log.debug("schedule first time in ACTIVE to NO " +
                                            "proposal stage disagree");
                                }
                                m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                            }
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(false);
                            }
                        }
                    });
                }
            } else if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // Within NO_SNAPSHOT: cursor adds go through addCursors, an unchanged state is
                // accepted at once, and single or full removals break replication first.
                if (proposedChange.m_type.doAddCursor()) {
                    addCursors(proposedChange, m_currentState, false, false, false);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE) {
                    requestedStateChangeAcceptable(true);
                } else if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET) {
                    Set<Byte> newClusterIds= Sets.difference(m_currentState.m_conversations.keySet(),
                            proposedChange.m_conversations.keySet());
                    assert(newClusterIds.size() == 1);
                    m_server.breakReplication(
                            newClusterIds.iterator().next().byteValue(), new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                        }
                    });
                } else { // Non-snapshot related discard
                    assert(proposedChange.m_type.doRemoveAll());
                    assert(proposedChange.m_conversations.isEmpty());
                    m_server.breakReplication(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                requestedStateChangeAcceptable(true);
                            }
                        }
                    });
                }
            } else {
                // Leaving DR_DISABLED or UNASSIGNED needs no local work, so the proposal is
                // accepted as is.
                assert(m_currentState.m_status == DR_STATUS.DR_DISABLED ||
                        m_currentState.m_status == DR_STATUS.UNASSIGNED);
                requestedStateChangeAcceptable(true);
            }
        } else {
            // Disabling is always accepted.
            assert(proposedChange.m_status == DR_STATUS.DR_DISABLED);
            requestedStateChangeAcceptable(true);
        }
    }

    // END STATE CHANGE

    // START RESOLVE STATE CHANGE

    @Override
    synchronized protected void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState,
            boolean success) {
        // Runs on each member once voting ends. On success the proposal becomes m_currentState,
        // usually after writing the conversations file; on failure locally added conversations are
        // removed and, on the proposing member, the requester gets an error. The proposer then
        // moves to its next queued task.
        StateChange proposedChange = decodeBuffer(proposedState);
        if (proposedChange.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                Set<Byte> newClusterIds= Sets.difference(proposedChange.m_conversations.keySet(),
                        m_currentState.m_conversations.keySet());
                assert(newClusterIds.size() == 1);
                if (success) {
                    // The conversations file is written before the state is adopted; this member
                    // then starts cursors and a dispatcher for the new cluster, and the proposer
                    // also starts the snapshot.
                    m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                            proposedChange.m_conversations, proposedChange.m_resetConversations);
                    m_currentState = proposedChange;
                    byte newClusterId = newClusterIds.iterator().next();
                    queueStartCursorsCreateJoinerDispatcher(
                            newClusterId,
                            proposedChange.m_conversations.get(newClusterId));
                    // This path sends no reply here; the pending snapshot task stays in
                    // m_requestSnapshotDistributedTask for notifyOfSnapshotRequestResponse to
                    // answer.
                    if (ourProposal) {
                        m_server.initiateSnapshotUnderDistributedLock();
                    }
                } else {
                    // Captured now because checkForNewLockedRequest at the end of this method can
                    // replace m_currentlyRunningRequest before the asynchronous removal completes.
                    final DRDistributedTask currentTask = m_currentlyRunningRequest;
                    m_server.removeConversationAsync(newClusterIds, new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                if (ourProposal) {
                                    currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                            "Snapshot request failed because conversation cannot be added");
                                }
                            }
                        }
                    });
                }
            } else {
                assert(m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT);
                // An add while a snapshot is active: cursor adds, or a snapshot add whose cluster
                // joins the running snapshot.
                if (proposedChange.m_type.doAdd()) {
                    if (success) {
                        Set<Byte> newClusterIds= Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        assert(proposedChange.m_type.doAddCursor() || newClusterIds.size() == 1);
                        // Only the dispatcher variant starts consumer dispatchers;
                        // ADD_FOR_CURSOR_ONLY just records the conversations.
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER) {
                            createDispatchers(newClusterIds, proposedChange.m_conversations);
                        }
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);
                        m_currentState = proposedChange;
                        if (ourProposal) {
                            // The proposer's running task is the request that was voted on, so it
                            // replies SUCCESS to that requester.
                            m_currentlyRunningRequest.notifyOfResponse(ResponseStatus.SUCCESS, null);
                        }
                    } else {
                        Set<Byte> newClusterIds= Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        assert(proposedChange.m_type.doAddCursor() || newClusterIds.size() == 1);
                        // A failed add during an active snapshot may be the first trigger to
                        // discard that snapshot; the producer decides and the callback schedules
                        // it.
                        m_server.checkIfFirstTriggerToDiscardSnapshot(true, new Runnable() {
                            @Override
                            public void run() {
                                if (m_log.isDebugEnabled()) {
                                    m_log.debug("schedule first time in ACTIVE to ACTIVE" +
                                            " resolve stage failure");
                                }
                                m_server.scheduleToDiscardSyncSnapshotSync(true, false);
                            }
                            }, null, null);
                        final DRDistributedTask currentTask = m_currentlyRunningRequest;
                        m_server.removeConversationAsync(newClusterIds, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    if (ourProposal) {
                                        // The error text depends on whether the rejected proposal
                                        // was a snapshot add or a cursor add.
                                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT) {
                                            if (m_log.isDebugEnabled()) {
                                                m_log.debug("Snapshot request rejected because another one is already in progress");
                                            }
                                            currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                                    "Snapshot request rejected because another one is already in progress");
                                        } else {
                                            assert(proposedChange.m_type.doAddCursor());
                                            if (m_log.isDebugEnabled()) {
                                                m_log.debug("StartCursor request rejected because another one is already in progress");
                                            }
                                            currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                                    "StartCursor request rejected because another one is already in progress");
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // Replication for the reset cluster was already broken while voting, so
                    // success only adopts and persists the state; failure leaves the current state
                    // as it was.
                    assert(proposedChange.m_type.
                            equals(DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET));
                    if (success) {
                        m_currentState = proposedChange;
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);
                    }
                }
            }
        } else if (proposedChange.m_status == DR_STATUS.NO_SNAPSHOT) {
            // From ACTIVE_SNAPSHOT: success either finishes a global snapshot discard or persists
            // a removal, and a full reset also reactivates the producer. A failed proposal of ours
            // is scheduled again asynchronously.
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                if (success) {
                    m_currentState = proposedChange;
                    if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE) {
                        m_server.notifyOfGlobalSnapshotDiscard();
                    } else {
                        assert(proposedChange.m_type.doRemove());
                        m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                                proposedChange.m_conversations, proposedChange.m_resetConversations);
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET) {
                            // Only REMOVE_ALL_FOR_RESET reactivates the producer;
                            // REMOVE_ALL_FOR_BREAK and single resets leave it as is.
                            m_server.activateDRProducer();
                        }
                    }
                } else if (ourProposal) {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("schedule ACTIVE to NO state change again because the last one we proposed failed");
                    }
                    m_server.scheduleToDiscardSyncSnapshotAsync(true, true);
                }
            } else if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                // Within NO_SNAPSHOT the file is written first for every successful change, and
                // dispatchers start only for new clusters added with the dispatcher variant.
                if (success) {
                    m_server.writeConversationsFile(proposedChange.m_conversationsRevision,
                            proposedChange.m_conversations, proposedChange.m_resetConversations);
                    if (proposedChange.m_type.doAddCursor()) {
                        Set<Byte> newClusterIds= Sets.difference(proposedChange.m_conversations.keySet(),
                                m_currentState.m_conversations.keySet());
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER) {
                            createDispatchers(newClusterIds, proposedChange.m_conversations);
                        }
                        m_currentState = proposedChange;
                        if (ourProposal) {
                            m_currentlyRunningRequest.notifyOfResponse(ResponseStatus.SUCCESS, null);
                        }
                    } else {
                        m_currentState = proposedChange;
                        assert(proposedChange.m_type.doRemove());
                        if (proposedChange.m_type == DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET) {
                            m_server.activateDRProducer();
                        }
                    }
                } else {
                    // Only cursor adds are expected to fail here, so their locally added
                    // conversations are removed and the requester told why.
                    assert(proposedChange.m_type.doAddCursor());
                    Set<Byte> newClusterIds= Sets.difference(proposedChange.m_conversations.keySet(),
                            m_currentState.m_conversations.keySet());
                    final DRDistributedTask currentTask = m_currentlyRunningRequest;
                    m_server.removeConversationAsync(newClusterIds, new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                if (ourProposal) {
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("StartCursor request rejected"
                                                + " because another producer node cannot add conversations");
                                    }
                                    currentTask.notifyOfResponse(ResponseStatus.ERROR,
                                            "StartCursor request rejected"
                                            + " because another producer node cannot add conversations");
                                }
                            }
                        }
                    });
                }
            } else if (m_currentState.m_status == DR_STATUS.UNASSIGNED) {
                // The gathered best conversations (or an empty enable) become the first real
                // state, and the producer is told the states converged; nothing is written to the
                // conversations file on this path.
                m_currentState = proposedChange;
                checkForServerInitializing();
            } else {
                assert(m_currentState.m_status == DR_STATUS.DR_DISABLED);
                m_currentState = proposedChange;
            }
        } else {
            assert(proposedChange.m_status == DR_STATUS.DR_DISABLED);
            m_currentState = proposedChange;
        }
        // Only the proposing member ran a task for this proposal, so only it advances its queue.
        if (ourProposal) {
            checkForNewLockedRequest();
        }
    }

    // END RESOLVE STATE CHANGE

    private void queueStartCursorsCreateJoinerDispatcher(byte clusterId, ConversationInfo convInfo) {
        // Does nothing unless the cluster's DR role is XDCR. Builds mesh member info from the
        // conversation, then both queues the cursor start and starts a consumer dispatcher for the
        // new cluster.
        if (!DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
            return;
        }
        assert(convInfo.m_clusterNodeInfo.size() > 0);
        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
        ProducerDRGateway.MeshMemberInfo newClusterInfo =
                ProducerDRGateway.MeshMemberInfo.createFromHostStrings(clusterId,
                        convInfo.m_clusterCreationId, convInfo.m_clusterPartitionCount,
                        convInfo.m_clusterProtocolVersion, convInfo.m_clusterNodeInfo);
        consumerGW.queueStartCursors(newClusterInfo);
        consumerGW.startConsumerDispatcher(newClusterInfo);
    }

    /**
     * XDCR only: starts a consumer dispatcher for each given id without queueing cursor starts;
     * every id must be present in convMap.
     */
    private void createDispatchers(Set<Byte> clusterIds, Map<Byte, ConversationInfo> convMap) {
        if (!DrRoleType.XDCR.value().equals(GaldeVo.instance().getCatalogContext().cluster.getDrrole())) {
            return;
        }
        ConsumerDRGateway consumerGW = GaldeVo.instance().getConsumerDRGateway();
        for (Byte clusterId : clusterIds) {
            ConversationInfo convInfo = convMap.get(clusterId);
            assert(convInfo != null);
            ProducerDRGateway.MeshMemberInfo newClusterInfo =
                    ProducerDRGateway.MeshMemberInfo.createFromHostStrings(clusterId,
                            convInfo.m_clusterCreationId, convInfo.m_clusterPartitionCount,
                            convInfo.m_clusterProtocolVersion, convInfo.m_clusterNodeInfo);
            consumerGW.startConsumerDispatcher(newClusterInfo);
        }
    }

    /**
     * Work that must run while this member holds the distributed lock; run is called from the
     * queue helpers and must end in a proposal, a coordinated task, a held lock for other work, or
     * cancelStaleRequest. Internal tasks pass a null handler and so never reply.
     */
    private abstract class DRDistributedTask implements Runnable {

        private final DRStateMachineResponseHandler m_responseHandler;

        DRDistributedTask(DRStateMachineResponseHandler responseHandler) {
            m_responseHandler = responseHandler;
        }

        abstract DISTRIBUTED_TASK_TYPE getType();

        /**
         * Calls both handler methods in order; the early failure replies in requestSnapshot and
         * startCursor call only notifyOfResponse.
         */
        void notifyOfResponse(ResponseStatus status, String failureCause) {
            if (m_responseHandler != null) {
                m_responseHandler.notifyOfResponse(status, failureCause);
                m_responseHandler.onResponseNotified();
            }
        }
    }

    // START DISCARD SNAPSHOT

    private class DiscardSnapshotUnderDistributedLock extends DRDistributedTask {

        /**
         * True proposes the NO_SNAPSHOT state at once; false first asks the producer to discard
         * the sync snapshot and proposes only if that succeeds.
         */
        private boolean m_executeDirect;

        private DiscardSnapshotUnderDistributedLock(boolean executeDirect) {
            super(null);
            m_executeDirect = executeDirect;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.DISCARD_SNAPSHOT;
        }

        /**
         * Acts only in ACTIVE_SNAPSHOT; in any other status there is no snapshot to discard, so
         * the task cancels. The proposed state keeps conversations, generation and revision and
         * only flips the status.
         */
        @Override
        public void run() {
            assert(!m_initialized || holdingDistributedLock());
            if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT) {
                if (m_executeDirect) {
                    StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                            DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE,
                            m_currentState.m_latestSnapshotGeneration,
                            m_currentState.m_conversationsRevision,
                            m_currentState.m_activeProtocolVersion,
                            m_currentState.m_conversations,
                            m_currentState.m_resetConversations);
                    ByteBuffer proposal = encodeState(newState);
                    proposeStateChange(proposal);
                } else {
                    m_server.tryToDiscardSyncSnapshot(new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                                        DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE,
                                        m_currentState.m_latestSnapshotGeneration,
                                        m_currentState.m_conversationsRevision,
                                        m_currentState.m_activeProtocolVersion,
                                        m_currentState.m_conversations,
                                        m_currentState.m_resetConversations);
                                ByteBuffer proposal = encodeState(newState);
                                proposeStateChange(proposal);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            synchronized(ProducerDRState.this) {
                                // Gives up the lock before rescheduling, and the reschedule runs
                                // outside the monitor.
                                cancelStaleRequest();
                            }
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("schedule again in DiscardSnapshotUnderDistributedLock");
                            }
                            m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                        }
                    });
                }
            } else {
                cancelStaleRequest();
            }
        }
    }

    /**
     * Ignored before initialization; discards requested in that window are lost rather than
     * queued.
     */
    synchronized public void discardSnapshot(boolean executeDirect) {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new DiscardSnapshotUnderDistributedLock(executeDirect));
        }
    }

    // END DISCARD SNAPSHOT

    // START REQUEST SNAPSHOT

    private class RequestSnapshotUnderDistributedLock extends DRDistributedTask {

        /**
         * Remote cluster description as sent with the snapshot request, plus the protocol version
         * to activate.
         */
        private final byte m_clusterId;
        private final long m_clusterCreationId;
        private final int m_clusterProtocolVersion;
        private final List<String> m_clusterNodeInfo;
        private final int m_clusterPartitionCount;
        private final int m_activeProtocolVersion;

        RequestSnapshotUnderDistributedLock(byte clusterId, long clusterCreationId,
                int clusterProtocolVersion, List<String> clusterNodeInfo,
                int clusterPartitionCount, int activeProtocolVersion,
                DRStateMachineResponseHandler responseHandler) {
            super(responseHandler);
            m_clusterId = clusterId;
            m_clusterCreationId = clusterCreationId;
            m_clusterProtocolVersion = clusterProtocolVersion;
            m_clusterNodeInfo = clusterNodeInfo;
            m_clusterPartitionCount = clusterPartitionCount;
            m_activeProtocolVersion = activeProtocolVersion;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.REQUEST_SNAPSHOT;
        }

        /**
         * Clearing the shared pointer on reply lets requestSnapshot accept the next request
         * without tripping its assert.
         */
        @Override
        void notifyOfResponse(ResponseStatus status, String failureCause) {
            super.notifyOfResponse(status, failureCause);
            m_requestSnapshotDistributedTask = null;
        }

        /**
         * Refuses a cluster already reset with this creation id. In NO_SNAPSHOT it adds a
         * conversation at generation + 1 (latest 2 gives 3) and proposes ADD_FOR_SNAPSHOT after
         * the producer adds it. In ACTIVE_SNAPSHOT an identical conversation only restarts the
         * snapshot, an absent cluster may discard or join the running snapshot, and a differing
         * one is refused.
         */
        @Override
        public void run() {
            assert(!m_initialized || holdingDistributedLock());
            if (m_currentState.m_resetConversations.containsKey(m_clusterId)
                    && m_currentState.m_resetConversations.get(m_clusterId).
                        longValue() == m_clusterCreationId) {
                // The lock is given back before the requester is told.
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Snapshot request failed because the requested conversation "
                        + m_clusterId + "/" + m_clusterCreationId
                        + " has already been reset");
                }
                notifyOfResponse(ResponseStatus.ERROR,
                        "Snapshot request failed because the requested conversation has already been reset");
                return;
            }

            if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                ConversationInfo conversationInfo = new ConversationInfo(
                        m_currentState.m_latestSnapshotGeneration + 1, m_clusterCreationId,
                        m_clusterProtocolVersion, m_clusterNodeInfo, m_clusterPartitionCount);
                final TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
                changeSet.put(m_clusterId, conversationInfo);
                final StateChange newState = new StateChange(m_currentState,
                        DR_STATUS.ACTIVE_SNAPSHOT, DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT,
                        m_activeProtocolVersion, changeSet);
                final ByteBuffer proposal = encodeState(newState);
                m_server.addNewConversationsAsync(m_activeProtocolVersion, changeSet, true,
                        true, true, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    proposeStateChange(proposal);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    m_server.removeConversationSync(changeSet.keySet());
                                    cancelStaleRequest();
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("Snapshot request failed because conversation failed to be added");
                                    }
                                    notifyOfResponse(ResponseStatus.ERROR,
                                            "Snapshot request failed because conversation failed to be added");
                                }
                            }
                        });
            } else if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT
                    && m_currentState.m_conversations.containsKey(m_clusterId)
                    && m_currentState.m_conversations.get(m_clusterId).equals(
                            new ConversationInfo(m_currentState.m_latestSnapshotGeneration,
                                    m_clusterCreationId,
                                    m_clusterProtocolVersion, m_clusterNodeInfo,
                                    m_clusterPartitionCount))) {
                // The conversation is already part of the running snapshot, so no new state is
                // proposed and the snapshot is started again.
                m_server.initiateSnapshotUnderDistributedLock();
            } else if (m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT
                    && !m_currentState.m_conversations.containsKey(m_clusterId)) {
                // First callback: propose a discard if the producer can drop the sync snapshot,
                // else schedule one and cancel; either way this request fails. Second: join the
                // running snapshot. Third: cancel and fail.
                m_server.checkIfFirstTriggerToDiscardSnapshot(false, new Runnable() {
                    @Override
                    public void run() {
                        if (m_server.canDiscardSyncSnapshot()) {
                            synchronized(ProducerDRState.this) {
                                StateChange newState = new StateChange(DR_STATUS.NO_SNAPSHOT,
                                        DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE,
                                        m_currentState.m_latestSnapshotGeneration,
                                        m_currentState.m_conversationsRevision,
                                        m_currentState.m_activeProtocolVersion,
                                        m_currentState.m_conversations,
                                        m_currentState.m_resetConversations);
                                ByteBuffer proposal = encodeState(newState);
                                proposeStateChange(proposal);
                            }
                        } else {
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("schedule first time in RequestSnapshot local snapshot discard condition met");
                            }
                            m_server.scheduleToDiscardSyncSnapshotSync(false, false);
                            synchronized(ProducerDRState.this) {
                                cancelStaleRequest();
                            }
                        }
                        if (m_log.isDebugEnabled()) {
                            m_log.debug("Snapshot request rejected because the node has been set to reject snapshot request");
                        }
                        notifyOfResponse(ResponseStatus.FAILURE,
                                "At least one producer node has expired current sync snapshot");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        synchronized(ProducerDRState.this) {
                            // Uses the current generation rather than generation + 1, so the
                            // proposed state's latest generation stays the same while the revision
                            // still rises by one.
                            ConversationInfo conversationInfo = new ConversationInfo(
                                    m_currentState.m_latestSnapshotGeneration,
                                    RequestSnapshotUnderDistributedLock.this.m_clusterCreationId,
                                    RequestSnapshotUnderDistributedLock.this.m_clusterProtocolVersion,
                                    RequestSnapshotUnderDistributedLock.this.m_clusterNodeInfo,
                                    RequestSnapshotUnderDistributedLock.this.m_clusterPartitionCount);
                            final TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
                            changeSet.put(RequestSnapshotUnderDistributedLock.this.m_clusterId,
                                    conversationInfo);
                            StateChange newState = new StateChange(m_currentState,
                                    DR_STATUS.ACTIVE_SNAPSHOT, DR_STATE_CHANGE_TYPE.ADD_FOR_SNAPSHOT,
                                    m_activeProtocolVersion, changeSet);
                            ByteBuffer proposal = encodeState(newState);
                            try {
                                m_server.addNewConversationsSync(
                                        RequestSnapshotUnderDistributedLock.this.m_activeProtocolVersion,
                                        changeSet, true, false, false);
                                proposeStateChange(proposal);
                            } catch (Exception e) {
                                m_log.warn(e.getMessage(), e.getCause());
                                m_server.removeConversationSync(changeSet.keySet());
                                cancelStaleRequest();
                                if (m_log.isDebugEnabled()) {
                                    m_log.debug("Snapshot request failed because conversation failed to be added");
                                }
                                notifyOfResponse(ResponseStatus.ERROR,
                                        "Snapshot request failed because conversation failed to be added");
                            }
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        synchronized(ProducerDRState.this) {
                            cancelStaleRequest();
                            if (m_log.isDebugEnabled()) {
                                m_log.debug("Snapshot request rejected because the node has been set to reject snapshot request");
                            }
                            notifyOfResponse(ResponseStatus.FAILURE,
                                    "At least one producer node has expired current sync snapshot");
                        }
                    }
                });
            } else {
                // The cluster id already holds a conversation that differs from the one requested,
                // so the request is refused.
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Snapshot request failed because producer cluster is logging for a consumer cluster that has the same cluster ID");
                }
                notifyOfResponse(ResponseStatus.ERROR,
                        "Snapshot request failed because producer cluster is logging for a consumer cluster that has the same cluster ID");
            }
        }
    }

    /**
     * Only one snapshot request may be outstanding (see the assert). Before initialization the
     * requester gets FAILURE at once and the producer records the not-ready failure for that
     * consumer.
     */
    synchronized void requestSnapshot(byte consumerClusterId, long consumerCreationId,
            int consumerProtocolVersion, List<String> consumerNodeInfo, int consumerPartitionCount,
            int activeProtocolVersion, DRStateMachineResponseHandler responseHandler) {
        if (m_initialized) {
            assert(m_requestSnapshotDistributedTask == null);
            m_requestSnapshotDistributedTask = new RequestSnapshotUnderDistributedLock(
                    consumerClusterId, consumerCreationId, consumerProtocolVersion,
                    consumerNodeInfo, consumerPartitionCount, activeProtocolVersion, responseHandler);
            tryToRunUnderDistributedLock(m_requestSnapshotDistributedTask);
        } else if (responseHandler != null) {
            if (m_log.isDebugEnabled()) {
                m_log.debug("Snapshot request rejected because the producer state machine hasn't been initialized yet");
            }
            responseHandler.notifyOfResponse(ResponseStatus.FAILURE,
                    DRCtrlRespFailure.buildMsg(DRCtrlRespFailure.STATE_MACHINE_NOT_READY));
            m_server.updateLastFailure(consumerClusterId, DRCtrlRespFailure.STATE_MACHINE_NOT_READY);
        }
    }

    synchronized void notifyOfSnapshotRequestResponse(ResponseStatus responseStatus,
            String failureCause) {
        // Must only be called while a snapshot task is pending; with the pointer already null this
        // line throws NullPointerException.
        m_requestSnapshotDistributedTask.notifyOfResponse(responseStatus, failureCause);
        m_requestSnapshotDistributedTask = null;
    }

    // END REQUEST SNAPSHOT

    // START START CURSOR

    private class StartCursorUnderDistributedLock extends DRDistributedTask {

        /**
         * Requested conversations keyed by remote cluster id; the conversation whose id equals
         * m_leaderClusterId is marked as the snapshot source.
         */
        private final Map<Byte, MeshMemberInfo> m_requestedCursors;
        private final int m_activeProtocolVersion;
        private final boolean m_addDispatchers;
        private final byte m_leaderClusterId;

        StartCursorUnderDistributedLock(Map<Byte, MeshMemberInfo> requestedCursors,
                int activeProtocolVersion, boolean addDispatchers, byte leaderClusterId,
                DRStateMachineResponseHandler responseHandler) {
            super(responseHandler);
            m_requestedCursors = requestedCursors;
            m_activeProtocolVersion = activeProtocolVersion;
            m_addDispatchers = addDispatchers;
            m_leaderClusterId = leaderClusterId;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.START_CURSOR;
        }

        @Override
        public void run() {
            // Every requested cluster is checked first: a live conversation with another creation
            // id, or a reset entry with the same creation id, fails the whole request before
            // anything is added.
            assert(!m_initialized || holdingDistributedLock());
            for (Map.Entry<Byte, MeshMemberInfo> requestedCursor : m_requestedCursors.entrySet()) {
                byte clusterId = requestedCursor.getKey();
                long clusterCreationId = requestedCursor.getValue().m_creationTime;
                ConversationInfo conversationInfo = m_currentState.m_conversations.get(clusterId);
                if (conversationInfo != null && conversationInfo.m_clusterCreationId != clusterCreationId) {
                    cancelStaleRequest();
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("StartCursor request failed because there is an active conversation "
                                + clusterId + "/" + conversationInfo.m_clusterCreationId
                                + " with the same cluster id but different creation time for one requested conversation "
                                + clusterId + "/" + clusterCreationId);
                    }
                    notifyOfResponse(ResponseStatus.FAILURE,
                            "StartCursor request failed because there is an active conversation"
                              + " with the same cluster id but different creation time"
                              + " for one requested conversation");
                    return;
                }
                Long resetConversationCreationId = m_currentState.m_resetConversations.get(clusterId);
                if (resetConversationCreationId != null &&
                        resetConversationCreationId.longValue() == clusterCreationId) {
                    cancelStaleRequest();
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("StartCursor request failed because one requested conversation "
                                + clusterId + "/" + clusterCreationId + " has already been reset");
                    }
                    notifyOfResponse(ResponseStatus.FAILURE,
                            "StartCursor request failed because one requested conversation has already been reset");
                    return;
                }
            }
            // Only ids not already held are added; current {1} and requested {1,2,3} give {2,3},
            // and if nothing is left the request succeeds without a proposal.
            Set<Byte> cursorsToAdd = Sets.difference(m_requestedCursors.keySet(),
                    m_currentState.m_conversations.keySet());
            if (cursorsToAdd.isEmpty()) {
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("StartCursor request succeeded as all requested cursors are already added");
                }
                notifyOfResponse(ResponseStatus.SUCCESS, null);
            } else {
                final TreeMap<Byte, ConversationInfo> changeSet = new TreeMap<>();
                for (byte clusterId : cursorsToAdd) {
                    MeshMemberInfo clusterInfo = m_requestedCursors.get(clusterId);
                    // Partition count -1 is not allowed here, since it is stored in the agreed
                    // conversation.
                    assert(clusterInfo.m_partitionCount != -1);
                    List<String> nodeInfoList = new ArrayList<>(clusterInfo.m_nodes.size());
                    // Node addresses are stored as host:port strings built with MiscUtils, the
                    // form later passed back to createFromHostStrings.
                    for (HostAndPort hp : clusterInfo.m_nodes) {
                        nodeInfoList.add(MiscUtils.getHostnameColonPortString(
                                hp.getHost(), hp.getPort()));
                    }
                    ConversationInfo conversationInfo = new ConversationInfo(
                            m_currentState.m_latestSnapshotGeneration,
                            clusterInfo.m_creationTime, clusterInfo.m_protocolVersion,
                            nodeInfoList, clusterInfo.m_partitionCount, m_leaderClusterId == clusterId);
                    changeSet.put(clusterId, conversationInfo);
                }
                // Keeps the current status, so cursors can be added with or without an active
                // snapshot; the revision rises by one.
                final StateChange newState = new StateChange(m_currentState, m_currentState.m_status,
                        m_addDispatchers ? DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER :
                            DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_ONLY,
                        m_activeProtocolVersion, changeSet);
                final ByteBuffer proposal = encodeState(newState);
                m_server.addNewConversationsAsync(m_activeProtocolVersion, changeSet, false,
                        false, false, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    proposeStateChange(proposal);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                synchronized(ProducerDRState.this) {
                                    m_server.removeConversationSync(changeSet.keySet());
                                    cancelStaleRequest();
                                    if (m_log.isDebugEnabled()) {
                                        m_log.debug("StartCursor request failed because conversations failed to be added");
                                    }
                                    notifyOfResponse(ResponseStatus.ERROR,
                                            "StartCursor request failed because conversations failed to be added");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Before initialization the requester gets FAILURE at once and nothing is queued.
     */
    synchronized void startCursor(Map<Byte, MeshMemberInfo> requestedCursors,
            int activeProtocolVersion, boolean addDispatchers, byte leaderClusterId,
            DRStateMachineResponseHandler responseHandler) {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new StartCursorUnderDistributedLock(requestedCursors,
                    activeProtocolVersion, addDispatchers, leaderClusterId, responseHandler));
        } else if (responseHandler != null) {
            if (m_log.isDebugEnabled()) {
                m_log.debug("StartCursor request rejected because the producer state machine hasn't been initialized yet");
            }
            responseHandler.notifyOfResponse(ResponseStatus.FAILURE,
                    "Producer state machine hasn't been initialized yet");
        }
    }

    // END START CURSOR

    // START STATE CHANGE REQUEST

    private class ChangeStateUnderDistributedLock extends DRDistributedTask {

        /**
         * Target state proposed as given, without the derive constructor's revision bump.
         */
        StateChange m_newState;

        ChangeStateUnderDistributedLock(StateChange newState) {
            super(null);
            m_newState = newState;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.CHANGE_STATE;
        }

        @Override
        public void run() {
            // Uses StateChange.equals, which ignores the change type, so a target already matching
            // the current state only cancels.
            if (!m_currentState.equals(m_newState)) {
                ByteBuffer proposal = encodeState(m_newState);
                proposeStateChange(proposal);
            } else {
                cancelStaleRequest();
            }
        }
    }

    /**
     * Ignored before initialization.
     */
    private void changeState(StateChange stateChange) {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new ChangeStateUnderDistributedLock(stateChange));
        }
    }

    synchronized void disableDR() {
        changeState(new StateChange(DR_STATUS.DR_DISABLED));
    }

    /**
     * Empty NO_SNAPSHOT state with revision 0 and protocol version -1; if the current state
     * already matches it, the task cancels without a proposal.
     */
    synchronized void enableDR() {
        changeState(new StateChange(DR_STATUS.NO_SNAPSHOT,
                DR_STATE_CHANGE_TYPE.NO_CONVERSATION_CHANGE, 0, 0,
                -1,
                new TreeMap<Byte, ConversationInfo>(),
                new TreeMap<Byte, Long>()));
    }

    // END STATE CHANGE REQUEST

    // START TASK REQUESTED

    @Override
    protected synchronized void taskRequested(ByteBuffer proposedTask) {
        // Each member answers a report request with its local summary; answering also marks
        // conversations as requested so this member never starts its own gathering.
        TASK_ID taskId = TASK_ID.values()[proposedTask.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            m_latestConversationsRequested = true;
            ByteBuffer result = encodeLatestLocalConversationsToTaskResult();
            requestedTaskComplete(result);
        }
    }

    // END TASK REQUESTED

    // START TASK COMPLETED

    @Override
    synchronized protected void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest,
            List<ByteBuffer> results) {
        // Runs on every member when a coordinated task finishes, with one result per responder.
        TASK_ID taskId = TASK_ID.values()[taskRequest.get()];
        if (taskId == TASK_ID.REPORT_CONVERSATION) {
            // Too few answers: clear the flag and ask again through a new locked task.
            if (results.size() < m_minimumHostCount) {
                m_latestConversationsRequested = false;
                getLatestConversations();
            } else {
                // Keeps the first summary with the highest revision; revisions 3, 5, 5 pick the
                // first 5, and all zero leaves the empty default with protocol version -1.
                ConversationsSummary bestConv = new ConversationsSummary();
                for (ByteBuffer result : results) {
                    ConversationsSummary decodedResult = decodeReportConversationTaskResult(result);
                    if (bestConv.m_conversationsRevision < decodedResult.m_conversationsRevision) {
                        bestConv = decodedResult;
                    }
                }
                // Proposes NO_SNAPSHOT at generation 1 with the best revision and maps; from
                // UNASSIGNED the vote accepts it without local work and resolving it tells the
                // producer the states converged.
                changeState(new StateChange(DR_STATUS.NO_SNAPSHOT,
                        DR_STATE_CHANGE_TYPE.ADD_FOR_CURSOR_DISPATCHER, 1,
                        bestConv.m_conversationsRevision, bestConv.m_activeProtocolVersion,
                        bestConv.m_conversations, bestConv.m_resetConversations));
            }
        }
        // Only the member that started the task holds a task for it, so only it advances its
        // queue.
        if (ourTask) {
            checkForNewLockedRequest();
        }
    }

    // END TASK COMPLETED

    // START GET LATEST CONVERSATION

    private class GetLatestConversationsUnderDistributedLock extends DRDistributedTask {

        GetLatestConversationsUnderDistributedLock() {
            super(null);
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.GET_LATEST_CONVERSATIONS;
        }

        @Override
        public void run() {
            // A report may already have been issued or answered on this member since the task was
            // queued, in which case it only cancels.
            if (!m_latestConversationsRequested) {
                m_latestConversationsRequested = true;
                // The request is one byte: the REPORT_CONVERSATION ordinal read back by
                // taskRequested.
                ByteBuffer proposedTask = ByteBuffer.allocate(1);
                proposedTask.put((byte)TASK_ID.REPORT_CONVERSATION.ordinal());
                proposedTask.flip();
                initiateCoordinatedTask(false, proposedTask);
            } else {
                cancelStaleRequest();
            }
        }
    }

    /**
     * Ignored before initialization.
     */
    private void getLatestConversations() {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new GetLatestConversationsUnderDistributedLock());
        }
    }

    // END GET LATEST CONVERSATION

    // START BREAK REPLICATION

    private class BreakReplicationUnderDistributedLock extends DRDistributedTask {

        /**
         * -1 means every conversation; a single reset uses the real id. m_discardSnapshot is set
         * when the reset cluster is the one the active snapshot is for.
         */
        private byte m_clusterId = -1;
        private final long m_clusterCreationId;
        private boolean m_discardSnapshot = false;
        private boolean m_forResetAll;

        // Reset All
        BreakReplicationUnderDistributedLock(boolean forReset) {
            // Reset-all when forReset is true (REMOVE_ALL_FOR_RESET, which reactivates the
            // producer once resolved), break-all otherwise (REMOVE_ALL_FOR_BREAK).
            super(null);
            m_clusterId = -1;
            m_clusterCreationId = 0;
            m_forResetAll = forReset;
        }

        // Reset Single
        BreakReplicationUnderDistributedLock(byte clusterId, long clusterCreationId) {
            super(null);
            m_clusterId = clusterId;
            m_clusterCreationId = clusterCreationId;
            m_forResetAll = false;
        }

        @Override
        DISTRIBUTED_TASK_TYPE getType() {
            return DISTRIBUTED_TASK_TYPE.BREAK_REPLICATION;
        }

        @Override
        public void run() {
            // Nothing to break in UNASSIGNED or DR_DISABLED.
            if (!m_currentState.m_status.hasConversations()) {
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Current state doesn't involve conversations. Cancelled.");
                }
                return;
            }
            // A break with no conversations cancels, while a reset-all still proposes so the
            // resolved REMOVE_ALL_FOR_RESET reactivates the producer.
            if (!m_forResetAll && m_currentState.m_conversations.isEmpty()) {
                cancelStaleRequest();
                if (m_log.isDebugEnabled()) {
                    m_log.debug("Current state doesn't have any conversations. Cancelled.");
                }
                return;
            }
            // A single reset must name a live conversation with the same creation id; if it is the
            // last one left, the task becomes a reset-all, so the state drops to NO_SNAPSHOT with
            // revision 0.
            if (m_clusterId != -1) {
                ConversationInfo conversationInfo = m_currentState.m_conversations.get(m_clusterId);
                if (conversationInfo == null || conversationInfo.m_clusterCreationId != m_clusterCreationId) {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("Doesn't contain conversation for " + m_clusterId + "/" + m_clusterCreationId + ". Cancelled.");
                    }
                    cancelStaleRequest();
                    return;
                } else if (m_currentState.m_conversations.size() == 1) {
                    m_clusterId = -1;
                    m_forResetAll = true;
                }
            }

            if (m_clusterId == -1) {
                m_breakingReplicationClusters.addAll(m_currentState.m_conversations.keySet());
                // All conversations go into the reset map with revision and generation set to 0
                // and protocol version -1; the proposal is built now but sent only after the
                // producer has broken replication.
                StateChange newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                        m_forResetAll ? DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_RESET :
                            DR_STATE_CHANGE_TYPE.REMOVE_ALL_FOR_BREAK, -1, m_currentState.m_conversations);
                final ByteBuffer proposal = encodeState(newState);
                m_server.breakReplication(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(ProducerDRState.this) {
                            proposeStateChange(proposal);
                        }
                    }
                });
            } else {
                m_breakingReplicationClusters.add(m_clusterId);
                StateChange newState = null;
                // Without an active snapshot the single removal stays in NO_SNAPSHOT.
                if (m_currentState.m_status == DR_STATUS.NO_SNAPSHOT) {
                    if (m_log.isDebugEnabled()) {
                        m_log.debug("target cluster " +
                                m_clusterId + " *may* already received sync snapshot, " +
                                    "resetting may cause divergence (ungraceful)");
                    }
                    newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                            DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET,
                            m_currentState.m_activeProtocolVersion, Collections.singletonMap(
                                    m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                } else {
                    assert(m_currentState.m_status == DR_STATUS.ACTIVE_SNAPSHOT);
                    // The reset cluster is the one the active snapshot is for, so the proposal
                    // also ends the snapshot and the snapshot is discarded just before proposing.
                    if (m_clusterId == m_server.getSnapshotConsumerClusterId()) {
                        if (m_log.isDebugEnabled()) {
                            m_log.debug("resetting cluster " +
                                    m_clusterId + " haven't received sync snapshot, safe to remove");
                        }
                        m_discardSnapshot = true;
                        newState = new StateChange(m_currentState, DR_STATUS.NO_SNAPSHOT,
                                DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET,
                                m_currentState.m_activeProtocolVersion, Collections.singletonMap(
                                        m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                    } else {
                        if (m_log.isDebugEnabled()) {
                            m_log.debug("was creating sync snapshot for other cluster " +
                                    m_server.getSnapshotConsumerClusterId() +
                                    " resetting target cluster " + m_clusterId + " may cause divergence (ungraceful)");
                        }
                        // A snapshot for another cluster is still running, so the status stays
                        // ACTIVE_SNAPSHOT and only this conversation is removed.
                        newState = new StateChange(m_currentState, DR_STATUS.ACTIVE_SNAPSHOT,
                                DR_STATE_CHANGE_TYPE.REMOVE_SINGLE_FOR_RESET,
                                m_currentState.m_activeProtocolVersion, Collections.singletonMap(
                                        m_clusterId, m_currentState.m_conversations.get(m_clusterId)));
                    }
                }
                final ByteBuffer proposal = encodeState(newState);
                m_server.breakReplication(m_clusterId, new Runnable() {
                    @Override
                    public void run() {
                        synchronized(ProducerDRState.this) {
                            // The discard runs in the break callback, before the proposal is sent.
                            if (m_discardSnapshot) {
                                m_server.tryToDiscardSyncSnapshot(null, null);
                            }
                            proposeStateChange(proposal);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ignored before initialization, as are the two break methods below.
     */
    synchronized void resetAllReplication() {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(true));
        }
    }

    synchronized public void breakAllReplication() {
        if (m_initialized) {
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(false));
        }
    }

    // Reset single replication
    synchronized public void breakReplication(byte clusterId, long clusterCreationId) {
        // The id and creation id are only checked in run, against the state current at that time.
        if (m_initialized) {
            tryToRunUnderDistributedLock(new BreakReplicationUnderDistributedLock(clusterId, clusterCreationId));
        }
    }

    // END BREAK REPLICATION

    // OTHERS

    @Override
    protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
        // Returns the disabled state for the manager to use after the reset and clears all local
        // bookkeeping; queued and running tasks are dropped without replying to their requesters.
        if (isDirectVictim) {
            m_log.error("DR Producer state is being reset because of unexpected exceptions in callback, breaking replication afterwards");
        }
        m_initialized = false;
        m_serverWaitingToStart = true;
        m_latestConversationsRequested = false;
        m_breakingReplicationClusters.clear();
        m_pendingLockedRequestQueue.clear();
        m_lockRequestedForPendingLockedRequest = false;
        m_currentlyRunningRequest = null;
        m_latestLocalConversations.m_conversationsRevision = 0;
        m_latestLocalConversations.m_activeProtocolVersion = -1;
        m_latestLocalConversations.m_conversations = new TreeMap<>();
        m_latestLocalConversations.m_resetConversations = new TreeMap<>();
        m_requestSnapshotDistributedTask = null;
        return m_disabledState;
    }

    // Callback for responses to DR state machine requests
    static interface DRStateMachineResponseHandler {

        /**
         * Notify of a response to a control message.
         * @param status  status of the response
         * @param failureCause the cause for failure
         */
        void notifyOfResponse(ResponseStatus status, String failureCause);

        /**
         * Called right after notifyOfResponse by DRDistributedTask; the early failure replies sent
         * before initialization do not call it.
         */
        void onResponseNotified();
    }
}
