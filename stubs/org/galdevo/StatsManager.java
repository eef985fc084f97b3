// Stands in for the host server's hook for a statistics publisher.
package org.galdevo;

import java.io.IOException;

import javax.management.JMException;

public interface StatsManager {
    void initialize() throws JMException, IOException;
    void sendNotification();
}
