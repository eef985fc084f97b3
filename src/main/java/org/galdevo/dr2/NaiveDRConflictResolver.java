package org.galdevo.dr2;

/**
 * Leaves insert, delete and update conflicts unresolved; every callback does nothing.
 */
public class NaiveDRConflictResolver implements DRConflictResolver {
    @Override
    public void resolveInsertConflict(ConstraintViolation conflict) {
        // Nothing to do.
    }

    @Override
    public void resolveDeleteConflict(ExpectedRowConflict conflict) {
        // Nothing to do.
    }

    @Override
    public void resolveUpdateConflict(UpdateConflict conflict) {
        // Nothing to do.
    }
}
