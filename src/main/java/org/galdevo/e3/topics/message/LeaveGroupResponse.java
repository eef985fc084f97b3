/*
 * Kafka LeaveGroup response as a TopicsResponse; the Errors constructor yields a reply holding
 * only that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.LeaveGroupResponseData;
import org.apache.kafka.common.protocol.Errors;

public class LeaveGroupResponse extends LeaveGroupResponseData implements TopicsResponse {

    public LeaveGroupResponse() {}

    public LeaveGroupResponse(Errors error) {
        setErrorCode(error.code());
    }
}
