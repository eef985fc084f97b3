// Stands in for the host server's column types: each with its byte code and its Java value class.
package org.galdevo;

public enum VoltType {
    TINYINT(3, Byte.class), SMALLINT(4, Short.class), INTEGER(5, Integer.class), BIGINT(6, Long.class),
    FLOAT(8, Double.class), STRING(9, String.class), VOLTTABLE(21, VoltTable.class), VARBINARY(25, byte[].class);

    private final byte m_value;
    private final Class<?> m_class;

    VoltType(int value, Class<?> cls) {
        m_value = (byte) value;
        m_class = cls;
    }

    public byte getValue() {
        return m_value;
    }

    public Class<?> classFromType() {
        return m_class;
    }

    public static VoltType get(byte value) {
        for (VoltType t : values()) {
            if (t.m_value == value) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown type code " + value);
    }
}
