// Stands in for the host server's TLS settings: the cipher suites it prefers.
package org.voltcore.utils.ssl;

import java.util.Set;

import com.google_voltpatches.common.collect.ImmutableSet;

public class SSLConfiguration {
    public static final Set<String> PREFERRED_CIPHERS = ImmutableSet.of(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");

    public static final Set<String> GCM_CIPHERS = ImmutableSet.of(
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");

    /** Key and trust stores of a TLS context. */
    public static class SslConfig {
        public final String keyStorePath;
        public final String keyStorePassword;
        public final String trustStorePath;
        public final String trustStorePassword;

        public SslConfig(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) {
            this.keyStorePath = keyStorePath;
            this.keyStorePassword = keyStorePassword;
            this.trustStorePath = trustStorePath;
            this.trustStorePassword = trustStorePassword;
        }
    }

    /** No TLS on this host: a client context cannot be made. */
    public static io.netty.handler.ssl.SslContext createClientSslContext(SslConfig config) {
        throw new IllegalArgumentException("TLS is not supported by this host");
    }
}
