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

    /** The hashinator of the current config. */
    public static TheHashinator getCurrentHashinator() {
        return new TheHashinator(s_current);
    }

    public static Class<? extends TheHashinator> getConfiguredHashinatorClass() {
        return TheHashinator.class;
    }

    /** Installs the config (raw, or cooked) and returns its version and the hashinator. */
    public static org.voltcore.utils.Pair<Long, TheHashinator> updateHashinator(Class<? extends TheHashinator> cls,
            long version, byte[] config, boolean cooked) {
        byte[] raw = cooked ? new ElasticHashinator(config, true).getConfigBytes() : config;
        updateHashinator(raw);
        return org.voltcore.utils.Pair.of(version, getCurrentHashinator());
    }

    /** The partition of a value of the given VoltType, by the current config. */
    public static int getPartitionForParameter(int type, Object value) {
        return getCurrentHashinator().m_hashinator.getHashedPartitionForParameter(valueToLong(value));
    }

    static long valueToLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof byte[]) {
            return java.util.Arrays.hashCode((byte[]) value);
        }
        return value.hashCode();
    }

    private final ElasticHashinator m_hashinator;

    private TheHashinator(HashinatorConfig config) {
        m_hashinator = new ElasticHashinator(config.configBytes, false);
    }

    public int getPartitionFromHashedToken(int token) {
        return m_hashinator.partitionForToken(token);
    }

    /** The partitions this hashinator routes to. */
    public java.util.Set<Integer> getPartitions() {
        return new java.util.TreeSet<>(m_hashinator.getTokens().values());
    }

    /** A BIGINT key (8 bytes, big-endian) that this hashinator routes to each partition. */
    public java.util.Map<Integer, byte[]> getBinaryPartitionKeys() {
        java.util.Map<Integer, byte[]> keys = new java.util.TreeMap<>();
        java.util.Set<Integer> partitions = getPartitions();
        for (long v = 0; keys.size() < partitions.size(); v++) {
            int p = m_hashinator.getHashedPartitionForParameter(v);
            if (!keys.containsKey(p)) {
                keys.put(p, java.nio.ByteBuffer.allocate(8).putLong(v).array());
            }
        }
        return keys;
    }
}
