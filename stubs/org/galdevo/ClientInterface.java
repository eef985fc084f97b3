// Stands in for the host server's client interface: the connection ids reserved for replay.
package org.galdevo;

public class ClientInterface {
    public static final long CL_REPLAY_BASE_CID = Long.MIN_VALUE + 100;
}
