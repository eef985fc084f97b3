/*
 * Kafka Metadata response data marked as a TopicsResponse, with no additions.
 */
package org.galdevo.e3.topics.message;

import org.apache.kafka.common.message.MetadataResponseData;

public class MetadataResponse extends MetadataResponseData implements TopicsResponse {

}
