/*
 * MBean interface; JMX exposes getStatistics as the read-only Statistics attribute.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface LatencyStatisticsMBean {
    public List<List<Serializable>> getStatistics();
}
