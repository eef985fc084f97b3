/*
 * Kafka JoinGroup response as a TopicsResponse; the Errors constructor yields a reply holding only
 * that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.JoinGroupResponseData;
import org.apache.kafka.common.protocol.Errors;

public class JoinGroupResponse extends JoinGroupResponseData implements TopicsResponse {
    public JoinGroupResponse() {}

    public JoinGroupResponse(Errors error) {
        setErrorCode(error.code());
    }
}
