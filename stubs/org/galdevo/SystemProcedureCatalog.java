// Stands in for the host server's system procedure catalog: the system procedures the command log
// treats specially, with whether they are logged and whether they run on every site.
package org.galdevo;

import java.util.Map;

import com.google_voltpatches.common.collect.ImmutableMap;

public class SystemProcedureCatalog {
    public static class Config {
        private final boolean m_durable;
        private final boolean m_everysite;

        /** Whether running it on a DR producer breaks replication. */
        public final boolean terminatesReplication;

        public Config(boolean durable, boolean everysite) {
            this(durable, everysite, false);
        }

        public Config(boolean durable, boolean everysite, boolean terminatesReplication) {
            m_durable = durable;
            m_everysite = everysite;
            this.terminatesReplication = terminatesReplication;
        }

        public boolean isDurable() { return m_durable; }
        public boolean getEverysite() { return m_everysite; }
    }

    /** Catalog updates are logged and replayed (@UpdateCore replay in the command log). */
    public static final Map<String, Config> listing = ImmutableMap.of("@UpdateCore", new Config(true, true));
}
