/*
 * Kafka OffsetFetch response as a TopicsResponse; the Errors constructor yields a reply holding
 * only that error code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.Errors;

public class OffsetFetchResponse extends OffsetFetchResponseData implements TopicsResponse {
    public OffsetFetchResponse() {
    }

    public OffsetFetchResponse(Errors error) {
        setErrorCode(error.code());
    }
 
}
