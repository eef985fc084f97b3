/*
 * Standard MBean interface: JMX clients see getStatistics as a read-only Statistics attribute.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface IOStatisticsMBean {

    public List<List<Serializable>> getStatistics();
}
