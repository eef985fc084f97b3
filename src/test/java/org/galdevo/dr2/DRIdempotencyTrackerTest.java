package org.galdevo.dr2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.galdevo.DRConsumerDrIdTracker;
import org.galdevo.DRLogSegmentId;
import org.galdevo.dr2.DRIdempotencyTracker.IdempotencyStatus;
import org.junit.jupiter.api.Test;

/** The idempotency rule of the consumer's buffer receivers: next, gap, duplicate, partly new. */
public class DRIdempotencyTrackerTest {
    private static long id(long seq) {
        return DRLogSegmentId.makeDRIdFromComponents(1, seq);
    }

    @Test
    public void classifiesAgainstTheSafePoint() {
        DRConsumerDrIdTracker seen = new DRConsumerDrIdTracker();
        seen.addRange(id(0), id(9));
        seen.addRange(id(20), id(29));
        DRIdempotencyTracker tracker = new DRIdempotencyTracker(seen);

        // the first contiguous range ends the safe point, so 10 is next and 20 is a gap
        assertEquals(IdempotencyStatus.OUT_OF_SEQUENCE, tracker.compare(id(20), id(25)));
        assertFalse(tracker.isStreamContiguous());
        // a duplicate leaves the gap state as it is
        assertEquals(IdempotencyStatus.APPLIED, tracker.compare(id(3), id(5)));
        assertFalse(tracker.isStreamContiguous());
        assertEquals(IdempotencyStatus.PARTIALLY_APPLIED, tracker.compare(id(8), id(12)));
        assertTrue(tracker.isStreamContiguous());
        assertEquals(IdempotencyStatus.OK, tracker.compare(id(10), id(15)));

        // the tracker was copied: later changes to the caller's one do not move the safe point
        seen.addRange(id(10), id(19));
        assertEquals(IdempotencyStatus.OUT_OF_SEQUENCE, tracker.compare(id(30), id(31)));
    }
}
