/*
 * Kafka SyncGroup response as a TopicsResponse; the Errors constructor yields a reply holding only
 * that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.SyncGroupResponseData;
import org.apache.kafka.common.protocol.Errors;

public class SyncGroupResponse extends SyncGroupResponseData implements TopicsResponse {

    public SyncGroupResponse() {}

    public SyncGroupResponse(Errors error) {
        setErrorCode(error.code());
    }
}
