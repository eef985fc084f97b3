// Stands in for the host server's client response contract and its status codes.
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte SUCCESS = 1;
    byte USER_ABORT = -1;
    byte GRACEFUL_FAILURE = -2;
    byte UNEXPECTED_FAILURE = -3;

    byte getStatus();
    String getStatusString();
    VoltTable[] getResults();
}
