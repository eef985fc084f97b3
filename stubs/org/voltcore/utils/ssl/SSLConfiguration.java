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
}
