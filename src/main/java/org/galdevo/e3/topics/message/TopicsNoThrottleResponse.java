/*
 * Mixin for responses without a throttle field: setting the throttle time is ignored and it always
 * reads as zero.
 */
package org.galdevo.e3.topics.message;

interface TopicsNoThrottleResponse extends TopicsResponse {
    @Override
    default TopicsResponse setThrottleTimeMs(int throttleTimeMs){ return this; }

    @Override
    default int throttleTimeMs() { return 0; }
}
