// Stands in for the host server's view of the running node.
package org.galdevo;

public interface GaldeVoInterface {
    StatsAgent getStatsAgent();
    String getVersionString();
}
