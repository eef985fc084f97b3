/*
 * Keeps quota trackers: one shared tracker per authenticated user name and one per completed
 * anonymous connection, each held here only through a weak reference so it can be collected once
 * callers drop it. Configuration changes are pushed into every live tracker, and turning quotas
 * off drops all references. When a tracker is collected, its reference lands on a queue that
 * cleanupGarbage drains to remove stale map and set entries. updateConfiguration must run before
 * getOrCreateTracker, which reads the configuration without a null check.
 */
package org.galdevo.e3.topics;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.galdevo.AuthSystem;
import org.galdevo.e3.topics.security.TopicsAuthenticator;

/**
 * Manages the quota trackers. A {@link QuotaTracker} can be created per authenticated user and
 * per anonymous connection.
 */
final class QuotaManager
{
    /**
     * Handed out when no tracker applies; it never throttles and ignores processing time.
     */
    private static final QuotaTracker NO_QUOTA = new QuotaTracker() {
        @Override
        public int getThrottleTimeMs(ChannelRequestContext<?> context)
        {
            return 0;
        }

        @Override
        public void addProcessingTime(ChannelRequestContext<?> context)
        {
        }
    };

    /**
     * Receives each TrackerReference after its tracker has been collected, for cleanupGarbage to
     * process.
     */
    private final ReferenceQueue<QuotaTracker> m_garbage = new ReferenceQueue<>();
    private final Map<String, TrackerReference> m_trackers = new ConcurrentHashMap<>();
    private final Set<TrackerReference> m_anonymousTrackers =
            Collections.newSetFromMap(new ConcurrentHashMap<>());
    private volatile QuotaConfiguration m_config;

    /**
     * Updates the quota configuration.
     *
     * @param config configuration
     * @return this instance
     */
    QuotaManager updateConfiguration(TopicsConfiguration config)
    {
        // The first call builds the configuration; after that, a null result from newIfChanged is
        // treated as no change, and trackers are left untouched.
        QuotaConfiguration update = m_config == null
                ? new QuotaConfiguration(config)
                : m_config.newIfChanged(config);
        if (update == null) {
            return this;
        }

        m_config = update;
        m_trackers.values().forEach(this::updateTrackerConfig);
        m_anonymousTrackers.forEach(this::updateTrackerConfig);

        // Trackers already handed out keep working with the config just pushed to them; only this
        // manager's references are dropped.
        if (!m_config.enabled) {
            m_trackers.clear();
            m_anonymousTrackers.clear();
        }

        return this;
    }

    /**
     * Get a quota tracker for the authenticator. The returned tracker can be
     * shared across requests.
     *
     * @param authenticator authenticator
     * @return quota tracker
     */
    QuotaTracker getOrCreateTracker(TopicsAuthenticator authenticator)
    {
        QuotaTrackerImpl tracker = null;
        if (m_config.enabled) {
            AuthSystem.AuthUser user = authenticator.getAuthenticatedUser();
            if (user != null) {
                // The referent can be collected between compute returning and get(), so this
                // retries; compute replaces a cleared reference with a fresh tracker.
                do {
                    tracker =
                            m_trackers.compute(user.m_name, this::computeTrackersValue).get();
                }
                while (tracker == null);
            }
            else if (authenticator.isComplete()) {
                // Each anonymous call creates its own tracker, so nothing is shared between
                // connections; an incomplete authentication gets NO_QUOTA.
                tracker = createNewTracker(null);
                m_anonymousTrackers.add(createNewReference(tracker));
            }
        }

        return tracker == null
                ? NO_QUOTA
                : tracker;
    }

    /**
     * Clean up references that are garbage collected.
     */
    void cleanupGarbage()
    {
        for (Reference<?> reference = m_garbage.poll(); reference != null;
                reference = m_garbage.poll()) {
            TrackerReference tr = (TrackerReference)reference;
            // A null user name marks an anonymous reference.
            if (tr.m_userName == null) {
                m_anonymousTrackers.remove(tr);
            }
            else {
                // Two-argument remove deletes the entry only if it still maps to this exact
                // reference, so a newer reference for the same user stays.
                m_trackers.remove(tr.m_userName, tr);
            }
        }
    }

    private TrackerReference computeTrackersValue(String userName, TrackerReference current)
    {
        return current == null || current.get() == null
                ? createNewReference(createNewTracker(userName))
                : current;
    }

    private TrackerReference createNewReference(QuotaTrackerImpl tracker)
    {
        return new TrackerReference(tracker, m_garbage);
    }

    private QuotaTrackerImpl createNewTracker(String userName)
    {
        return new QuotaTrackerImpl(userName, m_config);
    }

    private void updateTrackerConfig(TrackerReference reference)
    {
        QuotaTrackerImpl tracker = reference.get();
        if (tracker != null) {
            tracker.update(m_config);
        }
    }

    private static final class TrackerReference extends WeakReference<QuotaTrackerImpl>
    {
        final String m_userName;

        TrackerReference(QuotaTrackerImpl tracker, ReferenceQueue<? super QuotaTracker> queue)
        {
            super(tracker, queue);
            // The name is captured now because the referent is already cleared when the reference
            // is dequeued.
            m_userName = tracker.getUserName();
        }
    }
}
