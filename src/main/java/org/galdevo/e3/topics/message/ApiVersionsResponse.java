/*
 * Kafka ApiVersions response usable as a TopicsResponse; the Errors constructor builds a reply
 * carrying only that error's code.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.protocol.Errors;

public class ApiVersionsResponse extends ApiVersionsResponseData implements TopicsResponse {
    public ApiVersionsResponse() {}

    public ApiVersionsResponse(Errors error) {
        setErrorCode(error.code());
    }
}
