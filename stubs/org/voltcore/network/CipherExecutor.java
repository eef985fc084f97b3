// Stands in for the host server's TLS executors: which side of a connection encrypts.
package org.voltcore.network;

public enum CipherExecutor {
    SERVER, CLIENT;

    /** No TLS here: nothing to start or stop. */
    public void startup() {
    }

    public void shutdown() {
    }
}
