/*
 * Kafka SaslHandshake response that carries no throttle time; the Errors constructor yields a
 * reply holding only that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SaslHandshakeResponseData;
import org.apache.kafka.common.protocol.Errors;

public class SaslHandshakeResponse extends SaslHandshakeResponseData implements TopicsNoThrottleResponse {
    public SaslHandshakeResponse() {}

    public SaslHandshakeResponse(Errors error) {
        setErrorCode(error.code());
    }
}
