/*
 * Kafka Fetch response that also supplies a reduced reply for use under bandwidth throttling.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.protocol.Errors;

public class FetchResponse extends FetchResponseData implements TopicsResponse {
    public FetchResponse() {}

    public FetchResponse(Errors error) {
        setErrorCode(error.code());
    }

    /**
     * The throttled reply keeps only the session id, with no error and no partition data set, so
     * the session carries over while no records are sent.
     */
    @Override
    public TopicsResponse getBandwidthThrottledResponse() {
        FetchResponse throttledResponse = new FetchResponse();
        throttledResponse.setErrorCode(Errors.NONE.code())
        .setSessionId(sessionId());
        return throttledResponse;
    }

    @Override
    public boolean hasBandwidthThrottledResponse() { return true; }
}
