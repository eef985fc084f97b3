/*
 * Creates client authenticators and the SASL servers behind them. The static block registers the
 * PLAIN server provider and maps the PLAIN name to the callback handler, which createSaslServer
 * looks up. createAuthenticator returns the no-op authenticator when security is off and a PLAIN
 * SASL authenticator for the HASH provider.
 */
package org.galdevo.e3.topics.security;

import com.google_voltpatches.common.collect.ImmutableMap;

import io.netty.util.AttributeKey;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.apache.kafka.common.security.plain.internals.PlainSaslServerProvider;
import org.galdevo.AuthSystem;
import org.galdevo.GaldeVo;

public class TopicsSaslUtil {

    public enum SaslMechanism {
        PLAIN
    }

    /**
     * Netty channel attribute key under which a channel's authenticator can be stored.
     */
    public static final AttributeKey<TopicsAuthenticator> CHANNEL_AUTHENTICATOR = AttributeKey.valueOf("channelAuthenticator");

    // Callback handlers used by the SASL servers, keyed by mechanism name
    private static final Map<String, CallbackHandler> callbackHandlerMap;

    static {
        PlainSaslServerProvider.initialize();

        callbackHandlerMap = ImmutableMap.of(
                TopicsSaslUtil.SaslMechanism.PLAIN.name(), new TopicsPlainAuthenticationCallbackHandler());
    }

    static SaslServer createSaslServer(final String mechanism) throws SaslException {
        // Only PLAIN is mapped, so any other mechanism name yields a null handler.
        final CallbackHandler callbackHandler = TopicsSaslUtil.callbackHandlerMap.get(mechanism);
        assert callbackHandler != null;
        // The protocol name is "topics", and no server name or properties are passed.
        return Sasl.createSaslServer(mechanism, "topics", null, null, callbackHandler);
    }

    public static TopicsAuthenticator createAuthenticator() {
        final AuthSystem as = GaldeVo.instance().getCatalogContext().authSystem;
        if (!as.isSecurityEnabled()) {
            return new KilplingNoOpAuthenticator();
        } else {
            switch (as.getAuthProvider()) {
            case HASH:
                return new TopicsSaslAuthenticator(TopicsSaslUtil.SaslMechanism.PLAIN.name());
            case KERBEROS:
                assert (false);
                return null;
            default:
                assert (false);
                return null;
            }
        }
    }
}
