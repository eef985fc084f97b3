/*
 * Kafka SaslAuthenticate response that carries no throttle time; the Errors constructor yields a
 * reply holding only that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SaslAuthenticateResponseData;
import org.apache.kafka.common.protocol.Errors;

public class SaslAuthenticateResponse extends SaslAuthenticateResponseData implements TopicsNoThrottleResponse {
    public SaslAuthenticateResponse() {}

    public SaslAuthenticateResponse(Errors error) {
        setErrorCode(error.code());
    }
}
