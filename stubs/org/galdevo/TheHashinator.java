// Stands in for the host server's current hashinator: the config the cluster routes by, replaced
// when @BalancePartitions installs a new one, and a signature of it (a hash of the config bytes).
package org.galdevo;

public class TheHashinator {
    public static class HashinatorConfig {
        public final byte[] configBytes;

        public HashinatorConfig(byte[] configBytes) {
            this.configBytes = configBytes;
        }
    }

    private static volatile HashinatorConfig s_current = new HashinatorConfig(new ElasticHashinator(1).getConfigBytes());

    public static HashinatorConfig getCurrentConfig() {
        return s_current;
    }

    public static void updateHashinator(byte[] configBytes) {
        s_current = new HashinatorConfig(configBytes);
    }

    public static long getConfigurationSignature() {
        long h = 1125899906842597L;
        for (byte b : s_current.configBytes) {
            h = 31 * h + b;
        }
        return h;
    }

    private final ElasticHashinator m_hashinator;

    private TheHashinator(ElasticHashinator hashinator) {
        m_hashinator = hashinator;
    }

    /** The hashinator of the current config. */
    public static TheHashinator getCurrentHashinator() {
        return new TheHashinator(new ElasticHashinator(s_current.configBytes, false));
    }

    /** The token a value hashes to: an integer (its long value) or a string (its UTF-8 bytes). */
    public static int hashinateObject(Object value) {
        if (value instanceof Number) {
            return ElasticHashinator.tokenForValue(((Number) value).longValue());
        }
        byte[] bytes = value instanceof byte[] ? (byte[]) value
                : value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return com.google_voltpatches.common.hash.Hashing.murmur3_32_fixed().hashBytes(bytes).asInt();
    }

    /** The partition owning a token under the current config. */
    public static int getPartitionFromToken(int token) {
        return getCurrentHashinator().m_hashinator.partitionForToken(token);
    }

    /** The partition a procedure parameter of the type hashes to: the same as its token's. */
    public int getHashedPartitionForParameter(VoltType type, Object value) {
        return m_hashinator.partitionForToken(hashinateObject(value));
    }
}
