/*
 * Checks PLAIN SASL credentials against the server's auth system. handle walks the callbacks in
 * order: it takes the user name from a NameCallback, and on a PlainAuthenticateCallback it hashes
 * the password with the SHA-1 client scheme and records whether it matches. Any other callback
 * type raises UnsupportedCallbackException.
 */
package org.galdevo.e3.topics.security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.galdevo.AuthSystem;
import org.galdevo.CatalogContext;
import org.galdevo.GaldeVo;
import org.galdevo.client.ClientAuthScheme;
import org.galdevo.client.ConnectionUtil;

public class TopicsPlainAuthenticationCallbackHandler implements CallbackHandler {

    @Override
    public void handle(final Callback[] callbacks) throws UnsupportedCallbackException {
        String username = null;
        // Order matters: the name callback must come before the password callback, or authenticate
        // receives a null user name.
        for (final Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                // The name is read from the callback's default name, so the SASL server must have
                // set it there.
                username = ((NameCallback) callback).getDefaultName();
            } else if (callback instanceof PlainAuthenticateCallback) {
                final PlainAuthenticateCallback plainCallback = (PlainAuthenticateCallback) callback;
                boolean authenticated = authenticate(username, plainCallback.password());
                plainCallback.authenticated(authenticated);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }

    private boolean authenticate(final String username, final char[] password) {
        final CatalogContext context = GaldeVo.instance().getCatalogContext();

        // The password is hashed with the same scheme that is passed to authenticateImpl, so the
        // match compares two hashes of one kind.
        byte[] hashedPassword = ConnectionUtil.getHashedPassword(ClientAuthScheme.HASH_SHA1, new String(password));

        return authenticateImpl(ClientAuthScheme.HASH_SHA1, context.authSystem, username, hashedPassword);
    }

    /**
     * Checks are made in this order: a disabled auth system accepts anyone, a provider other than
     * HASH rejects everyone, and an unknown user is rejected. Only after these is the hashed
     * password compared.
     */
    protected boolean authenticateImpl(final ClientAuthScheme scheme, final AuthSystem authSystem, final String username,
            final byte[] passsword) {
        // Authosystem disabled?
        if (!authSystem.enabled()) {
            // no restrictions? zoom to success
            return true;
        }
        // Fail hash authentication if this authentication provider is not HASH
        if (authSystem.getAuthProvider() != AuthSystem.AuthProvider.HASH) {
            return false;
        }
        AuthSystem.AuthUser user = authSystem.getUser(username);
        if (user == null) {
            return false;
        }
        return authSystem.isPasswordMatch(user, scheme, passsword);
    }

}
