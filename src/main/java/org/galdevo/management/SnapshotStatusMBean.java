/*
 * Management interface: snapshot status as rows of column values.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface SnapshotStatusMBean {
    public List<List<Serializable>> getStatistics();
}
