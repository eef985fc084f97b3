/*
 * Turns replication conflicts, delivered as serialized metadata and tuple tables, into conflict
 * objects, passes them to a pluggable DRConflictResolver, and encodes the outcome as an int of bit
 * flags. resolveConflict builds an expected-row conflict for the delete part and a constraint
 * violation for the insert part. By action it hands one of them to the resolver, or for UPDATE
 * wraps both in an UpdateConflictImpl. It then reads each conflict's resolution state to set the
 * ACCEPT_CHANGE and CONVERGENT bits. Each row is a RowWrapper that reads cluster ID, timestamp and
 * conflicts-on-PK from a metadata row kept in step with a tuple row.
 */
package org.galdevo.dr2;

import com.google_voltpatches.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.voltcore.logging.Level;
import org.voltcore.logging.VoltLogger;
import org.voltcore.utils.EstTime;
import org.voltcore.utils.RateLimitedLogger;
import org.galdevo.DRConflictManager;
import org.galdevo.PartitionDRGateway.DRConflictResolutionFlag;
import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.PrivateVoltTableFactory;
import org.galdevo.GaldeVo;
import org.galdevo.VoltTable;
import org.galdevo.VoltTableRow;
import org.galdevo.compiler.DDLCompiler;
import org.galdevo.dr2.DRConflictResolver.Conflict;
import org.galdevo.dr2.DRConflictResolver.UpdateConflict;

/**
 * Implementation of DRConflictManager that hands each conflict to a settable DRConflictResolver to decide
 * whether to accept or reject the remote change.
 */
public final class DRConflictManagerImpl implements DRConflictManager
{
    /**
     * Shared by the debug message in resolveConflict and by both rate-limited warning loggers
     * below.
     */
    private static final VoltLogger DR_LOG = new VoltLogger("DRAGENT");
    /**
     * Each warning kind gets its own static limiter, so its five-minute window is shared by every
     * conflict in the process, and one kind of warning never suppresses the other.
     */
    private static final RateLimitedLogger m_divergenceLogger = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(5), DR_LOG, Level.WARN);
    private static final RateLimitedLogger m_unresolvedLogger = new RateLimitedLogger(TimeUnit.MINUTES.toMillis(5), DR_LOG, Level.WARN);

    /**
     * Consulted once per resolveConflict call; stays the default resolver until
     * setDRConflictResolver replaces it.
     */
    private DRConflictResolver m_drConflictResolver = new DefaultDRConflictResolver();

    /**
     * Looks up the three metadata column positions once per metadata table, so row accessors read
     * by index; a RowIterator shares one instance across all the rows it returns.
     */
    private static class ConflictColumnIndices
    {
        // Cluster ID, Timestamp, conflicts-on-PK flag
        final int m_clusterIdColumn;
        final int m_timestampColumn;
        final int m_conflictsOnPKColumn;

        ConflictColumnIndices(VoltTable t)
        {
            // Positions are found by the column names DDLCompiler defines, so the metadata table's
            // column order does not matter here.
            m_clusterIdColumn = t.getColumnIndex(DDLCompiler.DR_CLUSTER_ID_COLUMN_NAME);
            m_timestampColumn = t.getColumnIndex(DDLCompiler.DR_TIMESTAMP_COLUMN_NAME);
            m_conflictsOnPKColumn = t.getColumnIndex(DDLCompiler.DR_CONFLICTS_ON_PK_COLUMN_NAME);
        }
    }

    /**
     * Presents one conflicting row as a metadata row (origin cluster, timestamp, PK flag) paired
     * with the tuple row holding the user data, or as a null row when no metadata was supplied.
     */
    private static class RowWrapper implements DRConflictResolver.ConflictRow
    {
        private final VoltTableRow m_metaRow;
        private final VoltTableRow m_tupleRow;

        private final ConflictColumnIndices m_columnIndices;

        /**
         * Parses duplicates of the buffers, so the caller's buffer position and limit are left
         * where they were while the tables are read. Only the metadata buffer is checked: once it
         * has bytes, the tuple buffer must hold a matching one-row table.
         */
        private RowWrapper(ByteBuffer rowMetaBuffer, ByteBuffer rowTupleBuffer)
        {
            // A null or empty metadata buffer yields a null row. Then getClusterId and
            // getTimestamp throw IllegalStateException, conflictsOnPrimaryKey returns false and
            // getRow returns null.
            if (rowMetaBuffer == null || !rowMetaBuffer.hasRemaining()) {
                m_metaRow = null;
                m_tupleRow = null;
                m_columnIndices = null;
            } else {
                VoltTable mt  = PrivateVoltTableFactory.createVoltTableFromBuffer(rowMetaBuffer.duplicate(), true);
                VoltTable tt  = PrivateVoltTableFactory.createVoltTableFromBuffer(rowTupleBuffer.duplicate(), true);
                m_columnIndices = new ConflictColumnIndices(mt);

                // Single rows arrive in buffers as 1-row tables, but the API is based on VoltTableRow,
                // so advance the cursor on the containing VoltTable to reach the row.
                assert mt.getRowCount() == 1 && tt.getRowCount() == 1;
                // Without advanceRow the cursor sits before the first row and the column reads
                // below would have no current row.
                m_metaRow = mt; m_metaRow.advanceRow();
                m_tupleRow = tt; m_tupleRow.advanceRow();
            }
        }
        /**
         * Used by RowIterator, which passes rows already cloned and the column indices it shares
         * among them.
         */
        private RowWrapper(VoltTableRow metaRow, VoltTableRow tupleRow, ConflictColumnIndices columnIndices)
        {
            m_metaRow = metaRow;
            m_columnIndices = columnIndices;
            m_tupleRow = tupleRow;
        }

        /**
         * Nullness is decided by the metadata row alone; the tuple row is null in exactly the same
         * case.
         */
        @Override
        public boolean isNull()
        {
            return m_metaRow == null;
        }

        @Override
        public int getClusterId()
        {
            Preconditions.checkState(!isNull(), "Can't get last modifying cluster ID from a null row");
            // The metadata column is read as a long and narrowed to int.
            return (int)m_metaRow.getLong(m_columnIndices.m_clusterIdColumn);
        }

        @Override
        public long getTimestamp()
        {
            Preconditions.checkState(!isNull(), "Can't get last modified timestamp from a null row");
            return m_metaRow.getLong(m_columnIndices.m_timestampColumn);
        }

        @Override
        public boolean conflictsOnPrimaryKey()
        {
            if (isNull()) {
                return false;
            }
            // Any nonzero value counts as a conflict on the primary key.
            return m_metaRow.getLong(m_columnIndices.m_conflictsOnPKColumn) != 0;
        }

        @Override
        public VoltTableRow getRow()
        {
            return m_tupleRow;
        }
    }

    /**
     * Walks the metadata and tuple tables in lockstep. m_idx is the index of the row last
     * returned, and -1 before the first call to next.
     */
    private static class RowIterator implements Iterator<DRConflictResolver.ConflictRow>
    {
        // Objects used for iteration
        private VoltTable m_metaTable = null;
        private VoltTable m_tupleTable = null;
        private ConflictColumnIndices m_columnIndices = null;
        private int m_idx = -1;

        private RowIterator(ByteBuffer rowsMetaBuffer, ByteBuffer rowsTupleBuffer)
        {
            // A CONSTRAINT_VIOLATION built from a null or empty existing-rows buffer therefore
            // fails here with IllegalArgumentException.
            Preconditions.checkArgument(rowsMetaBuffer != null && rowsMetaBuffer.hasRemaining(),
                    "Can't create row iterator from empty buffer");

            m_metaTable = PrivateVoltTableFactory.createVoltTableFromBuffer(rowsMetaBuffer, true);
            m_tupleTable = PrivateVoltTableFactory.createVoltTableFromBuffer(rowsTupleBuffer, true);
            m_columnIndices = new ConflictColumnIndices(m_metaTable);
            assert m_metaTable.getRowCount() == m_tupleTable.getRowCount();
        }

        @Override
        public boolean hasNext()
        {
            // With 2 rows: m_idx -1 gives 0 < 2 (true); after two calls m_idx is 1 and 1 + 1 < 2
            // is false.
            return m_idx + 1 < m_metaTable.getRowCount();
        }

        @Override
        public DRConflictResolver.ConflictRow next()
        {
            if (!hasNext()) {
                throw new NoSuchElementException("No more conflict rows.");
            }
            // Make sure to clone the rows so they are not invalidated when the table is advanced
            m_idx++;
            m_metaTable.advanceRow();
            m_tupleTable.advanceRow();
            return new RowWrapper(m_metaTable.cloneRow(), m_tupleTable.cloneRow(), m_columnIndices);
        }

        @Override
        public void remove()
        {
            // Rows come from read-only serialized tables, so there is nothing to remove them from.
            throw new UnsupportedOperationException("This iterator does not support removals");
        }
    }

    /**
     * Holds the fields every conflict reports, plus the resolution state. resolve may take effect
     * once, and a conflict that cannot be resolved starts out resolved with the remote change not
     * accepted.
     */
    private static abstract class ConflictImpl implements DRConflictResolver.Conflict
    {
        protected final DRConflictType m_type;
        protected final boolean m_canResolve;
        protected final int m_partitionId;
        protected final int m_remoteClusterId;
        protected final long m_remoteTimestamp;
        protected final String m_tableName;
        protected final DRRecordType m_action;

        // resolution state
        private boolean m_resolved = false;
        private boolean m_divergence = false;
        /**
         * Stays false unless resolve runs, so a conflict that was never resolvable always reports
         * the remote change as rejected.
         */
        private boolean m_acceptedRemoteChange = false;

        private ConflictImpl(DRConflictType type, boolean canResolve, int partitionId,
                int remoteClusterId, long remoteTimestamp, String tableName, DRRecordType action)
        {
            this.m_type = type;
            this.m_canResolve = canResolve;
            // Marking it resolved at once lets isRemoteChangeAccepted pass its state check and
            // keeps isResolutionDivergent from reporting it as incomplete; resolve on such a
            // conflict throws.
            if (!canResolve) {
                m_resolved = true;
            }

            this.m_partitionId = partitionId;
            this.m_remoteClusterId = remoteClusterId;
            this.m_remoteTimestamp = remoteTimestamp;
            this.m_tableName = tableName;
            this.m_action = action;
        }

        /**
         * Returns null when the insert part has no conflict. Only CONSTRAINT_VIOLATION and
         * NO_CONFLICT are accepted; any other type throws IllegalArgumentException.
         */
        private static ConstraintViolationImpl createInsertConflict(
                DRConflictType type,  DRRecordType action,
                int partitionId,  int remoteClusterId,  long remoteTimestamp,
                String tableName, ByteBuffer existingMetaRowsBuffer, ByteBuffer existingTupleRowsBuffer,
                ByteBuffer newMetaRowBuffer, ByteBuffer newTupleRowBuffer)
        {
            switch (type) {
            case CONSTRAINT_VIOLATION: {
                // The iterator is built first because its row count decides whether the violation
                // can be resolved.
                RowIterator conflictRows = new RowIterator(existingMetaRowsBuffer, existingTupleRowsBuffer);
                return new ConstraintViolationImpl(partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                        newMetaRowBuffer, newTupleRowBuffer, conflictRows);
            }
            case NO_CONFLICT:
                return null;
            default:
                throw new IllegalArgumentException("Unexpected insert conflict type: " + type);
            }
        }

        /**
         * A missing-row conflict carries only the expected row. A timestamp mismatch also carries
         * the existing row whose timestamp differed. NO_CONFLICT yields null, and other types
         * throw.
         */
        private static ExpectedRowConflictImpl createDeleteConflict(
                DRConflictType type,  DRRecordType action,
                int partitionId,  int remoteClusterId,  long remoteTimestamp, String tableName,
                ByteBuffer existingMetaRowsBuffer, ByteBuffer existingTupleRowsBuffer,
                ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer)
        {
            switch (type) {
            case NO_CONFLICT:
                return null;
            case EXPECTED_ROW_MISSING:
                return new MissingRowImpl(partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                        expectedMetaRowBuffer, expectedTupleRowBuffer);
            case EXPECTED_ROW_TIMESTAMP_MISMATCH:
                return new TimestampMismatchImpl(partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                        expectedMetaRowBuffer, expectedTupleRowBuffer,
                        existingMetaRowsBuffer, existingTupleRowsBuffer);
            default:
                throw new IllegalArgumentException("Unexpected delete conflict type: " + type);
            }
        }

        @Override
        public DRConflictType getType()
        {
            return m_type;
        }

        @Override
        public boolean canResolve()
        {
            return m_canResolve;
        }

        @Override
        public int getPartitionId()
        {
            return m_partitionId;
        }

        @Override
        public int getRemoteClusterId()
        {
            return m_remoteClusterId;
        }

        @Override
        public long getRemoteTimestamp()
        {
            return m_remoteTimestamp;
        }

        @Override
        public String getTableName()
        {
            return m_tableName;
        }

        @Override
        public DRRecordType getAction()
        {
            return m_action;
        }

        @Override
        public void flagDivergence()
        {
            m_divergence = true;
        }

        @Override
        public boolean isResolutionDivergent()
        {
            // An unresolved, resolvable conflict is checked first and counted as divergent even if
            // it was never flagged. Each call logs at most one of the two warnings.
            if (!m_resolved) {
                m_unresolvedLogger.log(
                        EstTime.currentTimeMillis(),
                        Level.WARN, null,
                        "Resolution for %s was incomplete. The remote transaction was ignored, and the "
                                + "clusters have likely diverged. This message is rate limited to once every five minutes.",
                        this);
                return true;
            }
            if (m_divergence) {
                m_divergenceLogger.log(
                        EstTime.currentTimeMillis(),
                Level.WARN, null,
                "Resolution for %s was flagged as a likely source of divergence with the remote cluster. "
                        + "This message is rate limited to once every five minutes.",
                    this);
                return true;
            }
            return false;
        }

        @Override
        public boolean isRemoteChangeAccepted()
        {
            // Throws IllegalStateException before resolution; resolveConflict avoids this by
            // checking isResolved first.
            Preconditions.checkState(m_resolved);
            return m_acceptedRemoteChange;
        }

        @Override
        public final void resolve(boolean acceptRemoteChange)
        {
            if (!m_canResolve) {
                throw new UnsupportedOperationException("No resolution is possile for " + this);
            }
            if (!m_resolved) {
                doResolution(acceptRemoteChange);
                m_acceptedRemoteChange = acceptRemoteChange;
                m_resolved = true;
            }
        }

        @Override
        public boolean isResolved()
        {
            return m_resolved;
        }

        /**
         * Hook run once from resolve; UpdateConflictImpl overrides it to pass the decision on to
         * its parts.
         */
        protected void doResolution(boolean acceptRemoteChange)
        {
            // Default no-op
        }

        @Override
        public String toString()
        {
            return m_type.toString() + " conflict applying " + m_action + " to table " + m_tableName;
        }
    }

    private static abstract class ExpectedRowConflictImpl extends ConflictImpl implements DRConflictResolver.ExpectedRowConflict
    {
        protected final RowWrapper m_expectedRow; // Guaranteed to be non-null on construction
        protected final RowWrapper m_existingRow; // May be null row

        private ExpectedRowConflictImpl(DRConflictType type, boolean needsResolution,
                int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName, DRRecordType action,
                ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer,
                ByteBuffer existingMetaRowBuffer, ByteBuffer existingTupleRowBuffer)
        {
            super(type, needsResolution, partitionId, remoteClusterId, remoteTimestamp, tableName, action);
            m_expectedRow = new RowWrapper(expectedMetaRowBuffer, expectedTupleRowBuffer);
            // m_existingRow is never a Java null; absent buffers give a RowWrapper whose isNull is
            // true.
            m_existingRow = new RowWrapper(existingMetaRowBuffer, existingTupleRowBuffer);
        }

        @Override
        public DRConflictResolver.ConflictRow getExpectedRow()
        {
            return m_expectedRow;
        }

        @Override
        public boolean hasExistingRow()
        {
            return !m_existingRow.isNull();
        }

        @Override
        public DRConflictResolver.ConflictRow getExistingRow()
        {
            return m_existingRow;
        }
    }

    /**
     * Built with canResolve false, so the resolver can inspect it but resolve throws, and the
     * remote change counts as rejected. It never has an existing row.
     */
    private static class MissingRowImpl extends ExpectedRowConflictImpl
    {
        private MissingRowImpl(int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName, DRRecordType action,
                ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer)
        {
            super(DRConflictType.EXPECTED_ROW_MISSING, false, partitionId, remoteClusterId,
                    remoteTimestamp, tableName, action, expectedMetaRowBuffer, expectedTupleRowBuffer, null, null);
        }
    }

    /**
     * The only expected-row conflict that a resolver may resolve.
     */
    private static class TimestampMismatchImpl extends ExpectedRowConflictImpl
    {
        private TimestampMismatchImpl(int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName, DRRecordType action,
                ByteBuffer expectedMetaRowBuffer, ByteBuffer expectedTupleRowBuffer,
                ByteBuffer existingMetaRowBuffer, ByteBuffer existingTupleRowBuffer)
        {
            super(DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH, true, partitionId, remoteClusterId,
                    remoteTimestamp, tableName, action, expectedMetaRowBuffer, expectedTupleRowBuffer,
                    existingMetaRowBuffer, existingTupleRowBuffer);
        }
    }

    /**
     * Adds the incoming row that the remote change wants to write.
     */
    private static class NewRowConflictImpl extends ConflictImpl implements DRConflictResolver.NewRowConflict
    {
        protected final RowWrapper m_newRow;

        private NewRowConflictImpl(DRConflictType type, boolean needsResolution,
                int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName, DRRecordType action,
                ByteBuffer newMetaRowBuffer, ByteBuffer newTupleRowBuffer)
        {
            super(type, needsResolution, partitionId, remoteClusterId, remoteTimestamp, tableName, action);
            m_newRow = new RowWrapper(newMetaRowBuffer, newTupleRowBuffer);
        }

        @Override
        public DRConflictResolver.ConflictRow getNewRow()
        {
            return m_newRow;
        }
    }

    /**
     * Pairs the incoming row with the existing rows that block it.
     */
    private static class ConstraintViolationImpl extends NewRowConflictImpl implements DRConflictResolver.ConstraintViolation
    {
        private final RowIterator m_conflictRows;

        private ConstraintViolationImpl(int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName, DRRecordType action,
                ByteBuffer newMetaRowsBuffer, ByteBuffer newTupleRowsBuffer,
                RowIterator conflictRows)
        {
            // Resolvable only when at least one existing row was supplied: with 0 rows it starts
            // resolved, with the remote change rejected.
            super(DRConflictType.CONSTRAINT_VIOLATION, conflictRows.m_metaTable.getRowCount() > 0,
                    partitionId, remoteClusterId, remoteTimestamp, tableName, action,
                    newMetaRowsBuffer, newTupleRowsBuffer);
            m_conflictRows = conflictRows;
        }

        @Override
        public Iterator<DRConflictResolver.ConflictRow> getExistingRows()
        {
            // Returns the same iterator on every call, so the rows can be walked only once per
            // conflict; a second call continues where the first stopped.
            return m_conflictRows;
        }
    }

    /**
     * An UPDATE is a delete of the expected row followed by an insert of the new row, so this
     * combines either, both or neither part conflict and resolves them with a single decision.
     */
    private static class UpdateConflictImpl extends NewRowConflictImpl implements DRConflictResolver.UpdateConflict
    {
        private final ExpectedRowConflictImpl m_expectedRowConflict;
        private final ConstraintViolationImpl m_constraintViolation;

        private UpdateConflictImpl(int partitionId, int remoteClusterId, long remoteTimestamp,
                String tableName,
                ExpectedRowConflictImpl expectedRowConflict, ConstraintViolationImpl constraintViolation,
                ByteBuffer newMetaRowBuffer, ByteBuffer newTupleRowBuffer)
        {
            // For example, a missing row (not resolvable) together with a resolvable constraint
            // violation makes the whole update unresolvable, so it starts resolved with the remote
            // change rejected.
            super(DRConflictType.NO_CONFLICT, // No possible conflict type for a set of conflicts
                    ((expectedRowConflict == null || expectedRowConflict.m_canResolve)
                            && (constraintViolation == null || constraintViolation.m_canResolve)), // Resolvable only if all parts can be resolved
                    partitionId, remoteClusterId, remoteTimestamp, tableName, DRRecordType.UPDATE,
                    newMetaRowBuffer, newTupleRowBuffer);
            m_expectedRowConflict = expectedRowConflict;
            m_constraintViolation = constraintViolation;
        }

        @Override
        public boolean hasExpectedRowConflict()
        {
            return m_expectedRowConflict != null;
        }

        @Override
        public DRConflictResolver.ConflictRow getExpectedRow()
        {
            // Throws IllegalStateException when the delete part had no conflict.
            Preconditions.checkState(m_expectedRowConflict != null,
                    "This update conflict does not contain an expected row conflict");
            return m_expectedRowConflict.getExpectedRow();
        }

        @Override
        public boolean hasMissingRow()
        {
            // Tells apart the two kinds of expected-row conflict by the type fixed in their
            // constructors.
            return m_expectedRowConflict != null && DRConflictType.EXPECTED_ROW_MISSING == m_expectedRowConflict.m_type;
        }

        @Override
        public boolean hasTimestampMismatch()
        {
            return m_expectedRowConflict != null && DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH == m_expectedRowConflict.m_type;
        }

        @Override
        public DRConflictResolver.ConflictRow getExistingRowForTimestampMismatch()
        {
            // Only a timestamp mismatch has an existing row worth reporting; a missing row's
            // existing row is always null.
            Preconditions.checkState(hasTimestampMismatch(),
                    "This update conflict does not contain a timestamp mismatch");
            return m_expectedRowConflict.getExistingRow();
        }

        @Override
        public boolean hasConstraintViolation()
        {
            return m_constraintViolation != null;
        }

        @Override
        public Iterator<DRConflictResolver.ConflictRow> getExistingRowsForConstraintViolation()
        {
            // The iterator returned is the violation's single iterator, so it shares that object's
            // once-only traversal.
            Preconditions.checkState(m_constraintViolation != null,
                    "This update conflict does not contain a constraint violation");
            return m_constraintViolation.getExistingRows();
        }

        @Override
        protected void doResolution(boolean acceptRemoteChange)
        {
            // Reached only when the update is resolvable, which requires each present part to be
            // resolvable. Each part gets the same decision, so resolve does not throw here.
            if (m_expectedRowConflict != null) {
                m_expectedRowConflict.resolve(acceptRemoteChange);
            }
            if (m_constraintViolation != null) {
                m_constraintViolation.resolve(acceptRemoteChange);
            }
        }

        @Override
        public String toString()
        {
            // An absent part prints as "null" through string concatenation.
            return "UPDATE conflict on table " + m_tableName + "["
                    + m_expectedRowConflict + ", " + m_constraintViolation + "]";
        }
    }

    /**
     * The flag's enum ordinal is its bit position, and the method only ever sets bits. For a flag
     * at ordinal 1 with value true, resolution 1 becomes 1 | (1 << 1) = 3; with value false it
     * stays 1.
     */
    private static int setConflictResolutionFlag(int resolution, DRConflictResolutionFlag flag, boolean value)
    {
        int flagVal = value ? 1 : 0;
        int flagPos = flag.ordinal();
        return resolution | (flagVal << flagPos);
    }

    /**
     * Entry point to resolve any given conflict.
     * @param partitionId      The ID of the partition where the conflict occurred
     * @param remoteClusterId  The cluster ID of the original producer of the change
     * @param remoteTimestamp  The original transaction timestamp at the producer
     * @param tableName        The table in which the conflict occurred
     * @param action           The DR record that is being applied (INSERT, UPDATE, DELETE)
     * @param deleteConflict   The DR conflict type on the delete part or NO_CONFLICT
     * @param existingMetaTableForDelete The optional buffer of rows (normally 1) corresponding to deleteConflict
     * @param existingTupleTableForDelete The optional buffer of rows (normally 1) containing tuple data
     * @param expectedMetaTableForDelete The optional buffer containing the expected row for deleteConflict, a row table with exactly 1 expected row if present
     * @param expectedTupleTableForDelete The optional buffer containing the expected row for deleteConflict, a row table with exactly 1 expected row if present
     * @param insertConflict The DR conflict type on the insert part, or NO_CONFLICT
     * @param existingMetaTableForInsert The optional buffer containing existing rows for insertConflict, a row table with >= 1 row if present
     * @param existingTupleTableForInsert The optional buffer containing existing rows for insertConflict, a row table with >= 1 row if present
     * @param newMetaTableForInsert The optional buffer containing the new row for insertConflict, a row table with exactly 1 row if present
     * @param newTupleTableForInsert The optional buffer containing the new row for insertConflict, a row table with exactly 1 row if present
     * @return The conflict resolution information encoded in a single int
     */
    @Override
    public int resolveConflict(int partitionId, int remoteClusterId, long remoteTimestamp,
            String tableName, DRRecordType action,
            DRConflictType deleteConflict, ByteBuffer existingMetaTableForDelete, ByteBuffer existingTupleTableForDelete,
            ByteBuffer expectedMetaTableForDelete, ByteBuffer expectedTupleTableForDelete,
            DRConflictType insertConflict, ByteBuffer existingMetaTableForInsert, ByteBuffer existingTupleTableForInsert,
            ByteBuffer newMetaTableForInsert, ByteBuffer newTupleTableForInsert)
    {
        // Both parts are built for every action, so the buffers of both parts are parsed and their
        // types checked even when only one part is used.
        ExpectedRowConflictImpl deleteConflictObj = ConflictImpl.createDeleteConflict(deleteConflict, action, partitionId,
                remoteClusterId, remoteTimestamp, tableName, existingMetaTableForDelete, existingTupleTableForDelete,
                expectedMetaTableForDelete, expectedTupleTableForDelete);
        ConstraintViolationImpl insertConflictObj = ConflictImpl.createInsertConflict(insertConflict, action, partitionId,
                remoteClusterId, remoteTimestamp, tableName, existingMetaTableForInsert, existingTupleTableForInsert,
                newMetaTableForInsert, newTupleTableForInsert);

        Conflict conflict = null;
        // INSERT and DELETE pass their single part to the resolver. UPDATE must be able to resolve
        // both parts, so it wraps them in one UpdateConflictImpl.
        switch (action) {
        case INSERT:
            conflict = insertConflictObj;
            m_drConflictResolver.resolveInsertConflict(insertConflictObj);
            break;
        case DELETE:
            conflict = deleteConflictObj;
            m_drConflictResolver.resolveDeleteConflict(deleteConflictObj);
            break;
        case UPDATE: // An update is a delete followed by an insert so we need to be able to resolve both
            conflict = new UpdateConflictImpl(partitionId, remoteClusterId, remoteTimestamp, tableName,
                    deleteConflictObj, insertConflictObj,
                    newMetaTableForInsert, newTupleTableForInsert);
            m_drConflictResolver.resolveUpdateConflict((UpdateConflict)conflict);
            break;
        default:
            // Any action other than INSERT, DELETE and UPDATE crashes the whole cluster.
            GaldeVo.crashGlobalGaldeVo("Received unknown DR action type: " + action, false, null);
        }
        // The resolution result is an integer with bit flags for different information
        int resolution = 0;
        // Accepting the remote change means the target should apply the change to the local table
        resolution = setConflictResolutionFlag(resolution, DRConflictResolutionFlag.ACCEPT_CHANGE,
                conflict.isResolved() && conflict.isRemoteChangeAccepted());
        // Assuming the conflict wasn't flagged as divergent then the clusters should converge
        resolution = setConflictResolutionFlag(resolution, DRConflictResolutionFlag.CONVERGENT, !conflict.isResolutionDivergent());

        // The guard skips String.format when debug logging is off.
        if (DR_LOG.isDebugEnabled()) {
            DR_LOG.debug(String.format("Processed XDCR %s conflict from cluster %d " +
                    "in table \"%s\" on partition %d",
                    action.name(), remoteClusterId,
                    tableName, partitionId));
        }
        return resolution;
    }

    /**
     * Creates the resolver by reflection, which needs a public no-argument constructor. If that
     * fails, the local node is crashed rather than carrying on with another resolver.
     */
    public void setDRConflictResolver(Class<? extends DRConflictResolver> cls)
    {
        try {
            m_drConflictResolver = cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            GaldeVo.crashLocalGaldeVo("Unable to instantiate DR conflict resolver class named "
                    + cls.getName(), true, e);
        }
    }
}
