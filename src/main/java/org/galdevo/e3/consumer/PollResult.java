/*
 * Maps each polled partition to its result and adds up tuple and byte counts across them; an empty
 * result has zero counts and no negative result.
 */
package org.galdevo.e3.consumer;

import java.util.HashMap;

public class PollResult extends HashMap<TopicPartition, PollPartitionResult> {
    private static final long serialVersionUID = 3404757230592501407L;

    public PollResult() {
        super();
    }
    
    public long getTupleCount() {
        long cnt = 0;
        for(PollPartitionResult ppr: values()) {
            cnt += ppr.getTupleCount();
        }
        return cnt;
    }
    
    public long getByteCount() {
        long cnt = 0;
        for(PollPartitionResult ppr: values()) {
            cnt += ppr.getByteCount();
        }
        return cnt;
    }

    /**
     * Returns true as soon as one partition's status is not OK.
     */
    public boolean hasNegativeResult() {
        for(PollPartitionResult ppr: values()) {
            if(ppr.hasNegativeResult()) {
                return true;
            }
        }
        return false;
    }
}
