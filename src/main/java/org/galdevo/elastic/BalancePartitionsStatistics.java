/*
 * Accumulates counters for one data migration and publishes them as a single statistics row.
 * initialize resets the counters and starts the clock, and logBalanceEnds adds the results of each
 * balance call. getThroughput, percentageMoved, printLog and updateStatsRow derive rates and
 * percentages from the same synchronized fields. The row exists only while totalRangeWidth is
 * nonzero, so initialize(0) hides it.
 */
package org.galdevo.elastic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.VoltLogger;
import org.galdevo.StatsSource;
import org.galdevo.VoltTable;
import org.galdevo.VoltType;

/**
 * Progress of the data migration of an elastic operation: the "@Statistics REBALANCE" source. One
 * row while a migration is under way, none otherwise.
 */
public class BalancePartitionsStatistics extends StatsSource {
    private static final VoltLogger log = new VoltLogger("ELASTIC");

    private long m_totalRangeWidth = 0;
    private long m_movedRangeWidth = 0;
    private long m_bytesTransferred = 0;
    private long m_rowsTransferred = 0;
    private long m_calls = 0;
    private long m_callTimeNanos = 0;
    private long m_transferTimeNanos = 0;
    private long m_startTimeNanos = 0;
    private long m_lastCallStartNanos = 0;
    /**
     * Holds the transfer time of the latest call only; the other counters are running totals.
     */
    long m_lastTransferTimeNanos = 0;

    /** Starts counting a migration of totalRangeWidth tokens; 0 clears the statistics. */
    public synchronized void initialize(long totalRangeWidth) {
        m_totalRangeWidth = totalRangeWidth;
        m_movedRangeWidth = 0;
        m_bytesTransferred = 0;
        m_rowsTransferred = 0;
        m_calls = 0;
        m_callTimeNanos = 0;
        m_transferTimeNanos = 0;
        m_lastTransferTimeNanos = 0;
        // Throughput is measured from this moment, over every call made since.
        m_startTimeNanos = System.nanoTime();
    }

    public synchronized void logBalanceStarts() {
        m_lastCallStartNanos = System.nanoTime();
    }

    public synchronized void logBalanceEnds(long rangeWidth, long bytesTransferred, long callTimeNanos,
            long transferTimeNanos, long rowsTransferred) {
        // Each call adds its share; for example, three calls moving 1000, 2000 and 1000 tokens
        // give a moved width of 4000.
        m_movedRangeWidth += rangeWidth;
        m_bytesTransferred += bytesTransferred;
        m_rowsTransferred += rowsTransferred;
        m_callTimeNanos += callTimeNanos;
        m_transferTimeNanos += transferTimeNanos;
        m_lastTransferTimeNanos = transferTimeNanos;
        m_calls++;
    }

    /** Bytes moved per second since the migration started. */
    public synchronized long getThroughput() {
        long elapsed = System.nanoTime() - m_startTimeNanos;
        // An average over the whole migration, not the last call: 50,000,000 bytes after 2 s
        // elapsed gives 25,000,000 bytes/s. An elapsed time of zero or less yields 0 instead of
        // dividing by it.
        return elapsed <= 0 ? 0 : (long) (m_bytesTransferred * (double) TimeUnit.SECONDS.toNanos(1) / elapsed);
    }

    private synchronized double percentageMoved() {
        // With nothing to move, the migration counts as complete. Otherwise, 3000 of 12000 tokens
        // gives 25.0, and the result is capped at 100 if the moved widths add up to more than the
        // total.
        return m_totalRangeWidth == 0 ? 100.0 : Math.min(100.0, m_movedRangeWidth * 100.0 / m_totalRangeWidth);
    }

    public synchronized void printLog() {
        log.info(String.format("Rebalance: %d calls, %.1f%% of the ranges, %d rows, %d bytes, %d bytes/s, call time %d ms, transfer time %d ms",
                m_calls, percentageMoved(), m_rowsTransferred, m_bytesTransferred, getThroughput(),
                TimeUnit.NANOSECONDS.toMillis(m_callTimeNanos), TimeUnit.NANOSECONDS.toMillis(m_transferTimeNanos)));
    }

    @Override
    protected void populateColumnSchema(ArrayList<VoltTable.ColumnInfo> columns) {
        super.populateColumnSchema(columns);
        columns.add(new VoltTable.ColumnInfo("TOTAL_RANGES", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("PERCENTAGE_MOVED", VoltType.FLOAT));
        columns.add(new VoltTable.ColumnInfo("MOVED_ROWS", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("BYTES_PER_SECOND", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("CALLS", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("CALLS_TIME", VoltType.BIGINT));
        columns.add(new VoltTable.ColumnInfo("CALLS_TRANSFER_TIME", VoltType.BIGINT));
    }

    @Override
    protected synchronized Iterator<Object> getStatsRowKeyIterator(boolean interval) {
        // Yields one key, "rebalance", while a migration is being counted, and none once the total
        // is 0, so the source then returns no rows.
        return m_totalRangeWidth == 0 ? Collections.emptyIterator() : Collections.<Object>singletonList("rebalance").iterator();
    }

    @Override
    protected synchronized void updateStatsRow(Object rowKey, Object[] rowValues) {
        super.updateStatsRow(rowKey, rowValues);
        rowValues[columnNameToIndex.get("TOTAL_RANGES")] = m_totalRangeWidth;
        rowValues[columnNameToIndex.get("PERCENTAGE_MOVED")] = percentageMoved();
        rowValues[columnNameToIndex.get("MOVED_ROWS")] = m_rowsTransferred;
        rowValues[columnNameToIndex.get("BYTES_PER_SECOND")] = getThroughput();
        rowValues[columnNameToIndex.get("CALLS")] = m_calls;
        // Times are reported in whole milliseconds, truncated from the nanosecond totals.
        rowValues[columnNameToIndex.get("CALLS_TIME")] = TimeUnit.NANOSECONDS.toMillis(m_callTimeNanos);
        rowValues[columnNameToIndex.get("CALLS_TRANSFER_TIME")] = TimeUnit.NANOSECONDS.toMillis(m_transferTimeNanos);
    }
}
