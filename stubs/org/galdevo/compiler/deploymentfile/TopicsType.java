// Stands in for the host server's deployment <topics> element.
package org.galdevo.compiler.deploymentfile;

public class TopicsType {
    protected String threadpool;

    public String getThreadpool() { return threadpool; }

    public void setThreadpool(String value) { threadpool = value; }

    protected boolean enabled;
    protected java.util.List<Property> properties;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean value) { enabled = value; }

    /** The topics properties as name/value pairs; null when the element has none. */
    public java.util.List<Property> getProperties() { return properties; }

    public void setProperties(java.util.List<Property> value) { properties = value; }

    /** One <property name="...">value</property>. */
    public static class Property {
        protected final String name;
        protected final String value;

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }

        public String getValue() { return value; }
    }

    protected java.util.List<TopicProfileType> profiles = new java.util.ArrayList<>();

    /** The <profiles> children. */
    public java.util.List<TopicProfileType> getProfiles() { return profiles; }
}
