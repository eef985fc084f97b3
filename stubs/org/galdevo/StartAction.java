// Stands in for the host server's start actions.
package org.galdevo;

public enum StartAction {
    CREATE, INITIALIZE, JOIN, RECOVER, SAFE_RECOVER;

    public boolean doesJoin() {
        return this == JOIN;
    }
}
