package org.galdevo.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

import org.galdevo.StatsAgent;
import org.galdevo.VoltTable;

/**
 * Base of the statistics beans: each reads one selector from the stats agent into m_stats
 * (prepare()) and publishes it as one list per row; sendNotification tells listeners that the
 * statistics changed.
 */
public abstract class VoltMBeanBase extends NotificationBroadcasterSupport {
    protected final StatsAgent m_statsAgent;
    protected VoltTable m_stats;
    private final String m_message;
    private final String m_notificationType;

    public VoltMBeanBase(StatsAgent statsAgent, String message, String notificationType) {
        m_statsAgent = statsAgent;
        m_message = message;
        m_notificationType = notificationType;
    }

    protected abstract void prepare();

    public abstract String getName();

    public abstract String getType();

    /** One list per row, in column order; no rows when there is no table. */
    public static List<List<Serializable>> tableToList(VoltTable table) {
        List<List<Serializable>> rows = new ArrayList<>();
        if (table == null) {
            return rows;
        }
        table.resetRowPosition();
        while (table.advanceRow()) {
            List<Serializable> row = new ArrayList<>();
            for (int i = 0; i < table.getColumnCount(); i++) {
                row.add((Serializable) table.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    public void sendNotification(long sequenceNumber) {
        sendNotification(new Notification(m_notificationType, this, sequenceNumber, System.currentTimeMillis(), m_message));
    }
}
