/*
 * Dispatches Kafka-protocol requests read from a Netty channel to handlers registered per API key,
 * and answers API_VERSIONS itself by listing every registered key. readRequest decodes the request
 * header and finds the handler in an array indexed by key id. The handler's createContext then
 * checks the version and SASL state before decoding the body into a ChannelRequestContext.
 * register is synchronized, but readRequest reads the shared array without locking. A null result
 * from readRequest means the request was dropped: bad header, unknown or unregistered key,
 * unsupported version, or an unreadable or overlong body.
 */
package org.galdevo.e3.topics;

import io.netty.channel.Channel;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.message.RequestHeaderData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.e3.topics.message.ApiVersionsResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;
import org.galdevo.e3.topics.security.TopicsSaslUtil;

/**
 * {@link MessageRegistry} that processes messages received on a given {@link Channel}
 */
class ChannelMessageRegistry implements MessageRegistry {

    /**
     * One slot per ApiKeys constant, addressed by key id; a null slot means no handler, and an id
     * past the end is caught as ArrayIndexOutOfBoundsException in readRequest.
     */
    private final MessageHandler<?>[] m_handlers = new MessageHandler[ApiKeys.values().length];

    ChannelMessageRegistry() {
        // API_VERSIONS is registered in the constructor so version discovery always works; its
        // error factory ignores the request and builds the response from the error code alone.
        register(ApiKeys.API_VERSIONS,
                ApiVersionsRequestData::new,
                this::handleApiVersionsRequest,
                (e, m) -> new ApiVersionsResponse(e));
    }

    @Override
    public synchronized <T extends ApiMessage> void register(ApiKeys key,
                                                            Supplier<T> requestFactory,
                                                            Consumer<RequestContext<T>> requestHandler,
                                                            ErrorResponseFactory<T, ?> errorFactory) {
        // The duplicate check runs only with assertions enabled; without them a second
        // registration replaces the first handler.
        assert m_handlers[key.id] == null : "Handler already registered for " + key;
        m_handlers[key.id] = new MessageHandler<>(key, requestFactory, requestHandler, errorFactory);
    }

    ChannelRequestContext<?> readRequest(Channel channel, ByteBufAccessor buf, QuotaManager quotaManager)
            throws Exception
    {
        RequestHeaderData header;
        try {
            // The header is decoded with version 0 of its schema; a malformed header is logged at
            // debug level and the request is dropped.
            header = new RequestHeaderData(buf, (short) 0);
        } catch (RuntimeException e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Could not deserialize request header", e);
            }
            return null;
        }

        MessageHandler<?> handler;
        try {
            // The key id is used as an index without a range check, so a negative or too-large id
            // lands in the catch below.
            handler = m_handlers[header.requestApiKey()];
        } catch (ArrayIndexOutOfBoundsException e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Received bad api key of " + header.requestApiKey() + " from " + channel.remoteAddress(), e);
            }
            return null;
        }

        if (handler == null) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Handler not registered for api key " + header.requestApiKey()
                + ". Received message from " + channel.remoteAddress());
            }
            return null;
        }
        // Version, authentication and body checks all happen inside createContext, which may also
        // return null.
        return handler.createContext(header, buf, channel, quotaManager);
    }

    /**
     * For each registered key this advertises the full oldest-to-latest range that ApiKeys knows,
     * not a range chosen by the handler; with only the constructor's registration the list has a
     * single entry.
     */
    private void handleApiVersionsRequest(RequestContext<ApiVersionsRequestData> context) {
        ApiVersionsResponse response = new ApiVersionsResponse();
        ApiVersionsResponseData.ApiVersionsResponseKeyCollection collection = response.apiKeys();

        // add all api versions for registered message handlers
        for (MessageHandler<?> handler : m_handlers) {
            if (handler != null) {
                ApiKeys apiKey = handler.apiKey();
                collection.add(new ApiVersionsResponseData.ApiVersionsResponseKey().setIndex(apiKey.id)
                        .setMinVersion(apiKey.oldestVersion())
                        .setMaxVersion(apiKey.latestVersion()));
            }
        }
        context.respond(response);
    }

    /**
     * Binds one API key to its request factory, handler and error factory; it holds no per-request
     * state, so one instance serves every request for that key.
     */
    private static final class MessageHandler<T extends ApiMessage> {

        private final ApiKeys m_apiKey;
        private final Supplier<T> m_requestFactory;
        private final Consumer<RequestContext<T>> m_requestHandler;
        private final ErrorResponseFactory<T, ?> m_errorFactory;

        protected MessageHandler(ApiKeys apiKey,
                                 Supplier<T> requestFactory,
                                 Consumer<RequestContext<T>> requestHandler,
                                 ErrorResponseFactory<T, ?> errorResponseFactory)
        {
            m_apiKey = apiKey;
            m_requestFactory = Objects.requireNonNull(requestFactory, "requestFactory");
            m_requestHandler = Objects.requireNonNull(requestHandler, "requestHandler");
            m_errorFactory = Objects.requireNonNull(errorResponseFactory, "errorResponseFactory");
        }

        ChannelRequestContext<T> createContext(RequestHeaderData header,
                                               ByteBufAccessor readable,
                                               Channel channel,
                                               QuotaManager quotaManager)
        {
            if (!m_apiKey.isVersionSupported(header.requestApiVersion())) {
                // API_VERSIONS gets an UNSUPPORTED_VERSION reply at version 0 instead of being
                // dropped, so a client asking with a newer version can still learn what is
                // supported; the body is never read.
                if (m_apiKey == ApiKeys.API_VERSIONS) {
                    // special handling for version mismatch
                    if (TopicsGateway.LOG.isTraceEnabled()) {
                        TopicsGateway.LOG.trace("Received unsupported version " + header.requestApiVersion() + " of " + m_apiKey
                                + " from " + channel.remoteAddress() + ". Downgrading message response to version 0");
                    }

                    //downgrade response message to version 0
                    header.setRequestApiVersion((short) 0);

                    // Error-only context with a null request; abort is false, so the channel stays
                    // open after the reply.
                    return new ChannelRequestContext<>(
                            header,
                            channel,
                            Errors.UNSUPPORTED_VERSION,
                            m_errorFactory,
                            false,
                            quotaManager);
                }

                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug("Unsupported version for " + m_apiKey + " from " + channel.remoteAddress() + " of "
                    + header.requestApiVersion());
                }
                // Any other key with an unsupported version is dropped without a reply.
                return null;
            }

            // Check if authenticated
            Errors authErr = isAuthenticated(channel);
            // An authentication failure yields an error reply followed by closing the channel
            // (abort true); the body is not decoded.
            if (Errors.NONE != authErr) {
                return new ChannelRequestContext<>(
                        header,
                        channel,
                        authErr,
                        m_errorFactory,
                        true,
                        quotaManager);
            }

            // A new message object is created for each request, so handlers never share request
            // state.
            T request = m_requestFactory.get();
            try {
                request.read(readable, header.requestApiVersion());
            } catch (RuntimeException e) {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug("Unable to deserialize request of type " + m_apiKey + " from " + channel.remoteAddress());
                }
                return null;
            }

            // Leftover bytes mean the body did not match the declared version, so the request is
            // dropped rather than handled.
            if (readable.isReadable()) {
                if (TopicsGateway.LOG.isDebugEnabled()) {
                    TopicsGateway.LOG.debug("Data remaining in buffer after deserialization of " + m_apiKey
                            + " from " + channel.remoteAddress());
                }
                return null;
            }

            if (TopicsGateway.LOG.isTraceEnabled()) {
                TopicsGateway.LOG.trace("Received request from " + channel.remoteAddress() + ": " + header + ' ' + request);
            }

            // The handler is not run here; it runs when the caller invokes the returned context.
            return new ChannelRequestContext<>(header, request, channel, m_requestHandler, m_errorFactory, quotaManager);
        }

        private Errors isAuthenticated(Channel channel) {
            // These three keys are exempt so a client can discover versions and complete SASL
            // before it is authenticated.
            if (m_apiKey == ApiKeys.API_VERSIONS
                    || m_apiKey == ApiKeys.SASL_HANDSHAKE
                    || m_apiKey == ApiKeys.SASL_AUTHENTICATE)
            {
                return Errors.NONE;
            }

            // The authenticator is read from a channel attribute, which must be set before any
            // non-exempt request arrives.
            TopicsAuthenticator saslAuthenticator = channel.attr(TopicsSaslUtil.CHANNEL_AUTHENTICATOR).get();
            assert saslAuthenticator != null;

            // Checked in this order, so a handshake that is both incomplete and expired reports
            // ILLEGAL_SASL_STATE rather than CLUSTER_AUTHORIZATION_FAILED.
            if (!saslAuthenticator.isComplete()) {
                return Errors.ILLEGAL_SASL_STATE;
            }

            if (saslAuthenticator.isExpired()) {
                return Errors.CLUSTER_AUTHORIZATION_FAILED;
            }

            return Errors.NONE;
        }

        ApiKeys apiKey() {
            return m_apiKey;
        }
    }
}
