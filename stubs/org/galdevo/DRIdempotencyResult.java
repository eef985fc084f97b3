// Stands in for the host server's verdict of a binary log apply against the applied tracker,
// carried as the response's application status.
package org.galdevo;

public enum DRIdempotencyResult {
    SUCCESS((byte) 0), DUPLICATE((byte) -1), GAP((byte) -2);

    private final byte m_id;

    DRIdempotencyResult(byte id) {
        m_id = id;
    }

    public byte id() {
        return m_id;
    }

    public static DRIdempotencyResult fromID(byte id) {
        for (DRIdempotencyResult r : values()) {
            if (r.m_id == id) {
                return r;
            }
        }
        throw new IllegalArgumentException("Unknown idempotency result " + id);
    }
}
