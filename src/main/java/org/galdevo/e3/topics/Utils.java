/*
 * Maps client response status codes onto Kafka protocol error codes for replies sent back to
 * clients.
 */
package org.galdevo.e3.topics;

import org.apache.kafka.common.protocol.Errors;
import org.galdevo.client.ClientResponse;

class Utils {

    private Utils() {}
    
    static Errors translateClientError(ClientResponse response) {
        switch (response.getStatus()) {
        case ClientResponse.CONNECTION_TIMEOUT:
            return Errors.REQUEST_TIMED_OUT;
        case ClientResponse.SERVER_UNAVAILABLE:
        case ClientResponse.CONNECTION_LOST:
            return Errors.BROKER_NOT_AVAILABLE;
        case ClientResponse.SUCCESS:
            return Errors.NONE;
        // Any status not listed above becomes UNKNOWN_SERVER_ERROR; server unavailable and lost
        // connection share BROKER_NOT_AVAILABLE.
        default:
            return Errors.UNKNOWN_SERVER_ERROR;
        }
    }
}
