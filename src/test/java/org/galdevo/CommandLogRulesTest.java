/*
 * Each test drives one class directly, without a running server, and checks concrete outcomes.
 * These are pooled segment names and lengths, decoding of intact, damaged and legacy-checksummed
 * entry bytes, the host picked per partition from hand-built topology and fault entries, and which
 * MP transactions the replay queue releases, poisoned or not.
 */
package org.galdevo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.galdevo.iv2.MpInitiator;
import org.galdevo.iv2.TxnEgo;
import org.galdevo.messaging.MpReplayMessage;
import org.galdevo.utils.LogReader;
import org.galdevo.utils.SegmentPool;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.voltcore.utils.CoreUtils;
import org.voltcore.utils.InstanceId;

/** The rules the command log jobs rest on: segments, checksums, replay plan, MP replay order. */
class CommandLogRulesTest {
    @TempDir Path dir;

    @Test
    void segmentsRollOverAndReturnedOnesAreReused() throws IOException {
        File segments = dir.resolve("segments").toFile();
        segments.mkdirs();
        SegmentPool pool = new SegmentPool(segments, 1, true, false);
        pool.resize(2);
        File first = pool.loanSegment();
        File second = pool.loanSegment();
        // Loaned files are named loaned.N, with N counting up from 1 with each loan.
        assertEquals(List.of("loaned.1", "loaned.2"), Arrays.asList(first.getName(), second.getName()));
        assertEquals(List.of(first, second), pool.getLoanedSegments());

        // Returning a segment turns it back into a free file named by its number, so loaned.1
        // becomes 1.
        pool.returnSegment(first);
        File free = new File(segments, "1");
        assertTrue(free.exists() && !first.exists(), "the returned segment is a free file again");
        // The counter keeps rising to 3 even though the free file 1 is the one handed out.
        File third = pool.loanSegment();
        assertEquals("loaned.3", third.getName());
        assertFalse(free.exists(), "the last returned file is loaned first");
        // The fourth loan yields a file of 1024 × 1024 bytes, 1 MiB, already written out to full
        // length.
        assertEquals(1024 * 1024, pool.loanSegment().length(), "a segment allocated in the background is written out");
        pool.close();
    }

    @Test
    void checksumErrorIsRefusedAndLegacyCrc32Accepted() throws IOException {
        InitiationLogEntry entry = new InitiationLogEntry(5, TxnEgo.makeTxnId(7, 1), 42, 1, Set.of(),
                "Vote", ParameterSet.fromArrayNoCopy(3L, "x"));
        byte[] bytes = entry.getAsBuffer().array().clone();
        InitiationLogEntry back = (InitiationLogEntry) LogEntryImpl.readExternal(ByteBuffer.wrap(bytes), -1);
        assertEquals("Vote", back.name);
        assertEquals(Arrays.asList(3L, "x"), Arrays.asList(back.params.toArray()));

        byte[] damaged = bytes.clone();
        // Flipping the lowest bit of the last byte damages the payload; the reader must refuse it
        // with IOException rather than return a wrong entry.
        damaged[damaged.length - 1] ^= 1;
        IOException e = assertThrows(IOException.class, () -> LogEntryImpl.readExternal(ByteBuffer.wrap(damaged), -1));
        assertEquals("CRC mismatch", e.getMessage());

        // Legacy layout: a CRC32 over everything after the first four bytes, stored as an int at
        // offset 0; the reader still accepts it and recovers lsn 5.
        CRC32 crc = new CRC32();
        crc.update(bytes, 4, bytes.length - 4);
        ByteBuffer legacy = ByteBuffer.wrap(bytes.clone());
        legacy.putInt(0, (int) crc.getValue());
        assertEquals(5, LogEntryImpl.readExternal(legacy, -1).lsn);
    }

    /**
     * Each partition is replayed by the host with the highest last txnId among the writers the
     * latest fault entry (highest spHandle) lists as survivors.
     */
    @Test
    void replayPlanChoosesHostPerPartition() throws IOException {
        // Replay state for partitions 0 and 1 over the empty temp folder; topology and fault data
        // are fed in by hand.
        CommandLogReplayState state = new CommandLogReplayState(null, new LogReader(dir.toFile(), false), 0, Set.of(0, 1));
        // Last txnIds seen: host 0 has 10 on partition 0 and 5 on partition 1; host 1 has 12 and
        // 9.
        state.populateTopologyData(0, topology(Map.of(0, 10L, 1, 5L)));
        state.populateTopologyData(1, topology(Map.of(0, 12L, 1, 9L)));
        long h0p0 = CoreUtils.getHSIdFromHostAndSite(0, 0), h1p0 = CoreUtils.getHSIdFromHostAndSite(1, 0);
        long h0p1 = CoreUtils.getHSIdFromHostAndSite(0, 1), h1p1 = CoreUtils.getHSIdFromHostAndSite(1, 1);
        // Partition 0's entries from both hosts carry 100 and list both hosts as survivors, so
        // host 1 wins with 12 over 10. For partition 1, host 0's entry carries 200, above host 1's
        // 150, and lists only host 0, so host 0 replays even though 5 is below 9.
        state.populateIv2FaultData(0, List.of(
                new Iv2FaultLogEntry(Long.MIN_VALUE, h0p0, Set.of(h0p0, h1p0), 0, 100),
                new Iv2FaultLogEntry(Long.MIN_VALUE, h0p1, Set.of(h0p1), 1, 200)));
        state.populateIv2FaultData(1, List.of(
                new Iv2FaultLogEntry(Long.MIN_VALUE, h1p0, Set.of(h0p0, h1p0), 0, 100),
                new Iv2FaultLogEntry(Long.MIN_VALUE, h1p1, Set.of(h0p1, h1p1), 1, 150)));
        state.collapseIV2FaultData();
        // partition 0: host 1 saw more; partition 1: host 1 saw more but is no survivor of the latest fault
        assertEquals(Map.of(0, 1, 1, 0), state.getPartitionToChosenHost());
    }

    /**
     * The map's keys become the entry's partitions and its values the highest txnId that host saw
     * per partition, the figures the replay plan compares.
     */
    private static TopologyLogEntry topology(Map<Integer, Long> lastTxnIds) throws IOException {
        TopologyLogEntry t = new TopologyLogEntry(0, lastTxnIds.keySet(), new InstanceId(0, 1));
        t.maxLastSeenTxnByPartition.putAll(lastTxnIds);
        return t;
    }

    /**
     * An MP transaction is released in txnId order once every involved partition has sent it or a
     * later one; one released because a partition ended its log is poisoned.
     */
    @Test
    void mpReplayWaitsForEveryPartitionInTxnOrder() {
        // Trace: partition 0 sends a and b and partition 1 nothing, so nothing is released. Once
        // partition 1 sends a, a comes out unpoisoned. b waits until partition 1 is marked done
        // and then comes out poisoned.
        MpReplayQueue queue = new MpReplayQueue(List.of(0, 1, MpInitiator.MP_INIT_PID));
        long a = TxnEgo.makeTxnId(1, MpInitiator.MP_INIT_PID), b = TxnEgo.makeTxnId(2, MpInitiator.MP_INIT_PID);
        queue.offer(mp(a, 0));
        queue.offer(mp(b, 0));
        assertNull(queue.poll(), "partition 1 has not reached the first MP transaction");
        queue.offer(mp(a, 1));
        MpReplayQueue.MpReplayEntry first = queue.poll();
        assertEquals(a, first.msg.getTxnId());
        assertFalse(first.isPoisoned);
        assertNull(queue.poll(), "partition 1 has not reached the second one");
        queue.markPartitionDone(1);
        MpReplayQueue.MpReplayEntry second = queue.poll();
        assertEquals(b, second.msg.getTxnId());
        assertTrue(second.isPoisoned);
    }

    /**
     * Replay message involving partitions 0 and 1, sent from the site on host 0 numbered like the
     * partition.
     */
    private static MpReplayMessage mp(long txnId, int partition) {
        MpReplayMessage m = new MpReplayMessage(txnId, txnId, partition, Set.of(0, 1), new StoredProcedureInvocation());
        m.m_sourceHSId = CoreUtils.getHSIdFromHostAndSite(0, partition);
        return m;
    }
}
