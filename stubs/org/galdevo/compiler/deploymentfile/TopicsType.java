// Stands in for the host server's deployment <topics> element.
package org.galdevo.compiler.deploymentfile;

import java.util.ArrayList;
import java.util.List;

public class TopicsType {
    protected boolean enabled;
    protected String threadpool;
    protected List<TopicProfileType> profile = new ArrayList<>();

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) { enabled = value; }

    public String getThreadpool() { return threadpool; }

    public void setThreadpool(String value) { threadpool = value; }

    public List<TopicProfileType> getProfile() { return profile; }
}
