// Stands in for the host server's buffer pool: direct buffers in containers (address() is the
// buffer's native address, for code that reads or writes it raw; a wrapped heap buffer gets an
// address above any native one, for lookup only), and CRC32C over the memory of a container,
// found by its address.
package org.voltcore.utils;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32C;

public class DBBPool {
    /** Live containers by the address handed out for them. */
    private static final Map<Long, ByteBuffer> BY_ADDRESS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HEAP_ADDRESS = new AtomicLong(1L << 56);

    public static class BBContainer {
        private final ByteBuffer m_b;
        private final long m_address;

        protected BBContainer(ByteBuffer b) {
            m_b = b;
            m_address = b.isDirect() ? ((sun.nio.ch.DirectBuffer) b).address()
                    : NEXT_HEAP_ADDRESS.getAndAdd(Math.max(b.capacity(), 1) + 4096L);
            BY_ADDRESS.put(m_address, b);
        }

        public ByteBuffer b() {
            return m_b;
        }

        /** The buffer, for the DR code paths (the same buffer as b()). */
        public ByteBuffer bDR() {
            return m_b;
        }

        public long address() {
            return m_address;
        }

        public void discard() {
            BY_ADDRESS.remove(m_address);
        }
    }

    /** A container over another one's buffer; discarding it discards the other. */
    public static class DBBDelegateContainer extends BBContainer {
        private final BBContainer m_delegate;

        public DBBDelegateContainer(BBContainer delegate) {
            super(delegate.b());
            m_delegate = delegate;
        }

        @Override
        public void discard() {
            super.discard();
            m_delegate.discard();
        }
    }

    /** A container over a buffer made elsewhere. */
    public static BBContainer wrapBB(ByteBuffer b) {
        return new BBContainer(b);
    }

    public static BBContainer allocateDirect(int capacity) {
        return new BBContainer(ByteBuffer.allocateDirect(capacity));
    }

    public static BBContainer allocateUnsafeByteBuffer(long capacity) {
        return new BBContainer(ByteBuffer.allocateDirect((int) capacity));
    }

    /** CRC32C of length bytes starting offset bytes into the buffer at address. */
    public static long getCRC32C(long address, int offset, int length) {
        ByteBuffer b = BY_ADDRESS.get(address).duplicate();
        b.limit(offset + length).position(offset);
        CRC32C crc = new CRC32C();
        crc.update(b);
        return crc.getValue();
    }
}
