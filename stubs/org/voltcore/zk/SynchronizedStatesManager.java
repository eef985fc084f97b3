// Stands in for the host server's synchronized states manager, within one process: the state
// machines registered under the same root and name form one group. A member holding the group's
// lock proposes a state, which every member (the proposer too) is asked to accept and then told
// the outcome of; or it starts a task that every member answers, and every member gets all
// answers. Callbacks run on one thread per group; each gets a buffer of its own.
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import com.google_voltpatches.common.util.concurrent.Futures;
import com.google_voltpatches.common.util.concurrent.ListenableFuture;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.CoreUtils;

public class SynchronizedStatesManager {
    private static final Map<String, Group> GROUPS = new ConcurrentHashMap<>();

    private static final class Group {
        final String m_path;
        final ExecutorService m_callbacks;
        final Map<String, StateMachineInstance> m_members = new LinkedHashMap<>();
        ByteBuffer m_state;
        StateMachineInstance m_lockHolder;
        final ArrayDeque<StateMachineInstance> m_waiters = new ArrayDeque<>();
        // the round under way: a proposal or a task
        ByteBuffer m_round;
        boolean m_roundIsTask;
        StateMachineInstance m_initiator;
        final Map<String, ByteBuffer> m_answers = new HashMap<>();
        boolean m_accepted = true;

        Group(String path) {
            m_path = path;
            m_callbacks = CoreUtils.getCachedSingleThreadExecutor("SSM " + path, 10_000);
        }

        void post(Runnable r) {
            m_callbacks.execute(r);
        }

        void releaseLock() {
            m_lockHolder = null;
            m_round = null;
            StateMachineInstance next = m_waiters.poll();
            if (next != null) {
                m_lockHolder = next;
                post(next::lockRequestCompleted);
            }
        }

        /** Called with the group locked once a member answered the round under way. */
        void answered(StateMachineInstance member, ByteBuffer answer, boolean accept) {
            if (m_round == null || m_answers.containsKey(member.m_memberId)) {
                return;
            }
            m_answers.put(member.m_memberId, stored(answer));
            m_accepted &= accept;
            recheck();
        }

        /** Ends the round under way once every member answered. */
        void recheck() {
            if (m_round == null || !m_answers.keySet().containsAll(m_members.keySet())) {
                return;
            }
            final ByteBuffer round = m_round;
            final StateMachineInstance initiator = m_initiator;
            final List<StateMachineInstance> members = new ArrayList<>(m_members.values());
            if (m_roundIsTask) {
                final Map<String, ByteBuffer> answers = new HashMap<>(m_answers);
                for (StateMachineInstance m : members) {
                    Map<String, ByteBuffer> copy = new HashMap<>();
                    answers.forEach((k, v) -> copy.put(k, v == null ? null : v.duplicate()));
                    post(() -> m.correlatedTaskCompleted(m == initiator, round.duplicate(), copy));
                }
            } else {
                final boolean success = m_accepted;
                if (success) {
                    m_state = round;
                }
                for (StateMachineInstance m : members) {
                    post(() -> m.proposedStateResolved(m == initiator, round.duplicate(), success));
                }
            }
            releaseLock();
        }

        void startRound(StateMachineInstance initiator, ByteBuffer round, boolean isTask) {
            m_round = stored(round);
            m_roundIsTask = isTask;
            m_initiator = initiator;
            m_answers.clear();
            m_accepted = true;
            for (StateMachineInstance m : new ArrayList<>(m_members.values())) {
                if (isTask) {
                    post(() -> m.taskRequested(m_round.duplicate()));
                } else {
                    post(() -> m.stateChangeProposed(m_round.duplicate()));
                }
            }
        }
    }

    /** What the coordination service would keep of a buffer: its bytes from 0 to its limit. */
    static ByteBuffer stored(ByteBuffer b) {
        if (b == null) {
            return null;
        }
        ByteBuffer d = b.duplicate();
        d.position(0);
        ByteBuffer copy = ByteBuffer.allocate(d.remaining());
        copy.put(d).flip();
        return copy;
    }

    private final String m_memberId;
    private final String m_path;
    private final List<StateMachineInstance> m_instances = new ArrayList<>();

    public SynchronizedStatesManager(ZooKeeper zk, String rootPath, String name, String memberId, int stateMachineCount) {
        m_path = ZKUtil.joinZKPath(rootPath, name);
        m_memberId = memberId;
    }

    public ListenableFuture<?> shutdownSynchronizedStatesManagerAsync() {
        List<StateMachineInstance> instances;
        synchronized (m_instances) {
            instances = new ArrayList<>(m_instances);
            m_instances.clear();
        }
        for (StateMachineInstance i : instances) {
            i.leave();
        }
        return Futures.immediateFuture(null);
    }

    public abstract class StateMachineInstance {
        private final String m_memberId = SynchronizedStatesManager.this.m_memberId;
        private final Group m_group;
        protected final VoltLogger m_log;

        public StateMachineInstance(String instanceName, VoltLogger logger) {
            String path = ZKUtil.joinZKPath(m_path, instanceName);
            m_group = GROUPS.computeIfAbsent(path, Group::new);
            m_log = logger;
        }

        public ListenableFuture<?> registerStateMachineWithManagerAsync(ByteBuffer initialState) {
            synchronized (m_instances) {
                m_instances.add(this);
            }
            synchronized (m_group) {
                Set<String> added = Collections.singleton(m_memberId);
                for (StateMachineInstance m : m_group.m_members.values()) {
                    m_group.post(() -> m.membershipChanged(added, Collections.emptySet()));
                }
                m_group.m_members.put(m_memberId, this);
                if (m_group.m_state == null) {
                    m_group.m_state = stored(initialState);
                }
                final ByteBuffer state = m_group.m_state.duplicate();
                m_group.post(() -> setInitialState(state));
            }
            return Futures.immediateFuture(null);
        }

        void leave() {
            synchronized (m_group) {
                if (m_group.m_members.remove(m_memberId) != this) {
                    return;
                }
                m_group.m_waiters.remove(this);
                Set<String> removed = Collections.singleton(m_memberId);
                for (StateMachineInstance m : m_group.m_members.values()) {
                    m_group.post(() -> m.membershipChanged(Collections.emptySet(), removed));
                }
                if (m_group.m_lockHolder == this) {
                    m_group.releaseLock();
                } else {
                    // the round under way no longer waits for this member
                    m_group.recheck();
                }
                if (m_group.m_members.isEmpty()) {
                    GROUPS.remove(m_group.m_path, m_group);
                    m_group.m_callbacks.shutdown();
                }
            }
        }

        /** True if the lock is now this member's; otherwise lockRequestCompleted follows. */
        protected boolean requestLock() {
            synchronized (m_group) {
                if (m_group.m_lockHolder == null) {
                    m_group.m_lockHolder = this;
                    return true;
                }
                if (m_group.m_lockHolder != this && !m_group.m_waiters.contains(this)) {
                    m_group.m_waiters.add(this);
                }
                return false;
            }
        }

        protected void cancelLockRequest() {
            synchronized (m_group) {
                m_group.m_waiters.remove(this);
                if (m_group.m_lockHolder == this && m_group.m_round == null) {
                    m_group.releaseLock();
                }
            }
        }

        protected void proposeStateChange(ByteBuffer proposedState) {
            synchronized (m_group) {
                m_group.startRound(this, proposedState, false);
            }
        }

        protected void requestedStateChangeAcceptable(boolean acceptable) {
            synchronized (m_group) {
                m_group.answered(this, null, acceptable);
            }
        }

        protected void initiateCoordinatedTask(boolean correlated, ByteBuffer proposedTask) {
            synchronized (m_group) {
                m_group.startRound(this, proposedTask, true);
            }
        }

        protected void requestedTaskComplete(ByteBuffer result) {
            synchronized (m_group) {
                m_group.answered(this, result, true);
            }
        }

        protected ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim) {
            return null;
        }

        protected abstract void setInitialState(ByteBuffer initialState);

        protected abstract String stateToString(ByteBuffer state);

        protected String taskToString(ByteBuffer task) {
            return "";
        }

        protected abstract void lockRequestCompleted();

        protected abstract void stateChangeProposed(ByteBuffer newState);

        protected abstract void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success);

        protected void taskRequested(ByteBuffer proposedTask) {}

        protected void correlatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, Map<String, ByteBuffer> results) {}

        protected void membershipChanged(Set<String> addedMembers, Set<String> removedMembers) {}
    }
}
