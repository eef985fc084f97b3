// Stands in for the host server's deployment file DR role.
package org.galdevo.compiler.deploymentfile;

/**
 * fromValue matches the exact lowercase spelling and throws IllegalArgumentException otherwise.
 */
public enum DrRoleType {
    NONE("none"), MASTER("master"), REPLICA("replica"), XDCR("xdcr");

    private final String m_value;

    DrRoleType(String value) {
        m_value = value;
    }

    public String value() {
        return m_value;
    }

    public static DrRoleType fromValue(String value) {
        for (DrRoleType role : values()) {
            if (role.m_value.equals(value)) {
                return role;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
