// Stands in for the host server's authentication: a user with groups and permissions.
package org.galdevo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.galdevo.common.Permission;

public class AuthSystem {
    public static class AuthUser {
        public final String m_name;
        private final List<String> m_groups;
        private final Set<Permission> m_permissions;

        public AuthUser(String name, List<String> groups, Collection<Permission> permissions) {
            m_name = name;
            m_groups = groups;
            m_permissions = permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions);
        }

        public List<String> getGroupNames() { return m_groups; }

        public boolean hasPermission(Permission... perms) {
            for (Permission p : perms) {
                if (m_permissions.contains(p)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** How users prove who they are. */
    public enum AuthProvider { HASH, KERBEROS }

    private volatile boolean m_enabled = false;
    private volatile AuthProvider m_provider = AuthProvider.HASH;
    private final java.util.Map<String, AuthUser> m_users = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.Map<String, byte[]> m_sha1Hashes = new java.util.concurrent.ConcurrentHashMap<>();

    /** Security on or off, and the provider (the deployment's security element). */
    public void setSecurity(boolean enabled, AuthProvider provider) {
        m_enabled = enabled;
        m_provider = provider;
    }

    /** A user of the catalog; only the SHA-1 hash of the password is kept. */
    public AuthUser addUser(String name, String password, List<String> groups, Collection<Permission> permissions) {
        AuthUser user = new AuthUser(name, groups, permissions);
        m_users.put(name, user);
        m_sha1Hashes.put(name, org.galdevo.client.ConnectionUtil.getHashedPassword(
                org.galdevo.client.ClientAuthScheme.HASH_SHA1, password));
        return user;
    }

    public boolean isSecurityEnabled() {
        return m_enabled;
    }

    public boolean enabled() {
        return m_enabled;
    }

    public AuthProvider getAuthProvider() {
        return m_provider;
    }

    /** The user of that name, or null. */
    public AuthUser getUser(String name) {
        return name == null ? null : m_users.get(name);
    }

    /** The stored hash of the user's password compared with the one given (hashed by the scheme). */
    public boolean isPasswordMatch(AuthUser user, org.galdevo.client.ClientAuthScheme scheme, byte[] hashedPassword) {
        if (scheme != org.galdevo.client.ClientAuthScheme.HASH_SHA1) {
            return false;
        }
        byte[] stored = m_sha1Hashes.get(user.m_name);
        return stored != null && java.security.MessageDigest.isEqual(stored, hashedPassword);
    }
}
