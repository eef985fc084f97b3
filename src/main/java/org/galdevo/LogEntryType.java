package org.galdevo;

/**
 * The type byte of a log entry. Zero is no type: the zeroed tail of a segment ends the log.
 */
public enum LogEntryType {
    INITIATION((byte) 1),
    TOPOLOGY((byte) 2),
    IV2FAULT((byte) 3),
    MASTERMODE((byte) 4);

    private final byte m_value;

    LogEntryType(byte value) {
        m_value = value;
    }

    public byte asByte() {
        return m_value;
    }

    /** The type written as b, or null for a byte that is no type. */
    public static LogEntryType valueOf(byte b) {
        for (LogEntryType t : values()) {
            if (t.m_value == b) {
                return t;
            }
        }
        return null;
    }
}
