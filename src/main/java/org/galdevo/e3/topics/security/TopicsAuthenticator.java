/*
 * Defines the contract for per-connection authenticators. SASL handshake and authenticate requests
 * come in through a request context that also takes the reply, and progress is exposed through
 * SaslState. isExpired and the user getters let the holder check that the session and its user are
 * still valid.
 */
package org.galdevo.e3.topics.security;

import java.io.IOException;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.galdevo.AuthSystem;
import org.galdevo.e3.topics.RequestContext;

// an abstraction for handling authentication of clients
public interface TopicsAuthenticator {

    boolean isComplete();

    SaslState state();

    void close() throws IOException;

    void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext);

    void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext);

    boolean isExpired();

    String getUserName();

    AuthSystem.AuthUser getAuthenticatedUser();

    enum SaslState {
        HANDSHAKE,
        AUTHENTICATE,
        COMPLETE,
        FAILED
    }
}
