/*
 * Runs the group-membership protocol for one consumer group: join, sync, heartbeat and leave
 * requests, plus offset commit and fetch. Each request comes in through a synchronized entry point
 * and is checked against the current members, static instance ids and generation. It is then
 * handed to the current GroupState object, which decides how to answer. A rebalance moves from
 * EMPTY through REBALANCE_PREP, where joins are collected, to REBALANCE_COMPLETE, where the
 * generation is bumped and the leader's sync is awaited. It reaches STABLE once the assignments
 * are stored; leaves and expired session timers send the group back to prepare or to empty. Group
 * snapshots and offsets go through stored procedures, and timers on a shared executor call back
 * into the synchronized methods.
 */
package org.galdevo.e3.topics;

import com.google_voltpatches.common.base.Preconditions;
import com.google_voltpatches.common.collect.ImmutableList;
import com.google_voltpatches.common.collect.ImmutableMap;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData.JoinGroupRequestProtocol;
import org.apache.kafka.common.message.JoinGroupRequestData.JoinGroupRequestProtocolCollection;
import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.message.SyncGroupRequestData.SyncGroupRequestAssignment;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.voltcore.logging.VoltLogger;
import org.galdevo.client.ClientResponse;
import org.galdevo.client.ProcedureCallback;
import org.galdevo.e3.topics.GroupCoordinator.GroupPartitionCoordinator;
import org.galdevo.e3.topics.TopicsConfiguration.Entry;
import org.galdevo.e3.topics.message.HeartbeatResponse;
import org.galdevo.e3.topics.message.JoinGroupResponse;
import org.galdevo.e3.topics.message.LeaveGroupResponse;
import org.galdevo.e3.topics.message.OpaqueGroupResponse;
import org.galdevo.e3.topics.message.SyncGroupResponse;
import org.galdevo.e3.topics.message.TranslucentGroupRequests.OffsetCommitRequest;
import org.galdevo.e3.topics.message.TranslucentGroupRequests.OffsetFetchRequest;
import org.galdevo.utils.SerializationHelper;

/**
 * Entry points and timer tasks synchronize on the Group, and asynchronous procedure callbacks
 * re-enter with synchronized(Group.this) before touching state, so membership, timers and the
 * state object change under one monitor.
 */
class Group {

    static final VoltLogger s_logger = new VoltLogger("TOPICS");

    /**
     * EMPTY has no members; REBALANCE_PREP collects joins; REBALANCE_COMPLETE has sent join
     * responses and waits for the leader's sync; STABLE has stored assignments; DEAD answers
     * everything with NOT_COORDINATOR.
     */
    public static enum StateName {
        EMPTY,
        REBALANCE_PREP,
        REBALANCE_COMPLETE,
        STABLE,
        DEAD
    }

    private final String m_id;

    private int m_generationId;

    /**
     * Sorted by member id, so the first key is the leader (see getLeader) and iteration order also
     * fixes the order members are serialized in.
     */
    private final NavigableMap<String, Member> m_members = new TreeMap<>();

    /**
     * Created lazily by addMember for the first member with a group instance id; null means no
     * static member was ever registered, and the fencing checks then pass everything.
     */
    private Map<String, Member> m_membersByInstanceId;

    /**
     * Members of the previous generation that have not rejoined during REBALANCE_PREP; when it
     * drains through joins the rebalance completes early, and whatever is left when the rebalance
     * timer fires is removed.
     */
    private Map<String, Member> m_waitingMembers = new HashMap<>();

    /**
     * Protocol names that every joined member offers, seeded from a member's list in
     * transitionToPrepare and narrowed by setCommonProtocols; the first entry becomes m_protocol.
     */
    private List<String> m_commonProtocols;

    private String m_protocol;

    private GroupState m_state;

    private final GroupPartitionCoordinator m_gpc;

    private final ScheduledExecutorService m_timeoutEs;

    /**
     * Scheduled when entering REBALANCE_PREP and cancelled by killTimeouts on every state change.
     */
    private ScheduledFuture<?> m_rebalanceTimeout;

    /**
     * Deadline for the leader's sync while in REBALANCE_COMPLETE; also cancelled by killTimeouts.
     */
    private ScheduledFuture<?> m_syncTimeout;

    /**
     * One session timer per member id, replaced on each heartbeat or valid commit; when it fires
     * the member is removed through leaveGroup(String).
     */
    private final Map<String, ScheduledFuture<?>> m_hbFutures = new HashMap<>();

    private final Supplier<TopicsConfiguration> m_configuration;

    /**
     * Commits that arrived while the first store of a standalone group is in flight; null when
     * commits can go straight to the procedure.
     */
    private ArrayDeque<RequestContext<OffsetCommitRequest>> m_deferredCommits;

    /**
     * True until a standalone group has been stored once by an offset commit in EMPTY state.
     */
    private boolean m_storeOnCommit;

    /**
     * Wall-clock milliseconds, refreshed on each state change and each successful commit; compared
     * with the retention cutoff and stored as microseconds.
     */
    private long m_lastUpdatedMs;

    /**
     * Reads a snapshot in the order serialize writes it: id, last update in microseconds,
     * generation, leader, protocol, member count, then per member its fields and assignment. The
     * leader read here is not kept, because the leader is always recomputed as the smallest member
     * id.
     */
    static Group deserialize(
            ByteBuf buffer,
            GroupPartitionCoordinator gpc,
            ScheduledExecutorService timeoutEs,
            Supplier<TopicsConfiguration> configuration) throws IOException {
        String groupId = SerializationHelper.getString(buffer);
        long lastUpdatedMicro = buffer.readLong();
        int generationId = buffer.readInt();
        String leader = SerializationHelper.getString(buffer);
        String protocol = SerializationHelper.getString(buffer);
        int memberCount = buffer.readInt();
        List<Member> members;
        // A zero count yields an empty list, which makes the constructor start in EmptyState.
        if (memberCount == 0) {
            members = ImmutableList.of();
        } else {
            members = new ArrayList<>(memberCount);
            for (int i = 0; i < memberCount; i++) {
                members.add(Member.deserialize(buffer, protocol));
            }
        }

        return new Group(groupId, lastUpdatedMicro, generationId, leader, protocol, members, gpc, timeoutEs, configuration);
    }

    /**
     * Creates a brand-new group; with standalone true the first offset commit stores the group
     * before any commit is forwarded, and later commits queue in m_deferredCommits until that
     * store answers.
     */
    public Group(
            String id,
            GroupPartitionCoordinator gpc,
            ScheduledExecutorService timeoutEs,
            Supplier<TopicsConfiguration> configuration,
            boolean standalone) {
        m_id = id;
        m_gpc = gpc;
        m_timeoutEs = timeoutEs;
        m_configuration = configuration;
        m_state = new EmptyState();
        m_lastUpdatedMs = System.currentTimeMillis();

        m_storeOnCommit = standalone;
        m_deferredCommits = standalone ? new ArrayDeque<>() : null;

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Created new group: " + this);
        }
    }

    /**
     * Rebuilds a stored group. A non-empty group comes back STABLE with its stored protocol as the
     * only common protocol, unless it holds more members than GROUP_MAX_SIZE allows.
     */
    Group(
            String id,
            long lastUpdatedMicro,
            int generationId,
            String leader,
            String protocol,
            Collection<Member> members,
            GroupPartitionCoordinator gpc,
            ScheduledExecutorService timeoutEs,
            Supplier<TopicsConfiguration> configuration) {
        m_id = id;
        // Truncates to whole milliseconds, e.g. 1_234_567 µs becomes 1_234 ms.
        m_lastUpdatedMs = TimeUnit.MICROSECONDS.toMillis(lastUpdatedMicro);
        m_generationId = generationId;
        m_protocol = protocol;
        m_gpc = gpc;
        m_timeoutEs = timeoutEs;
        m_configuration = configuration;

        if (members.isEmpty()) {
            m_state = new EmptyState();
        } else {
            int maxSize = configuration.get().getConfigValue(Entry.GROUP_MAX_SIZE).intValue();
            if (members.size() > maxSize) {
                s_logger.info(String.format("Forcing group \"%s\" into rebalance because it is over max size. current %d, max %d ",
                                        id, members.size(), maxSize));
                // Every restored member is put in the waiting set, so each must rejoin;
                // rejectOverGroupMax turns away waiting members once the maximum has rejoined, and
                // the rebalance timer is only scheduled later by startAllTimers.
                m_state = new RebalancePrepState();
                members.forEach(m -> {
                    Member member = m_waitingMembers.put(m.memberId(), m);
                });
            } else {
                m_state = new StableState();
            }
            // Members are added to m_members in both branches, so waiting members are also full
            // members until they rejoin or time out.
            members.forEach(this::addMember);
            m_commonProtocols = ImmutableList.of(protocol);
        }

        // Restored groups commit offsets directly, with no deferred queue.
        m_storeOnCommit = false;
        m_deferredCommits = null;

        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Recreated existing group: " + this);
        }
    }

    String getId() {
        return m_id;
    }

    public StateName getStateName() {
        return m_state.getStateName();
    }

    int getGenerationId() {
        return m_generationId;
    }

    NavigableMap<String, Member> getMembers() {
        return m_members;
    }

    Map<String, Member> getWaitingMembers() {
        return m_waitingMembers;
    }

    /**
     * Only an EMPTY group whose last update is older than the cutoff is killed; e.g. with a cutoff
     * of now minus the retention period, a group emptied earlier than that is marked dead and true
     * is returned.
     */
    synchronized boolean markDeadIfPastRetention(long deleteOlderThan) {
        if (m_lastUpdatedMs < deleteOlderThan  && m_state.getStateName() == StateName.EMPTY) {
            markDead();
            return true;
        }
        return false;
    }

    /**
     * Repeated calls do nothing; on the first call every member's pending join and sync are
     * answered NOT_COORDINATOR.
     */
    synchronized void markDead() {
        if (m_state.getStateName() != StateName.DEAD) {
            m_state = new DeadState();

            m_members.values().forEach(Member::groupMarkedDead);
        }
    }

    String getProtocol() {
        return m_protocol;
    }

    /**
     * Each request method validates first and dispatches only on success; the validators send the
     * error response themselves.
     */
    synchronized void join(RequestContext<JoinGroupRequestData> context) {
        if (validateJoinRequest(context)) {
            m_state.handleJoin(context);
        }
    }

    synchronized void sync(RequestContext<SyncGroupRequestData> context) {
        if (validateSyncRequest(context)) {
            m_state.handleSync(context);
        }
    }

    synchronized void leaveGroup(RequestContext<LeaveGroupRequestData> context) {
        if (validateLeaveRequest(context)) {
            m_state.handleLeave(context);
        }
    }

    /**
     * Called when a session timer fires. It returns early for ids already removed, because
     * cancel(false) cannot stop a timer task that has already started, e.g. one whose member was
     * just replaced by a static rejoin.
     */
    synchronized void leaveGroup(String memberId) {
        if (m_members.get(memberId) == null) {
            return;
        }
        m_state.handleLeave(memberId);
    }

    synchronized void heartbeat(RequestContext<HeartbeatRequestData> context) {
        if (validateHeartbeatRequest(context)) {
            m_state.handleHeartbeat(context);
        }
    }

    /**
     * Starts a session timer for every member of a restored group. An over-size group restored in
     * REBALANCE_PREP also gets its rebalance timer, sized from the waiting members alone.
     */
    synchronized void startAllTimers() {
        m_members.values().forEach(this::startHeartbeatTimer);
        if (m_state.getStateName() == StateName.REBALANCE_PREP) {
            m_rebalanceTimeout = m_timeoutEs.schedule(
                    this::rebalancePrepTimeoutTask,
                    getRebalanceTimeout(null),
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Goes through the state object so the same scheduling path as a real heartbeat is used.
     */
    private void startHeartbeatTimer(Member member) {
        this.m_state.handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
    }

    /**
     * Takes the largest rebalance timeout among waiting members and the new member, capped by
     * GROUP_INITIAL_REBALANCE_DELAY_MS; with no timeouts at all the delay itself is used. E.g.
     * 30000 and 60000 with a 3000 delay give 3000; with a 90000 delay they give 60000.
     */
    private long getRebalanceTimeout(Member newMember) {
        long timeout = 0;
        for (Member member : m_waitingMembers.values()) {
            timeout = Math.max(timeout, member.rebalanceTimeoutMs());
        }
        timeout = (newMember == null) ? timeout : Math.max(timeout, newMember.rebalanceTimeoutMs());
        if (timeout == 0) {
            return m_configuration.get().getConfigValue(Entry.GROUP_INITIAL_REBALANCE_DELAY_MS).intValue();
        }
        return Math.min(timeout, m_configuration.get().getConfigValue(Entry.GROUP_INITIAL_REBALANCE_DELAY_MS).intValue());
    }

    /**
     * Largest session timeout among members, 0 for an empty group; e.g. 10000 and 45000 give
     * 45000.
     */
    private long getSyncRequestTimeout() {
        long timeout = 0;
        for (Member member : m_members.values()) {
            timeout = Math.max(timeout, member.sessionTimeoutMs());
        }

        return timeout;
    }

    /**********************************************************
     * Request validation
     **********************************************************/

    private boolean validateJoinRequest(RequestContext<JoinGroupRequestData> context) {
        // Fencing is checked first so a stale static id gets FENCED_INSTANCE_ID rather than
        // UNKNOWN_MEMBER_ID. A supplied member id must be known, and its instance id registered,
        // while an empty id means a new member. A known member rejected for size is removed, which
        // also drops it from the waiting set.
        JoinGroupRequestData joinRequest = context.getRequest();
        String memberId = joinRequest.memberId();
        String groupInstanceId = joinRequest.groupInstanceId();
        boolean hasMemberId = StringUtils.isNotEmpty(memberId);

        if (isStaticMemberFenced(memberId, groupInstanceId)) {
            // the new joining member ID is fenced
            context.respond(Errors.FENCED_INSTANCE_ID);
        } else if (hasMemberId && (!m_members.containsKey(memberId) || isInstanceIdNotRegistered(groupInstanceId))) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        } else if (!rejectOverGroupMax(hasMemberId, memberId)) {
            return true;
        } else {
            if (hasMemberId) {
                removeMember(memberId);
            }
            context.respond(Errors.GROUP_MAX_SIZE_REACHED);
        }
        return false;
    }

    /**
     * A rejoining member is rejected only if it is still waiting and the members that already
     * rejoined fill the maximum: with max 3, 5 members and 2 waiting, 3 have rejoined, so a
     * waiting one gets GROUP_MAX_SIZE_REACHED. A new member is rejected once the group holds max
     * members.
     */
    private boolean rejectOverGroupMax(boolean hasMemberId, String memberId) {
        int maxSize = m_configuration.get().getConfigValue(Entry.GROUP_MAX_SIZE).intValue();
        if (hasMemberId) {
            return m_members.size() - m_waitingMembers.size() >= maxSize && m_waitingMembers.containsKey(memberId);
        } else {
            return m_members.size() >= maxSize;
        }
    }

    /**
     * Beyond membership and fencing, the generation must match: a sync for generation 5 while the
     * group is at 6 gets ILLEGAL_GENERATION.
     */
    private boolean validateSyncRequest(RequestContext<SyncGroupRequestData> context) {
        SyncGroupRequestData syncRequest = context.getRequest();
        if (isStaticMemberFenced(syncRequest.memberId(), syncRequest.groupInstanceId())) {
            // the syncing member ID is fenced
            context.respond(Errors.FENCED_INSTANCE_ID);
        } else if (StringUtils.isEmpty(syncRequest.memberId()) || !m_members.containsKey(syncRequest.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);

        } else if (m_generationId != syncRequest.generationId()) {
            context.respond(Errors.ILLEGAL_GENERATION);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Leaving needs only a known member id; no fencing or generation check is applied.
     */
    private boolean validateLeaveRequest(RequestContext<LeaveGroupRequestData> context) {
        LeaveGroupRequestData leaveRequest = context.getRequest();
        if (StringUtils.isEmpty(leaveRequest.memberId()) || !m_members.containsKey(leaveRequest.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Uses the same checks in the same order as sync validation, so a heartbeat from an older
     * generation gets ILLEGAL_GENERATION.
     */
    private boolean validateHeartbeatRequest(RequestContext<HeartbeatRequestData> context) {
        HeartbeatRequestData request = context.getRequest();
        if (isStaticMemberFenced(request.memberId(), request.groupInstanceId())) {
            context.respond(Errors.FENCED_INSTANCE_ID);
        } else if (StringUtils.isEmpty(request.memberId()) || !m_members.containsKey(request.memberId())) {
            context.respond(Errors.UNKNOWN_MEMBER_ID);
        } else if (m_generationId != request.generationId()) {
            context.respond(Errors.ILLEGAL_GENERATION);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Fenced only when both ids are non-empty and the instance id belongs to a different member
     * id; e.g. instance "a" registered to "m1" and a request from "m2" is fenced.
     */
    private boolean isStaticMemberFenced(String memberId, String groupInstanceId) {
        if (m_membersByInstanceId == null || StringUtils.isEmpty(groupInstanceId) || StringUtils.isEmpty(memberId)) {
            return false;
        } else {
            Member member = m_membersByInstanceId.get(groupInstanceId);
            return member != null && !member.memberId().equals(memberId);
        }
    }

    /**
     * The rebalance and sync timers of the old state are cancelled before the switch; session
     * timers in m_hbFutures are left running.
     */
    private void updateState(GroupState state) {
        killTimeouts();
        m_lastUpdatedMs = System.currentTimeMillis();
        m_state = state;
    }

    /**********************************************************
     * Transitions
     **********************************************************/

    synchronized void transitionToEmpty(StateName expectedState) {
        // Does nothing if the group is already empty or has moved away from the state the caller
        // expected. Otherwise it stores the emptied group with an empty assignment map, which
        // matches serialize's key check because there are no members; a store failure is only
        // logged.
        if (m_state.getStateName() == StateName.EMPTY) {
            return;
        }

        if (m_state.getStateName() != expectedState) {
            return;
        }

        assert m_members.isEmpty();
        assert m_waitingMembers.isEmpty();

        updateState(new EmptyState());
        // Cleared so the next joining member reseeds the list in transitionToPrepare.
        m_commonProtocols = null;
        storeGroup(c -> {
            if (c.getStatus() != ClientResponse.SUCCESS) {
                s_logger.warn("Failed to store empty group " + m_id + ": " + c.getStatusString());
            }
        }, ImmutableMap.of());
    }

    /**
     * Sends a full snapshot to the store procedure; the assignment map must have exactly the
     * current member ids as keys.
     */
    void storeGroup(ProcedureCallback callback, Map<String, byte[]> assignments) {
        callProcedure(callback, "@StoreTopicsGroup", m_id, serialize(assignments));
    }

    /**
     * While already in REBALANCE_PREP the new member is only added, not put in the waiting set, so
     * it never delays completion. From any other state than expectedPrev the call does nothing.
     */
    synchronized void transitionToPrepare(StateName expectedPrev, Member newMember) {
        if (m_state.getStateName() == StateName.REBALANCE_PREP) {
            if (newMember != null) {
                addMember(newMember);
            }
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group " + m_id + " is already in " + StateName.REBALANCE_PREP);
            }
            return;
        }

        if (m_state.getStateName() != expectedPrev) {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug("Group " + m_id + " is already in " + StateName.REBALANCE_PREP);
            }
            return;
        }

        // if we were already in rebalance complete and there's someone waiting, respond right away
        m_members.values().forEach(m -> m.respondtoSyncRequest(Errors.REBALANCE_IN_PROGRESS));

        // Copied before newMember is added, so only previous-generation members are waited for and
        // the new member counts as already joined.
        m_waitingMembers = new HashMap<>(m_members);
        // Must come before scheduling: updateState cancels m_rebalanceTimeout, and reversing the
        // order would cancel the fresh timer.
        updateState(new RebalancePrepState());

        m_rebalanceTimeout = m_timeoutEs.schedule(
                this::rebalancePrepTimeoutTask,
                getRebalanceTimeout(newMember),
                TimeUnit.MILLISECONDS);

        if (newMember != null) {
            addMember(newMember);
            // The new member's protocol names, in its order, become the common list that later
            // joins narrow.
            m_commonProtocols = newMember.getProtocols().stream()
                    .map(JoinGroupRequestProtocol::name)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The state check covers a timer that fires after the group has already left REBALANCE_PREP,
     * since cancel(false) does not stop a started task.
     */
    private synchronized void rebalancePrepTimeoutTask() {
        if (m_state.getStateName() != StateName.REBALANCE_PREP) {
            return;
        }

        // If we missed the join from any of our members, remove them here
        new ArrayList<>(m_waitingMembers.keySet()).forEach(this::removeMember);
        m_waitingMembers.clear();

        // If every member timed out the group empties, otherwise the members that did rejoin form
        // the new generation.
        if (m_members.isEmpty()) {
            transitionToEmpty(StateName.REBALANCE_PREP);
        } else {
            transitionToComplete();
        }
    }

    /**
     * Callers reach this only in REBALANCE_PREP with members present and a non-empty common
     * protocol list.
     */
    synchronized void transitionToComplete() {
        // increment the generation
        m_generationId++;

        // The generation was bumped before any response, so join responses carry the new value and
        // later syncs, heartbeats and commits from the old generation get ILLEGAL_GENERATION.
        assert !m_commonProtocols.isEmpty();

        // select the protocol from the common set of supported protocols and choose a leader
        m_protocol = m_commonProtocols.get(0);
        // The leader is the smallest member id in sorted order.
        String leader = getLeader();
        // Descending order answers the leader, the first key, last; each member's metadata is
        // switched to the chosen protocol before the leader's member list is built.
        for (Member member : m_members.descendingMap().values()) {
            member.setMetadata(m_protocol);
            member.respondToJoinRequest(buildResponseToJoinRequest(member, leader));
            // Every member's session timer restarts with its own session timeout, replacing the
            // shorter NEW_MEMBER_TIMEOUT timer a new member may hold.
            m_state.handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
        }

        // starts sync expiration ticker (only if REBALANCE_COMPLETE)
        updateState(new RebalanceCompleteState());
        // If the group is still REBALANCE_COMPLETE after the longest session timeout, it goes back
        // to prepare; reaching STABLE cancels this through updateState.
        m_syncTimeout = m_timeoutEs.schedule(
                () -> transitionToPrepare(StateName.REBALANCE_COMPLETE, null),
                getSyncRequestTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * Only the leader's response carries the member list, with each member's metadata for
     * m_protocol, so that it can compute the assignments sent back in its sync.
     */
    private JoinGroupResponse buildResponseToJoinRequest(Member member, String leader) {
        JoinGroupResponse response = new JoinGroupResponse();
        response
            .setMemberId(member.memberId())
            .setLeader(leader)
            .setGenerationId(m_generationId)
            .setProtocolName(m_protocol);

        if (member.memberId().equals(leader)) {
            response.setMembers(ImmutableList.copyOf(m_members.values()));
        }

        return response;
    }

    /**
     * Idempotent; entering STABLE cancels the sync deadline through updateState.
     */
    synchronized void transitionToStable() {
        if (m_state.getStateName() == StateName.STABLE) {
            return;
        }

        updateState(new StableState());
    }

    /**
     * cancel(false) lets a task that is already running finish, which is why each timer task
     * re-checks the group state.
     */
    private void killTimeouts() {
        if (m_rebalanceTimeout != null) {
            m_rebalanceTimeout.cancel(false);
        }

        if (m_syncTimeout != null) {
            m_syncTimeout.cancel(false);
        }
    }

    /**********************************************************
     * Offset commit/fetch
     **********************************************************/

    synchronized void commitOffsets(RequestContext<OffsetCommitRequest> context) {
        // The current state decides whether the commit is checked against membership, queued,
        // forwarded or rejected.
        m_state.handleOffsetCommit(context);
    }

    /**
     * The rest of the request after the group fields is passed unchanged with its API version, and
     * the procedure's first result table goes back as an opaque response. The callback runs later,
     * so the update-time write re-enters the monitor; UNEXPECTED_FAILURE aborts the request
     * without a response, and other failures are translated into a protocol error.
     */
    void doCommitOffsets(RequestContext<OffsetCommitRequest> context) {
        OffsetCommitRequest request = context.getRequest();
        short version = context.getRequestHeader().requestApiVersion();

        callProcedure(new ProcedureCallback() {
            @Override
            public void clientCallback(ClientResponse clientResponse) throws Exception {
                if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                    synchronized (Group.this) {
                        m_lastUpdatedMs = System.currentTimeMillis();
                    }
                    context.respond(new OpaqueGroupResponse(ApiKeys.OFFSET_COMMIT, version, clientResponse.getResults()[0]));
                } else if (clientResponse.getStatus() == ClientResponse.UNEXPECTED_FAILURE) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("Error committing offsets: " + clientResponse.getStatusString());
                    }
                    context.abort();
                } else {
                    s_logger.warn("Failed to store offsets: " + clientResponse.getStatusString());
                    context.respond(Utils.translateClientError(clientResponse));
                }
            }
        }, "@CommitTopicsGroupOffsets", request.groupId(), version, request.remainder());
    }

    /**
     * Fetches are forwarded whatever the state, with no member or generation check; the result
     * handling mirrors doCommitOffsets but leaves m_lastUpdatedMs unchanged.
     */
    synchronized void fetchOffsets(RequestContext<OffsetFetchRequest> context) {
        OffsetFetchRequest request = context.getRequest();
        short version = context.getRequestHeader().requestApiVersion();

        callProcedure(new ProcedureCallback() {
            @Override
            public void clientCallback(ClientResponse clientResponse) throws Exception {
                if (clientResponse.getStatus() == ClientResponse.SUCCESS) {
                    context.respond(new OpaqueGroupResponse(ApiKeys.OFFSET_FETCH, version, clientResponse.getResults()[0]));
                } else if (clientResponse.getStatus() == ClientResponse.UNEXPECTED_FAILURE) {
                    if (s_logger.isDebugEnabled()) {
                        s_logger.debug("Error committing offsets: " + clientResponse.getStatusString());
                    }
                    context.abort();
                } else {
                    s_logger.warn("Failed to fetch offsets: " + clientResponse.getStatus());
                    context.respond(Utils.translateClientError(clientResponse));
                }
            }
        }, "@FetchTopicsGroupOffsets", request.groupId(), version, request.remainder());
    }

    /**********************************************************
     * Internal methods
     **********************************************************/

    synchronized Member getMember(String memberId) {
        return m_members.get(memberId);
    }

    /**
     * Every procedure call goes through the partition coordinator passed in at construction.
     */
    void callProcedure(ProcedureCallback callback, String procedureName, Object... parameters) {
        m_gpc.callProcedure(callback, procedureName, parameters);
    }

    /**
     * Keeps, in the existing order, only names the request also offers: common [range, roundrobin]
     * against an offer of [roundrobin, sticky] leaves [roundrobin]. Work is done on a copy so an
     * empty result leaves m_commonProtocols unchanged while the join gets
     * INCONSISTENT_GROUP_PROTOCOL.
     */
    private boolean setCommonProtocols(RequestContext<JoinGroupRequestData> context)  {
        assert m_commonProtocols != null;

        LinkedList<String> copy = new LinkedList<String>(m_commonProtocols);
        Iterator<String> itr = copy.iterator();
        JoinGroupRequestProtocolCollection protocols = context.getRequest().protocols();
        while (itr.hasNext()) {
            if (protocols.find(itr.next()) == null) {
                itr.remove();
            }
        }

        if (copy.isEmpty()) {
            context.respond(Errors.INCONSISTENT_GROUP_PROTOCOL);
            return false;
        }

        m_commonProtocols = copy;

        return true;
    }

    /**
     * Must mirror serialize field for field. Member.serializedSize leaves out the assignment,
     * which is counted separately from the map; a total that is too small makes ByteBuffer writes
     * throw BufferOverflowException.
     */
    private int serializedSize(Map<String, byte[]> assignments) {
        return SerializationHelper.calculateSerializedSize(m_id)
                + Long.BYTES
                + Integer.BYTES
                + SerializationHelper.calculateSerializedSize(getLeader())
                + SerializationHelper.calculateSerializedSize(m_protocol)
                + Integer.BYTES
                + m_members.values().stream()
                    .mapToInt(Member::serializedSize)
                    .sum()
                + assignments.values().stream()
                     .mapToInt(SerializationHelper::calculateSerializedSize)
                    .sum();
    }

    /**
     * The assignment for each member is written right after that member's fields, which is where
     * Member.deserialize reads it back.
     */
    private byte[] serialize(Map<String, byte[]> assignments) {
        assert m_members.keySet().equals(assignments.keySet());

        ByteBuffer buffer = ByteBuffer.allocate(serializedSize(assignments));
        SerializationHelper.writeString(m_id, buffer);
        // Milliseconds widen to microseconds, e.g. 1_234 ms becomes 1_234_000 µs.
        buffer.putLong(TimeUnit.MILLISECONDS.toMicros(m_lastUpdatedMs));
        buffer.putInt(m_generationId);
        SerializationHelper.writeString(getLeader(), buffer);
        SerializationHelper.writeString(m_protocol, buffer);
        buffer.putInt(m_members.size());
        for (Member member : m_members.values()) {
            member.serialize(buffer);
            SerializationHelper.writeVarbinary(assignments.get(member.memberId()), buffer);
        }

        // The buffer is allocated at exactly the computed size, so its backing array is the
        // complete snapshot.
        return buffer.array();
    }

    /**
     * A static member overwrites any earlier entry for the same instance id.
     */
    private void addMember(Member member) {
        m_members.put(member.memberId(), member);
        if (member.hasGroupInstanceId()) {
            if (m_membersByInstanceId == null) {
                m_membersByInstanceId = new HashMap<>();
            }
            m_membersByInstanceId.put(member.groupInstanceId(), member);
        }
    }

    /**
     * An unknown id returns null and changes nothing; a known member also loses its waiting entry,
     * session timer and instance-id entry.
     */
    private Member removeMember(String memberId) {
        Member member = m_members.remove(memberId);
        if (member != null) {
            m_waitingMembers.remove(memberId);

            ScheduledFuture<?> hbTimeout = m_hbFutures.remove(memberId);
            if (hbTimeout != null) {
                hbTimeout.cancel(false);
            }

            if (member.hasGroupInstanceId()) {
                m_membersByInstanceId.remove(member.groupInstanceId());
            }
        }
        return member;
    }

    /**
     * Returns false when the request has no instance id or no static member was ever registered,
     * so only an instance id absent from an existing map counts.
     */
    private boolean isInstanceIdNotRegistered(String groupInstanceId) {
        if (StringUtils.isEmpty(groupInstanceId)) {
            return false;
        } else {
            return m_membersByInstanceId != null && !m_membersByInstanceId.containsKey(groupInstanceId);
        }
    }

    /**
     * Applies only when the new member's instance id is registered to a different member id; the
     * old member is removed, which cancels its session timer, and the new one takes its place
     * without a rebalance.
     */
    boolean possiblyReplaceStaticMember(Member newMember) {
        Member currentMember = null;
        if (m_membersByInstanceId != null && newMember.hasGroupInstanceId()) {
            currentMember = m_membersByInstanceId.get(newMember.groupInstanceId());
        }
        if (currentMember != null && !currentMember.memberId().equals(newMember.memberId())) {
            s_logger.info("Replacing current static member " + currentMember.memberId() + " with new member " + newMember.memberId() + " for instanceId " + newMember.groupInstanceId());
            removeMember(currentMember.memberId());
            // Hands the old assignment to the new member and answers the old member's pending join
            // and sync with FENCED_INSTANCE_ID.
            currentMember.fenceAndReassign(newMember);
            addMember(newMember);
            return true;
        }

        return false;
    }

    /**
     * Null for an empty group.
     */
    private String getLeader() {
        Map.Entry<String, Member> leader = m_members.firstEntry();
        return (leader == null) ? null : leader.getKey();
    }

    /**
     * Waiting members are shown only as a count.
     */
    @Override
    public String toString() {
        return "Group [id=" + m_id + ", generationId=" + m_generationId
                + ", members=" + m_members + ", waitingMembers=" + m_waitingMembers.size()
                + ", commonProtocols=" + m_commonProtocols + ", protocol=" + m_protocol
                + ", state=" + m_state + ", lastUpdated=" + m_lastUpdatedMs + "]";
    }

    /**
     * Holds the default handlers: sync answers REBALANCE_IN_PROGRESS, leave removes the member,
     * and a valid commit refreshes the session timer before being forwarded. Each state overrides
     * what differs.
     */
    private abstract class GroupState {
        GroupState() {
            if (s_logger.isDebugEnabled()) {
                s_logger.debug(String.format("Creating state %s for group %s", this, m_id));
            }
        }

        protected abstract StateName getStateName();

        protected abstract void handleJoin(RequestContext<JoinGroupRequestData> context);

        protected void handleSync(RequestContext<SyncGroupRequestData> syncRequest) {
            syncRequest.respond(Errors.REBALANCE_IN_PROGRESS);
        }

        /**
         * The member is removed and the group transitioned before the leave is answered with
         * success.
         */
        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveContext) {
            handleLeave(leaveContext.getRequest().memberId());
            leaveContext.respond(new LeaveGroupResponse());
        }

        /**
         * The current state name is passed as the expected one, so the transition always applies;
         * in REBALANCE_PREP transitionToPrepare only adds nothing and returns.
         */
        protected void handleLeave(String memberId) {
            removeMember(memberId);

            if (m_members.isEmpty()) {
                transitionToEmpty(getStateName());
            } else {
                transitionToPrepare(getStateName(), null);
            }
        }

        /**
         * Validation guarantees the member exists. The timer is refreshed only in REBALANCE_PREP
         * and STABLE; in REBALANCE_COMPLETE the timers set in transitionToComplete and the sync
         * deadline govern. REBALANCE_IN_PROGRESS tells the client to rejoin or sync.
         */
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            String memberId = hbContext.getRequest().memberId();
            if (this.getStateName() == StateName.REBALANCE_PREP || this.getStateName() == StateName.STABLE) {
                handleHeartbeat(memberId, m_members.get(memberId).sessionTimeoutMs());
            }
            if (this.getStateName() == StateName.REBALANCE_PREP || this.getStateName() == StateName.REBALANCE_COMPLETE) {
                hbContext.respond(Errors.REBALANCE_IN_PROGRESS);
            } else {
                hbContext.respond(new HeartbeatResponse());
            }
        }

        /**
         * Any earlier timer for the id is cancelled first, so a member never holds two; on expiry
         * the member leaves through the synchronized leaveGroup(String).
         */
        protected void handleHeartbeat(String memberId, long timeoutMs) {
            ScheduledFuture<?> hbFuture = m_hbFutures.remove(memberId);
            if (hbFuture != null) {
                hbFuture.cancel(false);
            }

            m_hbFutures.put(
                    memberId,
                    m_timeoutEs.schedule(
                            new Runnable() {
                                @Override
                                public void run() {
                                    leaveGroup(memberId);
                                }
                            },
                            timeoutMs,
                            TimeUnit.MILLISECONDS));
        }

        /**
         * Shared by REBALANCE_COMPLETE and STABLE. A known member with unchanged protocols just
         * gets its join response again; the leader rejoining while STABLE or a changed protocol
         * list removes it and starts a rebalance.
         */
        protected void handleJoinAfterRebalanceComplete(RequestContext<JoinGroupRequestData> context) {
            if (!setCommonProtocols(context)) {
                return;
            }

            JoinGroupRequestData request = context.getRequest();
            Member currentMember = null;
            boolean isNewMember = StringUtils.isEmpty(request.memberId());
            if (!isNewMember) {
                currentMember = m_members.get(request.memberId());
            }
            if (currentMember != null) {
                if (getStateName() == StateName.STABLE && getLeader().equals(currentMember.memberId())
                        || !currentMember.protocolsMatch(request.protocols())) {
                    removeMember(request.memberId());
                } else {
                    // Answers through this request's context with the current generation and
                    // leader; no rebalance is started.
                    context.respond(buildResponseToJoinRequest(currentMember, getLeader()));
                    return;
                }
            }

            // at this point any current member has been removed, and we are either adding a new member
            // or replacing a static member
            Member newMember = Member.create(context);
            // Captured before any static replacement can change the smallest member id.
            String origLeader = getLeader();
            if (currentMember == null && possiblyReplaceStaticMember(newMember)) {
                // If we replaced a static member, we should just respond via the new member at this point,
                // b/c it's not really new, but we never want to tear down the group for it
                newMember.setMetadata(m_protocol);
                // With no rebalance to store the group later, a STABLE group is stored now with
                // every member's current assignment, including the one the new member inherited.
                if (this.getStateName() == StateName.STABLE) {
                    storeGroup(r -> {
                        if (r.getStatus() != ClientResponse.SUCCESS) {
                            s_logger.warn("Failed to store group \"" + m_id + "\" with new static member: " + newMember);
                        }
                    }, m_members.values().stream()
                            .collect(Collectors.toMap(JoinGroupResponseData.JoinGroupResponseMember::memberId,
                                    Member::getAssignments)));
                }
                // A STABLE group reports the leader from before the replacement; otherwise the
                // current leader is reported.
                newMember.respondToJoinRequest(buildResponseToJoinRequest(newMember,
                        (getStateName() == StateName.STABLE) ? origLeader : getLeader()));
            } else {
                // The join response is held in the member and sent by transitionToComplete, so the
                // request is paused until then.
                transitionToPrepare(getStateName(), newMember);
                context.processingPaused();
            }

            if (isNewMember) {
                // A member joining without an id gets a NEW_MEMBER_TIMEOUT session timer until
                // transitionToComplete restarts it with its own timeout.
                handleHeartbeat(newMember.memberId(), m_configuration.get().getConfigValue(Entry.NEW_MEMBER_TIMEOUT).intValue());
            }
        }

        protected void handleOffsetCommit(
                RequestContext<OffsetCommitRequest> context) {
            OffsetCommitRequest request = context.getRequest();
            String memberId = request.memberId();
            Member member;
            if (isStaticMemberFenced(memberId, request.groupInstanceId())) {
                context.respond(Errors.FENCED_INSTANCE_ID);
            } else if ((member = m_members.get(memberId)) == null) {
                context.respond(Errors.UNKNOWN_MEMBER_ID);
            } else if (request.generationId() != m_generationId) {
                context.respond(Errors.ILLEGAL_GENERATION);
            } else {
                // A valid commit counts as a heartbeat.
                handleHeartbeat(memberId, member.sessionTimeoutMs());
                doCommitOffsets(context);
            }
        }

        public String toString() {
            return getStateName().name();
        }
    }

    private class EmptyState extends GroupState {

        EmptyState() {
        }

        @Override
        protected StateName getStateName() {
            return StateName.EMPTY;
        }

        /**
         * Validation has already run; the first member starts a rebalance with an empty waiting
         * set, so the rebalance ends when the rebalance timer fires.
         */
        protected void handleJoin(RequestContext<JoinGroupRequestData> context) {
            assert m_members.isEmpty();

            Member member = Member.create(context);

            transitionToPrepare(StateName.EMPTY, member);
        }

        /**
         * Leave and heartbeat validation both require a known member id, and an empty group has
         * none.
         */
        @Override
        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveRequest) {
            assert false;
        }

        @Override
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            assert false;
        }

        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            // Only commits with a negative generation to a group that has never rebalanced
            // (generation 0) are accepted; after any rebalance the generation is positive and such
            // commits get UNKNOWN_MEMBER_ID.
            if (context.getRequest().generationId() < 0 && m_generationId == 0) {
                // A null queue means a restored group or a store already done, so the commit goes
                // straight through.
                if (m_deferredCommits == null) {
                    doCommitOffsets(context);
                } else {
                    m_deferredCommits.add(context);
                }

                // The first accepted commit of a standalone group stores the group; later commits
                // keep queuing while m_storeOnCommit is false and the queue is non-null.
                if (m_storeOnCommit) {
                    m_storeOnCommit = false;
                    storeGroup(r -> {
                        synchronized(Group.this) {
                            if (r.getStatus() == ClientResponse.SUCCESS) {
                                // On success the queued commits are forwarded in arrival order and
                                // the queue is dropped, so later commits go direct.
                                m_deferredCommits.forEach(Group.this::doCommitOffsets);
                                m_deferredCommits = null;
                            } else {
                                // On failure the flag is rearmed so the next commit retries the
                                // store, and every queued commit is answered with the translated
                                // error.
                                m_storeOnCommit = true;
                                Errors error = Utils.translateClientError(r);
                                for (RequestContext<OffsetCommitRequest> c = m_deferredCommits.poll(); c != null ; c = m_deferredCommits.poll()) {
                                    c.respond(error);
                                }
                            }
                        }
                    }, ImmutableMap.of());
                }
            } else {
                context.respond(Errors.UNKNOWN_MEMBER_ID);
            }
        }
    }

    private class RebalancePrepState extends GroupState {

        RebalancePrepState() {
        }

        @Override
        protected StateName getStateName() {
            return StateName.REBALANCE_PREP;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> context) {
            if (!setCommonProtocols(context)) {
                return;
            }

            Member member = Member.create(context);
            // if we are waiting on any members, remove member here -- we treat this coming back as a rejoin
            boolean wasWaiting = !m_waitingMembers.isEmpty();
            m_waitingMembers.remove(member.memberId());

            // A static member rejoining under a new id replaces the old one instead of being added
            // alongside it.
            if (!possiblyReplaceStaticMember(member)) {
                addMember(member);
            }
            if (wasWaiting && m_waitingMembers.isEmpty()) {
                transitionToComplete();
            } else if (StringUtils.isEmpty(context.getRequest().memberId())) {
                // Only members that joined without an id get the short NEW_MEMBER_TIMEOUT timer.
                handleHeartbeat(member.memberId(), m_configuration.get().getConfigValue(Entry.NEW_MEMBER_TIMEOUT).intValue());
            }
        }
    }

    private class RebalanceCompleteState extends GroupState {
        RebalanceCompleteState() {
        }

        @Override
        protected StateName getStateName() {
            return StateName.REBALANCE_COMPLETE;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> context) {
            handleJoinAfterRebalanceComplete(context);
        }

        /**
         * setOutstandingSync answers at once only if the member already holds an assignment;
         * otherwise the sync waits for the leader's assignments.
         */
        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> context) {
            SyncGroupRequestData request = context.getRequest();
            Member member = m_members.get(request.memberId());

            member.setOutstandingSync(context);
            if (request.memberId().equals(getLeader())) {
                // Paused join and sync requests of every member are resumed once the leader syncs.
                m_members.values().forEach(Member::resumeRequestTimer);
                // Missing members are filled in with empty arrays, so the keys match the member
                // ids that serialize asserts on.
                Map<String, byte[]> assignments = getAssignments(request.assignments());
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Received sync request for %s from %s with assignments: %s",
                                                 m_id, request.memberId(), assignments));
                }

                // Captured so the callback ignores a result that arrives after a new rebalance
                // started or the group died.
                int currentGenerationId = m_generationId;
                storeGroup(r -> {
                    synchronized(Group.this) {
                        if (m_state.getStateName() != StateName.REBALANCE_COMPLETE
                                || currentGenerationId != m_generationId) {
                            return;
                        }
                        if (r.getStatus() == ClientResponse.SUCCESS) {
                            for (Member m : m_members.values()) {
                                byte[] assignment = assignments.get(m.memberId());
                                // Each member's pending sync is answered with its assignment and
                                // its session timer restarted before the group goes STABLE.
                                m.notifyOfAssignment(assignment);
                                handleHeartbeat(m.memberId(), m.sessionTimeoutMs());
                            }
                            transitionToStable();
                        } else {
                            // On a store failure every pending sync gets the translated error and
                            // a new rebalance begins.
                            m_members.values().forEach(m -> m.respondtoSyncRequest(Utils.translateClientError(r)));
                            transitionToPrepare(getStateName(), null);
                        }
                    }
                }, assignments);
            } else {
                if (s_logger.isDebugEnabled()) {
                    s_logger.debug(String.format("Recieved sync request for %s from %s", m_id, request.memberId()));
                }
                // A non-leader's sync stays paused until the leader's store answers it.
                context.processingPaused();
            }
        }

        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            // Commits are refused until the new generation's assignments are stored.
            context.respond(Errors.REBALANCE_IN_PROGRESS);
        }

        /**
         * Collectors.toMap throws IllegalStateException on a duplicate member id. E.g. members {a,
         * b, c} with assignments for a and b give c an empty array.
         */
        private Map<String, byte[]> getAssignments(List<SyncGroupRequestAssignment> requestAssignments) {
            Map<String, byte[]> assignments = requestAssignments.stream()
                    .collect(Collectors.toMap(
                            SyncGroupRequestAssignment::memberId,
                            SyncGroupRequestAssignment::assignment));

            m_members.keySet().stream()
                .filter(e -> !assignments.containsKey(e))
                .forEach(e -> assignments.put(e, new byte[] {}));

            return assignments;
        }
    }

    private class StableState extends GroupState {
        StableState() {
        }

        @Override
        protected StateName getStateName() {
            return StateName.STABLE;
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> context) {
            handleJoinAfterRebalanceComplete(context);
        }

        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> context) {
            SyncGroupRequestData request = context.getRequest();
            Member member = m_members.get(request.memberId());

            // A STABLE member already holds its stored assignment, so the sync is answered at
            // once.
            member.setOutstandingSync(context);
            assert member.m_assignment != null;

            // A sync also counts as a heartbeat.
            handleHeartbeat(member.memberId(), member.sessionTimeoutMs());
        }
    }

    private class DeadState extends GroupState {

        DeadState() {
        }

        @Override
        protected Group.StateName getStateName() {
            return StateName.DEAD;
        }

        @Override
        protected void handleHeartbeat(RequestContext<HeartbeatRequestData> hbContext) {
            // A dead group rejects every request with NOT_COORDINATOR.
            hbContext.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleJoin(RequestContext<JoinGroupRequestData> joinRequest) {
            joinRequest.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleSync(RequestContext<SyncGroupRequestData> syncRequest) {
            syncRequest.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleLeave(RequestContext<LeaveGroupRequestData> leaveContext) {
            leaveContext.respond(Errors.NOT_COORDINATOR);
        }

        @Override
        protected void handleLeave(String memberId) {
            // A dead group never changes state again, so heartbeat expiry is ignored.
        }

        @Override
        protected void handleOffsetCommit(RequestContext<OffsetCommitRequest> context) {
            context.respond(Errors.NOT_COORDINATOR);
        }
    }

    /**
     * Extends the join-response member type so the member list can be put directly into the
     * leader's join response. It also carries the member's pending join and sync, offered
     * protocols, assignment and timeouts.
     */
    static class Member extends JoinGroupResponseData.JoinGroupResponseMember {

        // the outstanding requests are transient and are used only for the current group rebalance operation
        private RequestContext<SyncGroupRequestData> m_outstandingSync;
        /**
         * Each pending request is answered at most once and then cleared.
         */
        private RequestContext<JoinGroupRequestData> m_outstandingJoin;
        /**
         * Taken from the join request, or for a restored member a one-entry collection built by
         * setCommonProtocolName.
         */
        private JoinGroupRequestProtocolCollection m_protocols;
        /**
         * Null until the member first receives an assignment; used to answer syncs and handed to a
         * static member that replaces this one.
         */
        private byte[] m_assignment;
        private int m_sessionTimeoutMs;
        private int m_rebalanceTimeoutMs;

        /**
         * Field order mirrors serialize, followed by the assignment the Group writes after each
         * member.
         */
        static Member deserialize(ByteBuf buffer, String protocol) throws IOException {
            String memberId = SerializationHelper.getString(buffer);
            int sessionTimeout = buffer.readInt();
            int rebalanceTimeout = buffer.readInt();
            String groupInstanceId = SerializationHelper.getString(buffer);
            byte[] metadata = SerializationHelper.getVarbinary(buffer);
            byte[] assignment = SerializationHelper.getVarbinary(buffer);

            return create(memberId, sessionTimeout, rebalanceTimeout, groupInstanceId, metadata, assignment)
                    .setCommonProtocolName(protocol);
        }

        /**
         * Each request-created member holds its join request until transitionToComplete or a
         * replacement answers it.
         */
        static Member create(RequestContext<JoinGroupRequestData> context) {
            Member member = new Member();
            JoinGroupRequestData request = context.getRequest();
            String memberId = request.memberId();
            member
                .setSessionTimeoutMs(request.sessionTimeoutMs())
                .setRebalanceTimeoutMs(request.rebalanceTimeoutMs())
                .setOutstandingJoin(context)
                .setMemberId(StringUtils.isEmpty(memberId) ? UUID.randomUUID().toString() : memberId)
                .setGroupInstanceId(request.groupInstanceId());

            return member;
        }

        /**
         * Used for restored members, which have no pending request and no protocol list until
         * setCommonProtocolName.
         */
        static Member create(
                String memberId,
                int sessionTimeout,
                int rebalanceTimeout,
                String groupInstanceId,
                byte[] metadata,
                byte[] assignment) {
            Member member = new Member();
            member
                .setSessionTimeoutMs(sessionTimeout)
                .setRebalanceTimeoutMs(rebalanceTimeout)
                .setAssignment(assignment)
                .setMemberId(memberId)
                .setGroupInstanceId(groupInstanceId)
                .setMetadata(metadata);

            return member;
        }

        /**
         * checkState throws IllegalStateException if protocols are already set, so this works only
         * on members built by the restoring create, whose stored metadata becomes that of the
         * single protocol.
         */
        Member setCommonProtocolName(String commonProtocol) {
            Preconditions.checkState(m_protocols == null);
            m_protocols = new JoinGroupRequestProtocolCollection(1);
            m_protocols.add(
                    new JoinGroupRequestProtocol()
                        .setName(commonProtocol)
                        .setMetadata(metadata()));

            return this;
        }

        /**
         * Picks the metadata this member sent for the chosen protocol; the member must list that
         * protocol by name.
         */
        Member setMetadata(String name) {
            setMetadata(m_protocols.find(name).metadata());

            return this;
        }

        int sessionTimeoutMs() {
            return m_sessionTimeoutMs;
        }

        int rebalanceTimeoutMs() {
            return m_rebalanceTimeoutMs;
        }

        Member setSessionTimeoutMs(int sessionTimeoutMs) {
            this.m_sessionTimeoutMs = sessionTimeoutMs;
            return this;
        }

        Member setRebalanceTimeoutMs(int rebalanceTimeoutMs) {
            this.m_rebalanceTimeoutMs = rebalanceTimeoutMs;
            return this;
        }

        /**
         * Also records the offered protocols, which later joins compare against in protocolsMatch.
         */
        Member setOutstandingJoin(RequestContext<JoinGroupRequestData> outstandingJoin) {
            this.m_outstandingJoin = outstandingJoin;
            this.m_protocols = outstandingJoin.getRequest().protocols();
            return this;
        }

        /**
         * Stores the sync and answers it at once if an assignment is already known.
         */
        Member setOutstandingSync(RequestContext<SyncGroupRequestData> outstandingSync) {
            this.m_outstandingSync = outstandingSync;
            respondtoSyncRequest(Errors.NONE);
            return this;
        }

        byte[] getAssignments() {
            return m_assignment;
        }

        JoinGroupRequestProtocolCollection getProtocols() {
            return m_protocols;
        }

        boolean hasGroupInstanceId() {
            return StringUtils.isNotEmpty(groupInstanceId());
        }

        /**
         * Called when the group dies; only requests still pending are answered.
         */
        void groupMarkedDead() {
            respondToJoinRequest(Errors.NOT_COORDINATOR);
            respondtoSyncRequest(Errors.NOT_COORDINATOR);
        }

        /**
         * A no-op when nothing is pending, so repeated answers are harmless.
         */
        void respondToJoinRequest(Errors error) {
            if (m_outstandingJoin != null) {
                m_outstandingJoin.respond(error);
                m_outstandingJoin = null;
            }
        }

        void respondToJoinRequest(JoinGroupResponse response) {
            if (m_outstandingJoin != null) {
                m_outstandingJoin.respond(response);
                m_outstandingJoin = null;
            }
        }

        void respondtoSyncRequest(Errors error) {
            if (m_assignment != null || error != Errors.NONE) {
                // without an assignment only errors are sent now; success waits for notifyOfAssignment
                respondWithAssignmentInternal(error);
            }
        }

        /**
         * Records the new assignment before answering, so the pending sync receives it.
         */
        void notifyOfAssignment(byte[] assignment) {
            setAssignment(assignment);
            respondWithAssignmentInternal(Errors.NONE);
        }

        /**
         * Must run before the old member's pending requests are lost, because it answers them with
         * FENCED_INSTANCE_ID.
         */
        void fenceAndReassign(Member newMember) {
            newMember.setAssignment(m_assignment);
            respondToJoinRequest(Errors.FENCED_INSTANCE_ID);
            respondtoSyncRequest(Errors.FENCED_INSTANCE_ID);
        }

        private Member setAssignment(byte[] assignment) {
            this.m_assignment = assignment;
            return this;
        }

        /**
         * A NONE result carries the current assignment; any other result is sent as the error, and
         * the pending sync is cleared either way.
         */
        private void respondWithAssignmentInternal(Errors error) {
            if (m_outstandingSync != null) {
                if (error == Errors.NONE) {
                    SyncGroupResponse response = new SyncGroupResponse();
                    response.setAssignment(m_assignment);
                    m_outstandingSync.respond(response);
                } else {
                    m_outstandingSync.respond(error);
                }
                m_outstandingSync = null;
            }
        }

        /**
         * The collections are compared with equals, so any change in the offered protocols counts
         * as a mismatch.
         */
        boolean protocolsMatch(JoinGroupRequestProtocolCollection protocols) {
            return m_protocols.equals(protocols);
        }

        /**
         * The assignment is excluded because the Group counts and writes it separately from its
         * assignment map.
         */
        int serializedSize() {
            return SerializationHelper.calculateSerializedSize(memberId())
                    + Integer.BYTES
                    + Integer.BYTES
                    + SerializationHelper.calculateSerializedSize(groupInstanceId())
                    + SerializationHelper.calculateSerializedSize(metadata());
        }

        void serialize(ByteBuffer buffer) {
            SerializationHelper.writeString(memberId(), buffer);
            buffer.putInt(m_sessionTimeoutMs);
            buffer.putInt(m_rebalanceTimeoutMs);
            SerializationHelper.writeString(groupInstanceId(), buffer);
            SerializationHelper.writeVarbinary(metadata(), buffer);
        }

        @Override
        public String toString() {
            return super.toString() + " [hasOutstandingSync=" + (m_outstandingSync != null)
                    + ", hasOutstandingJoin=" + (m_outstandingJoin != null)
                    + ", protocols=" + m_protocols
                    + ", hasAssignment=" + (m_assignment != null)
                    + ", sessionTimeoutMs=" + m_sessionTimeoutMs
                    + ", rebalanceTimeoutMs=" + m_rebalanceTimeoutMs
                    + "]";
        }

        /**
         * Calls processingResumed on whichever of the pending join and sync contexts exist.
         */
        void resumeRequestTimer() {
            resumeRequestTimer(m_outstandingJoin);
            resumeRequestTimer(m_outstandingSync);
        }

        private void resumeRequestTimer(RequestContext<?> context) {
            if (context != null) {
                context.processingResumed();
            }
        }

    }
}
