// Stands in for the host server's TIMESTAMP value: microseconds since the epoch.
package org.galdevo.types;

import java.util.Date;

public class TimestampType {
    private final long m_micros;

    public TimestampType(Date date) {
        m_micros = date.getTime() * 1000L;
    }

    public Date asExactJavaDate() {
        return new Date(m_micros / 1000L);
    }

    @Override
    public String toString() {
        return new java.sql.Timestamp(m_micros / 1000L).toString();
    }
}
