/*
 * Holds a stream name, partition id and a list of Long sequence ranges.
 */
package org.galdevo.e3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google_voltpatches.common.collect.Range;

/**
 * Asks a replica for the rows of the given sequence ranges.
 */
public class GapFillRequest extends GapFillMessage {
    private final List<Range<Long>> m_ranges;

    public GapFillRequest(String streamName, int partitionId, Collection<Range<Long>> ranges) {
        super(streamName, partitionId);
        // Copies the collection, so later changes to the caller's collection do not reach the
        // request.
        m_ranges = new ArrayList<>(ranges);
    }

    public List<Range<Long>> getRanges() {
        return m_ranges;
    }

    @Override
    public String toString() {
        return super.toString() + m_ranges;
    }
}
