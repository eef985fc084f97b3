/*
 * MBean interface whose getStatistics JMX exposes as the read-only Statistics attribute.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface InitiatorStatisticsMBean {
    public List<List<Serializable>> getStatistics();
}
