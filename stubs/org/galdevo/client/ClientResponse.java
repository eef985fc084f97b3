// Stands in for the host server's client response contract and its status codes.
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte SUCCESS = 1;
    byte USER_ABORT = -1;

    byte getStatus();
    String getStatusString();
    VoltTable[] getResults();
    /** The status the procedure itself set, or null. */
    String getAppStatusString();
}
