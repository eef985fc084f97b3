/*
 * Common interface for client replies: throttle time access plus an optional reduced reply used
 * under bandwidth throttling, which by default is the response itself.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.protocol.ApiMessage;

public interface TopicsResponse extends ApiMessage {
    ApiMessage setThrottleTimeMs(int throttleTimeMs);
    int throttleTimeMs();

    default TopicsResponse getBandwidthThrottledResponse() { return this; }
    default boolean hasBandwidthThrottledResponse() { return false; }
}
