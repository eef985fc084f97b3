// Stands in for the host server's synchronized states manager: state machines that share an agreed
// state, a distributed lock, proposals voted by the other members and tasks every member answers.
// The managers of one process with the same root and name in one ZooKeeper form one group (a
// member per manager); the group is named by a node made in ZooKeeper. Each manager runs its
// instances' callbacks on its own thread, never in the caller's stack. A proposal succeeds at once
// when no other member has to vote; the lock is freed when the holder's proposal or task resolves.
package org.voltcore.zk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper_voltpatches.CreateMode;
import org.apache.zookeeper_voltpatches.KeeperException;
import org.apache.zookeeper_voltpatches.ZooKeeper;
import org.voltcore.logging.VoltLogger;

public class SynchronizedStatesManager {
    private static final VoltLogger s_log = new VoltLogger("HOST");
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
        int m_votesPending;
        boolean m_allYes;
        // the task being answered
        StateMachineInstance m_taskInitiator;
        ByteBuffer m_task;
        List<ByteBuffer> m_taskResults;
        int m_resultsPending;
    }

    private final String m_groupKey;
    private final String m_memberName;
    private final ExecutorService m_callbackThread;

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

    private static ByteBuffer copy(ByteBuffer b) {
        return b == null ? null : b.duplicate();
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
        protected abstract String taskToString(ByteBuffer task);
        protected abstract String taskResultToString(ByteBuffer task, ByteBuffer taskResult);
        protected abstract void setInitialState(ByteBuffer currentAgreedState);
        protected abstract void membershipChanged(Set<String> addedMembers, Set<String> removedMembers);
        protected abstract void lockRequestCompleted();
        protected abstract void stateChangeProposed(ByteBuffer proposedState);
        protected abstract void proposedStateResolved(boolean ourProposal, ByteBuffer proposedState, boolean success);
        protected abstract void taskRequested(ByteBuffer proposedTask);
        protected abstract void uncorrelatedTaskCompleted(boolean ourTask, ByteBuffer taskRequest, List<ByteBuffer> results);
        protected abstract ByteBuffer notifyOfStateMachineReset(boolean isDirectVictim);

        /** Joins the group; setInitialState gets the agreed state (this one if none was agreed yet). */
        protected void registerStateMachineWithManager(ByteBuffer initialState) throws InterruptedException {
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
                m_group.m_votesPending = m_group.m_members.size() - 1;
                if (m_group.m_votesPending == 0) {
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
                m_group.m_allYes &= acceptable;
                if (--m_group.m_votesPending == 0) {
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
                m_group.m_taskResults = new ArrayList<>();
                m_group.m_resultsPending = m_group.m_members.size();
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
                group.m_taskResults.add(copy(result));
                if (--group.m_resultsPending > 0) {
                    return;
                }
                final StateMachineInstance initiator = group.m_taskInitiator;
                final ByteBuffer task = group.m_task;
                final List<ByteBuffer> results = group.m_taskResults;
                group.m_taskInitiator = null;
                group.m_task = null;
                group.m_taskResults = null;
                initiator.releaseLock();
                for (StateMachineInstance member : group.m_members) {
                    final ByteBuffer t = copy(task);
                    final List<ByteBuffer> r = new ArrayList<>();
                    for (ByteBuffer b : results) {
                        r.add(copy(b));
                    }
                    member.manager().post(member, () -> member.uncorrelatedTaskCompleted(member == initiator, t, r));
                }
            }
        }
    }
}
