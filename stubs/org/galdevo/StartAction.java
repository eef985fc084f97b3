// Stands in for the host server's start actions.
package org.galdevo;

public enum StartAction {
    CREATE, INITIALIZE, JOIN;

    public boolean doesJoin() {
        return this == JOIN;
    }
}
