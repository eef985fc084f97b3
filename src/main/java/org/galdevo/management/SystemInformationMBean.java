/*
 * Management interface: system information as rows of column values.
 */
package org.galdevo.management;

import java.io.Serializable;
import java.util.List;

public interface SystemInformationMBean {
    public List<List<Serializable>> getStatistics();
}
