/*
 * Gathers one partition's poll outcome: a status, an optional gap range and the returned blocks,
 * keeping running tuple and byte totals as blocks are added.
 */
package org.galdevo.e3.consumer;

import com.google_voltpatches.common.collect.DiscreteDomain;
import com.google_voltpatches.common.collect.Range;

import java.util.ArrayList;

public class PollPartitionResult {

    private PollStatus m_status = PollStatus.OK;
    private Range<Long> m_gap = null;
    /**
     * Null until the first addBlock, so getBlocks can return null; hasBlocks checks both cases.
     */
    private ArrayList<PollBlock> m_blocks = null;
    private int m_tupleCount = 0;
    private long m_byteCount = 0L;
    
    public PollStatus getStatus() {
        return m_status;
    }
    public void setStatus(PollStatus status) {
        m_status = status;
    }
    public Range<Long> getGap() {
        return m_gap;
    }
    public boolean hasBlocks() {
        return m_blocks != null && m_blocks.size() > 0;
    }
    /**
     * Any status other than OK counts, GAP included.
     */
    public boolean hasNegativeResult() {
        return m_status != PollStatus.OK;
    }
    public void setGap(long start, long end) {
        // Closed [5, 9] made canonical over longs becomes [5, 10), so the upper end is exclusive
        // after this setter, while the Range overload stores its argument as given.
        m_gap = Range.closed(start, end).canonical(DiscreteDomain.longs());
    }
    public void setGap(Range<Long> gap) {
        m_gap = gap;
    }
    public ArrayList<PollBlock> getBlocks() {
        return m_blocks;
    }
    public void addBlock(PollBlock block) {
        if(m_blocks == null){
            m_blocks = new ArrayList<PollBlock>();
        }
        m_blocks.add(block);
        m_tupleCount += block.getTupleCount();
        m_byteCount += block.getByteCount();
    }
    public long getTupleCount() {
        return m_tupleCount;
    }
    public long getByteCount() {
        return m_byteCount;
    }
}
