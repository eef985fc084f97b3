/*
 * Registry through which components bind a Kafka API key to a request supplier, a handler taking
 * the request context, and an error-response factory.
 */
package org.galdevo.e3.topics;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;

interface MessageRegistry {

    /**
     * Registers a message type
     */
    <T extends ApiMessage> void register(ApiKeys apiKey,
            Supplier<T> requestSupplier,
            Consumer<RequestContext<T>> handler,
            ErrorResponseFactory<T,?> errorResponseFactory);

}
