// Stands in for the host server's DR role statistics: the state a DR role (or one of its parts)
// is in.
package org.galdevo;

public class DRRoleStats {
    public enum State {
        DISABLED, ACTIVE, PENDING, STOPPED;

        /** The state of two parts together: the one further from ACTIVE wins. */
        public State and(State other) {
            if (this == DISABLED || other == DISABLED) {
                return DISABLED;
            }
            if (this == STOPPED || other == STOPPED) {
                return STOPPED;
            }
            if (this == PENDING || other == PENDING) {
                return PENDING;
            }
            return ACTIVE;
        }
    }
}
