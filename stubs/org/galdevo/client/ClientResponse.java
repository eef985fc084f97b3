// Stands in for the host server's client response: status, result tables, application status.
package org.galdevo.client;

import org.galdevo.VoltTable;

public interface ClientResponse {
    byte SUCCESS = 1;
    byte USER_ABORT = -1;
    byte GRACEFUL_FAILURE = -2;
    /** The transaction's outcome is not known (e.g. its partition was moving). */
    byte RESPONSE_UNKNOWN = -7;

    byte getStatus();
    String getStatusString();
    VoltTable[] getResults();
    /** The status the procedure itself set, or null. */
    String getAppStatusString();
    byte getAppStatus();
    int getClientRoundtrip();
}
