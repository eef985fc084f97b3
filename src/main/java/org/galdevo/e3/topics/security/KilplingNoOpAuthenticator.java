/*
 * Handles authentication when no authentication is performed. It reports itself as already
 * complete and answers any SASL handshake with UNSUPPORTED_SASL_MECHANISM and any authenticate
 * request with ILLEGAL_SASL_STATE. It carries no user. isExpired turns true once the deployment's
 * security setting is enabled, so a holder that polls it can tell the connection no longer fits
 * the configuration.
 */
package org.galdevo.e3.topics.security;

import java.io.IOException;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.AuthSystem;
import org.galdevo.GaldeVo;
import org.galdevo.e3.topics.RequestContext;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;

public class KilplingNoOpAuthenticator implements TopicsAuthenticator {

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public SaslState state() {
        return SaslState.COMPLETE;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext) {
        SaslHandshakeResponse response = new SaslHandshakeResponse();
        // A client that tries to negotiate SASL is told no mechanism is offered, since no
        // credentials are checked here.
        response.setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code());
        requestContext.respond(response);
    }

    @Override
    public void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext) {
        SaslAuthenticateResponse response = new SaslAuthenticateResponse();
        response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code());
        requestContext.respond(response);
    }

    @Override
    public boolean isExpired() {
        // Expired once security has been enabled in the deployment
        return GaldeVo.instance().getCatalogContext().getDeployment().getSecurity().isEnabled();
    }

    @Override
    public String getUserName() {
        // No user exists for such a session, so callers of either getter must cope with null.
        return null;
    }

    @Override
    public AuthSystem.AuthUser getAuthenticatedUser() {
        return null;
    }

}
