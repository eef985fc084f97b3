// Stands in for the host server's table types: plain tables and the kinds of stream.
package org.galdevo;

public enum TableType {
    PERSISTENT(0), STREAM_VIEW_ONLY(1), STREAM(2), PERSISTENT_MIGRATE(3), PERSISTENT_EXPORT(4);

    private final int m_type;

    TableType(int type) {
        m_type = type;
    }

    public int get() {
        return m_type;
    }

    public static boolean isPersistentMigrate(int type) {
        return type == PERSISTENT_MIGRATE.m_type;
    }

    /** Tables whose rows go to export: streams and persistent export or migrate tables. */
    public static boolean isStream(int type) {
        return type == STREAM.m_type || type == PERSISTENT_MIGRATE.m_type || type == PERSISTENT_EXPORT.m_type;
    }
}
