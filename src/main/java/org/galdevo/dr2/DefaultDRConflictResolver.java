package org.galdevo.dr2;

import java.util.Iterator;

import org.galdevo.PartitionDRGateway;

/**
 * Last write wins. A higher timestamp wins, and on equal timestamps the higher cluster id wins.
 */
public class DefaultDRConflictResolver implements DRConflictResolver {

    /**
     * Returns true only if the new row beats every conflicting row. An empty iterator returns
     * true. A unique violation on any key other than the primary key flags divergence and rejects
     * at once.
     */
    private boolean resolveConstraintViolation(NewRowConflict conflict, Iterator<ConflictRow> conflictRows) {
        assert(conflict.canResolve());
        ConflictRow newRow = conflict.getNewRow();
        while (conflictRows.hasNext()) {
            ConflictRow row = conflictRows.next();
            if (!row.conflictsOnPrimaryKey()) {
                // unique violation not on the primary key
                conflict.flagDivergence();
                return false;
            } else {
                // unique violation on the primary key
                if (!lastWriteWins(newRow.getClusterId(), newRow.getTimestamp(), row)) {
                    // skip update if new row does not win
                    return false;
                }
            }
        }
        // new row has won against every conflicting row
        return true;
    }

    /**
     * Example: with equal timestamps, remote cluster 2 beats existing cluster 1. If both timestamp
     * and cluster id are equal, the existing row is kept.
     */
    private boolean lastWriteWins(int remoteClusterId, long remoteTimestamp, ConflictRow existingRow) {
        if (remoteTimestamp > existingRow.getTimestamp()) {
            return true;
        } else if (remoteTimestamp == existingRow.getTimestamp()) {
            // If timestamps are equal, consistently discard the row from the cluster with lower cluster id.
            return remoteClusterId > existingRow.getClusterId();
        }
        return false;
    }

    @Override
    public void resolveInsertConflict(ConstraintViolation conflict) {
        // A conflict that cannot be resolved is only flagged. resolve is not called for it.
        if (!conflict.canResolve()) {
            conflict.flagDivergence();
            return;
        }
        boolean applyNewRow = resolveConstraintViolation(conflict, conflict.getExistingRows());
        conflict.resolve(applyNewRow);
    }

    @Override
    public void resolveDeleteConflict(ExpectedRowConflict conflict) {
        // In the default conflict resolver, do not check row timestamps for delete conflicts.
        // If we get here it means the row was not modified in destination and thus we should apply the delete.
        if (conflict.canResolve()) {
            assert(PartitionDRGateway.DRConflictType.EXPECTED_ROW_TIMESTAMP_MISMATCH == conflict.getType());
            conflict.resolve(true);
        }
    }

    @Override
    public void resolveUpdateConflict(UpdateConflict conflict) {
        if (!conflict.canResolve()) {
            conflict.flagDivergence();
            return;
        }
        // If there is no timestamp mismatch, the new row is applied unless a constraint check
        // rejects it.
        boolean applyNewRow = true;
        // Check for timestamp mismatch, if not, row timestamp matches existing, apply row.
        if (conflict.hasTimestampMismatch()) {
            // We have a timestamp mismatch, remote row wins if they have a higher timestamp or equal timestamp and higher cluster id.
            // If not resolved, the existing row wins, therefore skip update and return.
            if (!lastWriteWins(conflict.getRemoteClusterId(), conflict.getRemoteTimestamp(), conflict.getExistingRowForTimestampMismatch())) {
                applyNewRow = false;
            }
        }
        if (applyNewRow && conflict.hasConstraintViolation()) { // else if timestamp mismatch is unresolved, dont waste time processing the constraints
            // Since the timestamp has resolved in our favor, apply new row by checking unique violations below.
            if (!resolveConstraintViolation(conflict, conflict.getExistingRowsForConstraintViolation())) {
                // Unlike the insert path, the update path flags divergence even when the new row
                // only loses a primary-key timestamp comparison.
                conflict.flagDivergence();
                applyNewRow = false;
            }
        }
        conflict.resolve(applyNewRow);
    }
}
