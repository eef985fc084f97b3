// Stands in for the host server's deployment topic <profile> element.
package org.galdevo.compiler.deploymentfile;

public class TopicProfileType {
    protected TopicRetentionType retention;

    public TopicRetentionType getRetention() { return retention; }

    public void setRetention(TopicRetentionType value) { retention = value; }

    protected String name;

    public String getName() { return name; }

    public void setName(String value) { name = value; }
}
