// Stands in for the host server's event tracer: the categories named in the system property
// "voltTrace" (comma separated) are on; log() gives null for an off category, else a batch whose
// events are written to the TRACE logger.
package org.galdevo.utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

import org.voltcore.logging.VoltLogger;

public class VoltTrace {
    private static final VoltLogger s_log = new VoltLogger("TRACE");
    private static final Set<Category> s_enabled = EnumSet.noneOf(Category.class);
    static {
        for (String name : System.getProperty("voltTrace", "").split(",")) {
            if (!name.trim().isEmpty()) {
                s_enabled.add(Category.valueOf(name.trim()));
            }
        }
    }

    public enum Category {
        DRPRODUCER, DRCONSUMER
    }

    public static class TraceEvent {
        final String m_type;
        final String m_name;
        final Object[] m_args;

        TraceEvent(String type, String name, Object[] args) {
            m_type = type;
            m_name = name;
            m_args = args;
        }

        @Override
        public String toString() {
            return m_type + " " + m_name + " " + Arrays.toString(m_args);
        }
    }

    public static class TraceEventBatch {
        private final Category m_category;

        TraceEventBatch(Category category) {
            m_category = category;
        }

        /**
         * Gets each event at once and logs it on the calling thread, while the server's tracer
         * queues events for its own thread, which writes them to trace files.
         */
        public TraceEventBatch add(Supplier<TraceEvent> event) {
            s_log.info(m_category + " " + event.get());
            return this;
        }
    }

    public static TraceEventBatch log(Category category) {
        return s_enabled.contains(category) ? new TraceEventBatch(category) : null;
    }

    public static TraceEvent beginDuration(String name, Object... args) {
        return new TraceEvent("B", name, args);
    }

    public static TraceEvent endDuration(Object... args) {
        return new TraceEvent("E", "", args);
    }

    public static TraceEvent beginAsync(String name, Object id, Object... args) {
        return new TraceEvent("b", name + "#" + id, args);
    }

    public static TraceEvent endAsync(String name, Object id, Object... args) {
        return new TraceEvent("e", name + "#" + id, args);
    }

    public static TraceEvent instant(String name, Object... args) {
        return new TraceEvent("i", name, args);
    }
}
