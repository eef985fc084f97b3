// Stands in for the host server's catalog connector property.
package org.galdevo.catalog;

public class ConnectorProperty {
    private final String m_name;
    private final String m_value;

    public ConnectorProperty(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() { return m_name; }

    public String getValue() { return m_value; }
}
