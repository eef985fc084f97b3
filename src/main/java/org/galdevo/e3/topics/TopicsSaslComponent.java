/*
 * Plugs SASL handshake and authenticate handling into the message registry: each request type is
 * registered with a factory for its request data, a handler, and a factory that builds an error
 * reply from an Errors value. Both handlers pass the request to the authenticator held by the
 * request context, then abort the request when that authenticator reports the FAILED state. The
 * component holds no state of its own, so start completes at once and shutdown does nothing.
 */
package org.galdevo.e3.topics;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.ApiKeys;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

public class TopicsSaslComponent implements Component  {

    @Override
    public void registerMessageHandlers(MessageRegistry registry) {
        // The last argument builds the reply sent when handling fails; it uses only the error and
        // ignores its second argument.
        registry.register(
                ApiKeys.SASL_HANDSHAKE,
                SaslHandshakeRequestData::new,
                this::handleSaslHandshakeRequest,
                (e, m) -> new SaslHandshakeResponse(e));
        registry.register(
                ApiKeys.SASL_AUTHENTICATE,
                SaslAuthenticateRequestData::new,
                this::handleSaslAuthenticateRequest,
                (e, m) -> new SaslAuthenticateResponse(e));
    }

    @Override
    public CompletableFuture<?> start(TopicsConfiguration configuration) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void shutdown() {
    }

    private void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> context) {
        TopicsAuthenticator saslAuthenticator = context.getAuthenticator();
        assert(saslAuthenticator != null);
        saslAuthenticator.handleSaslHandshakeRequest(context);
        // The state is checked after the authenticator has processed this request, so a failure
        // found while handling this very request aborts it.
        if (saslAuthenticator.state() == TopicsAuthenticator.SaslState.FAILED) {
            // Authentication failed: abort the request
            context.abort();
        }
    }

    private void handleSaslAuthenticateRequest(RequestContext<SaslAuthenticateRequestData> context) {
        TopicsAuthenticator saslAuthenticator = context.getAuthenticator();
        assert(saslAuthenticator != null);
        saslAuthenticator.handleSaslAuthenticationRequest(context);
        if (saslAuthenticator.state() == TopicsAuthenticator.SaslState.FAILED) {
            // Authentication failed: abort the request
            context.abort();
        }
    }
}
