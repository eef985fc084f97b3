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
}
