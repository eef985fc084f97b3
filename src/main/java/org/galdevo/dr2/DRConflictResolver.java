package org.galdevo.dr2;

import java.util.Iterator;

import org.galdevo.PartitionDRGateway.DRConflictType;
import org.galdevo.PartitionDRGateway.DRRecordType;
import org.galdevo.VoltTableRow;

/**
 * Decides XDCR conflicts. DRConflictManagerImpl hands each conflict to one of the three callbacks;
 * the resolver calls resolve(accept) on it, or flagDivergence when the clusters cannot converge.
 */
public interface DRConflictResolver {

    /** One row taking part in a conflict: its last writer (cluster id, timestamp) and its data. */
    interface ConflictRow {
        boolean isNull();

        int getClusterId();

        long getTimestamp();

        boolean conflictsOnPrimaryKey();

        VoltTableRow getRow();
    }

    /** What every conflict tells and how it is decided. */
    interface Conflict {
        DRConflictType getType();

        boolean canResolve();

        int getPartitionId();

        int getRemoteClusterId();

        long getRemoteTimestamp();

        String getTableName();

        DRRecordType getAction();

        void flagDivergence();

        boolean isResolutionDivergent();

        boolean isRemoteChangeAccepted();

        void resolve(boolean acceptRemoteChange);

        boolean isResolved();
    }

    /** The row a remote delete or update expected is missing or was changed locally. */
    interface ExpectedRowConflict extends Conflict {
        ConflictRow getExpectedRow();

        boolean hasExistingRow();

        ConflictRow getExistingRow();
    }

    /** A conflict about a row the remote change brings. */
    interface NewRowConflict extends Conflict {
        ConflictRow getNewRow();
    }

    /** The new row clashes with existing rows on a unique key. */
    interface ConstraintViolation extends NewRowConflict {
        Iterator<ConflictRow> getExistingRows();
    }

    /** An update: an expected-row conflict on its delete part and/or a constraint violation on its insert part. */
    interface UpdateConflict extends NewRowConflict {
        boolean hasExpectedRowConflict();

        ConflictRow getExpectedRow();

        boolean hasMissingRow();

        boolean hasTimestampMismatch();

        ConflictRow getExistingRowForTimestampMismatch();

        boolean hasConstraintViolation();

        Iterator<ConflictRow> getExistingRowsForConstraintViolation();
    }

    void resolveInsertConflict(ConstraintViolation conflict);

    void resolveDeleteConflict(ExpectedRowConflict conflict);

    void resolveUpdateConflict(UpdateConflict conflict);
}
