/*
 * Kafka ListOffset response data marked as a TopicsResponse, with no additions.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.ListOffsetResponseData;

public class ListOffsetResponse extends ListOffsetResponseData implements TopicsResponse {

}
