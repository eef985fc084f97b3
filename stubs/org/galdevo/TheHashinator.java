// Stands in for the host server's current hashinator: the signature of the configuration the
// cluster routes by (here a hash of the partition count the cartographer knows).
package org.galdevo;

public class TheHashinator {
    public static long getConfigurationSignature() {
        int partitions = GaldeVo.instance().getCartographer().getPartitionCount();
        long h = 1125899906842597L;
        for (int i = 0; i < partitions; i++) {
            h = 31 * h + i;
        }
        return h;
    }
}
