/*
 * Management interface: rebalance statistics as rows of column values.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface RebalanceStatisticsMBean {
    public List<List<Serializable>> getStatistics();
}
