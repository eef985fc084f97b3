// Stands in for the host server's password hashing schemes.
package org.galdevo.client;

public enum ClientAuthScheme {
    HASH_SHA1("SHA-1"),
    HASH_SHA256("SHA-256");

    private final String m_digest;

    ClientAuthScheme(String digest) {
        m_digest = digest;
    }

    public String getDigestName() {
        return m_digest;
    }
}
