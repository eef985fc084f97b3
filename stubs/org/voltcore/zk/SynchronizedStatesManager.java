// Stands in for the host server's synchronized states manager: state machines that share an agreed
// state, a distributed lock, proposals voted by the other members and tasks every member answers.
// The managers of one process with the same root and name in one ZooKeeper form one group (a
// member per manager); the group is named by a node made in ZooKeeper. Each manager runs its
// instances' callbacks on its own thread, never in the caller's stack. A proposal succeeds at once
// when no other member has to vote; the lock is freed when the holder's proposal or task resolves.
// A task's answers go to every member as a list, or, for a correlated task, by member name. Buffers
// are kept as the coordination service would: their bytes from 0 to the limit. A manager shut down
// takes its instances out of their groups.
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;

public class SynchronizedStatesManager {
    private static final VoltLogger s_log = new VoltLogger("HOST");
    /**
     * This stub keeps each group's agreed state, lock queue, votes and task answers only in this
     * static map, so ZooKeeper holds just the group's name node, unlike the real manager, which
     * keeps them as ZooKeeper nodes so that members in other processes can take part.
     */
    private static final Map<String, Map<String, InstanceGroup>> s_groups = new HashMap<>();
    private static final AtomicInteger s_memberSequence = new AtomicInteger();

    /** The members of one state machine instance name, and what they agreed. */
    private static class InstanceGroup {
        final List<StateMachineInstance> m_members = new ArrayList<>();
        ByteBuffer m_agreedState;
        StateMachineInstance m_lockHolder;
        final Deque<StateMachineInstance> m_lockQueue = new ArrayDeque<>();
        // the proposal being voted
        StateMachineInstance m_proposer;
        ByteBuffer m_proposedState;
        final Set<StateMachineInstance> m_votesPending = new HashSet<>();
        boolean m_allYes;
        // the task being answered
        StateMachineInstance m_taskInitiator;
        ByteBuffer m_task;
        boolean m_correlated;
        Map<String, ByteBuffer> m_taskResults;
        final Set<StateMachineInstance> m_resultsPending = new HashSet<>();
    }

    private final String m_groupKey;
    private final String m_memberName;
    private final ExecutorService m_callbackThread;
    private final List<StateMachineInstance> m_instances = new ArrayList<>();

    public SynchronizedStatesManager(ZooKeeper zk, String rootPath, String ssmName, String memberId, int stateMachineCount)
            throws KeeperException, InterruptedException {
        // This stub ignores stateMachineCount, unlike the real manager, which expects that many
        // instances to register before the member joins its groups.
        this(zk, rootPath, ssmName, memberId);
    }

    public SynchronizedStatesManager(ZooKeeper zk, String rootPath, String ssmName, String memberId)
            throws KeeperException, InterruptedException {
        ZKUtil.addIfMissing(zk, rootPath, CreateMode.PERSISTENT, null);
        String ssmRoot = ZKUtil.joinZKPath(rootPath, ssmName);
        ZKUtil.addIfMissing(zk, ssmRoot, CreateMode.PERSISTENT, null);
        // the group is named in ZooKeeper, so managers sharing a ZooKeeper share a group
        String groupPath = ZKUtil.joinZKPath(ssmRoot, "group");
        ZKUtil.addIfMissing(zk, groupPath, CreateMode.PERSISTENT,
                java.util.UUID.randomUUID().toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        m_groupKey = new String(zk.getData(groupPath, false, null), java.nio.charset.StandardCharsets.UTF_8);
        m_memberName = String.format("%s_%010d", memberId, s_memberSequence.incrementAndGet());
        m_callbackThread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SSM " + ssmName + " " + memberId);
            t.setDaemon(true);
            return t;
        });
    }

    private void post(StateMachineInstance instance, Runnable callback) {
        m_callbackThread.execute(() -> {
            try {
                callback.run();
            } catch (Throwable t) {
                instance.m_log.error("State machine callback failed", t);
                instance.notifyOfStateMachineReset(true);
            }
        });
    }

    /** What the coordination service would keep of a buffer: its bytes from 0 to its limit. */
    private static ByteBuffer copy(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        ByteBuffer d = b.duplicate();
        d.position(0);
        ByteBuffer stored = ByteBuffer.allocate(d.remaining());
        stored.put(d).flip();
        return stored;
    }

    /** Takes this manager's instances out of their groups, then stops its callback thread. */
    public ListenableFuture<?> shutdownSynchronizedStatesManagerAsync() {
        List<StateMachineInstance> instances;
        synchronized (m_instances) {
            instances = new ArrayList<>(m_instances);
            m_instances.clear();
        }
        for (StateMachineInstance instance : instances) {
            instance.leave();
        }
        m_callbackThread.shutdown();
        return Futures.immediateFuture(null);
    }

    public abstract class StateMachineInstance {
        protected final VoltLogger m_log;
        private final String m_instanceName;
        private InstanceGroup m_group;

        public StateMachineInstance(String instanceName, VoltLogger log) {
            m_instanceName = instanceName;
            m_log = log;
        }

        public StateMachineInstance() {
            this("", s_log);
        }

        private SynchronizedStatesManager manager() {
            return SynchronizedStatesManager.this;
        }

        protected abstract String stateToString(ByteBuffer state);
        protected abstract void setInitialState(ByteBuffer currentAgreedState);
        protected abstract void lockRequestCompleted();
        protected abstract void stateChangeProposed(ByteBuffer proposedState);
        protected abstract void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success);

        protected String taskToString(ByteBuffer task) {
            return "";
        }

        protected String taskResultToString(ByteBuffer task, ByteBuffer taskResult) {
            return "";
        }

        protected void membershipChanged(Set<String> addedMembers, Set<String> removedMembers) {}

        protected void taskRequested(ByteBuffer proposedTask) {}

        protected void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, List<ByteBuffer> results) {}

        /** A correlated task's answers, by member name. */
        protected void correlatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, Map<String, ByteBuffer> results) {}

        protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
            return null;
        }

        public ListenableFuture<?> registerStateMachineWithManagerAsync(ByteBuffer initialState) {
            try {
                registerStateMachineWithManager(initialState);
                return Futures.immediateFuture(null);
            } catch (InterruptedException e) {
                return Futures.immediateFailedFuture(e);
            }
        }

        /** Joins the group; setInitialState gets the agreed state (this one if none was agreed yet). */
        protected void registerStateMachineWithManager(ByteBuffer initialState) throws InterruptedException {
            synchronized (m_instances) {
                m_instances.add(this);
            }
            synchronized (s_groups) {
                m_group = s_groups.computeIfAbsent(m_groupKey, k -> new HashMap<>())
                        .computeIfAbsent(m_instanceName, k -> new InstanceGroup());
                if (m_group.m_agreedState == null) {
                    m_group.m_agreedState = copy(initialState);
                }
                final ByteBuffer agreed = copy(m_group.m_agreedState);
                m_group.m_members.add(this);
                post(this, () -> setInitialState(agreed));
                for (StateMachineInstance other : m_group.m_members) {
                    if (other != this) {
                        other.manager().post(other, () -> other.membershipChanged(
                                Collections.singleton(m_memberName), Collections.emptySet()));
                    }
                }
            }
        }

        /** Leaves the group: the others are told, the lock is freed, a round under way no longer
         *  waits for this member. */
        void leave() {
            synchronized (s_groups) {
                if (m_group == null || !m_group.m_members.remove(this)) {
                    return;
                }
                m_group.m_lockQueue.remove(this);
                for (StateMachineInstance other : m_group.m_members) {
                    other.manager().post(other, () -> other.membershipChanged(
                            Collections.emptySet(), Collections.singleton(m_memberName)));
                }
                if (m_group.m_votesPending.remove(this) && m_group.m_votesPending.isEmpty() && m_group.m_proposer != null) {
                    resolveProposal();
                } else if (m_group.m_resultsPending.remove(this) && m_group.m_resultsPending.isEmpty()
                        && m_group.m_taskInitiator != null) {
                    resolveTask();
                } else if (m_group.m_proposer != this && m_group.m_taskInitiator != this) {
                    releaseLock();
                }
            }
        }

        protected Set<String> getCurrentMembers() {
            synchronized (s_groups) {
                Set<String> names = new HashSet<>();
                for (StateMachineInstance member : m_group.m_members) {
                    names.add(member.manager().m_memberName);
                }
                return names;
            }
        }

        /** True when granted now; else lockRequestCompleted is called once it is granted. */
        protected boolean requestLock() {
            synchronized (s_groups) {
                if (m_group.m_lockHolder == null || m_group.m_lockHolder == this) {
                    m_group.m_lockHolder = this;
                    return true;
                }
                if (!m_group.m_lockQueue.contains(this)) {
                    m_group.m_lockQueue.add(this);
                }
                return false;
            }
        }

        protected void cancelLockRequest() {
            synchronized (s_groups) {
                m_group.m_lockQueue.remove(this);
                releaseLock();
            }
        }

        protected boolean holdingDistributedLock() {
            synchronized (s_groups) {
                return m_group.m_lockHolder == this;
            }
        }

        private void releaseLock() {
            // called with s_groups held
            if (m_group.m_lockHolder != this) {
                return;
            }
            StateMachineInstance next = m_group.m_lockQueue.poll();
            m_group.m_lockHolder = next;
            if (next != null) {
                next.manager().post(next, next::lockRequestCompleted);
            }
        }

        /** The lock holder proposes; the other members vote in stateChangeProposed. */
        protected void proposeStateChange(ByteBuffer proposedState) {
            synchronized (s_groups) {
                m_group.m_proposer = this;
                m_group.m_proposedState = copy(proposedState);
                m_group.m_allYes = true;
                m_group.m_votesPending.clear();
                m_group.m_votesPending.addAll(m_group.m_members);
                m_group.m_votesPending.remove(this);
                if (m_group.m_votesPending.isEmpty()) {
                    resolveProposal();
                    return;
                }
                for (StateMachineInstance other : m_group.m_members) {
                    if (other != this) {
                        final ByteBuffer state = copy(proposedState);
                        other.manager().post(other, () -> other.stateChangeProposed(state));
                    }
                }
            }
        }

        /** A member's vote on the proposal it was shown. */
        protected void requestedStateChangeAcceptable(boolean acceptable) {
            synchronized (s_groups) {
                if (m_group.m_proposer == null) {
                    m_log.warn("Vote without a pending proposal");
                    return;
                }
                if (!m_group.m_votesPending.remove(this)) {
                    return;
                }
                m_group.m_allYes &= acceptable;
                if (m_group.m_votesPending.isEmpty()) {
                    resolveProposal();
                }
            }
        }

        private void resolveProposal() {
            // called with s_groups held
            final InstanceGroup group = m_group;
            final StateMachineInstance proposer = group.m_proposer;
            final boolean success = group.m_allYes;
            if (success) {
                group.m_agreedState = copy(group.m_proposedState);
            }
            final ByteBuffer proposed = group.m_proposedState;
            group.m_proposer = null;
            group.m_proposedState = null;
            proposer.releaseLock();
            for (StateMachineInstance member : group.m_members) {
                final ByteBuffer state = copy(proposed);
                member.manager().post(member, () -> member.proposedStateResolved(member == proposer, state, success));
            }
        }

        /** Every member, the initiator too, gets taskRequested and answers with requestedTaskComplete. */
        protected void initiateCoordinatedTask(boolean correlated, ByteBuffer proposedTask) {
            synchronized (s_groups) {
                m_group.m_taskInitiator = this;
                m_group.m_task = copy(proposedTask);
                m_group.m_correlated = correlated;
                m_group.m_taskResults = new LinkedHashMap<>();
                m_group.m_resultsPending.clear();
                m_group.m_resultsPending.addAll(m_group.m_members);
                for (StateMachineInstance member : m_group.m_members) {
                    final ByteBuffer task = copy(proposedTask);
                    member.manager().post(member, () -> member.taskRequested(task));
                }
            }
        }

        protected void requestedTaskComplete(ByteBuffer result) {
            synchronized (s_groups) {
                final InstanceGroup group = m_group;
                if (group.m_taskInitiator == null) {
                    m_log.warn("Task result without a pending task");
                    return;
                }
                if (!group.m_resultsPending.remove(this)) {
                    return;
                }
                group.m_taskResults.put(m_memberName, copy(result));
                if (group.m_resultsPending.isEmpty()) {
                    resolveTask();
                }
            }
        }

        private void resolveTask() {
            // called with s_groups held
            final InstanceGroup group = m_group;
            final StateMachineInstance initiator = group.m_taskInitiator;
            final ByteBuffer task = group.m_task;
            final Map<String, ByteBuffer> results = group.m_taskResults;
            final boolean correlated = group.m_correlated;
            group.m_taskInitiator = null;
            group.m_task = null;
            group.m_taskResults = null;
            initiator.releaseLock();
            for (StateMachineInstance member : group.m_members) {
                final ByteBuffer t = copy(task);
                final Map<String, ByteBuffer> r = new LinkedHashMap<>();
                results.forEach((name, b) -> r.put(name, copy(b)));
                if (correlated) {
                    member.manager().post(member, () -> member.correlatedTaskCompleted(member == initiator, t, r));
                } else {
                    member.manager().post(member, () -> member.uncorrelatedTaskCompleted(member == initiator, t,
                            new ArrayList<>(r.values())));
                }
            }
        }
    }
}
