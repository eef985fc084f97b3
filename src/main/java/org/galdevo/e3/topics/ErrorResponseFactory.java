package org.galdevo.e3.topics;

import java.util.function.BiFunction;

import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.e3.topics.message.TopicsResponse;

/**
 * An {@link BiFunction} which accepts as its inputs a request and an error, and produces an
 * appropriate response for that request, which sets the supplied error code. This is used for
 * reporting overall request failures.
 */
@FunctionalInterface
public interface ErrorResponseFactory<M extends ApiMessage, R extends TopicsResponse> extends
    BiFunction<Errors, String, R> {

    /**
     * Uses the error's default message as the response text.
     */
    default R apply(Errors error){
        return apply(error, error.message());
    }

    /**
     * The request is ignored; only the error shapes the response.
     */
    default R apply(M request, Errors error) {
        return apply(error);
    }
}
