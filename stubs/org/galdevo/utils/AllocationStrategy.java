// Stands in for the host server's buffer allocation policy: per-thread allocators of direct
// containers, at least a default size, counting the bytes they hand out and the bytes tracked.
package org.galdevo.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.voltcore.utils.DBBPool;
import org.voltcore.utils.DBBPool.BBContainer;

public class AllocationStrategy {
    public static class Allocator {
        private final int m_defaultSize;
        private final AtomicLong m_allocatedBytes = new AtomicLong();
        private final AtomicLong m_trackedBytes = new AtomicLong();

        Allocator(int defaultSize) {
            m_defaultSize = defaultSize;
        }

        /** A direct container of at least minSize bytes (the default size if that is larger). */
        public BBContainer allocate(int minSize) {
            int size = Math.max(minSize, m_defaultSize);
            m_allocatedBytes.addAndGet(size);
            return DBBPool.allocateDirect(size);
        }

        /** Counts memory held elsewhere on behalf of this allocator's buffers. */
        public void track(int bytes) {
            m_trackedBytes.addAndGet(bytes);
        }
    }

    public static class AllocatorThreadLocal extends ThreadLocal<Allocator> {
        private final int m_defaultSize;

        public AllocatorThreadLocal(int poolSize, int defaultSize) {
            m_defaultSize = defaultSize;
        }

        @Override
        protected Allocator initialValue() {
            return new Allocator(m_defaultSize);
        }
    }

    /** The DR buffers' allocator: exactly the size asked for. */
    public static final Allocator DR = new Allocator(0);
}
