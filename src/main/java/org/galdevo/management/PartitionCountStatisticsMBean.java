/*
 * MBean interface; getStatistics is read by JMX clients as the Statistics attribute.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface PartitionCountStatisticsMBean {
    public List<List<Serializable>> getStatistics();
}
