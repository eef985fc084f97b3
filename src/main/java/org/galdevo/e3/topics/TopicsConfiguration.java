/*
 * Turns a list of name/value properties into typed gateway settings. Each Entry constant registers
 * itself by name as it is built. The constructor looks each property up in that registry, parses
 * its value with the entry's parser and stores the result. getConfigValue falls back to the
 * entry's default for anything not stored. equals, hashCode and toString walk every registered
 * entry in declaration order and use the effective values, so a property set explicitly to its
 * default counts the same as one left out.
 */
package org.galdevo.e3.topics;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.galdevo.compiler.deploymentfile.TopicsType;

/**
 * The topics gateway's settings, read from the deployment's topics properties. A property not given
 * takes its entry's default; a value that does not parse or is out of range, or a name no entry
 * has, is refused with an {@link IllegalArgumentException} whose message names the property.
 */
public class TopicsConfiguration {

    /**
     * One setting: its property name, type, default and smallest allowed value.
     */
    public static final class Entry<T> {
        /**
         * The Entry constructor fills this during class initialization, so it must be declared
         * before the constants; declared after them, it would still be null when the first
         * constant registers. Insertion order fixes the order used by equals, hashCode and
         * toString.
         */
        private static final Map<String, Entry<?>> s_byName = new LinkedHashMap<>();

        /**
         * Built through integer(), so " 8080 " is trimmed and parsed to 8080. "0" fails with "must
         * be at least 1: 0", and "abc" or a number past Integer.MAX_VALUE fails as an invalid
         * value.
         */
        public static final Entry<Integer> PORT = integer("port", 9092, 1);
        public static final Entry<Integer> NETWORK_THREAD_COUNT = integer("num.network.threads", 3, 1);
        /** Largest request frame a connection may send, in bytes */
        public static final Entry<Integer> SOCKET_REQUEST_MAX_BYTES = integer("socket.request.max.bytes", 104_857_600, 1);
        public static final Entry<Integer> GROUP_MAX_LOAD_SIZE = integer("group.load.max.size", 100, 1);
        public static final Entry<Integer> GROUP_MIN_SESSION_TIMEOUT = integer("group.min.session.timeout.ms", 6_000, 0);
        public static final Entry<Integer> GROUP_MAX_SESSION_TIMEOUT = integer("group.max.session.timeout.ms", 1_800_000, 0);
        public static final Entry<Integer> GROUP_MAX_SIZE = integer("group.max.size", Integer.MAX_VALUE, 1);
        public static final Entry<Integer> GROUP_INITIAL_REBALANCE_DELAY_MS = integer("group.initial.rebalance.delay.ms", 3_000, 0);
        public static final Entry<Integer> NEW_MEMBER_TIMEOUT = integer("group.new.member.join.timeout.ms", 300_000, 0);
        /** Minutes */
        public static final Entry<Integer> OFFSET_RETENTION = integer("offsets.retention.minutes", 10_080, 1);
        /** Milliseconds */
        public static final Entry<Integer> OFFSET_RETENTION_CHECK = integer("offsets.retention.check.interval.ms", 600_000, 1);
        public static final Entry<Integer> QUOTA_MAX_THROTTLE_MS = integer("quota.throttle.max.ms", 1_000, 0);
        public static final Entry<Integer> QUOTA_REQUEST_PROCESS_PCT = integer("quota.request.processing.max", 0, 0);
        public static final Entry<Integer> RETENTION_POLICY_THREADS = integer("retention.policy.threads", 1, 1);
        /**
         * Parsed as a long, so values above Integer.MAX_VALUE are accepted; the result is a Long
         * held as a Number.
         */
        public static final Entry<Number> QUOTA_RESPONSE_BPS = new Entry<>("quota.response.bytes.per.second", 0L,
                v -> atLeast("quota.response.bytes.per.second", Long.parseLong(v), 0));
        /**
         * Takes any string as it stands after trimming, with no range check.
         */
        public static final Entry<String> CLUSTER_ID = new Entry<>("cluster.id", "", v -> v);

        private final String m_name;
        private final T m_default;
        private final Function<String, T> m_parser;

        private Entry(String name, T defaultValue, Function<String, T> parser) {
            m_name = name;
            m_default = defaultValue;
            m_parser = parser;
            s_byName.put(name, this);
        }

        private static Entry<Integer> integer(String name, int defaultValue, int min) {
            // atLeast works on long and returns the parsed int unchanged, so the cast back to int
            // cannot lose bits.
            return new Entry<>(name, defaultValue, v -> (int) atLeast(name, Integer.parseInt(v), min));
        }

        private static long atLeast(String name, long value, long min) {
            if (value < min) {
                throw new IllegalArgumentException("Topics property " + name + " must be at least " + min + ": " + value);
            }
            return value;
        }

        public String getName() {
            return m_name;
        }

        public T getDefaultValue() {
            return m_default;
        }

        /**
         * The value must be non-null and is trimmed before parsing. A NumberFormatException from
         * the parser becomes an IllegalArgumentException naming the property, while atLeast's own
         * range error passes through unchanged.
         */
        T parse(String value) {
            try {
                return m_parser.apply(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid value for topics property " + m_name + ": " + value);
            }
        }

        @Override
        public String toString() {
            return m_name;
        }
    }

    private final Map<Entry<?>, Object> m_values;

    public TopicsConfiguration(List<TopicsType.Property> properties) {
        Map<Entry<?>, Object> values = new HashMap<>();
        if (properties != null) {
            for (TopicsType.Property property : properties) {
                // Referencing Entry here initializes it if it is not already, which registers
                // every constant before the first lookup.
                Entry<?> entry = Entry.s_byName.get(property.getName());
                if (entry == null) {
                    throw new IllegalArgumentException("Unknown topics property: " + property.getName());
                }
                if (property.getValue() == null) {
                    throw new IllegalArgumentException("Missing value for topics property " + property.getName());
                }
                // A name given twice keeps the value of its last occurrence; a parse failure
                // aborts the whole constructor.
                values.put(entry, entry.parse(property.getValue()));
            }
        }
        m_values = Collections.unmodifiableMap(values);
    }

    @SuppressWarnings("unchecked")
    public <T> T getConfigValue(Entry<T> entry) {
        Object value = m_values.get(entry);
        // No stored value is null, since each parser returns a value or throws. A null here
        // therefore means the property was not given, and the entry's default applies.
        return value == null ? entry.getDefaultValue() : (T) value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TopicsConfiguration)) {
            return false;
        }
        TopicsConfiguration other = (TopicsConfiguration) o;
        for (Entry<?> entry : Entry.s_byName.values()) {
            if (!getConfigValue(entry).equals(other.getConfigValue(entry))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (Entry<?> entry : Entry.s_byName.values()) {
            hash = 31 * hash + getConfigValue(entry).hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("TopicsConfiguration{");
        for (Entry<?> entry : Entry.s_byName.values()) {
            sb.append(entry.getName()).append('=').append(getConfigValue(entry)).append(", ");
        }
        return sb.append('}').toString();
    }
}
