package org.galdevo;

import com.google_voltpatches.common.collect.Maps;
import com.google_voltpatches.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.voltcore.logging.VoltLogger;
import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.MpReplayMessage;

/**
 * Holds multi-partition replays in txn ID order and releases the lowest one only when every
 * tracked involved partition has either sent a txn at least as new or reached end of log. A txn
 * released because a partition ended is poisoned, and so is every later txn touching a partition
 * at or after its earliest poisoned txn.
 */
public class MpReplayQueue {

    private static final VoltLogger LOG = new VoltLogger("LOGGING");

    public class MpReplayEntry {
        public MpReplayMessage msg;
        public boolean isPoisoned = false;
        public final Set<Long> ackHSIds = Sets.newHashSet();

        MpReplayEntry(MpReplayMessage msg) {
            this.msg = msg;
        }
    }

    // Buffer of outstanding replays
    private final TreeMap<Long, MpReplayEntry> m_replayEntries = Maps.newTreeMap();
    // Last seen txn ID for every involved partition
    private final Map<Integer, Long> m_lastSeenTxnIds = Maps.newHashMap();
    // Partitions still in progress
    private final Set<Integer> m_partitionsInProgress = Sets.newHashSet();
    // Earliest poisoned txn ID of each partition
    private final Map<Integer, Long> m_poisonedSince = Maps.newHashMap();

    public MpReplayQueue(Collection<Integer> partitions) {
        for (int pid : partitions) {
            // skip the multi-partition initiator's partition id
            if (pid != MpInitiator.MP_INIT_PID) {
                m_lastSeenTxnIds.put(pid, 0L);
                m_partitionsInProgress.add(pid);
                // Long.MAX_VALUE means no poisoned txn has been seen on this partition yet.
                m_poisonedSince.put(pid, Long.MAX_VALUE);
            }
        }
    }

    public synchronized void offer(MpReplayMessage replayMessage) {
        // Keep the latest txn ID for further poison determination
        m_lastSeenTxnIds.put(replayMessage.getPartitionId(), replayMessage.getTxnId());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Received MP for txn " + TxnEgo.txnIdToString(replayMessage.getTxnId()) +
                    " from partition " + replayMessage.getPartitionId());
        }
        // One entry per txn ID gathers the copies sent by each involved partition, and ackHSIds
        // records every sender.
        MpReplayEntry replayEntry = m_replayEntries.get(replayMessage.getTxnId());
        if (replayEntry == null) {
            replayEntry = new MpReplayEntry(replayMessage);
            m_replayEntries.put(replayMessage.getTxnId(), replayEntry);
        } else if (replayMessage.getInvocation() != null) {
            // We always keep the invocation along with InitiateTaskMessage
            replayEntry.msg = replayMessage;
        }
        replayEntry.ackHSIds.add(replayMessage.m_sourceHSId);
    }

    // Call this periodically to make sure progress keeps being made
    public synchronized MpReplayEntry poll() {
        Map.Entry<Long, MpReplayEntry> firstEntry = m_replayEntries.firstEntry();
        if (firstEntry != null) {
            for (Integer pid : firstEntry.getValue().msg.getInvolvedPartitions()) {
                // Partitions that are not tracked, such as the skipped id, never hold the txn
                // back.
                if (!m_lastSeenTxnIds.containsKey(pid)) {
                    continue;
                }
                if (m_lastSeenTxnIds.get(pid) < firstEntry.getKey()) {
                    // some involved partition has not reached this txn, so we must wait
                    // for its progress
                    if (m_partitionsInProgress.contains(pid)) {
                        // Returning null leaves the head in place, and callers poll again later.
                        return null;
                    } else {
                        // the partition has reached EOL and won't make more progress,
                        // so this txn is assumed to be poisoned.
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("MP txn " + TxnEgo.txnIdToString(firstEntry.getKey()) + " is poisoned");
                        }
                        firstEntry.getValue().isPoisoned = true;
                    }
                }
                // Anything at or after a partition's earliest poisoned txn is poisoned too
                if (firstEntry.getKey() >= m_poisonedSince.get(pid)) {
                    firstEntry.getValue().isPoisoned = true;
                }
            }
            // Update our poison record if we marked this MP poisoned
            if (firstEntry.getValue().isPoisoned) {
                for (Integer pid : firstEntry.getValue().msg.getInvolvedPartitions()) {
                    if (m_poisonedSince.containsKey(pid) &&
                            (firstEntry.getKey() < m_poisonedSince.get(pid))) {
                        // The mark is only ever lowered, so it stays at the earliest poisoned txn.
                        // This spreads poison to every other partition the txn touched.
                        m_poisonedSince.put(pid, firstEntry.getKey());
                    }
                }
            }
            return m_replayEntries.pollFirstEntry().getValue();
        }
        return null;
    }

    public synchronized void markPartitionDone(int pid) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Partition " + pid + " has reached EOL");
        }
        // Removing a pid that is not in progress has no effect.
        m_partitionsInProgress.remove(pid);
    }

    public synchronized boolean hasMore() {
        // This stays true while any partition has not reached end of log, even when nothing is
        // buffered.
        return !m_replayEntries.isEmpty() || !m_partitionsInProgress.isEmpty();
    }
}
