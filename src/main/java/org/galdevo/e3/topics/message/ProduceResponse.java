package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ProduceResponseData;

/**
 * The Kafka data class already supplies the throttle getter and setter that TopicsResponse
 * requires.
 */
public class ProduceResponse extends ProduceResponseData implements TopicsResponse {
}
