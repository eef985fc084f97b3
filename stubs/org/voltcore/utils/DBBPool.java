// Stands in for the host server's buffer pool: a container around a buffer that is given back
// with discard().
package org.voltcore.utils;

import java.nio.ByteBuffer;

public class DBBPool {
    public static class BBContainer {
        private ByteBuffer m_b;

        public BBContainer(ByteBuffer b) {
            m_b = b;
        }

        public void discard() {
            m_b = null;
        }
    }
}
