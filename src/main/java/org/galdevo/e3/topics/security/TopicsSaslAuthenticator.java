package org.galdevo.e3.topics.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.message.SaslAuthenticateRequestData;
import org.apache.kafka.common.message.SaslHandshakeRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.galdevo.AuthSystem;
import org.galdevo.GaldeVo;
import org.galdevo.e3.topics.RequestContext;
import org.galdevo.e3.topics.TopicsGateway;
import org.galdevo.e3.topics.message.SaslAuthenticateResponse;
import org.galdevo.e3.topics.message.SaslHandshakeResponse;

public class TopicsSaslAuthenticator implements TopicsAuthenticator {

    private final String m_saslMechanism;
    private SaslState m_saslState;
    private SaslServer m_saslServer;
    private String m_username;

    public TopicsSaslAuthenticator(final String saslMechanism) {
        this.m_saslMechanism = saslMechanism;
        this.m_saslState = SaslState.HANDSHAKE;
    }

    @Override
    public boolean isComplete() {
        return m_saslState == SaslState.COMPLETE;
    }

    public boolean isFailed() {
        return m_saslState == SaslState.FAILED;
    }

    @Override
    public void close() throws IOException {
        if (m_saslServer != null) {
            m_saslServer.dispose();
        }
    }

    @Override
    public void handleSaslHandshakeRequest(RequestContext<SaslHandshakeRequestData> requestContext) {
        SaslHandshakeResponse response = new SaslHandshakeResponse();
        response.setMechanisms(Collections.singletonList(m_saslMechanism));

        if (m_saslState != SaslState.HANDSHAKE) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("Unexpected Sasl Handshake request during SASL " + m_saslState.name() + " state.");
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code());
            requestContext.respond(response);
            return;
        }

        String clientMechanism = requestContext.getRequest().mechanism();
        if (!clientMechanism.equals(m_saslMechanism)) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("SASL mechanism " + clientMechanism + " requested by client is not supported");
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.UNSUPPORTED_SASL_MECHANISM.code());
            requestContext.respond(response);
            return;
        }

        try {
            this.m_saslServer = TopicsSaslUtil.createSaslServer(m_saslMechanism);
        } catch (SaslException e) {
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code()).setMechanisms(Collections.singletonList(m_saslMechanism));
            requestContext.respond(response);
            return;
        }

        m_saslState = SaslState.AUTHENTICATE;
        response.setErrorCode(Errors.NONE.code());
        requestContext.respond(response);
    }

    @Override
    public void handleSaslAuthenticationRequest(RequestContext<SaslAuthenticateRequestData> requestContext) {
        SaslAuthenticateResponse response = new SaslAuthenticateResponse();
        if (m_saslState != SaslState.AUTHENTICATE) {
            String errorMsg = "Unexpected Sasl Authentication request during SASL " + m_saslState.name() + " state.";
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug(errorMsg);
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.ILLEGAL_SASL_STATE.code())
                    .setErrorMessage(errorMsg);
            requestContext.respond(response);
            return;
        }

        byte[] authBytes = requestContext.getRequest().authBytes();

        try {
            byte[] responseToken = m_saslServer.evaluateResponse(authBytes);
            byte[] responseBytes = responseToken == null ? new byte[0] : responseToken;
            m_saslState = m_saslServer.isComplete() ? SaslState.COMPLETE : SaslState.FAILED;
            if (isComplete()) {
                this.m_username = getUsernameFromAuthBytes(authBytes);
            }

            response.setErrorCode(Errors.NONE.code())
                    .setAuthBytes(responseBytes)
                    .setSessionLifetimeMs(0L);
            requestContext.respond(response);
        } catch (Exception e) {
            if (TopicsGateway.LOG.isDebugEnabled()) {
                TopicsGateway.LOG.debug("SASL authentication requested by client failed.", e);
            }
            m_saslState = SaslState.FAILED;
            response.setErrorCode(Errors.SASL_AUTHENTICATION_FAILED.code())
                    .setErrorMessage(e.getMessage());
            requestContext.respond(response);
        }
    }

    @Override
    public boolean isExpired() {
        // Until the client has authenticated with a user name, the session counts as expired
        if (m_username == null || !isComplete()) {
            return true;
        } else {
            AuthSystem.AuthUser user = getAuthenticatedUser();
            return user == null;
        }
    }

    @Override
    public SaslState state() {
        return m_saslState;
    }

    // PLAIN auth bytes are laid out as authzid NUL authcid NUL password
    private String getUsernameFromAuthBytes(final byte[] authBytes) {
        final String data = new String(authBytes, StandardCharsets.UTF_8);
        final String nul = "\u0000";
        int beginIndex = data.indexOf(nul) + 1;
        int endIndex = data.indexOf(nul, beginIndex);
        return data.substring(beginIndex, endIndex);
    }

    @Override
    public String getUserName() {
        return this.m_username;
    }

    @Override
    public AuthSystem.AuthUser getAuthenticatedUser() {
        return GaldeVo.instance().getCatalogContext().authSystem.getUser(m_username);
    }
}
