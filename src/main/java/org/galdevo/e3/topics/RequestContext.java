package org.galdevo.e3.topics;

import java.util.concurrent.Future;

import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.AuthSystem;
import org.galdevo.e3.topics.message.TopicsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

/**
 * Request handlers need an object to communicate back to client, which has submitted the
 * request.
 *
 * @param <T> type of the request
 */
public interface RequestContext<T extends ApiMessage>
{
    /**
     * Get the request header
     *
     * @return header
     */
    RequestHeaderData getRequestHeader();

    /**
     * Get the request.
     *
     * @return request
     */
    T getRequest();

    /**
     * The handler should use it to respond back {@code response}.
     *
     * @param response response
     * @return the {@link Future} of the response
     */
    Future<?> respond(TopicsResponse response);

    /**
     * The handler should use it to respond back error.
     *
     * @param error Kafka defined error code
     * @return the {@link Future} of the response
     */
    default Future<?> respond(Errors error)
    {
        // Responding with an error keeps the connection open. Implementations only need to provide
        // the two-argument form.
        return respond(error, false);
    }

    /**
     * The handler should use it to respond back error and optionally close the client
     * connection.
     *
     * @param error Kafka defined error code
     * @param abortConnection closes client connection if the processing doesn't accept
     * any further request from the client.
     * @return the {@link Future} of the response
     */
    Future<?> respond(Errors error, boolean abortConnection);

    /**
     * The handler should use it to abort the connection for any reason.
     *
     * @return the {@link Future} of the response
     */
    Future<?> abort();

    /**
     * Register a callback when the channel of marshaller is closed.
     *
     * @param callback callback to run on close
     */
    void registerOnCloseCallback(Runnable callback);

    /**
     * Get an identification for the requester.
     *
     * @return   the client identification
     */
    String getRequesterInfo();

    /**
     * Get the authenticator instance. You can get more info about the user and the
     * connection using the authenticator instance.
     *
     * @return the authenticator
     */
    TopicsAuthenticator getAuthenticator();

    /**
     * Get the authenticated client user if the user has authenticated itself.
     *
     * @return the authenticated user or null
     */
    AuthSystem.AuthUser getAuthenticatedUser();

    /**
     * Indicates that actual request processing has paused and might not resume immediately
     * e.g., the initiator is running at full capacity
     */
    void processingPaused();

    /**
     * Indicates that actual request processing has resumed
     */
    void processingResumed();
}
