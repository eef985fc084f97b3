/*
 * Checks the building blocks the elastic jobs use. These include diffing two hashinators into the
 * ranges each source partition must hand over, ordering that diff into a plan, and carving the
 * next batch from the plan under a size budget. They also include adjusting that size from
 * transfer feedback, resuming join and remove operations from saved state and JSON, and the
 * ordering and byte form of ElasticRangeOwnership. The resume test sets the process-wide
 * hashinator, which decides whether a resume still has work.
 */
package org.galdevo.elastic;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google_voltpatches.common.collect.Multimap;
import com.google_voltpatches.common.collect.TreeMultimap;

import org.json_voltpatches.JSONObject;
import org.json_voltpatches.JSONStringer;
import org.galdevo.ElasticHashinator;
import org.galdevo.TheHashinator;
import org.galdevo.sysprocs.BalancePartitionsRequest.PartitionPair;
import org.junit.jupiter.api.Test;

/** The rules the elastic jobs rest on. */
class ElasticRulesTest {
    @Test
    void rangesPlannedBetweenTwoHashinatorsLeadToTheGoal() {
        ElasticHashinator cur = new ElasticHashinator(2);
        ElasticHashinator goal = new ElasticHashinator(3);
        // The diff is keyed by source partition; each value names the destination partition and
        // the inclusive token range it receives.
        Multimap<Integer, ElasticRangeOwnership> diff = ElasticOperationUtils.diffHashinators(cur, goal);
        assertFalse(diff.isEmpty());
        TreeMap<Integer, Integer> tokens = new TreeMap<>();
        for (Map.Entry<Integer, ElasticRangeOwnership> e : diff.entries()) {
            // Going from two to three partitions, every range moves to the new partition 2, never
            // between the old ones.
            assertEquals(2, e.getValue().partition, "only the new partition receives");
            // Both ends must belong to the key under the current layout, so no planned range
            // straddles two owners.
            assertEquals((int) e.getKey(), cur.partitionForToken(e.getValue().rangeStart));
            assertEquals((int) e.getKey(), cur.partitionForToken(e.getValue().rangeEnd));
            // Each range start becomes a token owned by its destination; adding all of them to the
            // current hashinator must reproduce the goal exactly.
            tokens.put(e.getValue().rangeStart, e.getValue().partition);
        }
        assertEquals(goal, cur.addTokens(tokens));

        // highest ranges first, each with its source and destination
        Deque<PartitionPair> plan = ElasticOperationUtils.makeRangeMovementPlan(diff);
        // One plan entry per diff entry, so the plan neither merges nor splits ranges.
        assertEquals(diff.size(), plan.size());
        // Starting above every int, each start must be strictly lower than the one before, so the
        // plan runs in descending start order with no shared starts.
        int last = Integer.MAX_VALUE;
        for (PartitionPair pair : plan) {
            assertTrue(pair.rangeStart < last);
            last = pair.rangeStart;
            assertEquals(cur.partitionForToken(pair.rangeStart), pair.srcPartition);
            assertEquals(2, pair.destPartition);
        }

        // a range split off earlier (an added token) is planned to go to the goal owner of its range
        PartitionPair first = plan.getFirst();
        // The width is taken in long because end minus start can overflow int for a range crossing
        // zero; for example start -2000000000 and end 2000000000 differ by 4000000000.
        int mid = first.rangeStart + (int) ((first.rangeEnd - (long) first.rangeStart) / 2);
        TreeMap<Integer, Integer> split = new TreeMap<>();
        split.put(mid, 2);
        // halfway already has the upper half of the first range on partition 2, so its diff to the
        // goal must leave only start to mid - 1 still to move from the same source.
        ElasticHashinator halfway = cur.addTokens(split);
        assertTrue(ElasticOperationUtils.diffHashinators(halfway, goal)
                .containsEntry(first.srcPartition, new ElasticRangeOwnership(2, first.rangeStart, mid - 1)));
        assertTrue(ElasticOperationUtils.diffHashinators(goal, goal).isEmpty());
    }

    @Test
    void rangeSizeFollowsTheTransferFeedback() {
        // Feedback -1 shrinks the size by a tenth and +1 grows it by a tenth, so 1000 becomes 900
        // or 1100. The size never drops below 1, 5 grows to 6 so small sizes can still rise, and 0
        // leaves the size unchanged.
        assertEquals(900, ElasticOperationUtils.calculateNextRangeSize(1000, -1));
        assertEquals(1, ElasticOperationUtils.calculateNextRangeSize(1, -1));
        assertEquals(1100, ElasticOperationUtils.calculateNextRangeSize(1000, 1));
        assertEquals(6, ElasticOperationUtils.calculateNextRangeSize(5, 1));
        assertEquals(1000, ElasticOperationUtils.calculateNextRangeSize(1000, 0));

        // a big range: its top part of the desired size goes now, the rest back at the head
        Deque<PartitionPair> remaining = new ArrayDeque<>();
        // Arguments are source, destination, range start and range end: here 0 to 2500 from
        // partition 0 to partition 2, taken with a desired size of 1000.
        remaining.add(new PartitionPair(0, 2, 0, 2500));
        Map<Integer, Integer> tokens = new TreeMap<>();
        // The batch is the top of the range, start 2500 - 1000 = 1500 to 2500 inclusive. The part
        // 0 to 1499 goes back at the head, and a token at 1500 owned by partition 2 is recorded.
        PartitionPair next = ElasticOperationUtils.nextRange(remaining, 1000, tokens);
        assertEquals(Arrays.asList(1500, 2500), Arrays.asList(next.rangeStart, next.rangeEnd));
        assertEquals(Arrays.asList(0, 1499), Arrays.asList(remaining.peek().rangeStart, remaining.peek().rangeEnd));
        assertEquals(Map.of(1500, 2), tokens);

        // small adjacent ranges of one source and destination go together, with a token per piece
        remaining.clear();
        tokens.clear();
        // Three adjacent ten-token ranges, highest first as a plan orders them. The two from
        // partition 0 to 2 merge into 10 to 29, with a token at each piece's start, 10 and 20. The
        // range from partition 1 stays queued.
        remaining.add(new PartitionPair(0, 2, 20, 29));
        remaining.add(new PartitionPair(0, 2, 10, 19));
        remaining.add(new PartitionPair(1, 2, 0, 9));
        next = ElasticOperationUtils.nextRange(remaining, 1000, tokens);
        assertEquals(Arrays.asList(0, 10, 29), Arrays.asList(next.srcPartition, next.rangeStart, next.rangeEnd));
        assertEquals(Map.of(10, 2, 20, 2), tokens);
        assertEquals(1, remaining.size(), "another source's range is not merged");
        // An empty queue gives null rather than throwing.
        assertNull(ElasticOperationUtils.nextRange(new ArrayDeque<>(), 1000, tokens));

        // a range of just the desired size goes whole
        remaining.clear();
        // 0 to 1000 is 1001 tokens, yet it goes whole, so a range whose end minus start equals the
        // desired size is not split.
        remaining.add(new PartitionPair(0, 2, 0, 1000));
        next = ElasticOperationUtils.nextRange(remaining, 1000, tokens);
        assertEquals(Arrays.asList(0, 1000), Arrays.asList(next.rangeStart, next.rangeEnd));
        assertTrue(remaining.isEmpty());

        // the throughput that the feedback rests on stays right past 2^63 / 10^9 bytes
        BalancePartitionsStatistics statistics = new BalancePartitionsStatistics();
        statistics.initialize(1);
        // 10^10 bytes is past 2^63 / 10^9, about 9.2 * 10^9, where a byte count scaled by 10^9 no
        // longer fits a long; the throughput must still come out positive.
        statistics.logBalanceEnds(1, 10_000_000_000L, 0, 0, 0);
        assertTrue(statistics.getThroughput() > 0);
    }

    @Test
    void operationsResumeFromTheirSavedMetadata() throws Exception {
        // With four partitions current, a join resumed to four has nothing to move and gives null.
        // A goal of six gives an info flagged to resume migration, holding the six-partition
        // hashinator.
        TheHashinator.updateHashinator(new ElasticHashinator(4).getConfigBytes());
        assertNull(ElasticJoinNodeInfo.resume(4), "nothing left to move");
        ElasticJoinNodeInfo join = ElasticJoinNodeInfo.resume(6);
        assertTrue(join.getResumeMigration());
        assertEquals(new ElasticHashinator(6), join.getHashinator());

        ElasticRemoveNodeInfo remove = new ElasticRemoveNodeInfo(Arrays.asList(1), 2);
        JSONObject metadata = remove.getResumeMetadata();
        // The saved metadata carries the hosts and the goal, so the resumed removal has the same
        // host list and a two-partition hashinator while the current layout still differs.
        ElasticRemoveNodeInfo resumed = ElasticCoordinatorState.Operation.REMOVE.resume(4, metadata);
        assertTrue(resumed.getResumeMigration());
        assertEquals(Arrays.asList(1), resumed.getHostsToRemove());
        assertEquals(new ElasticHashinator(2), resumed.getHashinator());
        TheHashinator.updateHashinator(new ElasticHashinator(2).getConfigBytes());
        // Once the current hashinator equals the goal, resuming the same metadata yields null.
        assertNull(ElasticCoordinatorState.Operation.REMOVE.resume(2, metadata), "removal already done");

        // the stored record reads back as written; a fresh join record has no hashinator yet
        JSONStringer js = new JSONStringer();
        // A freshly constructed join info written to JSON and parsed back has no hashinator or
        // snapshot nonce and is IDLE.
        new ElasticJoinNodeInfo().toJson(js);
        ElasticJoinNodeInfo read = new ElasticJoinNodeInfo(new JSONObject(js.toString()));
        assertNull(read.getHashinator());
        assertNull(read.getSnapshotNonce());
        assertEquals(ElasticJoinOperator.State.IDLE, read.getState());
        remove.setShutdownDelay(300);
        remove.setState(ElasticRemoveNodeOperator.State.FAILED);
        js = new JSONStringer();
        remove.toJson(js);
        // The shutdown delay and the FAILED state must survive the JSON round trip.
        ElasticRemoveNodeInfo failed = new ElasticRemoveNodeInfo(new JSONObject(js.toString()));
        assertEquals(300, failed.getShutdownDelay());
        // A failed removal may not remove partitions. Resetting it returns the same object moved
        // back to IDLE, and a second reset then gives null because the state is no longer FAILED.
        assertFalse(failed.canRemovePartitions());
        assertSame(failed, failed.resetFailedOperation());
        assertEquals(ElasticRemoveNodeOperator.State.IDLE, failed.getState());
        assertNull(failed.resetFailedOperation(), "only a failed removal is reset");
    }

    @Test
    void rangeOwnershipsOrderByStartAndTravelAsTwelveBytes() throws Exception {
        // The exact duplicate collapses, leaving three. The two entries starting at 100 stay
        // apart, with partition 3 ending at 150 before partition 9 ending at 199.
        TreeSet<ElasticRangeOwnership> sorted = new TreeSet<>(Arrays.asList(
                new ElasticRangeOwnership(9, 100, 199), new ElasticRangeOwnership(1, -50, 99),
                new ElasticRangeOwnership(9, 100, 199), new ElasticRangeOwnership(3, 100, 150)));
        List<ElasticRangeOwnership> order = new ArrayList<>(sorted);
        assertEquals(Arrays.asList(new ElasticRangeOwnership(1, -50, 99), new ElasticRangeOwnership(3, 100, 150),
                new ElasticRangeOwnership(9, 100, 199)), order);

        // The serialized size is 12 bytes, three 4-byte ints, and one ownership fills the buffer
        // exactly.
        ByteBuffer buf = ByteBuffer.allocate(ElasticRangeOwnership.getSerializedSize());
        order.get(0).flattenToBuffer(buf);
        assertEquals(12, buf.position());
        assertFalse(buf.hasRemaining());
        // flip resets the position to 0 and the limit to 12 so the same bytes can be read back.
        buf.flip();
        assertEquals(order.get(0), ElasticRangeOwnership.initializeFromBuffer(buf));

        Multimap<Integer, ElasticRangeOwnership> ranges = TreeMultimap.create();
        ranges.putAll(0, order);
        // A range covering the whole int token space checks that the extreme values survive
        // compress and decompress.
        ranges.put(5, new ElasticRangeOwnership(2, Integer.MIN_VALUE, Integer.MAX_VALUE));
        assertEquals(ranges, ElasticOperationUtils.decompressRangeOwnerships(ElasticOperationUtils.compressRangeOwnerships(ranges)));
    }
}
