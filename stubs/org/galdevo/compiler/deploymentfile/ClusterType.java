// Stands in for the host server's deployment file cluster element.
package org.galdevo.compiler.deploymentfile;

public class ClusterType {
    private final int m_kfactor;

    public ClusterType(int kfactor) {
        m_kfactor = kfactor;
    }

    public int getKfactor() {
        return m_kfactor;
    }
}
