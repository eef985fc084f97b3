/*
 * Kafka Heartbeat response as a TopicsResponse; the Errors constructor yields a reply holding only
 * that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.HeartbeatResponseData;
import org.apache.kafka.common.protocol.Errors;

public class HeartbeatResponse extends HeartbeatResponseData implements TopicsResponse {

    public HeartbeatResponse() {}

    public HeartbeatResponse(Errors error) {
        setErrorCode(error.code());
    }
}
